// Replaces the schema service's generated client: the JSON model Database.
package io.swagger.client.model;

import lombok.Data;

@Data
public class Database {
    private String databaseName;
}
