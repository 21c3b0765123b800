/*
 * Holds process-wide static lookup tables from database keys and transaction keys to their loaded
 * data. They are ConcurrentHashMaps, so puts, gets and clears may come from different threads.
 */
package com.quavolix.model;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;

@Data
public class DataHolder {

    static ConcurrentHashMap<DatabaseKey, DatabaseData> databaseDataMap = new ConcurrentHashMap<>();
    static ConcurrentHashMap<TransactionKey, TransactionData> transactionDataMap = new ConcurrentHashMap<>();
    static List<InetSocketAddress> nodes;

    public static List<InetSocketAddress> getNodes() {
        return Arrays.asList(new InetSocketAddress("127.0.0.1", 8080));
    }

    public static void addToDatabaseData(DatabaseKey databaseKey, DatabaseData databaseData) {
        databaseDataMap.put(databaseKey, databaseData);
    }

    public static DatabaseData getVariableFromDatabase(DatabaseKey databaseKey) {
        // Returns null for an unknown key; RavenProducer uses that null to decide which kind of
        // processing applies.
        return databaseDataMap.get(databaseKey);
    }

    public static void addToTransactionData(TransactionKey transactionKey, TransactionData transactionData) {
        transactionDataMap.put(transactionKey, transactionData);
    }

    public static TransactionData getVariableFromTransaction(TransactionKey transactionKey) {
        return transactionDataMap.get(transactionKey);
    }

    public static void clearDb() {
        databaseDataMap.clear();
    }

    public static void clearTXN() {
        transactionDataMap.clear();
    }

    public static void clearAll() {
        clearDb();
        clearTXN();
    }

    /**
     * Returns the live map rather than a copy, so changes made through it affect every later
     * lookup.
     */
    public static ConcurrentHashMap<DatabaseKey, DatabaseData> getDatabaseDataMap() {
        return databaseDataMap;
    }

    public static ConcurrentHashMap<TransactionKey, TransactionData> getTransactionDataMap() {
        return transactionDataMap;
    }

}
