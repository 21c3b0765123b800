package com.quavolix.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Represents a key to look up Data from a Transaction
 */
@AllArgsConstructor
@Data
public class TransactionKey {

    /**
     * Lombok gives value equality on the name, so keys built per exchange match stored keys.
     */
    private String transactionName;

}
