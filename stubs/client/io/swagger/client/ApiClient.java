// Replaces the schema service's generated HTTP client, which no registry serves: a small working
// client that sends JSON requests to the service's base path with the default headers.
package io.swagger.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ApiClient {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final HttpClient http = HttpClient.newHttpClient();
    private final Map<String, String> defaultHeaders = new LinkedHashMap<>();
    private String basePath;

    public ApiClient setBasePath(String basePath) {
        this.basePath = basePath;
        return this;
    }

    public ApiClient addDefaultHeader(String name, String value) {
        defaultHeaders.put(name, value);
        return this;
    }

    /** Encodes one path segment. */
    public static String escape(String segment) {
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** Sends the request; an answer other than 2xx throws, naming the status and the path. */
    public <T> T invoke(String method, String path, Object body, TypeReference<T> returnType) {
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(basePath + path))
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body)))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json");
            defaultHeaders.forEach(request::header);
            HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
            // A non-2xx answer throws an IllegalStateException naming the status and path in this
            // stub, whereas swagger-generated clients throw their ApiException carrying the status
            // code.
            if (response.statusCode() / 100 != 2) {
                throw new IllegalStateException("HTTP " + response.statusCode() + " from " + method + " " + path);
            }
            return MAPPER.readValue(response.body(), returnType);
        } catch (IOException e) {
            throw new IllegalStateException(method + " " + path + " failed: " + e, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(method + " " + path + " interrupted", e);
        }
    }
}
