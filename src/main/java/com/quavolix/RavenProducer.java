/*
 * Sends each exchange to a cached per-key processor. It builds a database key from the
 * RAVEN_DATABASE and RAVEN_DATABASE_RECORD properties and a transaction key from
 * RAVEN_TRANSACTION, then looks both up in the static DataHolder maps, preferring the database
 * record when both match. The first exchange for a key builds a FieldProcessor or
 * TransactionProcessor and stores it in the FieldMappingRegistry, and later exchanges use the
 * processor the registry returns. The commit subscription is released on shutdown.
 */
package com.quavolix;

import com.quavolix.model.DataHolder;
import com.quavolix.model.DatabaseData;
import com.quavolix.model.DatabaseKey;
import com.quavolix.model.TransactionData;
import com.quavolix.model.TransactionKey;
import com.quavolix.processing.FieldMappingRegistry;
import com.quavolix.processing.FieldProcessor;
import com.quavolix.processing.TransactionProcessor;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.support.DefaultProducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Subscription;

/**
 * Represents a Raven Producer that processes each received {@link org.apache.camel.Exchange} with the field or
 * transaction processor for its database record or transaction
 */
public class RavenProducer extends DefaultProducer {
    private static final Logger LOG = LoggerFactory.getLogger(RavenProducer.class);
    private RavenEndpoint endpoint;
    final FieldMappingRegistry mappingRegistry = FieldMappingRegistry.getMappingRegistry();
    private final Subscription subscription;

    public RavenProducer(RavenEndpoint endpoint) {
        super(endpoint);
        this.endpoint = endpoint;
        final RavenComponent component = (RavenComponent) endpoint.getComponent();
        // cached processors are dropped whenever the commit id changes
        subscription = component.getSubject().subscribe((commitId) -> {
            mappingRegistry.clearAll();
        });
    }

    @Override
    protected void doShutdown() throws Exception {
        // Unsubscribing keeps the component's subject from calling into a producer that has shut
        // down.
        subscription.unsubscribe();
        super.doShutdown();
    }

    public void process(Exchange exchange) throws Exception {
        // A missing property yields a null name. The keys compare by their fields, so two
        // exchanges with the same database and record strings map to the same entry.
        final DatabaseKey databaseKey = new DatabaseKey(exchange.getProperty("RAVEN_DATABASE", null, String.class), exchange.getProperty("RAVEN_DATABASE_RECORD", null, String.class));
        final DatabaseData databaseData = DataHolder.getVariableFromDatabase(databaseKey);
        final TransactionKey transactionKey = new TransactionKey(exchange.getProperty("RAVEN_TRANSACTION", null, String.class));
        final TransactionData transactionData = DataHolder.getVariableFromTransaction(transactionKey);
        // When neither lookup finds data, the exchange is left unchanged.
        if (databaseData != null) {

            if (mappingRegistry.fieldMappingRegistryHas(databaseKey)) {
                Processor fieldProcessor = mappingRegistry.getProxyProcessorForFieldProcessing(databaseKey);
                fieldProcessor.process(exchange);
            } else {
                // The processor is built from the record's variables and key and is cached under
                // databaseKey until the next commit clears the registry.
                FieldProcessor fieldProcessor = new FieldProcessor(databaseData.getVariables(), databaseData.getKey());
                mappingRegistry.addToDatabaseRegistry(databaseKey, fieldProcessor);
                fieldProcessor.process(exchange);
            }

        } else if (transactionData != null) {

            if (mappingRegistry.transactionMappingRegistryHas(transactionKey)) {
                Processor transactionProcessor = mappingRegistry.getProxyProcessorForTransactionProcessing(transactionKey);
                transactionProcessor.process(exchange);
            } else {
                // The transaction name is read again from the exchange property; it is the same
                // value held in transactionKey.
                TransactionProcessor transactionProcessor = new TransactionProcessor(exchange.getProperty("RAVEN_TRANSACTION", null, String.class), transactionData.getVariables());
                mappingRegistry.addToTransactionRegistry(transactionKey, transactionProcessor);
                transactionProcessor.process(exchange);
            }
        }
    }
}
