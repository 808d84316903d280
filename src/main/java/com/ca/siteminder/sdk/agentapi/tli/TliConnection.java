package com.ca.siteminder.sdk.agentapi.tli;

import java.io.IOException;

/**
 * 
 * 
 * TliConnection defines the interface that must be provided by a connection object
 * 
 */
public interface TliConnection
{
    /**
     * Set the TLI channel for the connection
     * 
     * @param transport the TLI channel
     * @throws SmAgentTliException SmAgentTliException
     */
    public void setTransport( TliChannel transport ) throws SmAgentTliException;

    /**
     * Get the new shared secret the server handed out during the handshake, if any
     * 
     * @return the new shared secret
     */
    public byte[] getNewSecret();

    /**
     * Run the handshake with the server over the transport
     */
    public boolean setup() throws IOException, SmAgentTliException;

    /**
     * Get the time the server gave with the new shared secret
     * 
     * @return the time of the new shared secret
     */
    public long getSecretTime();

    /**
     * Send a TLI message
     * 
     * @param msg the TLI message
     * @return the size of the message sent
     * @throws IOException IOException
     * @throws SmAgentTliException SmAgentTliException
     */
    public int send( TliMessage msg ) throws IOException, SmAgentTliException;

    /**
     * Send a TLI message
     * 
     * @param msg the TLI message
     * @param lTimeout  connection timeout
     * @return the size of the message sent
     * @throws IOException IOException
     * @throws SmAgentTliException SmAgentTliException
     */
    public int send( TliMessage msg, long lTimeout ) throws IOException, SmAgentTliException;

    /**
     * Receive a TLI message
     * 
     * @return the TLI message
     * @throws IOException IOException
     * @throws SmAgentTliException SmAgentTliException
     */
    public TliMessage receive() throws IOException, SmAgentTliException;

    /**
     * Receive a TLI message
     * 
     * @param lTimeout  connection timeout
     *
     * @return the TLI message
     * @throws IOException IOException
     * @throws SmAgentTliException SmAgentTliException
     */
    public TliMessage receive( long lTimeout ) throws IOException, SmAgentTliException;

    /**
     * Close the connection
     * 
     * @throws IOException IOException
     * @throws SmAgentTliException SmAgentTliException
     */
    public void close() throws IOException, SmAgentTliException;
}
