/*
 * Serves as the endpoint for the raven scheme and only produces. Each producer it creates is a
 * RavenProducer that reaches the RavenComponent through getComponent, and createConsumer returns
 * null.
 */
package com.quavolix;

import org.apache.camel.Consumer;
import org.apache.camel.Processor;
import org.apache.camel.Producer;
import org.apache.camel.spi.Metadata;
import org.apache.camel.spi.UriEndpoint;
import org.apache.camel.spi.UriParam;
import org.apache.camel.spi.UriPath;
import org.apache.camel.support.DefaultEndpoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a Raven producer endpoint; consumers are not supported
 */
@UriEndpoint(firstVersion = "1.0-SNAPSHOT", scheme = "raven", title = "Raven", syntax = "raven:name")
public class RavenEndpoint extends DefaultEndpoint {

    /**
     * Filled from the path part of the raven:name URI.
     */
    @UriPath
    @Metadata(required = true)
    private String name;

    @UriParam(label = "common", description = "The url of the HTTP endpoint to call.")
    @Metadata(required = true)
    String servers;

    private static final Logger LOG = LoggerFactory.getLogger(RavenEndpoint.class);

    public RavenEndpoint() {
    }

    public RavenEndpoint(String uri, RavenComponent component) {
        super(uri, component);
    }

    public Producer createProducer() throws Exception {
        return new RavenProducer(this);
    }

    /**
     * Returning null means the endpoint offers no consumer, so it cannot be used to start a route.
     */
    public Consumer createConsumer(Processor processor) throws Exception {
        return null;
    }

    /**
     * Returning true lets Camel reuse one instance for the same URI instead of creating a new
     * endpoint each time.
     */
    public boolean isSingleton() {
        return true;
    }

    public String getServers() {
        return servers;
    }

    public void setServers(String servers) {
        this.servers = servers;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
