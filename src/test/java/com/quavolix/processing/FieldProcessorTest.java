/*
 * Runs FieldProcessor directly on DefaultExchanges for database "sales", record "order" and method
 * PUT. The record's key has colocation region, prefix customerId and an optional sort on
 * orderDate. Tests check that values are typed by their variable's type, that fields absent from
 * the variables are dropped, and that the path is built from the key fields with commas escaped.
 * They also check that a missing key value, a bad value or an unsupported type stops the route
 * instead of throwing, and that a body which is not a map passes untouched.
 */
package com.quavolix.processing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.swagger.client.model.ResourceKey;
import io.swagger.client.model.Sort;
import io.swagger.client.model.Variable;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.support.DefaultExchange;
import org.junit.jupiter.api.Test;

class FieldProcessorTest {

	private final DefaultCamelContext context = new DefaultCamelContext();

	/**
	 * Package-visible and static so TransactionProcessorTest can import it to build its own
	 * variables.
	 */
	static Variable variable(String shortName, String type) {
		Variable variable = new Variable();
		variable.setShortName(shortName);
		variable.setType(type);
		return variable;
	}

	/**
	 * "notInSchema" has no variable here, so the processor drops it from the mapped body.
	 */
	private static final List<Variable> VARIABLES = List.of(variable("region", "string"),
			variable("customerId", "string"), variable("orderDate", "date"), variable("amount", "decimal"));

	/**
	 * With withSort false the sort list is empty rather than null, and the path then ends after
	 * the prefix value.
	 */
	private static ResourceKey key(boolean withSort) {
		Sort sort = new Sort();
		sort.setSortByVariableName("orderDate");
		return new ResourceKey().colocation(List.of("region")).prefix(List.of("customerId"))
				.sort(withSort ? List.of(sort) : new ArrayList<>());
	}

	private Exchange process(List<Variable> variables, boolean withSort, Object body) throws Exception {
		Exchange exchange = new DefaultExchange(context);
		exchange.setProperty("RAVEN_DATABASE", "sales");
		exchange.setProperty("RAVEN_DATABASE_RECORD", "order");
		exchange.setProperty("RAVEN_METHOD", "PUT");
		exchange.getIn().setBody(body);
		new FieldProcessor(variables, key(withSort)).process(exchange);
		return exchange;
	}

	/**
	 * A HashMap rather than Map.of, because the test needs a null region and Map.of rejects null
	 * values. The padded " 12.50 " checks that decimals are trimmed before parsing.
	 */
	private static Map<String, Object> order(String region, String customerId, String orderDate) {
		Map<String, Object> body = new HashMap<>();
		body.put("region", region);
		body.put("customerId", customerId);
		body.put("orderDate", orderDate);
		body.put("amount", " 12.50 ");
		body.put("notInSchema", "x");
		return body;
	}

	@Test
	void mapsTypedFieldsAndSetsPathMethodAndContentType() throws Exception {
		// "20240105" is a basic ISO date and becomes 2024-01-05. The comma in "north,east" stays
		// in the body but is escaped as %2C in the path.
		Exchange exchange = process(VARIABLES, true, order("north,east", "c1", "20240105"));
		assertFalse(exchange.isRouteStop());
		Map<?, ?> out = exchange.getMessage().getBody(Map.class);
		// BigDecimal.equals compares scale, so the amount must come out as 12.50 with two
		// decimals, not 12.5.
		assertEquals(Map.of("region", "north,east", "customerId", "c1", "orderDate", LocalDate.of(2024, 1, 5),
				"amount", new BigDecimal("12.50")), out);
		assertEquals("databases/sales/database_records/order/north%2Ceast/c1/2024-01-05",
				exchange.getMessage().getHeader(Exchange.HTTP_PATH));
		assertEquals("PUT", exchange.getMessage().getHeader(Exchange.HTTP_METHOD));
		assertEquals("application/json", exchange.getMessage().getHeader(Exchange.CONTENT_TYPE, String.class));

		// Without sort, the path stops at c1. The extended form "2024-01-05" parses just like the
		// basic form.
		exchange = process(VARIABLES, false, order("north", "c1", "2024-01-05"));
		assertEquals(LocalDate.of(2024, 1, 5), exchange.getMessage().getBody(Map.class).get("orderDate"));
		assertEquals("databases/sales/database_records/order/north/c1",
				exchange.getMessage().getHeader(Exchange.HTTP_PATH));
	}

	@Test
	void missingOrEmptyKeyFieldStopsRoute() throws Exception {
		// A null key value and an empty one both set the route-stop flag, and the exception is not
		// propagated to the caller.
		assertTrue(process(VARIABLES, true, order(null, "c1", "20240105")).isRouteStop());
		assertTrue(process(VARIABLES, true, order("north", "", "20240105")).isRouteStop());
		assertTrue(process(VARIABLES, true, order("north", "c1", "")).isRouteStop());
	}

	@Test
	void unparseableDateOrUnsupportedTypeStopsRoute() throws Exception {
		assertTrue(process(VARIABLES, true, order("north", "c1", "05/01/2024")).isRouteStop());
		List<Variable> withBlob = new ArrayList<>(VARIABLES);
		withBlob.add(variable("notInSchema", "blob"));
		// A "blob" variable stops the route even though it types a field that is not part of the
		// key.
		assertTrue(process(withBlob, true, order("north", "c1", "20240105")).isRouteStop());
	}

	@Test
	void bodyThatIsNotAMapPassesUnchanged() throws Exception {
		Exchange exchange = process(VARIABLES, true, "plain text");
		assertFalse(exchange.isRouteStop());
		assertEquals("plain text", exchange.getMessage().getBody());
		assertNull(exchange.getMessage().getHeader(Exchange.HTTP_PATH));
	}
}
