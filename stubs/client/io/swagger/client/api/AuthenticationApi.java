// Replaces the schema service's generated client: asks the service for a token.
package io.swagger.client.api;

import com.fasterxml.jackson.core.type.TypeReference;

import io.swagger.client.ApiClient;
import io.swagger.client.model.AuthenticationRequest;
import io.swagger.client.model.AuthenticationResponse;

public class AuthenticationApi {

    private final ApiClient apiClient;

    public AuthenticationApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public AuthenticationResponse getJwtToken(AuthenticationRequest request) {
        return apiClient.invoke("POST", "/authenticate", request, new TypeReference<AuthenticationResponse>() {});
    }
}
