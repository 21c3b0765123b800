/*
 * Starts one in-process ZooKeeper, the schema service on a free port and a Curator client for the
 * whole class, then gives each test a fresh CamelContext whose only route sends direct:in to a
 * raven: endpoint pointing at both servers plus the test's own options. Tests put the RAVEN_*
 * exchange properties and a map body on each exchange, then check the mapped body, the HTTP_PATH
 * header, startup failures by their root message, transaction nesting, and that a new commit id
 * written under the commit path reloads the schema while the context runs. Shared static state is
 * cleared before each test, and the context is closed after it.
 */
package com.quavolix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolix.model.DataHolder;
import com.quavolix.processing.FieldMappingRegistry;

import java.time.LocalDate;
import java.time.LocalTime;
import java.nio.file.Path;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import schemaservice.SchemaService;

/**
 * Routes direct: to raven: in a CamelContext, against a real ZooKeeper and the schema service
 * stand-in serving stubs/service/schema-data.json, where only commit 2's order has "channel".
 */
class RavenComponentTest {

    /**
     * Static so that one ZooKeeper, one HTTP server and one client serve every test; they are
     * created in startServers and closed in stopServers.
     */
    private static TestingServer zookeeper;
    private static SchemaService service;
    private static CuratorFramework curator;
    /**
     * Replaced by each call to start and closed by stopContext; it stays null in a test that never
     * calls start.
     */
    private CamelContext context;

    @BeforeAll
    static void startServers() throws Exception {
        zookeeper = new TestingServer();
        // Port 0 lets the service bind any free port, which start reads back through getPort when
        // it builds the URI.
        service = new SchemaService(0, Path.of("stubs/service/schema-data.json"));
        // Curator's RetryOneTime retries a failed ZooKeeper operation once, after 100 ms.
        curator = CuratorFrameworkFactory.newClient(zookeeper.getConnectString(), new RetryOneTime(100));
        curator.start();
    }

    @AfterAll
    static void stopServers() throws Exception {
        curator.close();
        service.stop();
        zookeeper.close();
    }

    /** The loaded schema and the cached processors are static, shared by every context. */
    @BeforeEach
    void clearSharedState() {
        DataHolder.clearAll();
        FieldMappingRegistry.getMappingRegistry().clearAll();
    }

    @AfterEach
    void stopContext() throws Exception {
        if (context != null) {
            context.close();
        }
    }

    private void start(String options) throws Exception {
        // The options are appended after a final "&", so
        // start("commitPath=/raven/none&commitId=2") ends the URI with
        // "&commitPath=/raven/none&commitId=2".
        String uri = "raven:test?servers=" + zookeeper.getConnectString() + "&ravenUiURL=http://127.0.0.1:"
                + service.getPort() + "&" + options;
        // Assigned before context.start(), so when start throws, stopContext still closes the
        // context that failed.
        context = new DefaultCamelContext();
        context.addRoutes(new RouteBuilder() {
            @Override
            public void configure() {
                from("direct:in").to(uri);
            }
        });
        context.start();
    }

    private Exchange send(Map<String, Object> properties, Map<String, Object> body) {
        // ProducerTemplate.send does not throw when processing fails; the failure stays on the
        // returned exchange.
        return context.createProducerTemplate().send("direct:in", exchange -> {
            properties.forEach(exchange::setProperty);
            exchange.getIn().setBody(body);
        });
    }

    /**
     * Holds the fields of both the order and payment records, so the same body serves the database
     * record tests and the transaction test; "channel" is kept only when commit 2 is loaded.
     */
    private static final Map<String, Object> ORDER = Map.of("region", "north", "customerId", "c1",
            "orderDate", "2024-01-05", "paidAt", "09:31:00", "paymentId", "p1", "channel", "web");

    /**
     * Without RAVEN_METHOD, RAVEN_DATABASE and RAVEN_DATABASE_RECORD, this is what selects the
     * sales/order record mapping.
     */
    private static final Map<String, Object> ORDER_PROPERTIES = Map.of("RAVEN_DATABASE", "sales",
            "RAVEN_DATABASE_RECORD", "order", "RAVEN_METHOD", "PUT");

    private Map<?, ?> sendOrder() {
        return send(ORDER_PROPERTIES, ORDER).getMessage().getBody(Map.class);
    }

    /**
     * Creates the node and any missing parents on first use, otherwise overwrites it; the commit
     * id is stored as the bytes of its decimal text.
     */
    private void setCommit(String path, String commitId) throws Exception {
        if (curator.checkExists().forPath(path) == null) {
            curator.create().creatingParentsIfNeeded().forPath(path, commitId.getBytes());
        } else {
            curator.setData().forPath(path, commitId.getBytes());
        }
    }

    @Test
    void loadsCommitIdOptionWithFetchedTokenAndMapsDatabaseRecord() throws Exception {
        // No test ever writes /raven/none, so the commitId option decides the commit. The expected
        // path takes region, customerId and orderDate from ORDER in that order: north, c1,
        // 2024-01-05.
        start("commitPath=/raven/none&commitId=2");
        Exchange exchange = send(ORDER_PROPERTIES, ORDER);
        assertEquals("databases/sales/database_records/order/north/c1/2024-01-05",
                exchange.getMessage().getHeader(Exchange.HTTP_PATH));
        assertEquals(LocalDate.of(2024, 1, 5), exchange.getMessage().getBody(Map.class).get("orderDate"));
        assertEquals("web", exchange.getMessage().getBody(Map.class).get("channel"));

        // The "refund" record comes with no RAVEN_METHOD, and the test expects that exchange to
        // pass through untouched: the same body and no path header.
        exchange = send(Map.of("RAVEN_DATABASE", "sales", "RAVEN_DATABASE_RECORD", "refund"), ORDER);
        assertEquals(ORDER, exchange.getMessage().getBody());
        assertNull(exchange.getMessage().getHeader(Exchange.HTTP_PATH));
    }

    @Test
    void commitAtCommitPathOverridesOptionAndUiKeyIsSentAsItIs() throws Exception {
        // Commit 1 is stored before start. Because "channel" is then missing, the stored id must
        // have won over commitId=2, and the context must have started with the given uiKey.
        setCommit("/raven/stored", "1");
        start("commitPath=/raven/stored&commitId=2&uiKey=demo-key");
        Map<?, ?> order = sendOrder();
        assertEquals("north", order.get("region"));
        assertFalse(order.containsKey("channel"));
    }

    /**
     * Follows getCause down to the innermost exception, whose message carries the HTTP status from
     * the client call.
     */
    private static String rootMessage(Throwable e) {
        while (e.getCause() != null) {
            e = e.getCause();
        }
        return e.getMessage();
    }

    @Test
    void unknownCommitUiKeyOrPasswordFailsToStart() {
        // Three ways to fail. An unknown commit gives 404 on the commit read. A uiKey that was
        // never issued gives 401 on that same read. A wrong uiPassword fails earlier, at POST
        // /authenticate.
        assertEquals("HTTP 404 from GET /commits/99",
                rootMessage(assertThrows(Exception.class, () -> start("commitPath=/raven/none&commitId=99"))));
        assertEquals("HTTP 401 from GET /commits/1", rootMessage(assertThrows(Exception.class,
                () -> start("commitPath=/raven/none&commitId=1&uiKey=not-issued"))));
        assertEquals("HTTP 401 from POST /authenticate", rootMessage(assertThrows(Exception.class,
                () -> start("commitPath=/raven/none&commitId=1&uiPassword=wrong"))));
    }

    @Test
    void transactionCarriesEveryInputRecord() throws Exception {
        // No RAVEN_DATABASE is set, so RAVEN_TRANSACTION alone chooses the transaction path. Each
        // input record's fields are typed under data: "2024-01-05" becomes a LocalDate and
        // "09:31:00" a LocalTime.
        start("commitPath=/raven/none&commitId=1");
        Exchange exchange = send(Map.of("RAVEN_TRANSACTION", "checkout", "RAVEN_METHOD", "POST"), ORDER);
        Map<?, ?> data = (Map<?, ?>) exchange.getMessage().getBody(Map.class).get("data");
        assertEquals(LocalDate.of(2024, 1, 5), ((Map<?, ?>) data.get("order")).get("orderDate"));
        assertEquals(LocalTime.of(9, 31), ((Map<?, ?>) data.get("payment")).get("paidAt"));
        assertEquals("transactions/checkout", exchange.getMessage().getHeader(Exchange.HTTP_PATH));
    }

    @Test
    void commitChangeReloadsSchemaAndDropsCachedProcessors() throws Exception {
        setCommit("/raven/live", "1");
        start("commitPath=/raven/live");
        assertFalse(sendOrder().containsKey("channel"));
        setCommit("/raven/live", "2");
        // The reload happens after an asynchronous ZooKeeper change, so the test polls every 100
        // ms for up to 10 s. The assertion after the loop fails if the new schema has not appeared
        // by the deadline.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!sendOrder().containsKey("channel") && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(sendOrder().containsKey("channel"));

        // Once the context stops, the component's ZooKeeper client is closed and no change reloads.
        RavenComponent component = context.getComponent("raven", RavenComponent.class);
        context.stop();
        // Writes commit 1 back and waits a second; the loader is expected to still report commit
        // 2.
        setCommit("/raven/live", "1");
        Thread.sleep(1000);
        assertEquals(2L, component.dataLoader.getCommitId());
    }
}
