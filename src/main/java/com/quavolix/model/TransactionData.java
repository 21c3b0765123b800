/*
 * Groups a transaction's Variable lists by record id and can flatten them into one list.
 */
package com.quavolix.model;

import io.swagger.client.model.Variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Holds the variables of a transaction, keyed by record id
 */
@Data
public class TransactionData {

    Map<String, List<Variable>> variables = new HashMap<>();

    public void addVariables(String recordId, List<Variable> v) {
        // A second call with the same record id replaces the earlier list.
        variables.put(recordId, v);
    }

    public List<Variable> getAllVariables() {
        // A new list is built on each call, in HashMap iteration order rather than insertion
        // order.
        List<Variable> list = new ArrayList<>();
        for (Map.Entry<String, List<Variable>> stringListEntry : variables.entrySet()) {
            list.addAll(stringListEntry.getValue());
        }
        return list;
    }

}
