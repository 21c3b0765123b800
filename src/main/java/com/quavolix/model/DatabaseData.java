package com.quavolix.model;

import io.swagger.client.model.ResourceKey;
import io.swagger.client.model.Variable;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Holds the key and the variables of a database record
 */
@Data
@AllArgsConstructor
public class DatabaseData {

    private ResourceKey key;
    private List<Variable> variables;

}
