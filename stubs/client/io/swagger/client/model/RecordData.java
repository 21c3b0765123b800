// Replaces the schema service's generated client: the JSON model RecordData.
package io.swagger.client.model;

import lombok.Data;

@Data
public class RecordData {
    private String recordIdentifier;
    private String recordType;
}
