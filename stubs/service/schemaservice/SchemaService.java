// Stand-in for the schema service at the component's ravenUiURL, which can't be had here: a small
// HTTP server on the JDK's com.sun.net.httpserver that answers the paths the client calls, each
// answer computed from a JSON data file (users, keys and, per commit id, its databases, the
// variables of each record type and its transactions).
package schemaservice;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SchemaService {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final JsonNode data;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    /** Serves the data file on 127.0.0.1 at the port, 0 for any free one. */
    public SchemaService(int port, Path dataFile) throws IOException {
        data = MAPPER.readTree(dataFile.toFile());
        data.path("keys").forEach(key -> tokens.add(key.asText()));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Arguments: port (0 for any free one) and the JSON data file. */
    public static void main(String[] args) throws IOException {
        SchemaService service = new SchemaService(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("schema service stand-in on http://127.0.0.1:" + service.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonNode answer;
        try {
            answer = answer(exchange);
        } catch (SecurityException e) {
            status = 401;
            answer = MAPPER.createObjectNode().put("error", e.getMessage());
        } catch (NoSuchElementException e) {
            status = 404;
            answer = MAPPER.createObjectNode().put("error", e.getMessage());
        }
        byte[] bytes = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JsonNode answer(HttpExchange exchange) throws IOException {
        List<String> path = List.of(exchange.getRequestURI().getPath().substring(1).split("/"));
        String method = exchange.getRequestMethod();
        if (method.equals("POST") && path.equals(List.of("authenticate"))) {
            JsonNode request = MAPPER.readTree(exchange.getRequestBody());
            JsonNode password = data.path("users").path(request.path("username").asText());
            if (!password.isTextual() || !password.asText().equals(request.path("password").asText())) {
                throw new SecurityException("wrong username or password");
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return MAPPER.createObjectNode().put("token", token);
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
            throw new SecurityException("missing or unknown bearer token");
        }
        if (!method.equals("GET") || path.size() < 2 || !path.get(0).equals("commits")) {
            throw new NoSuchElementException("no such path " + method + " " + path);
        }
        JsonNode commit = found(data.path("commits").path(path.get(1)), "commit " + path.get(1));
        String resource = String.join("/", path.subList(2, path.size()));
        if (resource.isEmpty()) {
            return MAPPER.createObjectNode().put("commitId", Long.parseLong(path.get(1)))
                    .put("workingCommit", commit.path("workingCommit").asBoolean());
        } else if (resource.equals("databases")) {
            ArrayNode databases = MAPPER.createArrayNode();
            commit.path("databases").fieldNames().forEachRemaining(name -> databases.addObject().put("databaseName", name));
            return databases;
        } else if (resource.equals("transactions")) {
            return commit.path("transactions");
        } else if (path.size() == 5 && path.get(2).equals("databases") && path.get(4).equals("records")) {
            return found(commit.path("databases").path(path.get(3)), "database " + path.get(3));
        } else if (path.size() == 5 && path.get(2).equals("records") && path.get(4).equals("variables")) {
            return found(commit.path("records").path(path.get(3)), "record type " + path.get(3));
        }
        throw new NoSuchElementException("no such path " + method + " " + path);
    }

    private static JsonNode found(JsonNode node, String what) {
        if (node.isMissingNode()) {
            throw new NoSuchElementException(what + " not found");
        }
        return node;
    }
}
