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
     * This method creates an object for the given user.
     * <p/>
     *
     * @param userDN Subject DN of the object
     * @throws SmAgentApiManagementException the call was not successful and no management operations were performed
     * @throws SmAgentApiConnectionException from connection class
     *
     * @throws SmAgentApiNotInitializedException
     *                                       this is raised when the connection has already been closed
     */
    public ManagementResponse createObject(String userDN, Subject subject,
                                           AgentRequest agentRequest,
                                           ResourceDescriptor resource,
                                           PolicyInfo policyInfo,
                                           List smValues)
                        throws SmAgentApiManagementException, SmAgentApiConnectionException,
                               SmAgentApiNotInitializedException;

    /**
     * This method retrieves the object of the given user.
     * <p/>
     *
     * @param userDN Subject DN of the object
     * @throws SmAgentApiManagementException the call was not successful and no management operations were performed
     * @throws SmAgentApiConnectionException from connection class
     *
     * @throws SmAgentApiNotInitializedException
     *                                       this is raised when the connection has already been closed
     */

    public ManagementResponse getObject(String userDN)
                                              throws SmAgentApiManagementException,
                                                     SmAgentApiConnectionException,
                                                     SmAgentApiNotInitializedException;
    
    
    /**
     * This method deletes the object of the given user.
     * <p/>
     *
     * @param userDN Subject DN of the object
     * @throws SmAgentApiManagementException the call was not successful and no management operations were performed
     * @throws SmAgentApiConnectionException from connection class
     *
     * @throws SmAgentApiNotInitializedException
     *                                       this is raised when the connection has already been closed
     */

    public ManagementResponse deleteObject(String userDN)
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
     * This method fetches the data of the specified resource.
     * <p/>
     *
     * @param resource the resource to fetch
     * @param postFlag request flag
     * @throws SmAgentApiManagementException policy store threw an error
     * @throws SmAgentApiConnectionException something is wrong with the connection
     *
     * @throws SmAgentApiNotInitializedException
     *                                       this is raised when the connection has already been closed
     * @throws SmCryptoProviderException     on any encryption or decryption error
     */

    public ManagementResponse2 fetchDescriptor(String resource, boolean postFlag)
                                                     throws SmAgentApiManagementException,
                                                            SmAgentApiConnectionException,
                                                            SmAgentApiNotInitializedException, SmCryptoProviderException;
}
