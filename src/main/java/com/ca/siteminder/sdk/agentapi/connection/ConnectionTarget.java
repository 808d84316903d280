package com.ca.siteminder.sdk.agentapi.connection;

import com.ca.siteminder.sdk.agentapi.config.SmConfigException;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.tli.TliMessage;

import java.io.OutputStream;

/**
 * Defines the interface that clusters and servers will implement and be used by the SmAgentApi class.
 */
abstract class ConnectionTarget {

    /**
     * These values index stateNames, so the constants must stay contiguous from 0 and in the same
     * order as the names.
     */
    static final int STATE_INIT = 0;
    static final int STATE_INACTIVE = 1; // not used right now, may be revived
    static final int STATE_ACTIVE = 2; // in use
    static final int STATE_DISABLED = 3; // not enabled, or disabled via disable()
    static final int STATE_INTER = 4; // intermediate state while a thread checks or revives the target
    static final int STATE_FAILED = 5; // initialization failed

    private static final String[] stateNames = new String[]{
        "INIT",
        "INACTIVE",
        "ACTIVE",
        "DISABLED",
        "INTER",
        "FAILED",};

    private int state = STATE_INIT;

    /**
     * Set by subclasses and may stay null, which setState allows for.
     */
    protected RateTracker stats = null;

    /**
     * Process a tli request.
     * The request is usually authentication or authorization preformed by SiteMinder Policy Server.
     *
     * @param tliRequest The tli message to process.
     * @param status Status of the request.
     * @return The response is returned here.
     */
    abstract TliMessage processRequest(TliMessage tliRequest, int[] status)
            throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException;

    /**
     * Used to make the communication target functional.
     *
     * @return True if successful, false otherwise.
     */
    abstract boolean enable()
            throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException;

    /**
     * Disables the communication target, closes all connections and/or their resources.
     */
    abstract void disable() throws SmAgentApiConnectionException;

    /**
     * Returns a string representing the server state
     */
    String getStateName() {
        // A state outside 0 to 5 would throw ArrayIndexOutOfBoundsException here.
        return (ConnectionTarget.stateNames[this.state]);
    }

    /**
     * Getter for member variable
     */
    int getState() {
        return (this.state);
    }

    /**
     * Setter for member variable. Resets the stats when leaving the active state.
     *
     * @param newState The state to set to
     */
    private void setState(int newState) {
        // Setting the current state again changes nothing and keeps the stats.
        if (this.state != newState) {
            this.state = newState;
            // Leaving ACTIVE for any state, including the brief INTER used while a server is
            // checked, resets stats.
            if (this.state != STATE_ACTIVE && this.stats != null)
                this.stats.reset();
        }
    }

    /**
     * Utility method useful for comparing before overwriting a state
     *
     * @param previous The state that should be expected
     * @param newState The state that should be changed to
     * @return True if the state was changed, false if it wasn't in the expected state.
     */
    boolean compareAndSetState(int previous, int newState) {
        // Not synchronized: check and set act as one step only when every caller holds a shared
        // lock, as ServerCluster does with its lock field.
        if (this.state != previous)
            return (false);
        setState(newState);
        return (true);
    }

    /**
     * Returns the optimal buffer size to create when sending a tli message as a request
     * to the Policy server.
     *
     * @return the optimal buffer size to create.
     */
    abstract int getMaxBufferSize() throws SmAgentApiConnectionException;

    /**
     * Getter for stats object
     */
    RateTracker getStats() {
        return (this.stats);
    }

    /**
     * Prints the status to the given output stream (for dumpstate method)
     */
    abstract void printStatus(OutputStream out);

    /**
     * Prints the status to stdout
     */
    void dumpStatus() {
        printStatus(System.out);
    }
}
