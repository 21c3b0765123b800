/*
 * Holds two process-wide lookup tables that map database keys and transaction keys to Camel
 * processors, so code elsewhere can register a processor once and find it later by key. Both
 * tables are static, so every instance returned by getMappingRegistry reads and writes the same
 * entries, and clearAll empties them for all holders.
 */
package com.quavolix.processing;

import com.quavolix.model.DatabaseKey;
import com.quavolix.model.TransactionKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.camel.Processor;

public class FieldMappingRegistry {

	/**
	 * ConcurrentHashMap rejects null keys and values with a NullPointerException, and a second put
	 * for an equal key replaces the earlier processor.
	 */
	private static Map<DatabaseKey, Processor> databaseFieldProcessingRegistry = new ConcurrentHashMap<>();
	private static Map<TransactionKey, Processor> transactionRegistry = new ConcurrentHashMap<>();

	/**
	 * Creates a fresh instance on each call, yet all of them share the static tables.
	 */
	public static FieldMappingRegistry getMappingRegistry() {
		return new FieldMappingRegistry();
	}

	public void clearAll() {
		databaseFieldProcessingRegistry.clear();
		transactionRegistry.clear();
	}

	private FieldMappingRegistry() {
	}

	public void addToDatabaseRegistry(DatabaseKey id, Processor proxyFieldProcessor) {
		FieldMappingRegistry.databaseFieldProcessingRegistry.put(id, proxyFieldProcessor);
	}

	public void removeToDatabaseRegistry(DatabaseKey id) {
		FieldMappingRegistry.databaseFieldProcessingRegistry.remove(id);
	}

	public void addToTransactionRegistry(TransactionKey id, Processor proxyTransactionProcessor) {
		FieldMappingRegistry.transactionRegistry.put(id, proxyTransactionProcessor);
	}

	public void removeToTransactionRegistry(TransactionKey id) {
		FieldMappingRegistry.transactionRegistry.remove(id);
	}

	public Boolean fieldMappingRegistryHas(DatabaseKey id) {
		return FieldMappingRegistry.databaseFieldProcessingRegistry.containsKey(id);
	}

	public Boolean transactionMappingRegistryHas(TransactionKey id) {
		return FieldMappingRegistry.transactionRegistry.containsKey(id);
	}

	/**
	 * Returns null when no processor is registered for the key.
	 */
	public Processor getProxyProcessorForFieldProcessing(DatabaseKey databaseKey) {
		return FieldMappingRegistry.databaseFieldProcessingRegistry.get(databaseKey);
	}

	public Processor getProxyProcessorForTransactionProcessing(TransactionKey transactionKey) {
		return FieldMappingRegistry.transactionRegistry.get(transactionKey);
	}
}
