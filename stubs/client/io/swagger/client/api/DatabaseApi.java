// Replaces the schema service's generated client: reads a commit's databases and their records.
package io.swagger.client.api;

import com.fasterxml.jackson.core.type.TypeReference;

import io.swagger.client.ApiClient;
import io.swagger.client.model.Database;
import io.swagger.client.model.DatabaseRecord;

import java.util.List;

public class DatabaseApi {

    private final ApiClient apiClient;

    public DatabaseApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public List<Database> getAllDatabases(Long commitId) {
        return apiClient.invoke("GET", "/commits/" + commitId + "/databases", null, new TypeReference<List<Database>>() {});
    }

    public List<DatabaseRecord> getAllDBRecords(Long commitId, String databaseName) {
        return apiClient.invoke("GET", "/commits/" + commitId + "/databases/" + ApiClient.escape(databaseName) + "/records",
                null, new TypeReference<List<DatabaseRecord>>() {});
    }
}
