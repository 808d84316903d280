package com.ca.siteminder.sdk.agentapi.connection;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.config.SmConfigException;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.resources.SmConnectionMessages;
import com.ca.siteminder.sdk.agentapi.tli.TliMessage;
import com.ca.siteminder.sdk.agentapi.tli.ThreadLocalBuffer;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.ResourceBundle;

/**
 * Represents the cluster that is going to be used by the api for every request.
 */
class ServerCluster extends ConnectionTarget implements SmAgentApiConstants {

    // logging related
    private static final String CLASS_NAME = "SmCluster";
    private static final String MESSAGES_CLASSNAME = SmConnectionMessages.getName();
    private static ResourceBundle messages = ResourceBundle.getBundle(MESSAGES_CLASSNAME);

    // Used to index this cluster class instance
    private static int clusterCount = 0;

    /**
     * Sized to maxServers by initialize; addServer fills it from index 0 and serverCount is the
     * next free slot.
     */
    private SmServer[] servers = null;
    private int serverCount = 0;
    private int maxServers = 0;
    /**
     * Range 0 to 100, checked by initialize.
     */
    private int failoverThresholdPercent = 0;
    /**
     * Computed by enable() from failoverThresholdPercent and servers.length; it stays 0 until
     * enable() runs.
     */
    private int failoverThreshold = 0;
    private int clusterIndex = 0;
    /**
     * Sum of the added servers' timeouts; processRequest treats it as seconds when bounding its
     * retry loop.
     */
    private int totalTimeout = 0;

    // Structure used for selecting a server for processing:
    // first field is the server's remaining goodness,
    // second field is the step subtracted from it each time the server is picked.
    // The distribution is recalibrated when no goodness is left.
    private double[] distribution = null;

    /**
     * Guards servers, serverCount, distribution and every state change made from this class;
     * connection work and requests run outside it.
     */
    private Object lock = new Object();
    /**
     * Servers whose handshake failed in the most recent enable(); reset at the start of each call.
     */
    private int failedEnableCount = 0;

    /**
     * Constructor
     */
    ServerCluster() {
        // Each construction takes the next value of the static counter, starting at 0; the index
        // appears only in log and status output.
        clusterIndex = ServerCluster.clusterCount++;
        if (Util.isLogEnabled())
            Util.display(5, CLASS_NAME, "SmCluster", "Creating cluster index = " + this.clusterIndex);
        // This shouldn't throw an exception
        try {
            // If the tracker cannot be created the exception is dropped and stats stays null;
            // setState checks for that.
            this.stats = new RateTracker(20 * 1000L, true);
        } catch (SmAgentApiConnectionException ex) {
        }
    }

    /**
     * Initializes the cluster to the provided state
     *
     * @param maxServers Maximum number of servers that can be added to this cluster
     * @param failoverThresholdPercent Minimum percent of servers, rounded up, that need to be active
     */
    void initialize(int maxServers, int failoverThresholdPercent) throws SmAgentApiConnectionException {
        final String methodName = "init";
        if (Util.isLogEnabled())
            Util.display(5, CLASS_NAME, methodName, "Started init");
        // A cluster can be initialized once; a second call is rejected because servers is already
        // set.
        if (servers != null) {
            if (Util.isLogEnabled())
                Util.display(2, CLASS_NAME, methodName, "Re-initializing on an already-intialized cluster");
            throw new SmAgentApiConnectionException(
                    ServerCluster.messages.getString("M_CLUSTER_ALREADY_INITIALIZED"));
        } else if (failoverThresholdPercent < 0 || failoverThresholdPercent > 100 ||
                maxServers <= 0) {
            if (Util.isLogEnabled())
                Util.display(2, CLASS_NAME, methodName, "Invalid failoverThresholdPercent");
            throw new SmAgentApiConnectionException(
                    ServerCluster.messages.getString("M_INVALID_CONFIG_INFO"));
        }
        this.servers = new SmServer[maxServers];
        java.util.Arrays.fill(this.servers, null);
        this.maxServers = maxServers;
        this.failoverThresholdPercent = failoverThresholdPercent;
        // Two doubles per server: goodness at index 2*i and step at 2*i+1.
        this.distribution = new double[2 * maxServers];
        // With no goodness anywhere, the first selectServer call recalibrates.
        clearDistribution();
        if (Util.isLogEnabled())
            Util.display(4, CLASS_NAME, methodName,
                    "Changing cluster state from init to disabled" +
                    " for id = " + clusterIndex);
    }

    /**
     * Add a new server to the cluster.
     *
     * @param serverAddress the address of the server
     * @param connConfig connection configuration parameters
     * @param clientVersion passed on to the server's initialization
     */
    void addServer(SocketAddress serverAddress, ConnectionConfig connConfig, int clientVersion)
            throws SmAgentApiConnectionException {
        final String methodName = "addServer";
        // serverCount is read and advanced under the lock, so concurrent adds get distinct slots.
        synchronized (this.lock) {
            if (this.servers == null) {
                if (Util.isLogEnabled())
                    Util.display(2, CLASS_NAME, methodName,
                            "Adding servers to an unintialized cluster!");
                throw new SmAgentApiConnectionException(
                        ServerCluster.messages.getString("M_CLUSTER_NOT_INITIALIZED"));
            } else if (this.serverCount >= this.maxServers) {
                if (Util.isLogEnabled())
                    Util.display(2, CLASS_NAME, methodName,
                            "Invalid servers - #servers = " + this.serverCount +
                            ", maxServers = " + this.maxServers);
                throw new SmAgentApiConnectionException(
                        ServerCluster.messages.getString("M_INVALID_CONFIG_INFO"));
            }
            SmServer server = new SmServer();
            try {
                // A server that fails init is marked FAILED and never stored, so serverCount and
                // totalTimeout stay unchanged.
                server.init(serverAddress, connConfig, clientVersion);
            } catch (SmAgentApiConnectionException ex) {
                if (Util.isLogEnabled()) {
                    Util.display(2, CLASS_NAME, methodName,
                            "Failed to add server " + serverAddress.toString() +
                            " to cluster " + this.clusterIndex);
                    ex.printStackTrace();
                }
                server.compareAndSetState(SmServer.STATE_INIT, SmServer.STATE_FAILED);
                throw ex;
            } catch (Throwable ex) {
                if (Util.isLogEnabled()) {
                    Util.display(2, CLASS_NAME, methodName,
                            "Failed to add server " + serverAddress.toString() +
                            " to cluster " + this.clusterIndex);
                    ex.printStackTrace();
                }
                server.compareAndSetState(SmServer.STATE_INIT, SmServer.STATE_FAILED);
                // Any other throwable is wrapped in a connection exception that keeps the original
                // as its cause.
                throw new SmAgentApiConnectionException(
                        ServerCluster.messages.getString("M_INVALID_CONFIG_INFO"), ex);
            }
            if (Util.isLogEnabled())
                Util.display(4, CLASS_NAME, methodName,
                        "Added a new server, hostname = " + serverAddress +
                        ", to cluster id = " + this.clusterIndex);
            // Added servers wait in DISABLED until enable() activates them.
            server.compareAndSetState(SmServer.STATE_INIT, ConnectionTarget.STATE_DISABLED);
            this.servers[this.serverCount++] = server;
            this.totalTimeout += server.getTimeout();
        }
    }

    /**
     * Implements the cluster's method to process a request to a server.
     * Selects a server according to the active server(s) in the cluster,
     * and gives it the data to process.  If that server is failed or timed out,
     * it will be skipped and another server is tried.
     *
     * @param tliRequest The request to be processed
     * @param status An array in which to fill with the status of the call
     * @return The response tlimessage, if it was processed
     */
    @Override
    TliMessage processRequest(TliMessage tliRequest, int[] status)
            throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException {
        final String methodName = "processRequest";
        long start, end;
        // start is taken once, so the abort check and the recorded response time both cover every
        // attempt made in this call.
        start = System.currentTimeMillis();
        TliMessage serverResponse = null;
        int requestStatus[] = new int[1];
        // Stays -1 until a server answers, so running out of servers before any attempt reports
        // -1. Codes used here: 0 success, -2 timeout, anything else failure.
        requestStatus[0] = -1;

        while (true) {
            SmServer server = null;
            // Selection updates the distribution, so it runs under the lock; the request is sent
            // outside it so other threads are not held up.
            synchronized (this.lock) {
                server = this.selectServer();
                if (server == null) {
                    // Report -2 when the last attempt in this call timed out, -1 otherwise.
                    if (requestStatus[0] == -2)
                        status[0] = -2;
                    else
                        status[0] = -1;
                    if (Util.isLogEnabled())
                        Util.display(4, CLASS_NAME, methodName,
                                "No active servers found for cluster id = " + this.clusterIndex +
                                ", setting status = " + status[0]);
                    return (null);
                }
            }
            // found the next best-performing server to use
            serverResponse = server.processRequest(tliRequest, requestStatus);
            if (Util.isLogEnabled())
                Util.display(5, CLASS_NAME, methodName,
                        "Server " + server.serverAddress + " returned " +
                        requestStatus[0]);
            synchronized (this.lock) {
                // On failure only the thread that moves the server from ACTIVE to INTER goes on to
                // check it; a thread that finds it no longer ACTIVE picks another server.
                if (requestStatus[0] == 0) {
                    // request had been successfully processed
                    if (Util.isLogEnabled())
                        Util.display(5, CLASS_NAME, methodName,
                                "Server process request returned successfully");
                    // If another thread moved the server to INACTIVE meanwhile, this success
                    // restores it to ACTIVE; an INTER server is left to the thread checking it.
                    server.compareAndSetState(SmServer.STATE_INACTIVE, SmServer.STATE_ACTIVE);
                    // The sample starts at the first attempt of this call, so it includes time
                    // spent on servers that failed before this one.
                    end = System.currentTimeMillis();
                    // record the response time of this server
                    server.getStats().recordSample(end, end - start);
                    status[0] = 0;
                    return serverResponse;
                } else if (server.compareAndSetState(SmServer.STATE_ACTIVE, SmServer.STATE_INTER)) {
                    // had been active when chosen, will be until actively changed
                    if (Util.isLogEnabled())
                        Util.display(5, CLASS_NAME, methodName,
                                "Changing active server " + server.serverAddress + " to intermediate");
                } else {
                    // had been active when chosen, but someone else made it inactive
                    if (Util.isLogEnabled())
                        Util.display(5, CLASS_NAME, methodName,
                                "Server " + server.serverAddress +
                                " wasn't active, trying another");
                    continue;
                }
            }
            // A timeout sweeps expired connections on every server still in use, not only the one
            // that timed out.
            if (requestStatus[0] == -2) {
                if (Util.isLogEnabled())
                    Util.display(5, CLASS_NAME, methodName,
                            "Got timeout from server " + server.serverAddress);
                synchronized (this.lock) {
                    // release idle connections of every server that is still in use
                    boolean includeTimedOut = false;
                    // includeTimedOut is true only when the array holds one server with exactly one
                    // connection; the same flag goes to every releaseExpiredConnections call.
                    if (this.servers.length == 1 && server.getConnectionCount() == 1)
                        includeTimedOut = true;
                    for (int i = 0; i < this.servers.length; i++) {
                        int state = this.servers[i].getState();
                        if (state == SmServer.STATE_ACTIVE || state == SmServer.STATE_INACTIVE ||
                                state == SmServer.STATE_INTER) {
                            if (Util.isLogEnabled())
                                Util.display(5, CLASS_NAME, methodName,
                                        "Deleting idle connections for server " + server.serverAddress);
                            this.servers[i].releaseExpiredConnections(includeTimedOut);
                        }
                    }
                }
            }
            // With connections left the server goes from INTER to INACTIVE and drops out of
            // selection, since recalibration gives goodness only to ACTIVE servers; revive() can
            // bring it back.
            if (server.getConnectionCount() > 0) {
                synchronized (this.lock) {
                    if (server.compareAndSetState(SmServer.STATE_INTER, SmServer.STATE_INACTIVE) &&
                            Util.isLogEnabled())
                        Util.display(5, CLASS_NAME, methodName,
                                "Connections left, changing from interm. to inactive" +
                                " for server " + server.serverAddress);
                }
            } else {
                if (Util.isLogEnabled())
                    Util.display(5, CLASS_NAME, methodName,
                            "No connections left, creating 1 for server " + server.serverAddress);
                // no connections left, so create one from scratch
                boolean success = server.createConnections(1);
                synchronized (this.lock) {
                    if (success) {
                        if (server.compareAndSetState(SmServer.STATE_INTER, SmServer.STATE_ACTIVE) &&
                                Util.isLogEnabled())
                            Util.display(5, CLASS_NAME, methodName,
                                    "Creating connection succeeded," +
                                    " changing intermed. to success for server " + server.serverAddress);
                    } else {
                        if (server.compareAndSetState(SmServer.STATE_INTER, SmServer.STATE_INACTIVE) &&
                                Util.isLogEnabled())
                            Util.display(5, CLASS_NAME, methodName,
                                    "Creating connection failed," +
                                    " changing intermed. to inactive for server " + server.serverAddress);
                    }
                }
            }
            // Checked after every failed attempt: below the threshold the call gives up instead of
            // trying the remaining servers.
            synchronized (this.lock) {
                // count how many servers are active
                int countActive = 0;
                for (int i = 0; i < this.servers.length; i++)
                    if (this.servers[i].getState() == SmServer.STATE_ACTIVE)
                        countActive++;
                if (Util.isLogEnabled())
                    Util.display(5, CLASS_NAME, methodName,
                            "Found active server count = " + countActive +
                            ", for cluster " + this.clusterIndex);
                // With 3 servers at 50 percent the threshold is 2: one failure leaves 2 active and
                // the loop goes on, a second leaves 1 and ends the call.
                if (countActive < this.failoverThreshold) {
                    // failover threshold not met
                    server.compareAndSetState(SmServer.STATE_ACTIVE, SmServer.STATE_INACTIVE);
                    if (requestStatus[0] == -2)
                        status[0] = -2;
                    else
                        status[0] = -1;
                    if (Util.isLogEnabled())
                        Util.display(5, CLASS_NAME, methodName,
                                "Active count < failoverthreshhold" +
                                ", setting status = " + status[0]);
                    return (null);
                }
            }
            // totalTimeout is multiplied by 2000 to get milliseconds: three servers with a timeout
            // of 10 give 30, so the call stops after 60000 ms.
            if (System.currentTimeMillis() - start > 2 * 1000 * this.totalTimeout) {
                // give up after twice the summed server timeouts
                if (Util.isLogEnabled())
                    Util.display(5, CLASS_NAME, methodName,
                            "Aborting / timeout to prevent looping forever");
                status[0] = -2;
                return (null);
            }
        } // continue processing until timeout
    }

    /**
     * Internal method to pick which server to use.
     * Picks the active server with the most goodness left; recalibrates the distribution
     * when it is depleted or when a server that still has goodness is no longer active.
     *
     * @return An active server instance, null if none.
     */
    SmServer selectServer() {
        final String methodName = "getServer";
        // Ties keep the lower index, since only a strictly larger goodness replaces the best.
        int bestIndex = 0;
        // processRequest calls this while holding lock; the method takes no lock itself. A second
        // pass runs only after the best server had no goodness left and a recalibration followed.
        for (int loops = 0; loops < 2; loops++) {
            for (int i = 0; i < this.servers.length; i++) {
                // A server with goodness left that is no longer ACTIVE forces a recalibration; i =
                // -1 restarts the scan at 0 and loops = 2 makes that restarted scan the last.
                if (this.distribution[i * 2] > 0 &&
                        this.servers[i].getState() != SmServer.STATE_ACTIVE) {
                    recalibrateDistribution();
                    i = -1;
                    loops = 2; // ends the outer loop after this pass
                } else if (this.distribution[i * 2] > this.distribution[bestIndex * 2])
                    bestIndex = i;
            }
            // No goodness on the best entry means every ACTIVE server's share is used up, or none
            // is ACTIVE.
            if (this.distribution[bestIndex * 2] <= 0)
                recalibrateDistribution();
        }
        bestIndex *= 2;
        // Still no goodness after recalibration means no server is ACTIVE.
        if (this.distribution[bestIndex] <= 0) {
            if (Util.isLogEnabled())
                Util.display(5, CLASS_NAME, methodName,
                        "No good servers found for cluster id " + this.clusterIndex);
            return (null);
        }
        if (Util.isLogEnabled())
            Util.display(5, CLASS_NAME, methodName,
                    "Using server " + this.servers[bestIndex / 2].serverAddress +
                    ": goodness " + this.distribution[bestIndex] +
                    ", step " + this.distribution[bestIndex + 1]);
        // Each pick spends one step of the chosen server's goodness.
        this.distribution[bestIndex] -= this.distribution[bestIndex + 1];
        return (this.servers[bestIndex / 2]);
    }

    /**
     * Internal method to figure out the weight(s) to assign to servers during selection.
     * Every active server starts with a goodness of 100. Its step is inversely proportional
     * to its weight, which is derived from the server's average response time, so a server
     * with faster response times gets picked more often before the next recalibration.
     */
    void recalibrateDistribution() {
        final String methodName = "recalibrateDistribution";
        if (Util.isLogEnabled())
            Util.display(5, CLASS_NAME, methodName,
                    "Recalibrating for cluster id " + this.clusterIndex);
        // Servers that are not ACTIVE keep goodness and step 0, so they cannot be picked until a
        // later recalibration finds them ACTIVE.
        clearDistribution();
        // set the load of each server
        double totalLoad = 0;
        for (int i = 0; i < this.servers.length; i++) {
            if (this.servers[i].getState() != SmServer.STATE_ACTIVE)
                continue;
            // gives more weight to faster servers
            double increment = 1000.0 / (this.servers[i].getStats().getMovingAverage() + 1.0);
            this.distribution[i * 2] = 100; // initial goodness
            this.distribution[i * 2 + 1] = increment; // weight, turned into a step below
            totalLoad += increment;
        }
        // if weights aren't 0, turn them into steps
        if (totalLoad > 0) {
            for (int i = 0; i < this.servers.length; i++) {
                if (this.servers[i].getState() != SmServer.STATE_ACTIVE)
                    continue;
                // Step is total weight over own weight: weights 100 and 50 total 150 and give
                // steps 1.5 and 3, so from goodness 100 the faster server is picked 67 times and
                // the slower 34 before both run out, about 2 to 1.
                this.distribution[i * 2 + 1] = totalLoad / this.distribution[i * 2 + 1];
            }
        }
    }

    /**
     * Clears the load distribution, forcing recalibration
     */
    void clearDistribution() {
        // Zero goodness everywhere makes the next selectServer call recalibrate.
        java.util.Arrays.fill(this.distribution, 0);
    }

    /**
     * Implements the cluster-level call that would activate the connection group (enable).
     * Tries to enable every server added; a server that fails stays inactive.
     */
    @Override
    boolean enable()
            throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException {
        final String methodName = "enable";
        if (Util.isLogEnabled())
            Util.display(5, CLASS_NAME, methodName,
                    "Attempting to enable cluster id = " + this.clusterIndex);
        int totalAdded = 0;
        // Reset before the loop, so the count reflects only this call.
        this.failedEnableCount = 0;
        synchronized (this.lock) {
            // Rounded up and at least 1, based on servers.length: 50 percent of 3 gives ceil(1.5)
            // = 2, and 0 percent gives 1.
            this.failoverThreshold = (int) Math.max(1, Math.ceil(
                    (double) this.failoverThresholdPercent * this.servers.length / 100.0));
            for (int i = 0; i < this.servers.length; i++) {
                if (Util.isLogEnabled())
                    Util.display(5, CLASS_NAME, methodName,
                            "Attempting to enable server index = " + i);
                // Each server's enable runs while lock is held, so other cluster calls wait until
                // all servers have been tried.
                if (this.servers[i].enable()) {
                    if (Util.isLogEnabled())
                        Util.display(5, CLASS_NAME, methodName,
                                "Success enabling server index = " + i);
                    this.servers[i].compareAndSetState(SmServer.STATE_DISABLED,
                            SmServer.STATE_ACTIVE);
                    totalAdded++;
                } else {
                    if (Util.isLogEnabled())
                        Util.display(3, CLASS_NAME, methodName,
                                "Failed enabling server index = " + i);
                    // Failed servers go to INACTIVE, where revive() can retry them.
                    this.servers[i].compareAndSetState(SmServer.STATE_DISABLED,
                            SmServer.STATE_INACTIVE);
                    // track how many servers failed the handshake, if applicable
                    if (this.servers[i].isHandshakeFailed())
                        this.failedEnableCount++;
                }
            }
        }
        // Servers that did enable stay ACTIVE even when the cluster reports failure.
        if (totalAdded < this.failoverThreshold) {
            if (Util.isLogEnabled())
                Util.display(4, CLASS_NAME, methodName,
                        "Failed to activate cluster id = " + this.clusterIndex);
            return (false);
        }
        if (Util.isLogEnabled())
            Util.display(4, CLASS_NAME, methodName,
                    "Activating cluster id = " + this.clusterIndex);
        return (true);
    }

    /**
     * Implements the cluster-level call that would destroy the connection group (disable).
     * Simply calls for all added servers to disable.
     */
    @Override
    void disable() {
        final String methodName = "disable";
        if (Util.isLogEnabled())
            Util.display(4, CLASS_NAME, methodName,
                    "Disabling all servers for cluster id = " + this.clusterIndex);
        synchronized (this.lock) {
            for (int i = 0; i < this.servers.length; i++) {
                this.servers[i].disable();
                // Comparing against the state just read lets the change succeed from any state;
                // the other state changes in this class also hold lock.
                this.servers[i].compareAndSetState(this.servers[i].getState(),
                        SmServer.STATE_DISABLED);
            }
        }
    }

    /**
     * Internal method to attempt to bring inactive servers back into use.
     *
     * @return True if able to revive enough servers to meet threshold, false otherwise.
     */
    boolean revive()
            throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException {
        final String methodName = "revive";
        int countActive = 0;
        if (Util.isLogEnabled())
            Util.display(4, CLASS_NAME, methodName,
                    "Reviving cluster id = " + this.clusterIndex);
        // Servers are handled one at a time; lock is held only around state checks, never during
        // connection work.
        for (int i = 0; i < this.servers.length; i++) {
            SmServer server = null;
            synchronized (this.lock) {
                int state = this.servers[i].getState();
                if (state == SmServer.STATE_ACTIVE) {
                    countActive++;
                } else {
                    // Moving INACTIVE to INTER claims the server, so a concurrent revive or
                    // request leaves it alone while its connections are retried.
                    if (state == ConnectionTarget.STATE_INACTIVE) {
                        if (this.servers[i].compareAndSetState(ConnectionTarget.STATE_INACTIVE,
                                ConnectionTarget.STATE_INTER))
                            server = this.servers[i];
                    }
                }
            }
            if (server != null) {
                if (server.getConnectionCount() > 0) {
                    // -1 releases every connection and returns the server to INACTIVE, 0 makes it
                    // ACTIVE, any other value leaves it INACTIVE.
                    int revived = server.retryTimedoutConnections();
                    synchronized (this.lock) {
                        switch (revived) {
                            case -1:
                                // failed to revive connections, assume dead and kill all
                                if (Util.isLogEnabled())
                                    Util.display(4, CLASS_NAME, methodName,
                                            "Failed to revive timed-out connections," +
                                            " killing all connections to server " + this.servers[i]);
                                server.releaseAllConnections();
                                server.compareAndSetState(ConnectionTarget.STATE_INTER,
                                        ConnectionTarget.STATE_INACTIVE);
                                break;
                            case 0:
                                if (Util.isLogEnabled())
                                    Util.display(4, CLASS_NAME, methodName,
                                            "Revived timed-out connections" +
                                            " to server + " + this.servers[i] + " succesfully");
                                if (server.compareAndSetState(ConnectionTarget.STATE_INTER,
                                        ConnectionTarget.STATE_ACTIVE))
                                    countActive++;
                                break;
                            default:
                                if (Util.isLogEnabled())
                                    Util.display(4, CLASS_NAME, methodName,
                                            "No connections found to retry for server " +
                                            this.servers[i] + " state " + this.servers[i].getState());
                                server.compareAndSetState(ConnectionTarget.STATE_INTER,
                                        ConnectionTarget.STATE_INACTIVE);
                                break;
                        }
                    }
                } else {
                    // Without connections, one new connection decides whether the server becomes
                    // ACTIVE.
                    boolean enabled = server.createConnections(1);
                    synchronized (this.lock) {
                        if (enabled) {
                            if (Util.isLogEnabled())
                                Util.display(4, CLASS_NAME, methodName,
                                        "Created initial connection to server " + this.servers[i]);
                            if (server.compareAndSetState(ConnectionTarget.STATE_INTER,
                                    ConnectionTarget.STATE_ACTIVE))
                                countActive++;
                        } else {
                            if (Util.isLogEnabled())
                                Util.display(4, CLASS_NAME, methodName,
                                        "Failed to create initial connection to server " + this.servers[i]);
                            server.compareAndSetState(ConnectionTarget.STATE_INTER,
                                    ConnectionTarget.STATE_INACTIVE);
                        }
                    }
                }
            }
        }
        // Only ACTIVE servers count, including those already ACTIVE before the loop reached them.
        if (countActive < this.failoverThreshold) {
            return (false);
        }
        return (true);
    }

    /**
     * Returns the optimal buffer size to create when sending a tli message as a request
     * to the Policy server.
     *
     * @return the optimal buffer size to create.
     */
    @Override
    int getMaxBufferSize() {
        // Result is the smallest per-server size not below the small-buffer limit, capped by the
        // thread-local maximum.
        int maxBufferSize = ThreadLocalBuffer.getMaxBufferSize();
        boolean foundFirst = false;
        synchronized (this.lock) {
            for (int i = 0; i < this.servers.length; i++) {
                // DISABLED and FAILED servers take no part; INACTIVE and INTER servers do.
                if (this.servers[i].getState() == SmServer.STATE_DISABLED ||
                        this.servers[i].getState() == SmServer.STATE_FAILED) {
                    continue;
                }
                int serverMaxBufSize = this.servers[i].getMaxBufferSize();
                if (serverMaxBufSize < maxBufferSize) {
                    // Sizes under the small-buffer limit are skipped rather than lowering the
                    // result.
                    if (serverMaxBufSize < ThreadLocalBuffer.getSmallBufferLimit())
                        continue;
                    maxBufferSize = serverMaxBufSize;
                    foundFirst = true;
                } else {
                    // A server at or above the current value leaves it unchanged but still counts
                    // as found.
                    if (!foundFirst)
                        foundFirst = true;
                }
            }
        }
        // If no server qualified, the small-buffer limit is returned. A maximum of 65536, a limit
        // of 8192 and servers reporting 32768 and 4096 give 32768; with only the 4096 server the
        // result is 8192.
        if (!foundFirst)
            maxBufferSize = ThreadLocalBuffer.getSmallBufferLimit();
        return (maxBufferSize);
    }

    /**
     * Prints the status of this Server Cluster to the given output stream (for dumpstate method)
     *
     * @param out the stream to print to
     */
    @Override
    void printStatus(OutputStream out) {
        PrintStream pout = null;
        if (out instanceof PrintStream) {
            pout = (PrintStream) out;
        } else {
            // Only a stream that is not already a PrintStream is wrapped; server lines below are
            // written to out as given.
            pout = new PrintStream(out);
        }
        int countActive = 0;
        for (int i = 0; i < this.servers.length; i++)
            if (this.servers[i].getState() == SmServer.STATE_ACTIVE)
                countActive++;
        pout.println("    Cluster [" + this.clusterIndex + "]:");
        pout.println("        state is " + getStateName());
        pout.println("        active servers/threshold are " + countActive + "/" + this.failoverThreshold);
        pout.println("        average response time is " + this.stats.getMovingAverage() + " (msec)");
        pout.println("        throughput is " + this.stats.getLastRate() + " (req/sec)");
        pout.println("        max throughput is " + this.stats.getPeakRate() + " (req/sec)");
        pout.println("        min throughput is " + this.stats.getMinRate() + " (req/sec)");
        pout.println("        avg throughput is " + this.stats.getSmoothedRate() + " (req/sec)");
        pout.println("        Servers:");
        for (int i = 0; i < this.servers.length; i++)
            this.servers[i].printStatus(out);
    }

    /**
     * Return the number of servers whose handshake failed during the last enable call.
     *
     * @return the number of servers whose handshake failed during the last enable call.
     */
    int getFailedEnableCount() {
        return this.failedEnableCount;
    }
}
// end class
