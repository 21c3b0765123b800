/*
 * Acts as the Camel component for the raven scheme. When an endpoint is created it reads
 * connection and UI options from the URI, opens a Curator client to ZooKeeper and picks the commit
 * id, where a value stored at commitPath replaces the commitId option. It then loads that commit's
 * data through DataLoader and starts a NodeCache on commitPath. When the node changes to a
 * different id, the listener loads a new DataLoader, swaps it and the id into the fields and
 * publishes the id on the subject that producers subscribe to. Shutdown closes the cache and the
 * client.
 */
package com.quavolix;

import com.quavolix.utils.DataLoader;

import java.util.Map;

import org.apache.camel.Endpoint;
import org.apache.camel.support.DefaultComponent;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.subjects.PublishSubject;

/**
 * Represents the component that manages {@link RavenEndpoint} loads initial data and subscribes to changes in commit point
 */
public class RavenComponent extends DefaultComponent {

    public DataLoader dataLoader;
    private CuratorFramework curatorFramework;
    private NodeCache nodeCache;
    private Long commitId;
    private Logger log = LoggerFactory.getLogger(RavenComponent.class);
    private String uiKey;
    private String uiUsername;
    private String uiPassword;
    private String ravenUiURL;
    private String servers;
    private String commitPath;

    /**
     * Producers subscribe here to hear each new commit id; an id is emitted only after its data
     * has loaded and the fields have been swapped.
     */
    public PublishSubject<Long> getSubject() {
        return subject;
    }

    /**
     * As a PublishSubject it gives subscribers only the ids emitted after they subscribe, not
     * earlier ones.
     */
    private PublishSubject<Long> subject = PublishSubject.create();
    private static final Logger LOG = LoggerFactory.getLogger(RavenComponent.class);



    @Override
    protected void afterConfiguration(String uri, String remaining, Endpoint endpoint, Map<String, Object> parameters) throws Exception {
        super.afterConfiguration(uri, remaining, endpoint, parameters);
    }

    /**
     * Each call reads its options, connects to ZooKeeper, loads the data for the chosen commit and
     * registers the change listener, replacing any client, loader and commit id left by an earlier
     * call; the earlier client and its node cache are closed.
     */
    protected Endpoint createEndpoint(String uri, String remaining, Map<String, Object> parameters) throws Exception {
        servers  = getAndRemoveParameter(parameters, "servers", String.class, "127.0.0.1");
        uiKey  = getAndRemoveParameter(parameters, "uiKey", String.class,"");
        uiUsername  = getAndRemoveParameter(parameters, "uiUsername", String.class,"admin");
        uiPassword  = getAndRemoveParameter(parameters, "uiPassword", String.class,"admin");
        ravenUiURL  = getAndRemoveParameter(parameters, "ravenUiURL", String.class,"http://localhost:8080");
        commitId = getAndRemoveParameter(parameters, "commitId", Long.class, -1L);
        commitPath = getAndRemoveParameter(parameters, "commitPath", String.class);
        final String clusterName  = getAndRemoveParameter(parameters, "clusterName", String.class,"RAVEN_CLUSTER");
        // Must run before curatorFramework and nodeCache are reassigned below, otherwise the
        // references to the earlier client and cache would be lost while they stay open.
        closeClient();
        // Curator retries failed operations up to 3 times, starting from a 1000 ms sleep that
        // grows exponentially.
        curatorFramework = CuratorFrameworkFactory.newClient(this.servers,new ExponentialBackoffRetry(1000,3));
        // The client has to be started before the checkExists and getData calls in
        // getCommitFromZookeeper.
        curatorFramework.start();
        long commitFromZookeeper = getCommitFromZookeeper(commitPath);
        // A result of -1 means no node was found, so the commitId option stays; a node that itself
        // holds "-1" has the same effect.
        if(commitFromZookeeper != -1L){
                commitId = commitFromZookeeper;
        }
        dataLoader = new DataLoader(uiKey,uiUsername,uiPassword,ravenUiURL,commitId);
        dataLoader.loadData();
        // The listener compares incoming ids with the commitId set above, so an event carrying the
        // id already loaded does not trigger a second load.
        registerListener(commitPath);
        RavenEndpoint endpoint = new RavenEndpoint(uri, this);
        setProperties(endpoint, parameters);
        return endpoint;
    }


    /**
     * Reads the node's bytes as decimal text with the platform charset, e.g. bytes "42" give 42;
     * non-numeric content makes Long.parseLong throw NumberFormatException, which propagates out
     * of createEndpoint.
     */
    public long getCommitFromZookeeper(String commitPath) throws Exception {
        if(curatorFramework.checkExists().forPath(this.commitPath) != null) {
            log.info("getting commit id from zookeeper");
            byte[] bytes = curatorFramework.getData().forPath(commitPath);
            long commitId  = Long.parseLong(new String(bytes));
            log.info("overiding local commit id with {}",commitId);
            return commitId;
        }
        else
        {
            log.info("commit id not configured on zookeeper");
            return -1;
        }
    }

    @Override
    protected void doStart() throws Exception {
        super.doStart();
    }

    @Override
    protected void doShutdown() throws Exception {
        closeClient();
        super.doShutdown();
    }

    /**
     * The cache is closed before the client it was built on.
     */
    private void closeClient() throws Exception {
        if (nodeCache != null) {
            nodeCache.close();
        }
        if (curatorFramework != null) {
            curatorFramework.close();
        }
    }

    private void registerListener(String commitPath) throws Exception {
        final NodeCache node = new NodeCache(curatorFramework, commitPath);
        nodeCache = node;
        node.start();
        node.getListenable()
                .addListener(() -> {
                  // The node value is parsed the same way as in getCommitFromZookeeper, so it must
                  // be decimal text.
                  Long commitId  = Long.parseLong(new String(node.getCurrentData().getData()));
                  if(this.commitId.equals(commitId)){
                      return;
                  }
                  log.info("commit id changed processing {} commit", commitId);
                  DataLoader dataLoader = new DataLoader(uiKey,uiUsername,uiPassword,ravenUiURL,commitId);
                  dataLoader.loadData();
                  // The fields are replaced only after loadData returns, so a load that throws
                  // leaves the previous loader and commit id in place and publishes nothing.
                  this.dataLoader=dataLoader;
                  this.commitId = commitId;
                    // Published last, so subscribers that clear caches act only once the new data
                    // is in place.
                    subject.onNext(commitId);
                });
    }

}
