// Replaces the schema service's generated client: reads a commit's transactions.
package io.swagger.client.api;

import com.fasterxml.jackson.core.type.TypeReference;

import io.swagger.client.ApiClient;
import io.swagger.client.model.Transaction;

import java.util.List;

public class TransactionsApi {

    private final ApiClient apiClient;

    public TransactionsApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public List<Transaction> getAllTransactions(Long commitId) {
        return apiClient.invoke("GET", "/commits/" + commitId + "/transactions", null, new TypeReference<List<Transaction>>() {});
    }
}
