// Replaces the schema service's generated client: the JSON model Transaction.
package io.swagger.client.model;

import java.util.List;

import lombok.Data;

@Data
public class Transaction {
    private String transactionName;
    private List<RecordData> inputRecords;
}
