// Replaces the schema service's generated client: reads a commit.
package io.swagger.client.api;

import com.fasterxml.jackson.core.type.TypeReference;

import io.swagger.client.ApiClient;
import io.swagger.client.model.CommitLog;

public class CommitsApi {

    private final ApiClient apiClient;

    public CommitsApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public CommitLog getCommit(Long commitId) {
        return apiClient.invoke("GET", "/commits/" + commitId, null, new TypeReference<CommitLog>() {});
    }
}
