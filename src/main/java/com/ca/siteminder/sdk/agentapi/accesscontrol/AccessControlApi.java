package com.ca.siteminder.sdk.agentapi.accesscontrol;

import com.ca.siteminder.sdk.agentapi.AgentApiResponse;
import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.management.SmAgentApiManagementException;

import talbevel.siteminder.javaagent.AgentAPI;
import talbevel.siteminder.javaagent.AttributeList;

/**
 * <p>
 * Access control operations for querying the PolicyServer for policy or
 * user information.
 * </p>
 */
public interface AccessControlApi {

    /**
     * 
     * @param transactionId the transaction id
     * @param subject of request, such as user name
     * @param agentRequest
     * @return ResourceResult
     * @throws SmAgentApiAccessControlException
     * @throws SmAgentApiConnectionException
     * @throws SmAgentApiNotInitializedException
     */
    public ResourceResult checkAccess(String transactionId, Subject subject, 
        AgentRequest agentRequest) throws 
        SmAgentApiAccessControlException,  SmAgentApiConnectionException,
        SmAgentApiNotInitializedException;
    
    /**
     * @param transactionId the transaction id
     * @param subject of request, such as user name
     * @param agentRequest
     * @param password
     * @param option
     * @return ResourceResult
     * @throws SmAgentApiAccessControlException problems related to accessing 
     *         agent info
     * @throws SmAgentApiConnectionException
     * @throws SmAgentApiNotInitializedException
     * @throws SmCryptoProviderException
     * @throws SmAgentApiManagementException
     */
    public ResourceResult checkAccessWithPassword(String transactionId, Subject subject, 
        AgentRequest agentRequest, char[] password, int option) throws 
        SmAgentApiAccessControlException,  SmAgentApiConnectionException,
        SmAgentApiNotInitializedException, SmCryptoProviderException, SmAgentApiManagementException;
    /**
     *
     * @param transactionId the transaction id
     *                  to PolicyServer
     * @param subject of request, such as user name
     * @param agentRequest
     * @return ResourceResult
     * @throws SmAgentApiAccessControlException problems related to accessing
     *         agent info
     * @throws SmAgentApiNotInitializedException
     */
    public ResourceResult verifyAccess(String transactionId, Subject subject,
        AgentRequest agentRequest) throws
        SmAgentApiAccessControlException,  SmAgentApiConnectionException,
        SmAgentApiNotInitializedException;
    
    /**
     *
     * @param transactionId the transaction id
     *                  to PolicyServer
     * @param subject of request, such as user name
     * @param agentRequest
     * @param resource
     * @param credentials
     * @param option
     * @return AccessDecisionResult
     * @throws SmAgentApiAccessControlException problems related to accessing
     *         agent info
     * @throws SmAgentApiNotInitializedException
     */
    public AccessDecisionResult getPolicyByLocation(String transactionId, Subject subject,
        AgentRequest agentRequest, ResourceDescriptor resource, Credentials credentials, int option) throws
        SmAgentApiAccessControlException,  SmAgentApiConnectionException,
        SmAgentApiNotInitializedException;
    /**
     *
     * @param transactionId the transaction id
     *                  to PolicyServer
     * @param subject of request, such as user name
     * @param agentRequest
     * @param resource
     * @param credentials
     * @param policyInfo
     * @param option
     * @return AccessDecisionResult
     * @throws SmAgentApiAccessControlException problems related to accessing
     *         agent info
     * @throws SmAgentApiNotInitializedException
     */
    public AccessDecisionResult getPolicyByLocationInfo(String transactionId, Subject subject, 
        AgentRequest agentRequest, ResourceDescriptor resource, Credentials credentials, PolicyInfo policyInfo, int option) throws
        SmAgentApiAccessControlException,  SmAgentApiConnectionException,
        SmAgentApiNotInitializedException;
    
    /**
     * 
     * @param transactionId the transaction id
     * to PolicyServer
     * @param subject of request, such as user name
     * @param agentRequest
     * @param resource
     * @param credentials
     * @param policyInfo
     * @param option
     * @param attributes
     * @return AccessDecisionResult
     * @throws SmAgentApiAccessControlException problems related to accessing
     *         agent info
     * @throws SmAgentApiNotInitializedException
     */
    public AccessDecisionResult getPolicyWithAttributes(String transactionId, Subject subject,
        AgentRequest agentRequest, ResourceDescriptor resource, Credentials credentials, PolicyInfo policyInfo, 
        int option, AttributeList attributes) throws
        SmAgentApiAccessControlException,  SmAgentApiConnectionException,
        SmAgentApiNotInitializedException;
    
    /**
     *
     * @param transactionId the transaction id
     *                  to PolicyServer
     * @param subject of request, such as user name
     * @param agentRequest
     * @param resource
     * @param policyInfo
     * @return AccessDecisionResult
     * @throws SmAgentApiAccessControlException problems related to accessing
     *         agent info
     * @throws SmAgentApiNotInitializedException
     */
    public AccessDecisionResult getResourcePolicy(String transactionId, Subject subject, 
        AgentRequest agentRequest, ResourceDescriptor resource, PolicyInfo policyInfo) throws
        SmAgentApiAccessControlException,  SmAgentApiConnectionException,
        SmAgentApiNotInitializedException;
    
    /**
     *
     * @param transactionId the transaction id
     *                  to PolicyServer
     * @param subject of request, such as user name
     * @param agentRequest
     * @param resource
     * @param policyInfo
     * @return AccessDecisionResult
     * @throws SmAgentApiAccessControlException problems related to accessing
     *         agent info
     * @throws SmAgentApiNotInitializedException
     */
    public AccessDecisionResult getResourcePolicyCached(String transactionId, Subject subject, 
        AgentRequest agentRequest, ResourceDescriptor resource, PolicyInfo policyInfo) throws
        SmAgentApiAccessControlException,  SmAgentApiConnectionException,
        SmAgentApiNotInitializedException;
    
    /**
     * @param transactionId the transaction id
     *                  to PolicyServer
     * @param subject of request, such as user name
     * @param agentRequest
     * @param resource
     * @param policyInfo
     * @param option
     * @return KeyValueResult
     * @throws SmAgentApiAccessControlException problems related to accessing
     *         agent info
     * @throws SmAgentApiNotInitializedException
     */
    public KeyValueResult getResponseAttributes(String transactionId, Subject subject, 
        AgentRequest agentRequest, ResourceDescriptor resource, PolicyInfo policyInfo, int option) throws
        SmAgentApiAccessControlException,  SmAgentApiConnectionException,
        SmAgentApiNotInitializedException;
    
    /**
     * 
     * @param transactionId the transaction id
     * to PolicyServer
     * @param subject of request, such as user name
     * @param agentRequest
     * @param resource
     * @param policyInfo
     * @param option
     * @param name
     * @param value
     * @return KeyValueResult
     * @throws SmAgentApiAccessControlException problems related to accessing
     *         agent info
     * @throws SmAgentApiNotInitializedException
     */
    public KeyValueResult getResponseAttributesByName(String transactionId, Subject subject, 
        AgentRequest agentRequest, ResourceDescriptor resource, PolicyInfo policyInfo, int option, String name, 
        String value) throws
        SmAgentApiAccessControlException,  SmAgentApiConnectionException,
        SmAgentApiNotInitializedException;    
    /**
     * 
     * @param transactionId the transaction id
     * to PolicyServer
     * @param subject of request, such as user name
     * @param agentRequest
     * @param resource
     * @param policyInfo
     * @param option
     * @return KeyValueResult
     * @throws SmAgentApiAccessControlException problems related to accessing
     *         agent info
     * @throws SmAgentApiNotInitializedException
     */
    public KeyValueResult getResponseAttributesCached(String transactionId, Subject subject, 
        AgentRequest agentRequest, ResourceDescriptor resource, PolicyInfo policyInfo, int option) throws
        SmAgentApiAccessControlException,  SmAgentApiConnectionException,
        SmAgentApiNotInitializedException;
    
    /**
     * 
     * @param transactionId the transaction id
     * to PolicyServer
     * @param subject of request, such as user name
     * @param agentRequest
     * @param resource
     * @param policyInfo
     * @param option
     * @param name
     * @param value
     * @return KeyValueResult
     * @throws SmAgentApiAccessControlException problems related to accessing
     *         agent info
     * @throws SmAgentApiNotInitializedException
     */
    public KeyValueResult getResponseAttributesCachedByName(String transactionId, Subject subject, 
        AgentRequest agentRequest, ResourceDescriptor resource, PolicyInfo policyInfo, int option, String name, 
        String value) throws
        SmAgentApiAccessControlException,  SmAgentApiConnectionException,
        SmAgentApiNotInitializedException;

    /**
     * Get session info.
     *
     * @param transactionId the transaction id
     *                  to PolicyServer
     * @param subject of request, such as user name
     * @param agentRequest
     * @param resource
     * @param credentials
     * @param option
     * @return FlaggedResult
     * @throws SmAgentApiAccessControlException problems related to accessing
     *         agent info
     * @throws SmAgentApiNotInitializedException
     */
    public FlaggedResult getSessionInfo(String transactionId, Subject subject, 
        AgentRequest agentRequest, ResourceDescriptor resource, Credentials credentials, int option) throws
        SmAgentApiAccessControlException,  SmAgentApiConnectionException,
        SmAgentApiNotInitializedException;
    
    /**
     * @param transactionId the transaction id
     *                  to PolicyServer
     * @param subject of request, such as user name
     * @param policyInfo
     * @param option
     * @return AgentApiResponse
     * @throws SmAgentApiAccessControlException problems related to accessing
     *         agent info
     * @throws SmAgentApiNotInitializedException
     */
    public AgentApiResponse getAgentResult(String transactionId, Subject subject,
        PolicyInfo policyInfo, int option) throws
        SmAgentApiAccessControlException,  SmAgentApiNotInitializedException;
    

    /**
     * @param transactionId the transaction id
     *                  to PolicyServer
     * @param subject of request, such as user name
     * @param agentRequest
     * @param resource
     * @param policyInfo
     * @return PolicyResult
     * @throws SmAgentApiAccessControlException problems related to accessing
     *         agent info
     * @throws SmAgentApiNotInitializedException
     */
    public PolicyResult getPolicyInfo(String transactionId, Subject subject, 
        AgentRequest agentRequest, ResourceDescriptor resource, PolicyInfo policyInfo) throws
        SmAgentApiAccessControlException,  SmAgentApiConnectionException, 
        SmAgentApiNotInitializedException;
    
    /**
     * This returns bootstrap information of the requested type for the subject. Unlike the other
     * methods here, it takes no agent name, agent request or resource. It declares the same three
     * exceptions as checkAccess, so callers must handle connection failures as well as access
     * control and initialization errors.
     */
    public String getStoreBootstrapInfo(Subject subject, 
        AgentAPI.eStoreBootstrapInfoType infoType) throws
        SmAgentApiAccessControlException,  SmAgentApiConnectionException,
        SmAgentApiNotInitializedException;
    
}
