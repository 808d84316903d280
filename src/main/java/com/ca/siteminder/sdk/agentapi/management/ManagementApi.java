package com.ca.siteminder.sdk.agentapi.management;

import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AgentRequest;
import com.ca.siteminder.sdk.agentapi.accesscontrol.PolicyInfo;
import com.ca.siteminder.sdk.agentapi.accesscontrol.ResourceDescriptor;
import com.ca.siteminder.sdk.agentapi.accesscontrol.Subject;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;

import java.util.List;

/**
 * This interface provides the ability to perform agent management operations.
 */

public interface ManagementApi {

    /**
     * Execute a management command.
     * <p/>
     *
     * @param command Management command to execute
     * @return Response from the server.
     * @throws SmAgentApiManagementException the call was not successful and no management operations were performed
     * @throws SmAgentApiConnectionException from connection class
     *
     * @throws SmAgentApiNotInitializedException
     *                                       this is raised when the connection has already been closed
     */
    public ManagementResponse executeRequest(ManagementCommand command) throws
                                                                  SmAgentApiManagementException,
                                                                  SmAgentApiConnectionException,
                                                                  SmAgentApiNotInitializedException;


    /**
     * This method sends Agent Instance Information.
     * <p/>
     *
     * @param instanceDef agent instance definition to send
     * @return Response from the server.
     * @throws SmAgentApiManagementException the call was not successful and no management operations were performed
     * @throws SmAgentApiConnectionException from connection class
     *
     * @throws SmAgentApiNotInitializedException
     *                                       this is raised when the connection has already been closed
     */
    public ManagementResponse sendInstanceDef(AgentConfig instanceDef) throws
                                                                          SmAgentApiManagementException,
                                                                          SmAgentApiConnectionException,
                                                                          SmAgentApiNotInitializedException;
    /**
     * This method creates an object under the given name.
     * <p/>
     *
     * @param objectName name of the object
     * @throws SmAgentApiManagementException the call was not successful and no management operations were performed
     * @throws SmAgentApiConnectionException from connection class
     *
     * @throws SmAgentApiNotInitializedException
     *                                       this is raised when the connection has already been closed
     */
    public ManagementResponse createObject(String objectName, Subject subject,
                                           AgentRequest agentRequest,
                                           ResourceDescriptor resource,
                                           PolicyInfo policyInfo,
                                           List smValues)
                        throws SmAgentApiManagementException, SmAgentApiConnectionException,
                               SmAgentApiNotInitializedException;

    /**
     * This method retrieves the object with the given name.
     * <p/>
     *
     * @param objectName name of the object
     * @throws SmAgentApiManagementException the call was not successful and no management operations were performed
     * @throws SmAgentApiConnectionException from connection class
     *
     * @throws SmAgentApiNotInitializedException
     *                                       this is raised when the connection has already been closed
     */

    public ManagementResponse getObject(String objectName)
                                              throws SmAgentApiManagementException,
                                                     SmAgentApiConnectionException,
                                                     SmAgentApiNotInitializedException;
    
    
    /**
     * This method deletes the object with the given name.
     * <p/>
     *
     * @param objectName name of the object
     * @throws SmAgentApiManagementException the call was not successful and no management operations were performed
     * @throws SmAgentApiConnectionException from connection class
     *
     * @throws SmAgentApiNotInitializedException
     *                                       this is raised when the connection has already been closed
     */

    public ManagementResponse deleteObject(String objectName)
                                                 throws SmAgentApiManagementException,
                                                        SmAgentApiConnectionException,
                                                        SmAgentApiNotInitializedException;

    /**
     * This method generates a token string.
     * <p/>
     *
     * @param policyInfo policy information the token is generated for
     * @throws SmAgentApiManagementException the call was not successful and no management operations were performed
     * @throws SmAgentApiConnectionException from connection class
     *
     * @throws SmAgentApiNotInitializedException
     *                                       this is raised when the connection has already been closed
     */

    public String generateToken(PolicyInfo policyInfo, List agentVariables)
                                             throws SmAgentApiManagementException,
                                                    SmAgentApiConnectionException,
                                                    SmAgentApiNotInitializedException, SmCryptoProviderException;

     /**
     * This method decodes the given SSO token.
     * <p/>
     *
     * @param token the SSO token to decode
     * @param updateToken true to get an updated token as well
     * @throws SmAgentApiManagementException policy store threw an error
     * @throws SmAgentApiConnectionException something is wrong with the connection
     *
     * @throws SmAgentApiNotInitializedException
     *                                       this is raised when the connection has already been closed
     * @throws SmCryptoProviderException     on any encryption or decryption error
     */

    public ManagementResponse2 fetchDescriptor(String token, boolean updateToken)
                                                     throws SmAgentApiManagementException,
                                                            SmAgentApiConnectionException,
                                                            SmAgentApiNotInitializedException, SmCryptoProviderException;
}
