/*
 * Runs a TransactionProcessor for "checkout", whose records "order" and "payment" each have their
 * own variables, on a single flat body. The expected body nests each record's typed fields under
 * data.<record name>, with the path transactions/checkout, the POST method and the "transaction"
 * flag set. A customProperty map is also expected to hold the url, the route id as fileName, the
 * JSON body and retry_count.
 */
package com.quavolix.processing;

import static com.quavolix.processing.FieldProcessorTest.variable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.support.DefaultExchange;
import org.junit.jupiter.api.Test;

class TransactionProcessorTest {

	private final DefaultCamelContext context = new DefaultCamelContext();

	private Exchange process(Object retryCount) throws Exception {
		Exchange exchange = new DefaultExchange(context);
		// The route id set here is what the processor is expected to report as fileName.
		exchange.getExchangeExtension().setFromRouteId("orders-route");
		exchange.setProperty("RAVEN_METHOD", "POST");
		// Left unset when null, so the default case gives a retry_count of 0.
		if (retryCount != null) {
			exchange.setProperty("retry_count", retryCount);
		}
		// orderId and orderDate belong to the order record and paymentId to the payment record, so
		// each record takes only its own fields from the shared body.
		exchange.getIn().setBody(Map.of("orderId", "o1", "orderDate", "2024-01-05", "paymentId", "p1"));
		new TransactionProcessor("checkout", Map.of(
				"order", List.of(variable("orderId", "string"), variable("orderDate", "date")),
				"payment", List.of(variable("paymentId", "string")))).process(exchange);
		return exchange;
	}

	@Test
	void nestsEachRecordUnderDataAndKeepsACopyForRejection() throws Exception {
		Exchange exchange = process(null);
		assertFalse(exchange.isRouteStop());
		assertEquals(Map.of("data", Map.of(
				"order", Map.of("orderId", "o1", "orderDate", LocalDate.of(2024, 1, 5)),
				"payment", Map.of("paymentId", "p1"))), exchange.getMessage().getBody());
		assertEquals("transactions/checkout", exchange.getMessage().getHeader(Exchange.HTTP_PATH));
		assertEquals("POST", exchange.getMessage().getHeader(Exchange.HTTP_METHOD));
		assertEquals(Boolean.TRUE, exchange.getProperty("transaction"));

		Map<?, ?> rejected = exchange.getProperty("customProperty", Map.class);
		assertEquals("transactions/checkout", rejected.get("url"));
		assertEquals("orders-route", rejected.get("fileName"));
		// The JSON body is checked by prefix and substring rather than whole, since map key order
		// is not fixed; the message shows the body on failure.
		assertTrue(rejected.get("body").toString().startsWith("{\"data\":{"), rejected.get("body").toString());
		assertTrue(rejected.get("body").toString().contains("\"paymentId\":\"p1\""));
		assertEquals(0L, rejected.get("retry_count"));
	}

	@Test
	void retryCountIsIncrementedWhenNumeric() throws Exception {
		// The numeric text "2" is read and incremented to 3L, while the non-numeric "often" starts
		// again at 0L.
		assertEquals(3L, process("2").getProperty("customProperty", Map.class).get("retry_count"));
		assertEquals(0L, process("often").getProperty("customProperty", Map.class).get("retry_count"));
	}
}
