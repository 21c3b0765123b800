// Replaces the schema service's generated client: the JSON model DatabaseRecord.
package io.swagger.client.model;

import lombok.Data;

@Data
public class DatabaseRecord {
    private String databaseRecordName;
    private String recordType;
    private ResourceKey key;
}
