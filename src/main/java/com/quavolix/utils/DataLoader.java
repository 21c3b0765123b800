/*
 * Authenticates against a remote service, then reads the databases, database records, record
 * variables and transactions of one commit through generated API clients and stores them in the
 * static DataHolder. The constructor builds a single ApiClient and shares it among the four API
 * objects. Because of that, the base path and Authorization header that loadData sets on it apply
 * to every later request. The constructor only wires objects and makes no requests; loadData does
 * all network work.
 */
package com.quavolix.utils;

import com.quavolix.model.DataHolder;
import com.quavolix.model.DatabaseData;
import com.quavolix.model.DatabaseKey;
import com.quavolix.model.TransactionData;
import com.quavolix.model.TransactionKey;

import io.swagger.client.ApiClient;
import io.swagger.client.api.AuthenticationApi;
import io.swagger.client.api.CommitsApi;
import io.swagger.client.api.DatabaseApi;
import io.swagger.client.api.RecordApi;
import io.swagger.client.api.TransactionsApi;
import io.swagger.client.model.AuthenticationRequest;
import io.swagger.client.model.AuthenticationResponse;
import io.swagger.client.model.CommitLog;
import io.swagger.client.model.Database;
import io.swagger.client.model.DatabaseRecord;
import io.swagger.client.model.RecordData;
import io.swagger.client.model.Transaction;
import io.swagger.client.model.Variable;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Process to pre-load Data schema
public class DataLoader {

    /**
     * Bearer token for requests; when null or empty at load time, loadData obtains one with the
     * username and password and keeps it here, so later loads skip the login.
     */
    private String uiKey;
    private String uiUsername;
    private String uiPassword;
    private String ravenUiURL;
    /**
     * Passed to every commit, database, record and transaction request, so all loaded data comes
     * from the same commit.
     */
    private Long commitId;
    private DatabaseApi databaseApi;
    private CommitsApi commitsApi;
    private RecordApi recordApi;
    private TransactionsApi transactionsApi;
    private ApiClient apiClient;
    private Logger LOG = LoggerFactory.getLogger(DataLoader.class);

    /**
     * The four API objects are bound to this ApiClient instance here, which is why configuring
     * apiClient later in loadData reaches all of them.
     */
    public DataLoader(String uiKey, String uiUsername, String uiPassword, String ravenUiURL, Long commitId){
        this.uiKey = uiKey;
        this.uiUsername = uiUsername;
        this.uiPassword = uiPassword;
        this.ravenUiURL = ravenUiURL;
        this.commitId = commitId;
        apiClient = new ApiClient();
        databaseApi = new DatabaseApi(apiClient);
        commitsApi = new CommitsApi(apiClient);
        recordApi = new RecordApi(apiClient);
        transactionsApi = new TransactionsApi(apiClient);
    }

    public String getUiKey() {
        return uiKey;
    }

    public void setUiKey(String uiKey) {
        this.uiKey = uiKey;
    }

    public String getRavenUiURL() {
        return ravenUiURL;
    }

    public void setRavenUiURL(String ravenUiURL) {
        this.ravenUiURL = ravenUiURL;
    }

    public Long getCommitId() {
        return commitId;
    }

    public void setCommitId(Long commitId) {
        this.commitId = commitId;
    }

    public DatabaseApi getDatabaseApi() {
        return databaseApi;
    }

    public void setDatabaseApi(DatabaseApi databaseApi) {
        this.databaseApi = databaseApi;
    }

    public CommitsApi getCommitsApi() {
        return commitsApi;
    }

    public void setCommitsApi(CommitsApi commitsApi) {
        this.commitsApi = commitsApi;
    }

    public RecordApi getRecordApi() {
        return recordApi;
    }

    public void setRecordApi(RecordApi recordApi) {
        this.recordApi = recordApi;
    }

    public TransactionsApi getTransactionsApi() {
        return transactionsApi;
    }

    public void setTransactionsApi(TransactionsApi transactionsApi) {
        this.transactionsApi = transactionsApi;
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    /**
     * The API objects keep the client they were built with; replacing it here does not rebind
     * them, and loadData would then configure only this new client.
     */
    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Fills DataHolder from one commit. It first adds a DatabaseData for each database record,
     * then one TransactionData for each transaction, holding the variables of its input records.
     * Every request reads the same commitId.
     */
    public void loadData(){
        LOG.info("fetching data from raven url , {}", ravenUiURL);
        // Set on each load, so a URL changed through setRavenUiURL takes effect on the next
        // loadData call.
        apiClient.setBasePath(ravenUiURL);

        AuthenticationApi authenticationApi = new AuthenticationApi(apiClient);
        // A key set through the constructor or setUiKey is used as given; the login request
        // happens only when no key is present.
        if (uiKey == null || uiKey.isEmpty()) {
            AuthenticationRequest authenticationRequest = new AuthenticationRequest();
            authenticationRequest.setUsername(uiUsername);
            authenticationRequest.setPassword(uiPassword);

            AuthenticationResponse jwtToken = authenticationApi.getJwtToken(authenticationRequest);
            uiKey = jwtToken.getToken();
        }
        // Added after the token is known so that the commit, database, record and transaction
        // requests below all carry it.
        apiClient.addDefaultHeader("Authorization", "Bearer " + uiKey);

        CommitLog commit = commitsApi.getCommit(commitId);
        // A working commit only produces a warning; loading continues with it.
        if (commit.isWorkingCommit()) {
            LOG.warn("The commit referenced  {} is a working commit", commit.getCommitId());
        }
        LOG.info("Commit configured is Commit # {}", commitId);

        List<Database> allDatabases = databaseApi.getAllDatabases(commitId);

        // Null lists from the service are skipped, and empty lists simply add nothing to
        // DataHolder.
        if ( allDatabases != null ) {
            for (Database d : allDatabases) {
                List<DatabaseRecord> allDBRecords = databaseApi.getAllDBRecords(commitId, d.getDatabaseName());
                if (allDBRecords != null) {
                    for (DatabaseRecord record : allDBRecords) {
                        // Variables are fetched per record, so records sharing a record type each
                        // trigger their own request.
                        List<Variable> allVariables = recordApi.getAllVariables(commitId, record.getRecordType());
                        DatabaseData databaseData = new DatabaseData(record.getKey(), allVariables);
                        // Entries are keyed by database name plus database record name, while the
                        // DatabaseData holds the record's own key.
                        DatabaseKey databaseKey = new DatabaseKey(d.getDatabaseName(), record.getDatabaseRecordName());
                        DataHolder.addToDatabaseData(databaseKey, databaseData);
                    }
                }
            }
        }

        List<Transaction> allTransactions = transactionsApi.getAllTransactions(commitId);
        if ( allTransactions != null) {
            for (Transaction t : allTransactions) {
                List<RecordData> inputRecords = t.getInputRecords();
                // A transaction whose input records are null is not stored at all; an empty list
                // still stores an empty TransactionData.
                if (inputRecords != null) {
                    // One TransactionData per transaction holds the variables of each input
                    // record under the record's id, and is stored once under the transaction's key.
                    TransactionData transactionData = new TransactionData();
                    for (RecordData inputRecord : inputRecords) {
                        List<Variable> allVariables = recordApi.getAllVariables(commitId, inputRecord.getRecordType());
                        transactionData.addVariables(inputRecord.getRecordIdentifier(), allVariables);
                    }
                    TransactionKey transactionKey = new TransactionKey(t.getTransactionName());
                    DataHolder.addToTransactionData(transactionKey, transactionData);
                }
            }
        }
    }

}
