/*
 * Converts a map message body into a transaction request. Each named group of variables is
 * converted separately from the same input, and the groups are sent together under a data key to
 * transactions/<name>. Alongside the request, a rejected-message record for the same path and body
 * is stored on the exchange. Any exception during conversion, header building or serialisation is
 * logged and stops the route.
 */
package com.quavolix.processing;

import io.swagger.client.model.Variable;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.camel.support.DefaultMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionProcessor implements Processor {
	private static final Logger log = LoggerFactory.getLogger(TransactionProcessor.class);

	private final String transactionName;

	/**
	 * Maps each group name to the variables converted into that group, so several groups may read
	 * the same input field.
	 */
	private final Map<String, List<Variable>> allVariables;

	public TransactionProcessor(String transactionName, Map<String, List<Variable>> allVariables) {
		this.transactionName = transactionName;
		this.allVariables = allVariables;

	}

	@Override
	public void process(Exchange exchange) throws Exception {
		try {

			Object body = exchange.getIn().getBody();
			if (body instanceof Map) {
				@SuppressWarnings("rawtypes")
				Map map = (Map) body;
				Message out = new DefaultMessage(exchange.getContext());

				Map<String, Object> transformedMessage = new HashMap<String, Object>();

				// The result is {data: {group: {field: value}}}, and group order in the HashMap is
				// unspecified.
				for (Map.Entry<String, List<Variable>> variable : allVariables.entrySet()) {
					HashMap<String, Object> m = RavenProcessorUtils.fieldProcessing(exchange, map, variable.getValue());
					transformedMessage.put(variable.getKey(), m);
				}
				
				// Set before buildHeader, so it remains even if header building then throws.
				exchange.setProperty("transaction", true);
				
				String uriPath = MessageFormat.format("transactions/{0}", transactionName);
				out.setBody(Collections.singletonMap("data", transformedMessage));
                RavenProcessorUtils.buildHeader(exchange, map, uriPath, out);
                
                Map<String, Object> rejectedMessage = RavenProcessorUtils.buildRejectedMessage(uriPath, Collections.singletonMap("data", transformedMessage), exchange);
                exchange.setProperty("customProperty", rejectedMessage);
                
				exchange.setOut(out);
			} else {
				// A non-Map body is only logged, and the exchange continues with its original
				// message.
				log.error("Expecting instance of map but got " + body.getClass().getName());
			}
		} catch (Exception e) {
			log.error("discarding exchange due to {} ", e.toString());
			exchange.setRouteStop(true);
		}

	}
}
