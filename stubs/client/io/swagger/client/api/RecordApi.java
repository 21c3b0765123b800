// Replaces the schema service's generated client: reads the variables of a record type.
package io.swagger.client.api;

import com.fasterxml.jackson.core.type.TypeReference;

import io.swagger.client.ApiClient;
import io.swagger.client.model.Variable;

import java.util.List;

public class RecordApi {

    private final ApiClient apiClient;

    public RecordApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public List<Variable> getAllVariables(Long commitId, String recordType) {
        return apiClient.invoke("GET", "/commits/" + commitId + "/records/" + ApiClient.escape(recordType) + "/variables",
                null, new TypeReference<List<Variable>>() {});
    }
}
