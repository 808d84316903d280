/*
 * Shares one server connection between threads behind this object's monitor, with a flag that
 * signal() raises once and that notifies one thread waiting on that monitor.
 */
package com.ca.siteminder.sdk.agentapi.connection;

/**
 * Holds a server connection together with a one-time signal flag.
 */
class ResponseHolder {

    private ServerConnection response = null;
    private boolean signaled;

    synchronized ServerConnection getResponse() {
        return response;
    }

    synchronized void setResponse(ServerConnection response) {
        this.response = response;
    }

    synchronized void signal() {
        // Only the first call sets the flag and notifies; later calls do nothing, and the flag
        // never clears.
        if (!signaled) {
            signaled = true;
            notify();
        }
    }

    synchronized boolean isSignaled() {
        return signaled;
    }

}
