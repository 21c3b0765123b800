package com.quavolix.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Represents a Key to look up Data from a database.
 */
@Data
@AllArgsConstructor
public class DatabaseKey {

    /**
     * Lombok gives value equality on both names, so a key built per exchange matches a stored key.
     */
    private String databaseName;
    private String recordName;

}
