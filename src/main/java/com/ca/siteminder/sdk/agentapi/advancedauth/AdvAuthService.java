package com.ca.siteminder.sdk.agentapi.advancedauth;

import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;

/**
 * This interface defines functionality to enable processing of the messages
 * encoded in TLI packets that are used for Advanced Authentication purpose
 */
public interface AdvAuthService {

    /**
     * This method peeks at an Advanced Auth token.
     * 
     * @param sessionId
     *            session ID possessed by a user (optional).
     * @param tokenId
     *            A unique ID for the token.
     * @return tokenData token Data attached to the token ID (could be null)
     * @throws SmAgentApiAdvAuthException
     *             Thrown when Java SDK client fail to request the operation due to some inconsistency within.
     * @throws SmAgentApiNotInitializedException
     *             thrown when Agent API is not initialized.
     * @throws SmAgentApiConnectionException
     *             thrown when connection fails during the operation.
     */
    public String peekAdvAuthToken(String sessionId, String tokenId) throws SmAgentApiAdvAuthException, SmAgentApiConnectionException,
            SmAgentApiNotInitializedException;

    /**
     * This method gets an Advanced Auth token. The token is deleted on read.
     * 
     * @param sessionId
     *            session ID possessed by a user (optional).
     * @param tokenId
     *            A unique ID for the token
     * @return tokenData token Data attached to the token ID (could be null)
     * @throws SmAgentApiAdvAuthException
     *             Thrown when java sdk client fail to request the operation due to some inconsistency within.
     * @throws SmAgentApiNotInitializedException
     *             thrown when Agent API is not initialized.
     * @throws SmAgentApiConnectionException
     *             thrown when connection fails during the operation.
     */
    public String getAdvAuthToken(String sessionId, String tokenId) throws SmAgentApiAdvAuthException, SmAgentApiConnectionException,
            SmAgentApiNotInitializedException;

    /**
     * This method sets an Advanced Auth token
     * 
     * @param sessionId
     *            session ID possessed by a user (optional)
     * @param tokenId
     *            a unique ID for the token
     * @param tokenData
     *            token Data to attach to the token ID, encoded in UTF-8
     * @return An object containing the status of the execution of the function
     * @throws SmAgentApiAdvAuthException
     *             Thrown when java sdk client fail to request the operation due to some inconsistency within.
     * @throws SmAgentApiNotInitializedException
     *             thrown when Agent API is not initialized.
     * @throws SmAgentApiConnectionException
     *             thrown when connection fails during the operation.
     */
    public AdvAuthResult setAdvAuthToken(String sessionId, String tokenId, String tokenData) throws SmAgentApiAdvAuthException,
            SmAgentApiConnectionException, SmAgentApiNotInitializedException;

    /**
     * This method removes an Advanced Auth token.
     * 
     * @param sessionId
     *            session ID possessed by a user (optional)
     * @param tokenId
     *            a unique ID for the token
     * @throws SmAgentApiAdvAuthException
     *             Thrown when java sdk client fail to request the operation due to some inconsistency within.
     * @return confirms whether or not the requested token was deleted
     * @throws SmAgentApiNotInitializedException
     *             thrown when Agent API is not initialized.
     * @throws SmAgentApiConnectionException
     *             thrown when connection fails during the operation.
     */
    public AdvAuthResult deleteAdvAuthToken(String sessionId, String tokenId) throws SmAgentApiAdvAuthException, SmAgentApiConnectionException,
            SmAgentApiNotInitializedException;

    /**
     * This method retrieves the Strong Auth request token.
     * The Strong Auth request token holds the attributes of the request being processed
     * 
     * @param sessionId
     *            session ID possessed by a user (optional)
     * @param SaId
     *            is the request token id.
     * @throws SmAgentApiAdvAuthException
     *             Thrown when java sdk client fail to request the operation due to some inconsistency within.
     * @return the request token filled with the returned attributes
     * @throws SmAgentApiNotInitializedException
     *             thrown when Agent API is not initialized.
     * @throws SmAgentApiConnectionException
     *             thrown when connection fails during the operation.
     */
    public SaRequestToken getSARequestToken(String sessionId, String SaId) throws SmAgentApiAdvAuthException, SmAgentApiConnectionException,
            SmAgentApiNotInitializedException;

    /**
     * This method posts the Strong Auth response token, the Strong Auth response token holds the attributes
     * that capture the result of the Strong Auth operation
     * 
     * @param sessionId
     *            session ID possessed by a user (optional)
     * @param SaRespId
     *            is the id of the token to set
     * @param saResponse
     *            the response token attributes to set
     * @return An object containing the status of the execution of the function
     * @throws SmAgentApiAdvAuthException
     *             Thrown when java sdk client fail to request the operation due to some inconsistency within.
     * @throws SmAgentApiNotInitializedException
     *             thrown when Agent API is not initialized.
     * @throws SmAgentApiConnectionException
     *             thrown when connection fails during the operation.
     */
    public AdvAuthResult setSAResponseToken(String sessionId, String SaRespId, SaResponseToken saResponse) throws SmAgentApiAdvAuthException,
            SmAgentApiConnectionException, SmAgentApiNotInitializedException;
}
