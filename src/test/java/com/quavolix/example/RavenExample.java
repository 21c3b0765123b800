package com.quavolix.example;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;

/**
 * A Camel application using the component: each JSON file {"properties": {...}, "body": {...}}
 * dropped into the inbox sets the exchange properties, goes through a raven: endpoint as a map
 * body, and the result is logged. Arguments: the inbox folder, then the endpoint's options as
 * name=value, for example servers=127.0.0.1:2181 commitPath=/raven/commit
 * ravenUiURL=http://127.0.0.1:8090. Runs until stopped.
 */
public class RavenExample {

    public static void main(String[] args) throws Exception {
        String ravenUri = "raven:example?" + String.join("&", Arrays.copyOfRange(args, 1, args.length));
        ObjectMapper mapper = new ObjectMapper();
        CamelContext context = new DefaultCamelContext();
        context.addRoutes(new RouteBuilder() {
            @Override
            public void configure() {
                from("file:" + args[0] + "?move=.done").routeId("raven-example")
                        .process(exchange -> {
                            Map<String, Map<String, Object>> file = mapper.readValue(
                                    exchange.getIn().getBody(String.class), new TypeReference<>() {});
                            file.get("properties").forEach(exchange::setProperty);
                            exchange.getIn().setBody(file.get("body"));
                        })
                        .to(ravenUri)
                        .log("body=${body} path=${header.CamelHttpPath} method=${header.CamelHttpMethod}"
                                + " contentType=${header.Content-Type} customProperty=${exchangeProperty.customProperty}");
            }
        });
        context.start();
        Thread.currentThread().join();
    }
}
