/*
 * Translates the int-status legacy agent API onto an AgentApiCore delegate, turning each legacy
 * call into one delegate call and its result back into status codes and filled-in output objects.
 * init or initWithConfig must run first: createConnection groups the InitDef servers into failover
 * clusters inside a ConnectionConfig, and an SmAgentApiImpl delegate is built from it; unInit
 * closes and clears that delegate. Most request methods check the delegate and required arguments
 * in a fixed order and return a status code before any work. They then copy the legacy Def objects
 * into Subject, AgentRequest, ResourceDescriptor, ResponseAttributes and TliAttribute lists, call
 * the delegate, and write results back through fillLegacyAttributes and copySessionState. Delegate
 * exceptions are logged only when logging is enabled and end as FAILURE.
 */
package com.ca.siteminder.sdk.agentapi;

import com.ca.siteminder.sdk.agentapi.accesscontrol.AccessDecisionResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AgentRequest;
import com.ca.siteminder.sdk.agentapi.accesscontrol.Credentials;
import com.ca.siteminder.sdk.agentapi.accesscontrol.FlaggedResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.KeyValueResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.PolicyInfo;
import com.ca.siteminder.sdk.agentapi.accesscontrol.PolicyResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.ResourceDescriptor;
import com.ca.siteminder.sdk.agentapi.accesscontrol.ResourceResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.ResponseAttributes;
import com.ca.siteminder.sdk.agentapi.accesscontrol.Subject;
import com.ca.siteminder.sdk.agentapi.config.SmConfigException;
import com.ca.siteminder.sdk.agentapi.config.SmConfigFile;
import com.ca.siteminder.sdk.agentapi.connection.ConnectionConfig;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.management.AgentConfig;
import com.ca.siteminder.sdk.agentapi.management.ManagementCommand;
import com.ca.siteminder.sdk.agentapi.management.ManagementResponse;
import com.ca.siteminder.sdk.agentapi.management.ManagementResponse2;
import com.ca.siteminder.sdk.agentapi.services.TunnelRequest;
import com.ca.siteminder.sdk.agentapi.services.TunnelResponse;
import com.ca.siteminder.sdk.agentapi.session.SessionResponse;
import com.ca.siteminder.sdk.agentapi.tli.ThreadLocalBuffer;
import com.ca.sso.smcrypto.SmCryptoConstants;
import com.ca.sso.smcrypto.SmCryptoFacade;
import com.ca.sso.smcrypto.SmCryptoLibException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import talbevel.siteminder.javaagent.AgentAPI;
import talbevel.siteminder.javaagent.AgentInstanceDef;
import talbevel.siteminder.javaagent.Attribute;
import talbevel.siteminder.javaagent.AttributeList;
import talbevel.siteminder.javaagent.AuthReasonDef;
import talbevel.siteminder.javaagent.BinaryBuffer;
import talbevel.siteminder.javaagent.InitDef;
import talbevel.siteminder.javaagent.ManagementContextDef;
import talbevel.siteminder.javaagent.RealmDef;
import talbevel.siteminder.javaagent.ResourceContextDef;
import talbevel.siteminder.javaagent.ServerDef;
import talbevel.siteminder.javaagent.SessionAttributeDef;
import talbevel.siteminder.javaagent.SessionDef;
import talbevel.siteminder.javaagent.TokenDescriptor;
import talbevel.siteminder.javaagent.TunnelServiceRequest;
import talbevel.siteminder.javaagent.UserCredentials;

/**
 * Status values such as SUCCESS, FAILURE, YES, NO, CHALLENGE, UNRESOLVED, NOCONNECTION and the
 * INVALID_* codes are used unqualified because they are inherited through the implemented
 * interfaces. Callers tell outcomes apart only by these ints, so the order of the precondition
 * checks in each method decides which code a call with several bad arguments gets back.
 */
public class LegacyAgentApiAdapter implements LegacyAgentApi, SmAgentApiConstants
{
    /**
     * The only mutable state of an instance, shared by all request methods. It is null until an
     * init call gets past the cluster check and null again after unInit, and most methods return
     * NOCONNECTION while it is null. No method here synchronizes access to it.
     */
    private AgentApiCore delegate = null;
    /**
     * Tag passed as the class argument of every Util.display call, so log lines from all methods
     * carry the same source name.
     */
    private  static final String CLASS_NAME = "LegacyAgentApiAdapter";

    /**
     * Convenience form with no host configuration file. It returns null when initDef is null, the
     * same as the two-argument form, so callers must handle a null result.
     */
    public static ConnectionConfig createConnection(InitDef initDef)
        throws SmAgentApiNotInitializedException, SmAgentApiConnectionException
    {
        ConnectionConfig config = null;

        try
        {
            config = createConnection(initDef, null);
        }
        catch (SmConfigException e)
        {
            // Never thrown since we pass in null config object.
        }

        return config;
    }


    /**
     * Builds the connection settings from a legacy InitDef and an optional host configuration file
     * path. With a null path no SmConfigFile is loaded and the config passed to ConnectionConfig
     * stays null. A load failure is logged and rethrown, so only this form can throw
     * SmConfigException. Servers are grouped by clusterSeq, and the pool sizes and timeout are the
     * largest values found on any server.
     */
    public static ConnectionConfig createConnection(InitDef initDef, String hostConfigFilePath)
        throws SmAgentApiNotInitializedException, SmAgentApiConnectionException, SmConfigException
    {
        // Operation tag for the log lines written while building the connection.
        final String operation = "create";
        // Pre-conditions...

        if (initDef == null)
        {
            // Nothing to create
            return null;
        }

        SmConfigFile config = null;
        // These values are read once from initDef; the shared secret is only ever logged as a
        // mask, never as its value.
        String hostName = initDef.getHostName();
        String sharedSecret = initDef.getSharedSecret();
        boolean failOver = initDef.isFailOver();
        int failThreshold = initDef.failOverThreshold();
        // A negative threshold is replaced by a default that depends on failover: for example -1
        // with failover on becomes 1, and -1 with failover off becomes 0. Zero and positive
        // thresholds pass through unchanged.
        if (failThreshold < 0)
        {
            if (failOver)
            {
                failThreshold = 1;
            }
            else
            {
                failThreshold = 0;
            }
        }
        // Outer list position is the cluster number minus one; each inner collection holds
        // host:port strings for the servers of that cluster.
        List<Collection<String>> clusters = new ArrayList<Collection<String>>();
        List<ServerDef> serverList = initDef.getServers();
        // These four accumulate maxima across servers and start at 0, so servers that all give
        // zero or negative values leave the result at 0.
        int connectionMax = 0;
        int connectionMin = 0;
        int connectionStep = 0;
        int timeout = 0;

        // The file is only read when a path is given; a null path skips the file and leaves config
        // null.
        if (null != hostConfigFilePath)
        {
            // Load hostConfig if specified
            try
            {
                config = SmConfigFile.getInstance(hostConfigFilePath);
            }
            catch (SmConfigException e1)
            {
                // Level-3 message is written even when logging is disabled elsewhere in this
                // method; the exception is then rethrown unchanged to the caller.
                Util.display(3, CLASS_NAME, operation, "Unable to retrieve host configuration file... " +
                    "shared secret rollover will not work");
                throw e1;
            }
        }

        // With a null server list nothing is added, clusters stays empty, and initWithConfig later
        // rejects the result with FAILURE.
        if (serverList != null)
        {
            if (Util.isLogEnabled())
            {
                // The shared secret is replaced by a mask in the log, and "null" is printed only
                // to show it was absent.
                Util.display(5, CLASS_NAME, operation, "InitDef: hostname = " + hostName +
                        ", totalServers = " + serverList.size() + ", sharedSecret = " +
                        (sharedSecret != null ? "****" : "null"));
            }

            // First pass pre-creates one empty cluster per non-null server entry so that
            // clusterSeq values up to that count index an existing slot. For example three servers
            // with clusterSeq 1, 1 and 2 create three slots; slots 0 and 1 get filled and slot 2
            // stays empty.
            for (int index = 0; index < serverList.size(); index++)
            {
                if (serverList.get(index) != null)
                {
                    clusters.add(new ArrayList<String>());
                }
            }

            // Second pass places each server into its cluster; null entries were also skipped in
            // the first pass, so they add no slot.
            for (int index = 0; index < serverList.size(); index++)
            {
                ServerDef serverDef = (ServerDef)serverList.get(index);
                if (serverDef == null)
                {
                    // A null entry is logged and contributes no address, port or pool value.
                    Util.display(3, CLASS_NAME, operation, "Null ServerDef in InitDef, ignoring");
                }
                else
                {
                    if (Util.isLogEnabled())
                    {
                        Util.display(5, CLASS_NAME, operation, "Processing server " +
                                serverDef.serverIpAddress + ", clusterSeq = " + serverDef.clusterSeq + ", acct port " +
                                serverDef.accountingPort + ", auth port = " + serverDef.authenticationPort +
                                ", az port = " + serverDef.authorizationPort);
                    }
                    int clusterIndex;

                    // IMPORTANT: The clusterSequence in the ServerDef starts from "1"
                    if (serverDef.clusterSeq > 0)
                    {
                        // clusterSeq counts from 1, so 2 maps to index 1; 0 or a negative value is
                        // treated as the first cluster, index 0.
                        clusterIndex = serverDef.clusterSeq - 1;
                    }
                    else
                    {
                        clusterIndex = 0;
                    }

                    Collection<String> cluster = null;

                    // For example four non-null servers give four slots, so any clusterSeq from 1
                    // to 4 lands in an existing slot.
                    if (clusterIndex < clusters.size())
                    {
                        cluster = clusters.get(clusterIndex);
                    }
                    else
                    {
                        // Reached when clusterSeq is larger than the number of non-null servers.
                        Util.display(2, CLASS_NAME, operation, "Error attempting to get cluster at clusterIndex=" +
                            clusterIndex + ", clusters.size=" + clusters.size() + ". Add new cluster to the end of array");

                        // The new cluster goes to the end, not to clusterIndex. With three slots,
                        // a server with clusterSeq 7 lands at index 3; a second server with
                        // clusterSeq 7 then finds size 4, still short of index 6, and gets its own
                        // further cluster.
                        cluster = new ArrayList<String>();
                        clusters.add(cluster);
                    }

                    // Now add port to the server IP address
                    int port = getServerPort(serverDef);
                    cluster.add( Util.cleanIPv6Address(serverDef.serverIpAddress) + ":" + port);

                    // Obtain the max values for the connections
                    if (connectionMax < serverDef.connectionMax)
                    {
                        connectionMax = serverDef.connectionMax;
                    }
                    if (connectionMin < serverDef.connectionMin)
                    {
                        connectionMin = serverDef.connectionMin;
                    }
                    if (connectionStep < serverDef.connectionStep)
                    {
                        connectionStep = serverDef.connectionStep;
                    }
                    if (timeout < serverDef.timeout)
                    {
                        timeout = serverDef.timeout;
                    }
                }
            }
        }
        else
        {
            Util.display(4, CLASS_NAME, operation, "InitDef no servers found, proceeding");
        }

        // The config may be null here when no host configuration path was given.
        ConnectionConfig connectionConfig = new ConnectionConfig(config, clusters, hostName, sharedSecret, connectionMax,
            connectionMin, connectionStep, timeout, failOver, failThreshold, null);

        // The crypto operation mode is set after construction because the constructor call does
        // not take it.
        connectionConfig.setCryptoOpMode( initDef.getCryptoOpMode());

        return connectionConfig;
    }


    /**
     * Picks one port per server, first positive of accounting, authentication, then authorization.
     * For example ports 0, 5000 and 6000 give 5000; ports 0, 0 and 6000 give 6000.
     */
    private static int getServerPort(ServerDef serverDef)
    {
        if (serverDef.accountingPort > 0)
        {
            return serverDef.accountingPort;
        }
        else if (serverDef.authenticationPort > 0)
        {
            return serverDef.authenticationPort;
        }
        else if (serverDef.authorizationPort > 0)
        {
            return serverDef.authorizationPort;
        }
        else
        {
            // Used when none of the three ports is positive.
            return ConnectionConfig.DEFAULT_AGENT_PORT;
        }
    }


    /**
     * Same as initWithConfig with no host configuration file, so config in the ConnectionConfig is
     * null.
     */
    @Override
    public int init (InitDef initDef)
    {
        return initWithConfig(initDef, null);
    }


    /**
     * Builds the connection settings, rejects them when they hold no cluster, then replaces any
     * existing delegate with a new SmAgentApiImpl bound to them. A null initDef returns FAILURE
     * and leaves the current delegate in place.
     */
    public int initWithConfig (InitDef initDef, String hostConfigFilePath)
    {
        final String operation = "init";
        // Pre-conditions...

        if (initDef == null)
        {
            // Nothing to initialize
            return FAILURE;
        }

        // Stays FAILURE unless the delegate is created or a branch below sets another value.
        int returnValue = FAILURE;

        try
        {
            // initDef is non-null here, so a ConnectionConfig always comes back; its cluster list
            // is empty when the server list was null or held only null entries.
            ConnectionConfig connectionConfig = LegacyAgentApiAdapter.createConnection(initDef, hostConfigFilePath);

            // All conditions for a valid initialization

            if (connectionConfig.getClusters() == null || connectionConfig.getClusters().size() == 0)
            {
                // Must have one or more
                Util.display(2, CLASS_NAME, operation, "Can't initialized with null or empty clusters list");
                return FAILURE;
            }

            // This is reached only with at least one cluster. A null or empty cluster list returns
            // -1 above without touching delegate, so an instance set up by an earlier successful
            // init stays in use. Past this point a delegate from an earlier init is closed first.
            if (delegate != null)
            {
                delegate.close();
            }
            // The old delegate was closed just above, so at no point are two delegates owned by
            // this instance.
            delegate = new SmAgentApiImpl();
            // Hands over the cluster addresses, shared secret, pool sizes and failover settings
            // built by createConnection.
            delegate.initWithConnection(connectionConfig);
            returnValue = SUCCESS;
        }
        catch (SmAgentApiConnectionException aConnEx)
        {
            if (Util.isLogEnabled())
            {
                Util.display(2, CLASS_NAME, operation, "Failed to connect server: " + aConnEx);
            }

            returnValue = SUCCESS;
        } catch (SmCryptoProviderException e) {
            // Crypto and host configuration failures give FAILURE without a log line here; a host
            // configuration load failure was already logged inside createConnection.
            returnValue = FAILURE;
        } catch (SmConfigException e) {
            returnValue = FAILURE;
        } catch (Exception e)
        {
            // Any other exception, including one from closing the previous delegate, is printed to
            // standard output and gives FAILURE.
            e.printStackTrace(System.out);
            returnValue = FAILURE;
        }

        return returnValue;
    }


    /**
     * Releases the delegate. Returns NOCONNECTION when there is none, including on a second call.
     * A close exception gives FAILURE, but the finally block still clears the field, so the
     * instance needs a fresh init either way.
     */
    @Override
    public int unInit()
    {
        //Pre-conditions

        if (delegate==null)
        {
            return NOCONNECTION;
        }

        int returnValue = SUCCESS;
        try
        {
            delegate.close();
        }
        catch (SmAgentApiException e)
        {
            returnValue = FAILURE;
        }
        finally
        {
            // ensure that setting member to null doesn't get skipped because of exception
            delegate = null;
        }

        return returnValue;
    }


    /**
     * Legacy form of isProtectedEx without a transaction id; null is passed for it.
     */
    @Override
    public int isProtected(String clientIPAddr, ResourceContextDef resourceContext, RealmDef realmDef)
    {
        return isProtectedEx(clientIPAddr, resourceContext, realmDef, null);
    }

    /**
     * Same protection check as isProtectedEx, but it also sends an agent name as a char array with
     * an explicit length through checkAccessWithPassword. The length and the array are validated
     * before clientIPAddr, so a call with a bad length and no IP address returns -47, not FAILURE.
     */
    @Override
    public int isProtectedDecryptAgentName(String transactionId, ResourceContextDef resourceContext, String clientIPAddr, RealmDef realmDef,
    		char[] agentName, int agentNameLength)
    {

	    //Pre-conditions
	    if(delegate==null)
	    {
	        return NOCONNECTION;
	    }
	
	    if(resourceContext==null)
	    {
	        return INVALID_RESCTXDEF;
	    }
	
	    if(realmDef==null)
	    {
	        return INVALID_REALMDEF;
	    }
	
	    // Accepted range is 1 to 256 inclusive; for example 0 or 257 returns -47.
	    if ( agentNameLength <= 0  || agentNameLength > 256 ) {
	    	return -47;
	    }
	    
	    // A null array or one longer than 256 chars returns -46; this is checked only after the
	    // length range.
	    if ( agentName == null || agentName.length > 256 ) {
	    	return -46;
	    }
	    
	    // The client address is required for protection checks, unlike login and validate, which
	    // pass it to Subject unchecked.
	    if(clientIPAddr == null)
	    {
	    	return FAILURE;
	    }

	    try
	    {
	        Subject subjectReq = new Subject(clientIPAddr);
	
	        // The legacy resource context fields map one to one onto the request: agent, server,
	        // resource and action.
	        AgentRequest agentReqToCreate = new AgentRequest(resourceContext.agent,
	                                                         resourceContext.server,
	                                                         resourceContext.resource,
	                                                         resourceContext.action);
	
	        // The char array and length are handed through together; the length, not the array
	        // size, is what was range-checked above.
	        ResourceResult resourceResult = delegate.checkAccessWithPassword(
	        		transactionId, subjectReq, agentReqToCreate, agentName, agentNameLength);
	
	        // A null result and a result without a resource descriptor both give FAILURE, checked
	        // before success, so a successful result lacking a descriptor is still FAILURE.
	        if(resourceResult==null)
	        {
	            return FAILURE;
	        }
	
	        ResourceDescriptor resourceDescRep = resourceResult.getResource();
	        if(resourceDescRep==null)
	        {
	            return FAILURE;
	        }
	
	        // On NO the realmDef is left exactly as the caller passed it; it is only written on
	        // YES.
	        if (!resourceResult.isSuccess())
	        {
	            return NO;
	        }
	
	        // Copies the protecting realm into the caller's realmDef: oid from getOid, name from
	        // getName, domOid from getDisplayName, credentials from getLevel and formLocation from
	        // getDescription.
	        realmDef.oid = resourceDescRep.getOid();
	        realmDef.name = resourceDescRep.getName();
	        realmDef.domOid = resourceDescRep.getDisplayName();
	        realmDef.credentials = resourceDescRep.getLevel();
	        realmDef.formLocation = resourceDescRep.getDescription();

	        return YES;
	    }
	    catch(SmAgentApiException smAgentApiEx)
	    {
	        // The error code and stack trace are written only when logging is enabled; the caller
	        // sees just FAILURE.
	        if (Util.isLogEnabled())
	        {
	        	Util.display(2, CLASS_NAME, "isProtectedDecryptAgentName", "Failed: Reason: " + smAgentApiEx.getErrorCode());
	        	smAgentApiEx.printStackTrace();
	        }

	        return FAILURE;
	    }
	
	}

    /**
     * Asks the delegate, through checkAccess, whether the resource is protected. Returns YES and
     * fills realmDef with the protecting realm, NO when the result reports no success, and FAILURE
     * on a missing result, missing descriptor or delegate exception.
     */
    @Override
    public int isProtectedEx(String clientIPAddr, ResourceContextDef resourceContext, RealmDef realmDef, String transactionId)
    {

	    //Pre-conditions
	    if(delegate==null)
	    {
	        return NOCONNECTION;
	    }
	
	    if(resourceContext==null)
	    {
	        return INVALID_RESCTXDEF;
	    }
	
	    if(realmDef==null)
	    {
	        return INVALID_REALMDEF;
	    }
	
	    if(clientIPAddr == null)
	    {
	    	return FAILURE;
	    }
	
	    try
	    {
	        Subject subjectReq = new Subject(clientIPAddr);
	
	        AgentRequest agentReqToCreate = new AgentRequest(resourceContext.agent,
	                                                         resourceContext.server,
	                                                         resourceContext.resource,
	                                                         resourceContext.action);
	
	        // A null transactionId is passed on unchanged; the legacy isProtected form always
	        // sends null.
	        ResourceResult resourceResult = delegate.checkAccess(transactionId, subjectReq, agentReqToCreate);

	        if(resourceResult==null)
	        {
	            return FAILURE;
	        }
	
	        // Checked before isSuccess, so a descriptor is required even to answer NO.
	        ResourceDescriptor resourceDescRep = resourceResult.getResource();
	        if(resourceDescRep==null)
	        {
	            return FAILURE;
	        }
	
	        if (!resourceResult.isSuccess())
	        {
	            return NO;
	        }
	
	        // Same field mapping as the other protection checks, so a realmDef filled here has the
	        // shape login, validate and authorize read back.
	        realmDef.oid = resourceDescRep.getOid();
	        realmDef.name = resourceDescRep.getName();
	        realmDef.domOid = resourceDescRep.getDisplayName();
	        realmDef.credentials = resourceDescRep.getLevel();
	        realmDef.formLocation = resourceDescRep.getDescription();

	        return YES;
	    }
	    catch(SmAgentApiException smAgentApiEx)
	    {

	        if (Util.isLogEnabled())
	        {
	        	Util.display(2, CLASS_NAME, "isProtectedEx", "Failed: Reason: " + smAgentApiEx.getErrorCode());
	        	smAgentApiEx.printStackTrace();
	        }

	        return FAILURE;
	    }
	
	}
    

    /**
     * Legacy form of isProtectedDLPEx with a null transaction id.
     */
    @Override
    public int isProtectedDLP(String clientIPAddr, ResourceContextDef resourceContext, RealmDef realmDef)
    {
        return isProtectedDLPEx(clientIPAddr, resourceContext, realmDef, null);
    }

    /**
     * Protection check answered through verifyAccess; arguments, preconditions and realmDef output
     * follow isProtectedEx.
     */
    @Override
    public int isProtectedDLPEx(String clientIPAddr, ResourceContextDef resourceContext, RealmDef realmDef, String transactionId){
    	
	    //Pre-conditions
	    if(delegate==null)
	    {
	        return NOCONNECTION;
	    }
	
	    if(resourceContext==null)
	    {
	        return INVALID_RESCTXDEF;
	    }
	
	    if(realmDef==null)
	    {
	        return INVALID_REALMDEF;
	    }
	
	    if(clientIPAddr == null)
	    {
	    	return FAILURE;
	    }
	
	    try
	    {
	        Subject subjectReq = new Subject(clientIPAddr);
	
	        AgentRequest agentReqToCreate = new AgentRequest(resourceContext.agent,
	                                                         resourceContext.server,
	                                                         resourceContext.resource,
	                                                         resourceContext.action);
	
	        // Same steps as isProtectedEx, except that the delegate call is verifyAccess.
	        ResourceResult resourceResult = delegate.verifyAccess(transactionId, subjectReq, agentReqToCreate);
	
	        // A null result or missing descriptor gives FAILURE before the success flag is read.
	        if(resourceResult==null)
	        {
	            return FAILURE;
	        }
	
	        ResourceDescriptor resourceDescRep = resourceResult.getResource();
	        if(resourceDescRep==null)
	        {
	            return FAILURE;
	        }
	
	        if (!resourceResult.isSuccess())
	        {
	            return NO;
	        }
	
	        // Written only on YES, as in the other protection checks.
	        realmDef.oid = resourceDescRep.getOid();
	        realmDef.name = resourceDescRep.getName();
	        realmDef.domOid = resourceDescRep.getDisplayName();
	        realmDef.credentials = resourceDescRep.getLevel();
	        realmDef.formLocation = resourceDescRep.getDescription();

	        return YES;
	    }
	    catch(SmAgentApiException smAgentApiEx)
	    {

	        if (Util.isLogEnabled())
	        {
	        	Util.display(2, CLASS_NAME, "isProtectedDLPEx", "Failed: Reason: " + smAgentApiEx.getErrorCode());
	        	smAgentApiEx.printStackTrace();
	        }

	        return FAILURE;
	    }
	
    }
    
    /**
     * Legacy form of loginEx with a null transaction id.
     */
    @Override
    public int login(String clientIPAddr, ResourceContextDef resourceContext, RealmDef realmDef, UserCredentials userCredentials, SessionDef sessionReq, AttributeList attrList)
    {
        return loginEx( clientIPAddr, resourceContext, realmDef, userCredentials, sessionReq, attrList, null );
    }


    /**
     * Login variant keyed by a resource string: a non-null resource becomes a ResourceContextDef
     * with the string as its first constructor argument and nulls for the rest, and a null
     * resource stays null. No realmDef is passed on, and the logout and post URIs travel to
     * doLogin as given.
     */
    public int loginWithResource(String clientIPAddr, String logoutURI, String postURI, String resource, UserCredentials userCredentials, SessionDef sessionReq, AttributeList attrList) {
        ResourceContextDef resourceContext = resource == null ? null : new ResourceContextDef(resource, null, null, null);

        return loginInternal(clientIPAddr, resourceContext, null, logoutURI, postURI, userCredentials, sessionReq, attrList, null);
    }


    /**
     * Passes no logout or post URI; the result codes are those of doLogin.
     */
    @Override
    public int loginEx(String clientIPAddr, ResourceContextDef resourceContext, RealmDef realmDef, UserCredentials userCredentials, SessionDef sessionReq, AttributeList attrList, String transactionId)
    {
        return loginInternal(clientIPAddr, resourceContext, realmDef, null, null, userCredentials, sessionReq, attrList, transactionId);
    }


    /**
     * Overridable hook between the public login forms and doLogin; it always sends a null original
     * request attribute list.
     */
    protected int loginInternal(String clientIPAddr, ResourceContextDef resourceContext, RealmDef realmDef,
                                String logoutURI, String postURI, UserCredentials userCredentials,
                                SessionDef sessionReq, AttributeList attrList, String transactionId)
    {
        // The null argument fills origRequestAttrList, so on this path getPolicyWithAttributes
        // receives no original request attributes.
        return doLogin(clientIPAddr, resourceContext, realmDef, logoutURI, postURI, userCredentials, sessionReq, null, attrList, transactionId);
    }


    /**
     * Performs a login: checks delegate, resource context, realm, credentials, session and
     * attribute list in that order, then asks the delegate for a policy decision. The session and
     * response attributes are written back before the status is chosen, so sessionReq and attrList
     * change on CHALLENGE, YES and NO alike. Returns CHALLENGE when the result is enabled,
     * otherwise YES or NO by its success flag.
     */
    public int doLogin(String clientIPAddr, ResourceContextDef resourceContext, RealmDef realmDef,
                       String logoutURI, String postURI, UserCredentials userCredentials,
                       SessionDef sessionReq, AttributeList origRequestAttrList, AttributeList attrList,
                       String transactionId)
    {
        //Pre-conditions
        if(delegate==null)
        {
            return NOCONNECTION;
        }

        if(resourceContext==null)
        {
            return INVALID_RESCTXDEF;
        }

        if(realmDef==null)
        {
            return INVALID_REALMDEF;
        }

        if(userCredentials==null)
        {
            return INVALID_USERCREDS;
        }

        if(sessionReq==null)
        {
            return INVALID_SESSIONDEF;
        }

        if(attrList==null)
        {
        	return INVALID_ATTRLIST;
        }

        try
        {
            // clientIPAddr is not checked here, so null goes straight into Subject.
            Subject subjectReq = new Subject(clientIPAddr);

            AgentRequest agentReqToCreate = new AgentRequest(resourceContext.agent,
                                                             resourceContext.server,
                                                             resourceContext.resource,
                                                             resourceContext.action);

            // Built from the realm fields in the order name, oid, domOid, credentials,
            // formLocation; the caller usually passes the realmDef filled by a protection check.
            ResourceDescriptor resourceDef = new ResourceDescriptor(realmDef.name,
                                              realmDef.oid,
                                              realmDef.domOid,
                                              realmDef.credentials,
                                              realmDef.formLocation);

            // Carries the caller's current session state: the two timeouts, server time, start and
            // last times, id and spec.
            ResponseAttributes sessionAttrs = new ResponseAttributes(sessionReq.idleTimeout,
                                         sessionReq.maxTimeout,
                                         sessionReq.currentServerTime,
                                         sessionReq.sessionStartTime,
                                         sessionReq.sessionLastTime,
                                         sessionReq.id,
                                         sessionReq.spec);
            // Name, password, certificate user DN, issuer DN and certificate bytes are carried
            // over as given; the credential reason is sent separately.
            Credentials creds = new Credentials(
                    userCredentials.name,
                    userCredentials.password,
                    userCredentials.certUserDN,
                    userCredentials.certIssuerDN,
                    userCredentials.certBinary);
            
            AccessDecisionResult accessDecisionResult = null;

            // With a non-empty session spec the request goes through getResourcePolicy, and the
            // credentials, reason and origRequestAttrList are not sent. A null or empty spec sends
            // them through getPolicyWithAttributes.
            if (sessionReq.spec != null && sessionReq.spec.length() > 0)
            {
                accessDecisionResult = delegate.getResourcePolicy(transactionId, subjectReq, agentReqToCreate, resourceDef, sessionAttrs);
            }
            else
            {
                accessDecisionResult = delegate.getPolicyWithAttributes(transactionId, subjectReq, agentReqToCreate, resourceDef, creds, sessionAttrs, userCredentials.reason, origRequestAttrList);
            }

            // A null decision leaves sessionReq and attrList untouched.
            if (accessDecisionResult == null)
            {
                return FAILURE;
            }


            // Updates sessionReq from the returned policy, including the reason code; a null
            // policy leaves the session fields as they were.
            copySessionState(accessDecisionResult.getPolicy(), sessionReq, accessDecisionResult.getReason());
            // attrList is cleared first, so attributes from any earlier call are gone even if the
            // decision carries none.
            fillLegacyAttributes(accessDecisionResult.getResponseAttributes(), attrList);

            // The enabled flag is tested before success, so a result that is both enabled and
            // successful reports CHALLENGE.
            if (accessDecisionResult.isEnabled())
            {
                return CHALLENGE;
            }
            else if (accessDecisionResult.isSuccess())
            {
                return YES;
            }
            else
            {
                return NO;
            }
        }
        catch(SmAgentApiException smAgentApiEx)
        {
            if (Util.isLogEnabled())
            {
	            Util.display(2, CLASS_NAME, "loginEx", "Failed: Reason: " + smAgentApiEx.getErrorCode());
	            smAgentApiEx.printStackTrace();
            }

            return FAILURE;
        }
    }


    /**
     * Legacy form of validateEx with a null transaction id.
     */
    @Override
    public int validate(String clientIPAddr, ResourceContextDef resourceContext, RealmDef realmDef, UserCredentials userCredentials, SessionDef sessionReq, AttributeList attrList)
    {
        return validateEx(clientIPAddr, resourceContext, realmDef, userCredentials, sessionReq, attrList, null);
    }


    /**
     * Validates an existing session through getResourcePolicy. Only the delegate and sessionReq
     * are required: a null resource context or realm is sent as a null request or descriptor, and
     * a null attrList just skips copying response attributes. The user credentials are not read.
     * Result codes and write-back follow doLogin.
     */
    @Override
    public int validateEx(String clientIPAddr, ResourceContextDef resourceContext, RealmDef realmDef, UserCredentials userCredentials, SessionDef sessionReq, AttributeList attrList, String transactionId)
    {
        //Pre-conditions
        if(delegate==null)
        {
            return NOCONNECTION;
        }

        if(sessionReq==null)
        {
        	return INVALID_SESSIONDEF;
        }

        try
        {
            Subject subjectReq = new Subject(clientIPAddr);

            // Null resource context means the validation is not tied to a resource; the delegate
            // receives null for the request.
            AgentRequest agentReqToCreate = resourceContext == null ? null :
                                            new AgentRequest(resourceContext.agent,
                                                             resourceContext.server,
                                                             resourceContext.resource,
                                                             resourceContext.action);

            // Same for the realm: null realmDef gives a null descriptor.
            ResourceDescriptor resourceDef = realmDef == null ? null :
                                              new ResourceDescriptor(realmDef.name,
                                              realmDef.oid,
                                              realmDef.domOid,
                                              realmDef.credentials,
                                              realmDef.formLocation);

            ResponseAttributes sessionAttrs = new ResponseAttributes(sessionReq.idleTimeout,
                                         sessionReq.maxTimeout,
                                         sessionReq.currentServerTime,
                                         sessionReq.sessionStartTime,
                                         sessionReq.sessionLastTime,
                                         sessionReq.id,
                                         sessionReq.spec);

            AccessDecisionResult accessDecisionResult = null;

            // Unlike doLogin, validation always uses getResourcePolicy whether or not the session
            // spec is empty.
            accessDecisionResult = delegate.getResourcePolicy(transactionId, subjectReq, agentReqToCreate, resourceDef, sessionAttrs);

            if (accessDecisionResult == null)
            {
                return FAILURE;
            }


            // Session fields and reason are refreshed from the policy before the result code is
            // decided.
            copySessionState(accessDecisionResult.getPolicy(), sessionReq, accessDecisionResult.getReason());

            // attrList is optional here; when present it is cleared and refilled from the
            // response.
            if(attrList != null)
            {
                fillLegacyAttributes(accessDecisionResult.getResponseAttributes(), attrList);
            }

            // Enabled takes priority over success, as in doLogin.
            if (accessDecisionResult.isEnabled())
            {
                return CHALLENGE;
            }
            else if (accessDecisionResult.isSuccess())
            {
                return YES;
            }
            else
            {
                return NO;
            }
        }
        catch(SmAgentApiException smAgentApiEx)
        {
            if (Util.isLogEnabled())
            {
	            Util.display(2, CLASS_NAME, "validateEx", "Failed: Reason: " + smAgentApiEx.getErrorCode());
	            smAgentApiEx.printStackTrace();
            }

            return FAILURE;
        }
    }


    /**
     * Legacy form of validateServiceTokenEx with a null transaction id.
     */
    @Override
    public int validateServiceToken(String clientIPAddr, ResourceContextDef resourceContext, RealmDef realmDef, UserCredentials userCredentials, SessionDef sessionReq, AttributeList attrList)
    {
        return validateServiceTokenEx(clientIPAddr, resourceContext, realmDef, userCredentials, sessionReq, attrList, null);
    }


    /**
     * Validates a session the same way as validateEx, but through getResourcePolicyCached; the
     * optional arguments, write-back and result codes are the same.
     */
    @Override
    public int validateServiceTokenEx(String clientIPAddr, ResourceContextDef resourceContext, RealmDef realmDef, UserCredentials userCredentials, SessionDef sessionReq, AttributeList attrList, String transactionId)
    {
        //Pre-conditions
        if(delegate==null)
        {
            return NOCONNECTION;
        }

        if(sessionReq==null)
        {
        	return INVALID_SESSIONDEF;
        }

        try
        {
            Subject subjectReq = new Subject(clientIPAddr);

            AgentRequest agentReqToCreate = resourceContext == null ? null :
                                            new AgentRequest(resourceContext.agent,
                                                             resourceContext.server,
                                                             resourceContext.resource,
                                                             resourceContext.action);

            ResourceDescriptor resourceDef = realmDef == null ? null :
                                              new ResourceDescriptor(realmDef.name,
                                              realmDef.oid,
                                              realmDef.domOid,
                                              realmDef.credentials,
                                              realmDef.formLocation);

            ResponseAttributes sessionAttrs = new ResponseAttributes(sessionReq.idleTimeout,
                                         sessionReq.maxTimeout,
                                         sessionReq.currentServerTime,
                                         sessionReq.sessionStartTime,
                                         sessionReq.sessionLastTime,
                                         sessionReq.id,
                                         sessionReq.spec);

            AccessDecisionResult accessDecisionResult = null;

            // Same steps as validateEx, except that the delegate call is getResourcePolicyCached.
            accessDecisionResult = delegate.getResourcePolicyCached(transactionId, subjectReq, agentReqToCreate, resourceDef, sessionAttrs);

            // A null decision gives FAILURE without touching sessionReq or attrList.
            if (accessDecisionResult == null)
            {
                return FAILURE;
            }


            // Session state is copied before the status check, so a NO result still updates
            // sessionReq.
            copySessionState(accessDecisionResult.getPolicy(), sessionReq, accessDecisionResult.getReason());

            if(attrList != null)
            {
                fillLegacyAttributes(accessDecisionResult.getResponseAttributes(), attrList);
            }

            if (accessDecisionResult.isEnabled())
            {
                return CHALLENGE;
            }
            else if (accessDecisionResult.isSuccess())
            {
                return YES;
            }
            else
            {
                return NO;
            }
        }
        catch(SmAgentApiException smAgentApiEx)
        {
            if (Util.isLogEnabled())
            {
	            Util.display(2, CLASS_NAME, "validateServiceTokenEx", "Failed: Reason: " + smAgentApiEx.getErrorCode());
	            smAgentApiEx.printStackTrace();
            }

            return FAILURE;
        }
    }


    /**
     * Legacy form of authorizeEx: no transaction id and no attribute-name buffers, so it always
     * takes the getResponseAttributes path.
     */
    @Override
    public int authorize(String clientIPAddr, String transactionId, ResourceContextDef resourceContext, RealmDef realmDef, SessionDef sessionReq, AttributeList attrList)
    {
        return authorizeEx(clientIPAddr, transactionId, resourceContext, realmDef, sessionReq, attrList, null, null, null);
    }


    /**
     * Fetches response attributes for an authorized request. The two StringBuffers select the
     * mode: both null asks for all attributes, both non-null asks by name and uses the buffers for
     * input and output, one of each gives FAILURE. Returns UNRESOLVED when the result is enabled,
     * otherwise fills attrList and returns YES or NO. simpleSearch is not read.
     */
    @Override
    public int authorizeEx(String clientIPAddr, String transactionId, ResourceContextDef resourceContext, RealmDef realmDef, SessionDef sessionReq, AttributeList attrList, StringBuffer listUnresolved, StringBuffer listResolved, Boolean simpleSearch)
    {
        //Pre-conditions
        if(delegate==null)
        {
            return NOCONNECTION;
        }

        if(sessionReq==null)
        {
        	return INVALID_SESSIONDEF;
        }

        if(resourceContext==null)
        {
            return INVALID_RESCTXDEF;
        }

        if(realmDef==null)
        {
            return INVALID_REALMDEF;
        }

        if(attrList == null)
        {
            return INVALID_ATTRLIST;
        }

        try
        {
            Subject subjectReq = new Subject(clientIPAddr);

            AgentRequest agentReqToCreate = new AgentRequest(resourceContext.agent,
                                                             resourceContext.server,
                                                             resourceContext.resource,
                                                             resourceContext.action);

            ResourceDescriptor resourceDef = new ResourceDescriptor(realmDef.name,
                                              realmDef.oid,
                                              realmDef.domOid,
                                              realmDef.credentials,
                                              realmDef.formLocation);

            ResponseAttributes sessionAttrs = new ResponseAttributes(sessionReq.idleTimeout,
                                         sessionReq.maxTimeout,
                                         sessionReq.currentServerTime,
                                         sessionReq.sessionStartTime,
                                         sessionReq.sessionLastTime,
                                         sessionReq.id,
                                         sessionReq.spec);

            // A SessionAttributeDef also carries a value map, which is forwarded with the session
            // so the delegate sees the session's stored attributes.
            if (sessionReq instanceof SessionAttributeDef)
            {
                sessionAttrs.setAttributeMap(((SessionAttributeDef)sessionReq).getValueMap());
            }

            KeyValueResult keyValueResult = null;

            // Both buffers null: fetch every response attribute for the resource and session.
            if (listUnresolved == null && listResolved == null)
            {
                keyValueResult = delegate.getResponseAttributes(transactionId, subjectReq, agentReqToCreate, resourceDef,
                    sessionAttrs, sessionReq.reason);
            }
            else if (listUnresolved != null && listResolved != null)
            {
                // Both buffers present: their current texts are sent as the unresolved and
                // resolved name lists.
                keyValueResult = delegate.getResponseAttributesByName(transactionId, subjectReq,
                    agentReqToCreate, resourceDef, sessionAttrs, sessionReq.reason, listUnresolved.toString(),
                    listResolved.toString());
                // Both buffers are emptied as soon as the call returns, before the result is
                // checked, so they end empty on FAILURE and on YES or NO and only hold new text on
                // UNRESOLVED. If the call throws, they keep their input.
                listUnresolved.delete(0, listUnresolved.length());
                listResolved.delete(0, listResolved.length());
            }
            else
            {
                // Exactly one buffer given: rejected before any delegate call.
                return FAILURE;
            }

            if (keyValueResult == null)
            {
                return FAILURE;
            }

            // Enabled here means names remain unresolved; the method returns before
            // fillLegacyAttributes, so attrList keeps its previous contents.
            if (keyValueResult.isEnabled())
            {
                if( listUnresolved != null && listResolved != null )
                {
                    // The value goes into listUnresolved and the key into listResolved, ready for
                    // the caller to resolve names and call again.
                    listUnresolved.append( keyValueResult.getValue());
                    listResolved.append(  keyValueResult.getKey());
                }
                return UNRESOLVED;
            }

            // Filled for both YES and NO; the list is cleared first.
            fillLegacyAttributes (keyValueResult.getResponseAttributes(), attrList);

            if (!keyValueResult.isSuccess())
            {
                return NO;
            }

            return YES;
        }
        catch(SmAgentApiException smAgentApiEx)
        {
        	if (Util.isLogEnabled())
            {
	            Util.display(2, CLASS_NAME, "authorizeEx", "Failed: Reason: " + smAgentApiEx.getErrorCode());
	            smAgentApiEx.printStackTrace();
            }

            return FAILURE;
        }
    }


    /**
     * Legacy form of authorizeDLPEx with no transaction id and no name buffers.
     */
    @Override
    public int authorizeDLP(String clientIPAddr, String transactionId, ResourceContextDef resourceContext, RealmDef realmDef, SessionDef sessionReq,
			AttributeList attrList) {
    	return authorizeDLPEx(
    			clientIPAddr, 
    			transactionId, 
    			resourceContext, 
    			realmDef, 
    			sessionReq, 
    			attrList, 
    			null, 
    			null, 
    			null);
    }
    
    /**
     * Attribute fetch with the same preconditions, buffer rules and result codes as authorizeEx,
     * answered by the cached delegate calls.
     */
    @Override
    public int authorizeDLPEx(String clientIPAddr, String transactionId,
			ResourceContextDef resourceContext, RealmDef realmDef,
			SessionDef sessionReq, AttributeList attrList,
			StringBuffer listUnresolved, StringBuffer listResolved,
			Boolean simpleSearch) {
        //Pre-conditions
        if(delegate==null)
        {
            return NOCONNECTION;
        }

        if(sessionReq==null)
        {
        	return INVALID_SESSIONDEF;
        }

        if(resourceContext==null)
        {
            return INVALID_RESCTXDEF;
        }

        if(realmDef==null)
        {
            return INVALID_REALMDEF;
        }

        if(attrList == null)
        {
            return INVALID_ATTRLIST;
        }

        try
        {
            Subject subjectReq = new Subject(clientIPAddr);

            AgentRequest agentReqToCreate = new AgentRequest(resourceContext.agent,
                                                             resourceContext.server,
                                                             resourceContext.resource,
                                                             resourceContext.action);

            ResourceDescriptor resourceDef = new ResourceDescriptor(realmDef.name,
                                              realmDef.oid,
                                              realmDef.domOid,
                                              realmDef.credentials,
                                              realmDef.formLocation);

            ResponseAttributes sessionAttrs = new ResponseAttributes(sessionReq.idleTimeout,
                                         sessionReq.maxTimeout,
                                         sessionReq.currentServerTime,
                                         sessionReq.sessionStartTime,
                                         sessionReq.sessionLastTime,
                                         sessionReq.id,
                                         sessionReq.spec);

            // The session value map is forwarded only when the caller passes a
            // SessionAttributeDef.
            if (sessionReq instanceof SessionAttributeDef)
            {
                sessionAttrs.setAttributeMap(((SessionAttributeDef)sessionReq).getValueMap());
            }

            KeyValueResult keyValueResult = null;

            // Same buffer rules as authorizeEx, with getResponseAttributesCached and
            // getResponseAttributesCachedByName as the delegate calls.
            if (listUnresolved == null && listResolved == null)
            {
                keyValueResult = delegate.getResponseAttributesCached(transactionId, subjectReq, agentReqToCreate, resourceDef,
                    sessionAttrs, sessionReq.reason);
            }
            else if (listUnresolved != null && listResolved != null)
            {
            	keyValueResult = delegate.getResponseAttributesCachedByName(transactionId, subjectReq,
                    agentReqToCreate, resourceDef, sessionAttrs, sessionReq.reason, listUnresolved.toString(),
                    listResolved.toString());
                // Buffers are emptied right after the delegate returns, as in authorizeEx.
                listUnresolved.delete(0, listUnresolved.length());
                listResolved.delete(0, listResolved.length());
            }
            else
            {
                return FAILURE;
            }

            if (keyValueResult == null)
            {
                return FAILURE;
            }

            // UNRESOLVED skips filling attrList, so the caller's list keeps its previous contents.
            if (keyValueResult.isEnabled())
            {
                if( listUnresolved != null && listResolved != null )
                {
                    listUnresolved.append( keyValueResult.getValue());
                    listResolved.append(  keyValueResult.getKey());
                }
                return UNRESOLVED;
            }

            // The list is cleared even when the response carries no attributes.
            fillLegacyAttributes (keyValueResult.getResponseAttributes(), attrList);

            if (!keyValueResult.isSuccess())
            {
                return NO;
            }

            return YES;
        }
        catch(SmAgentApiException smAgentApiEx)
        {
        	if (Util.isLogEnabled())
            {
	            Util.display(2, CLASS_NAME, "authorizeDLPEx", "Failed: Reason: " + smAgentApiEx.getErrorCode());
	            smAgentApiEx.printStackTrace();
            }

            return FAILURE;
        }
	}
    
    
    /**
     * Legacy form of logoutEx with a null transaction id.
     */
    @Override
    public int logout(String clientIPAddr, SessionDef sessionReq)
    {
        return logoutEx(clientIPAddr, sessionReq, null);
    }


    /**
     * Ends a session through getAgentResult, sending the session state and its reason code. Only
     * the delegate and sessionReq are checked; the result gives YES or NO and a null result or
     * exception gives FAILURE. sessionReq is not updated.
     */
    @Override
    public int logoutEx(String clientIPAddr, SessionDef sessionReq, String transactionId)
    {
        //Pre-conditions
        if(delegate==null)
        {
            return NOCONNECTION;
        }

        if(sessionReq==null)
        {
        	return INVALID_SESSIONDEF;
        }

        try
        {
            Subject subjectReq = new Subject(clientIPAddr);

            ResponseAttributes sessionAttrs = new ResponseAttributes(sessionReq.idleTimeout,
                                         sessionReq.maxTimeout,
                                         sessionReq.currentServerTime,
                                         sessionReq.sessionStartTime,
                                         sessionReq.sessionLastTime,
                                         sessionReq.id,
                                         sessionReq.spec);
            // The session's reason code is passed separately from the session fields.
            AgentApiResponse agentAPIResponse = delegate.getAgentResult(transactionId, subjectReq, sessionAttrs, sessionReq.reason);
            if (agentAPIResponse == null)
            {
                return FAILURE;
            }
            if (agentAPIResponse.isSuccess())
            {
                return YES;
            }
            else
            {
                return NO;
            }
        }
        catch(SmAgentApiException smAgentApiEx)
        {
        	if (Util.isLogEnabled())
            {
	            Util.display(2, CLASS_NAME, "logoutEx", "Failed: Reason: " + smAgentApiEx.getErrorCode());
	            smAgentApiEx.printStackTrace();
            }

            return FAILURE;
        }
    }


    /**
     * Sends an audit request through getPolicyInfo. Requires delegate, session, resource context
     * and realm, checked in that order. The returned policy and reason are copied into sessionReq
     * before success is checked, so sessionReq is updated on NO as well as YES.
     */
    @Override
    public int audit(String clientIPAddr, String transactionId, ResourceContextDef resourceContext, RealmDef realmDef, SessionDef sessionReq)
    {
        //Pre-conditions
        if(delegate==null)
        {
            return NOCONNECTION;
        }

        if(sessionReq==null)
        {
        	return INVALID_SESSIONDEF;
        }

        if(resourceContext==null)
        {
            return INVALID_RESCTXDEF;
        }

        if(realmDef==null)
        {
            return INVALID_REALMDEF;
        }

        try
        {
            Subject subjectReq = new Subject(clientIPAddr);

            AgentRequest agentReqToCreate = new AgentRequest(resourceContext.agent,
                                                             resourceContext.server,
                                                             resourceContext.resource,
                                                             resourceContext.action);

            ResourceDescriptor resourceDef = new ResourceDescriptor(realmDef.name,
                                              realmDef.oid,
                                              realmDef.domOid,
                                              realmDef.credentials,
                                              realmDef.formLocation);

            ResponseAttributes sessionAttrs = new ResponseAttributes(sessionReq.idleTimeout,
                                         sessionReq.maxTimeout,
                                         sessionReq.currentServerTime,
                                         sessionReq.sessionStartTime,
                                         sessionReq.sessionLastTime,
                                         sessionReq.id,
                                         sessionReq.spec);

            // The full request context goes along: subject, resource request, realm descriptor and
            // current session state.
            PolicyResult policyResult = delegate.getPolicyInfo(transactionId, subjectReq, agentReqToCreate,
                                                               resourceDef, sessionAttrs);
            if (policyResult == null)
            {
                return FAILURE;
            }

            // Skipped when the result carries no policy; sessionReq then keeps its old values,
            // including reason.
            copySessionState(policyResult.getPolicy(), sessionReq, policyResult.getReason());

            if (!policyResult.isSuccess())
            {
                return NO;
            }

            return YES;
        }
        catch(SmAgentApiException smAgentApiEx)
        {
        	if (Util.isLogEnabled())
            {
	            Util.display(2, CLASS_NAME, "audit", "Failed: Reason: " + smAgentApiEx.getErrorCode());
	            smAgentApiEx.printStackTrace();
            }

            return FAILURE;
        }

    }


    /**
     * Runs a management command from managementContext and returns the response attributes in
     * attrList. A null context gives INVALID_MGMTCTXDEF and a null list INVALID_ATTRLIST; the
     * response gives YES or NO.
     */
    @Override
    public int doManagement(ManagementContextDef managementContext, AttributeList attrList)
    {
        //Pre-conditions
        if (delegate == null)
        {
            return NOCONNECTION;
        }

        if (managementContext == null)
        {
            return INVALID_MGMTCTXDEF;
        }

        if (attrList == null)
        {
        	return INVALID_ATTRLIST;
        }

        try
        {
            // Command and data are passed as given, with no checks on their content.
            ManagementCommand mngCommand = new ManagementCommand(managementContext.command, managementContext.data);

            ManagementResponse managementResponse = delegate.executeRequest(mngCommand);
            if (managementResponse == null)
            {
                return FAILURE;
            }

            // Filled before the success check, so attributes from a failed command still reach the
            // caller.
            fillLegacyAttributes(managementResponse.getResponseAttributes(), attrList);

            if (!managementResponse.isSuccess())
            {
                return NO;
            }

            return YES;
        }
        catch(SmAgentApiException smAgentApiEx)
        {
        	if (Util.isLogEnabled())
            {
	            Util.display(2, CLASS_NAME, "doManagement", "Failed: Reason: " + smAgentApiEx.getErrorCode());
	            smAgentApiEx.printStackTrace();
            }

            return FAILURE;
        }

    }


    /**
     * Reports the agent instance description to the server. Returns NOCONNECTION without a
     * delegate, INVALID_AGENTINSTANCEDEF for a null instance, and YES or NO from the response.
     */
    @Override
    public int setAgentInstanceInfo(AgentInstanceDef agentInstance)
    {
        if (delegate == null)
        {
            return NOCONNECTION;
        }

        if (agentInstance == null)
        {
        	return INVALID_AGENTINSTANCEDEF;
        }

        try
        {

            // All eight instance properties are copied through their getters in constructor order,
            // ending with the FIPS mode.
            AgentConfig agentConfig = new AgentConfig(agentInstance.getAgentProductType(),
                    agentInstance.getAgentProductVersion(), agentInstance.getAgentProductSubtype(),
                    agentInstance.getAgentProductOStype(), agentInstance.getAgentIdFile(),
                    agentInstance.getACOName(), agentInstance.getHCOName(), agentInstance.getFIPSMode());

            ManagementResponse managementResponse = delegate.sendInstanceDef(agentConfig);

            if (managementResponse == null)
            {
                return FAILURE;
            }

            if (managementResponse.isSuccess())
            {
                return YES;
            }
            else
            {
                return NO;
            }
        }
        catch(SmAgentApiException smAgentApiEx)
        {
        	if (Util.isLogEnabled())
            {
	            Util.display(2, CLASS_NAME, "setAgentInstanceInfo", "Failed: Reason: " + smAgentApiEx.getErrorCode());
	            smAgentApiEx.printStackTrace();
            }

            return FAILURE;
        }

    }


    /**
     * Sends attribute updates for a session and resource through createObject. Requires delegate,
     * resource context, realm, session and both attribute lists; a null request list and a null
     * response list give the same INVALID_ATTRLIST, so the caller cannot tell which was missing.
     * Response attributes replace the contents of responseAttrList.
     */
    @Override
    public int updateAttributes(String clientIPAddr, String transactionId, ResourceContextDef resourceContext, RealmDef realmDef, SessionDef sessionReq, AttributeList requestAttrList, AttributeList responseAttrList)
    {
        // Operation tag for the per-attribute and failure log lines.
        final String operation = "updateAttributes";

        //Pre-conditions
        if (delegate == null)
        {
            return NOCONNECTION;
        }

        if (resourceContext == null)
        {
            return INVALID_RESCTXDEF;
        }

        if (realmDef == null)
        {
            return INVALID_REALMDEF;
        }

        if (sessionReq == null)
        {
        	return INVALID_SESSIONDEF;
        }

        if (requestAttrList == null)
        {
        	return INVALID_ATTRLIST;
        }

        if (responseAttrList == null)
        {
            return INVALID_ATTRLIST;
        }

        try
        {
            Subject subjectReq = new Subject(clientIPAddr);

            AgentRequest agentReqToCreate = new AgentRequest(resourceContext.agent,
                                                             resourceContext.server,
                                                             resourceContext.resource,
                                                             resourceContext.action);

            ResourceDescriptor resourceDef = new ResourceDescriptor(realmDef.name,
                                              realmDef.oid,
                                              realmDef.domOid,
                                              realmDef.credentials,
                                              realmDef.formLocation);

            ResponseAttributes sessionAttrs = new ResponseAttributes(sessionReq.idleTimeout,
                                         sessionReq.maxTimeout,
                                         sessionReq.currentServerTime,
                                         sessionReq.sessionStartTime,
                                         sessionReq.sessionLastTime,
                                         sessionReq.id,
                                         sessionReq.spec);

            // Null entries in the request list are skipped, so the delegate may receive fewer
            // attributes than getAttributeCount reports.
            List<TliAttribute> updateAttrList = new ArrayList<TliAttribute>();

            for (int index = 0; index < requestAttrList.getAttributeCount(); index++)
            {
                Attribute attr = requestAttrList.getAttributeAt(index);
                if (attr == null)
                {
                    continue;
                }

                if (Util.isLogEnabled())
                {
                	Util.display(5, CLASS_NAME, operation,
                        "Processing attribute for update id = " + attr.id);
                }

                // Each legacy attribute is copied field by field: id, ttl, flags, oid and value.
                updateAttrList.add(new TliAttribute(attr.id, attr.ttl, attr.flags, attr.oid, attr.value));
            }

            ManagementResponse managementResponse = delegate.createObject(transactionId, subjectReq, agentReqToCreate,
                                                                            resourceDef, sessionAttrs, updateAttrList);

            if (managementResponse == null)
            {
                return FAILURE;
            }

            // Written before the success check, so NO still returns whatever attributes the
            // response carried.
            fillLegacyAttributes(managementResponse.getResponseAttributes(), responseAttrList);

            if (!managementResponse.isSuccess())
            {
                return NO;
            }

            return YES;
        }
        catch(SmAgentApiException smAgentApiEx)
        {
        	if (Util.isLogEnabled())
            {
	            Util.display(2, CLASS_NAME, operation, "Failed: Reason: " + smAgentApiEx.getErrorCode());
	            smAgentApiEx.printStackTrace();
            }

            return FAILURE;
        }
    }


    /**
     * Fetches a named agent configuration object into attrList. Unlike most methods here, a null
     * name or a null list both give FAILURE rather than an INVALID_* code.
     */
    @Override
    public int getAgentConfig(String agentConfigName, AttributeList attrList)
    {

        //Pre-conditions
        if (delegate == null)
        {
            return NOCONNECTION;
        }

        if (agentConfigName == null)
        {
            return FAILURE;
        }

        if (attrList == null)
        {
            return FAILURE;
        }

        try
        {

            // The name is passed as given; an empty name is not rejected here.
            ManagementResponse managementResponse = delegate.getObject(agentConfigName);

            if (managementResponse == null)
            {
                return FAILURE;
            }

            // Filled for both YES and NO; attrList is cleared first.
            fillLegacyAttributes(managementResponse.getResponseAttributes(), attrList);

            if (!managementResponse.isSuccess())
            {
                return NO;
            }

            return YES;
        }
        catch(SmAgentApiException smAgentApiEx)
        {
        	if (Util.isLogEnabled())
            {
	            Util.display(2, CLASS_NAME, "getAgentConfig", "Failed: Reason: " + smAgentApiEx.getErrorCode());
	            smAgentApiEx.printStackTrace();
            }

            return FAILURE;
        }

    }


    /**
     * Creates an SSO token from the session state and the attributes in attrList, and appends it
     * to the SSOToken buffer. A null buffer gives FAILURE. On success it returns SUCCESS, not YES.
     */
    @Override
    public int createSSOToken(SessionDef sessionReq, AttributeList attrList,StringBuffer SSOToken)
    {
        //Pre-conditions
        if(delegate==null)
        {
            return NOCONNECTION;
        }

        if(sessionReq==null)
        {
        	return INVALID_SESSIONDEF;
        }

        // A null output buffer is rejected before the attribute list, so a call with both null
        // returns FAILURE.
        if(SSOToken==null)
        {
            return FAILURE;
        }

        if(attrList == null)
        {
        	return INVALID_ATTRLIST;
        }

        try
        {

            ResponseAttributes sessionAttrs = new ResponseAttributes(sessionReq.idleTimeout,
                                         sessionReq.maxTimeout,
                                         sessionReq.currentServerTime,
                                         sessionReq.sessionStartTime,
                                         sessionReq.sessionLastTime,
                                         sessionReq.id,
                                         sessionReq.spec);

            // attrList is input here: its non-null entries become token attributes.
            List<TliAttribute> tliAttributes = new ArrayList<TliAttribute>();

            for (int index = 0; index < attrList.getAttributeCount(); index++)
            {
                Attribute attr = attrList.getAttributeAt(index);

                if(attr == null)
                {
                    continue;
                }

                tliAttributes.add(new TliAttribute(attr.id, attr.ttl, attr.flags, attr.oid, attr.value));
            }

            // A null token string from the delegate gives FAILURE and leaves the buffer unchanged.
            String tokenString = delegate.generateToken(sessionAttrs, tliAttributes);

            if (tokenString == null)
            {
                return FAILURE;
            }

            // Appended, not replaced, so any text already in the caller's buffer stays in front of
            // the token.
            SSOToken.append(tokenString);
            return SUCCESS;
        }
        catch(SmAgentApiException smAgentApiEx)
        {
        	if (Util.isLogEnabled())
            {
	            Util.display(2, CLASS_NAME, "createSSOToken", "Failed: Reason: " + smAgentApiEx.getErrorCode());
	            smAgentApiEx.printStackTrace();
            }

            return FAILURE;
        }
    }


    // decodeSSOToken might be called with null SSOToken.
    @Override
    public int decodeSSOToken(String SSOToken, TokenDescriptor tokenDescriptor, AttributeList attrList, boolean updateToken, StringBuffer updatedSSOToken)
    {
        //Pre-conditions
        if(delegate==null)
        {
            return NOCONNECTION;
        }

        if(SSOToken==null)
        {
            return FAILURE;
        }

        if(attrList == null)
        {
        	return INVALID_ATTRLIST;
        }

        try
        {

            // updateToken asks the delegate for a refreshed token alongside the decoded content.
            ManagementResponse2 managementResponse = delegate.fetchDescriptor(SSOToken, updateToken);

            if (managementResponse == null)
            {
                return FAILURE;
            }

            // Attributes from the token are appended to attrList without clearing it first, unlike
            // fillLegacyAttributes, so a reused list keeps its earlier entries.
            List tliAttributes = managementResponse.getAttributes();

            if (tliAttributes != null)
            {
                Iterator iter = tliAttributes.iterator();
                while (iter.hasNext())
                {
                    TliAttribute tliAttr = (TliAttribute)iter.next();
                    if (tliAttr != null)
                    {
                        // Null entries in the returned list are skipped.
                        attrList.addAttribute(tliAttr.getId(), tliAttr.getType(), tliAttr.getFlags(),
                            tliAttr.getOid(), tliAttr.getValue());
                    }
                }
            }

            // tokenDescriptor is optional; when given, ver comes from getVersion and bThirdParty
            // from isEnabled.
            if (tokenDescriptor != null)
            {
                tokenDescriptor.ver = managementResponse.getVersion();
                tokenDescriptor.bThirdParty = managementResponse.isEnabled();
            }

            // The refreshed token arrives as the response name and is appended only when both the
            // buffer and the name are non-null.
            if( updatedSSOToken != null && managementResponse.getName() != null )
            {
                updatedSSOToken.append( managementResponse.getName() );
            }

            // Success here depends only on getting a response; there is no YES or NO result.
            return SUCCESS;
        }
        catch(SmAgentApiException smAgentApiEx)
        {
        	if (Util.isLogEnabled())
            {
	            Util.display(2, CLASS_NAME, "decodeSSOToken", "Failed: Reason: " + smAgentApiEx.getErrorCode());
	            smAgentApiEx.printStackTrace();
            }

            return FAILURE;
        }
    }


    /**
     * Sends a tunnel service request and returns its response attributes in attrList. Requires
     * delegate, tunnel request and attribute list; a null resource context is sent as a null
     * request. serverNumber is not read.
     */
    @Override
    public int tunnel(short serverNumber, String clientIPAddr, String transactionId, ResourceContextDef resourceContext, TunnelServiceRequest tunnelSerRequest, AttributeList attrList)
    {
        //Pre-conditions
        if(delegate==null)
        {
            return NOCONNECTION;
        }

        if(tunnelSerRequest==null)
        {
            return INVALID_TSR;
        }

        if(attrList == null)
        {
        	return INVALID_ATTRLIST;
        }

        try
        {
            Subject subjectReq = new Subject(clientIPAddr);

            AgentRequest agentReqToCreate = resourceContext == null ? null :
                                            new AgentRequest(resourceContext.agent,
                                                             resourceContext.server,
                                                             resourceContext.resource,
                                                             resourceContext.action);

            // Library, function, parameter and data are copied from the legacy request as given.
            TunnelRequest tunnelRequest = new TunnelRequest(tunnelSerRequest.library, tunnelSerRequest.function,
                tunnelSerRequest.parameter,tunnelSerRequest.data);

            TunnelResponse tunnelResponse = delegate.tunnel(transactionId, subjectReq, agentReqToCreate,
                tunnelRequest);

            if (tunnelResponse == null)
            {
                return FAILURE;
            }

            // Filled before the success check, so NO still returns the response attributes.
            fillLegacyAttributes(tunnelResponse.getResponseAttributes(), attrList);

            if (!tunnelResponse.isSuccess())
            {
                return NO;
            }

            return YES;
        }
        catch(SmAgentApiException smAgentApiEx)
        {
        	if (Util.isLogEnabled())
            {
	            Util.display(2, CLASS_NAME, "tunnel", "Failed: Reason: " + smAgentApiEx.getErrorCode());
	            smAgentApiEx.printStackTrace();
            }

            return FAILURE;
        }

    }


    /**
     * Reports the delegate's buffer size. There is no null check on the delegate, so before init
     * the call on null throws NullPointerException, which the catch turns into FAILURE.
     */
    @Override
    public int getMaxTunnelBufSize()
    {
        int size;
        try
        {
            size = delegate.getBufferSize();
        }
        catch (Exception e)
        {
            size = FAILURE;
        }
        return size;
    }


    @Override
    public int transact(int serverNumber, BinaryBuffer bb)
    {
        // not supported
        return INVALID_GENERIC;
    }


    /**
     * Adds a fixed 512 to the thread-local small-buffer limit, for example a limit of 4096 gives
     * 4608. It does not depend on the delegate, so it works before init.
     */
    @Override
    public int getMaxTransactBufSize()
    {
        return ThreadLocalBuffer.getSmallBufferLimit() + 512;
    }

    /**
     * Legacy form of getSessionVariablesEx with a null transaction id.
     */
    @Override
    public int getSessionVariables(String strSessionId, ResourceContextDef resourceContext, AttributeList attrList, AttributeList responseAttrList){
    	return getSessionVariablesEx(strSessionId, resourceContext, attrList, responseAttrList, null);
    }

    /**
     * Reads session variables named in attrList for a session id and returns them in
     * responseAttrList. Session id and both lists are required; the resource context is optional.
     * Response attributes are filled before the status checks, so UNRESOLVED and NO still return
     * them, unlike authorizeEx, which leaves the list alone on UNRESOLVED.
     */
    @Override
    public int getSessionVariablesEx(String strSessionId, ResourceContextDef resourceContext, AttributeList attrList, AttributeList responseAttrList, String transactionId){
        //Pre-conditions
        if(delegate == null)
        {
            return NOCONNECTION;
        }

        if(strSessionId == null)
        {
            return INVALID_SESSIONID;
        }

        if(attrList == null)
        {
        	return INVALID_ATTRLIST;
        }

        if(responseAttrList == null)
        {
            return INVALID_ATTRLIST;
        }

        try
        {
            AgentRequest agentReqToCreate = resourceContext == null ? null :
                                             new AgentRequest(resourceContext.agent,
                                              resourceContext.server,
                                              resourceContext.resource,
                                              resourceContext.action);


            // Null entries in attrList are skipped when building the delegate's attribute list.
            List<TliAttribute> updateAttrList = new Vector<TliAttribute>();

            for (int index = 0; index < attrList.getAttributeCount(); index++)
            {
                Attribute attr = attrList.getAttributeAt(index);
                if (attr == null)
                {
                    continue;
                }

                updateAttrList.add(new TliAttribute(attr.id, attr.ttl, attr.flags, attr.oid, attr.value));
            }

            // getSessionVariables uses createSession. The set and del forms use updateSession and
            // deleteSession.
            SessionResponse sessionResponse = delegate.createSession(transactionId, strSessionId, agentReqToCreate, updateAttrList);

            if (sessionResponse == null)
            {
                return FAILURE;
            }

            // responseAttrList is cleared and refilled before the result is read.
            fillLegacyAttributes(sessionResponse.getResponseAttributes(), responseAttrList);

            // Unresolved is checked before success, so an unresolved result reports UNRESOLVED
            // whatever its success flag.
            if (sessionResponse.isUnresolved())
            {
                return UNRESOLVED;
            }

            if (!sessionResponse.isSuccess())
            {
                return NO;
            }

            return YES;
        }
        catch(SmAgentApiException smAgentApiEx)
        {
        	if (Util.isLogEnabled())
            {
	            Util.display(2, CLASS_NAME, "getSessionVariablesEx", "Failed: Reason: " + smAgentApiEx.getErrorCode());
	            smAgentApiEx.printStackTrace();
            }

            return FAILURE;
        }

    }
    
    /**
     * Legacy form of setSessionVariablesEx with a null transaction id.
     */
    @Override
    public int setSessionVariables(String strSessionId, ResourceContextDef resourceContext, AttributeList attrList, AttributeList responseAttrList){
    	return setSessionVariablesEx(strSessionId, resourceContext, attrList, responseAttrList, null);
    
    }

    /**
     * Stores the attributes in attrList as variables of the given session, using updateSession.
     * Preconditions, attribute conversion and result codes match getSessionVariablesEx.
     */
    @Override
    public int setSessionVariablesEx(String strSessionId, ResourceContextDef resourceContext, AttributeList attrList, AttributeList responseAttrList, String transactionId){
       //Pre-conditions
        if(delegate == null)
        {
            return NOCONNECTION;
        }

        if(strSessionId == null)
        {
            return INVALID_SESSIONID;
        }

        if(attrList == null)
        {
        	return INVALID_ATTRLIST;
        }

        if(responseAttrList == null)
        {
            return INVALID_ATTRLIST;
        }

        try
        {
            AgentRequest agentReqToCreate = resourceContext == null ? null :
                                             new AgentRequest(resourceContext.agent,
                                              resourceContext.server,
                                              resourceContext.resource,
                                              resourceContext.action);


            List<TliAttribute> updateAttrList = new Vector<TliAttribute>();

            for (int index = 0; index < attrList.getAttributeCount(); index++)
            {
                Attribute attr = attrList.getAttributeAt(index);
                if (attr == null)
                {
                    continue;
                }

                updateAttrList.add(new TliAttribute(attr.id, attr.ttl, attr.flags, attr.oid, attr.value));
            }

            // The session id, optional resource request and converted attributes are all sent in
            // one call.
            SessionResponse sessionResponse = delegate.updateSession(transactionId, strSessionId,
                agentReqToCreate, updateAttrList);

            if (sessionResponse == null)
            {
                return FAILURE;
            }

            fillLegacyAttributes(sessionResponse.getResponseAttributes(), responseAttrList);

            // Response attributes were already copied, so UNRESOLVED returns with responseAttrList
            // filled.
            if (sessionResponse.isUnresolved())
            {
                return UNRESOLVED;
            }

            if (!sessionResponse.isSuccess())
            {
                return NO;
            }

            return YES;
        }
        catch(SmAgentApiException smAgentApiEx)
        {
        	if (Util.isLogEnabled())
            {
	            Util.display(2, CLASS_NAME, "setSessionVariablesEx", "Failed: Reason: " + smAgentApiEx.getErrorCode());
	            smAgentApiEx.printStackTrace();
            }

            return FAILURE;
        }

    }
    
    /**
     * Legacy form of delSessionVariablesEx with a null transaction id.
     */
    @Override
    public int delSessionVariables(String strSessionId, ResourceContextDef resourceContext, AttributeList attrList, AttributeList responseAttrList){
       return delSessionVariablesEx(strSessionId, resourceContext, attrList, responseAttrList, null);
    }

    /**
     * Removes the session variables named in attrList, using deleteSession. Preconditions,
     * attribute conversion and result codes match getSessionVariablesEx.
     */
    @Override
    public int delSessionVariablesEx(String strSessionId, ResourceContextDef resourceContext, AttributeList attrList, AttributeList responseAttrList, String transactionId){
       //Pre-conditions
        if(delegate == null)
        {
            return NOCONNECTION;
        }

        if(strSessionId == null)
        {
            return INVALID_SESSIONID;
        }

        if(attrList == null)
        {
        	return INVALID_ATTRLIST;
        }

        if(responseAttrList == null)
        {
            return INVALID_ATTRLIST;
        }

        try
        {
            AgentRequest agentReqToCreate = resourceContext == null ? null :
                                             new AgentRequest(resourceContext.agent,
                                              resourceContext.server,
                                              resourceContext.resource,
                                              resourceContext.action);


            List<TliAttribute> updateAttrList = new Vector<TliAttribute>();

            for (int index = 0; index < attrList.getAttributeCount(); index++)
            {
                Attribute attr = attrList.getAttributeAt(index);
                if (attr == null)
                {
                    continue;
                }

                updateAttrList.add(new TliAttribute(attr.id, attr.ttl, attr.flags, attr.oid, attr.value));
            }

            // The attributes name the variables to remove; null entries were skipped above.
            SessionResponse sessionResponse = delegate.deleteSession(transactionId, strSessionId,
                agentReqToCreate, updateAttrList);

            if (sessionResponse == null)
            {
                return FAILURE;
            }

            fillLegacyAttributes(sessionResponse.getResponseAttributes(), responseAttrList);

            // As in the other session-variable methods, UNRESOLVED wins over the success flag.
            if (sessionResponse.isUnresolved())
            {
                return UNRESOLVED;
            }

            if (!sessionResponse.isSuccess())
            {
                return NO;
            }

            return YES;
        }
        catch(SmAgentApiException smAgentApiEx)
        {
        	if (Util.isLogEnabled())
            {
	            Util.display(2, CLASS_NAME, "delSessionVariablesEx", "Failed: Reason: " + smAgentApiEx.getErrorCode());
	            smAgentApiEx.printStackTrace();
            }

            return FAILURE;
        }

    }


    /**
     * Computes a SHA-1 digest of the certificate bytes into hash.buff. It uses the crypto facade
     * directly, not the delegate, so it works before init.
     */
    @Override
    public int makeCertificateHash( BinaryBuffer certificate, BinaryBuffer hash)
    {
        // Both buffers are required; only the objects are checked, not their byte arrays.
        if( certificate == null || hash == null )
        {
            return FAILURE;
        }

        try
        {
            // The whole certificate.buff array is digested and hash.buff is replaced; on a crypto
            // library exception hash.buff keeps its old value and FAILURE is returned.
            hash.buff = SmCryptoFacade.getMessageDigest(SmCryptoConstants.SmDigestAlgo.SHA1, certificate.buff);
        } catch (SmCryptoLibException e)
        {
            return FAILURE;
        }

        return SUCCESS;
    }


    /**
     * Verifies credentials with no transaction id; the result codes and outputs are those of
     * verifyCredentialsInternal.
     */
    @Override
    public int verifyCredentials(String clientIPAddr, ResourceContextDef resourceContext, RealmDef realmDef, UserCredentials userCredentials, AttributeList attrList, AuthReasonDef authReason)
    {

        return verifyCredentialsInternal( clientIPAddr, resourceContext, realmDef, userCredentials, attrList, null, authReason);

    }


    /**
     * Checks user credentials for a realm through getSessionInfo without creating a session.
     * Requires delegate, resource context, realm, credentials, attribute list and reason holder,
     * checked in that order. The response attributes and reason code are written before the status
     * is chosen, so they reach the caller on CHALLENGE, YES and NO alike.
     */
    protected int verifyCredentialsInternal(String clientIPAddr, ResourceContextDef resourceContext,
                                       RealmDef realmDef, UserCredentials userCredentials,
                                       AttributeList attrList, String transactionId,
                                       AuthReasonDef authReason)
    {
	    //Pre-conditions
	    if(delegate==null)
	    {
	        return NOCONNECTION;
	    }
	
	    if(resourceContext==null)
	    {
	        return INVALID_RESCTXDEF;
	    }
	
	    if(realmDef==null)
	    {
	        return INVALID_REALMDEF;
	    }
	
	    if(userCredentials==null)
	    {
	        return INVALID_USERCREDS;
	    }
	
	    if(attrList==null)
	    {
	    	return INVALID_ATTRLIST;
	    }
	
	    // The reason holder is required because the delegate's reason code is always written into
	    // it on a non-null result.
	    if( authReason==null )
	    {
	    	return INVALID_AUTHREASONDEF;
	    }

	    try
	    {
	        Subject subjectReq = new Subject(clientIPAddr);
	
	        AgentRequest agentReqToCreate = new AgentRequest(resourceContext.agent,
	                                                         resourceContext.server,
	                                                         resourceContext.resource,
	                                                         resourceContext.action);
	
	        ResourceDescriptor resourceDef = new ResourceDescriptor(realmDef.name,
	                                          realmDef.oid,
	                                          realmDef.domOid,
	                                          realmDef.credentials,
	                                          realmDef.formLocation);
	
	        Credentials creds = new Credentials(
                userCredentials.name,
                userCredentials.password,
                userCredentials.certUserDN,
                userCredentials.certIssuerDN,
                userCredentials.certBinary);
	        
	        FlaggedResult flaggedResult = null;
	
	        // The credential reason is sent separately from the credential fields.
	        flaggedResult = delegate.getSessionInfo( transactionId, subjectReq, agentReqToCreate,
	                                                     resourceDef, creds, userCredentials.reason );
	
	        if(flaggedResult==null)
	        {
	            return FAILURE;
	        }
	        
	        // attrList is cleared first, so earlier contents are gone even when the result has no
	        // attributes.
	        fillLegacyAttributes(flaggedResult.getResponseAttributes(), attrList);
	
	        // Written before the status decision, so a NO or CHALLENGE answer still carries the
	        // server's reason.
	        authReason.reason = flaggedResult.getReason();
	
	        // Enabled wins over success, as in doLogin.
	        if( flaggedResult.isEnabled() )
	        {
	            return CHALLENGE;
	        }
	        else if( flaggedResult.isSuccess() )
	        {
	            return YES;
	        }
	        else
	        {
	            return NO;
	        }
	    }
	    catch(SmAgentApiException smAgentApiEx)
	    {
        	if (Util.isLogEnabled())
            {
	            // Logged under the name verifyCredentialsEx, not the method name, so search logs
	            // for that tag.
	            Util.display(2, CLASS_NAME, "verifyCredentialsEx", "Failed: Reason: " + smAgentApiEx.getErrorCode());
	            smAgentApiEx.printStackTrace();
            }

	        return FAILURE;
	    }
	
	}


    /**
     * Replaces the contents of a legacy AttributeList with attributes from a delegate response. A
     * null target is logged and left alone. Otherwise the list is always cleared, then refilled
     * from the non-null entries; a null or empty source leaves it empty. Every element of the
     * source list is cast to TliAttribute.
     */
    private void fillLegacyAttributes(List tliAttributeList, AttributeList legacyAttributeList)
    {
        final String operation = "fillLegacyAttributesFromResponse";

        // Logged at level 3 without a logging check; the method then returns without clearing
        // anything.
        if (legacyAttributeList == null)
        {
            Util.display( 3, CLASS_NAME, operation,
                    "Null legacy attribute list passed in, ignoring setting legacy attributes");
            return;
        }

        // Must clear out previous attributes
        legacyAttributeList.removeAllAttributes();

        // The target has already been cleared, so a response without attributes empties the
        // caller's list rather than keeping old entries.
        if (tliAttributeList == null || tliAttributeList.size() == 0)
        {
            Util.display(4, CLASS_NAME, operation,
                    "No response attributes received, ignoring setting legacy attributes");
            return;
        }

        Iterator iter = tliAttributeList.iterator();
        while (iter.hasNext())
        {
            // Raw list element is cast; null entries are logged and skipped below.
            TliAttribute tliAttr = (TliAttribute) iter.next();
            if (tliAttr != null)
            {
                if (Util.isLogEnabled())
                {
                    Util.display(5, CLASS_NAME, operation,
                        "Filling legacy attribute list with id = " + tliAttr.getId());
                }
                // Id, type, flags, oid and value are copied in the order addAttribute takes them.
                legacyAttributeList.addAttribute(tliAttr.getId(), tliAttr.getType(), tliAttr.getFlags(),
                    tliAttr.getOid(), tliAttr.getValue());
            }
            else
            {
                Util.display(3, CLASS_NAME, operation, "Found null response attribute in response attribute list");
            }
        }
    }


    /**
     * Writes policy results back into the caller's SessionDef. A null policy leaves every field,
     * including reason, unchanged. The value map is copied only when the session is a
     * SessionAttributeDef and the policy is also ResponseAttributes.
     */
    private void copySessionState(PolicyInfo policyInfo, SessionDef sessionDef, int reason)
    {
        if (policyInfo == null)
        {
            return;
        }

        // Field mapping: idleTimeout from getType, maxTimeout from getStatus, currentServerTime
        // from getVersion, sessionStartTime from getScope, sessionLastTime from getMode, id from
        // getId and spec from getDescription.
        sessionDef.idleTimeout = policyInfo.getType();
        sessionDef.maxTimeout = policyInfo.getStatus();
        sessionDef.currentServerTime = policyInfo.getVersion();
        sessionDef.sessionStartTime = policyInfo.getScope();
        sessionDef.sessionLastTime = policyInfo.getMode();
        sessionDef.id = policyInfo.getId();
        sessionDef.spec = policyInfo.getDescription();
        // The reason comes from the decision result passed by the caller, not from the policy
        // itself.
        sessionDef.reason = reason;

        // For a plain SessionDef or a policy of another type the value map step is skipped
        // silently.
        if (sessionDef instanceof SessionAttributeDef && policyInfo instanceof ResponseAttributes)
        {
            ((SessionAttributeDef)sessionDef).setValueMap(((ResponseAttributes)policyInfo).getAttributeMap());
        }
    }
    
    /**
     * Legacy form of getSingleUseCookieEx with a null transaction id.
     */
    @Override
    public int getSingleUseCookie(String strSessionId, ResourceContextDef resourceContext, AttributeList requestAttributeList,
            AttributeList responseAttributeList) {
        return getSingleUseCookieEx(strSessionId, resourceContext, requestAttributeList, responseAttributeList, null);
    }

    /**
     * Sends the attributes in attrList for a session through setAttributes and returns the
     * response in responseAttrList. Session id and both lists are required; the resource context
     * is optional. As in the session-variable methods, the response list is filled before
     * UNRESOLVED, NO or YES is chosen.
     */
    @Override
    public int getSingleUseCookieEx(String strSessionId, ResourceContextDef resourceContext, AttributeList attrList, AttributeList responseAttrList, String transactionId) {
        //Pre-conditions
        if(delegate == null)
        {
            return NOCONNECTION;
        }

        if(strSessionId == null)
        {
            return INVALID_SESSIONID;
        }

        if(attrList == null)
        {
            return INVALID_ATTRLIST;
        }

        if(responseAttrList == null)
        {
            return INVALID_ATTRLIST;
        }

        try{
             AgentRequest agentReqToCreate = resourceContext == null ? null :
                 new AgentRequest(resourceContext.agent,
                                  resourceContext.server,
                                  resourceContext.resource,
                                  resourceContext.action);

             // Null entries in attrList are skipped; the rest are copied field by field.
             List<TliAttribute> updateAttrList = new ArrayList<TliAttribute>();

             for (int index = 0; index < attrList.getAttributeCount(); index++)
             {
                 Attribute attr = attrList.getAttributeAt(index);
                 if (attr == null)
                 {
                     continue;
                 }

                 updateAttrList.add(new TliAttribute(attr.id, attr.ttl, attr.flags, attr.oid, attr.value));
             }

             // getSingleUseCookie uses setAttributes. The set and del forms use updateAttributes and
             // deleteAttributes.
             SessionResponse sessionResponse = delegate.setAttributes(transactionId, strSessionId,
                                                                       agentReqToCreate, updateAttrList);

             if (sessionResponse == null)
             {
                 return FAILURE;
             }

             // responseAttrList is cleared and refilled even when the result turns out unresolved.
             fillLegacyAttributes(sessionResponse.getResponseAttributes(), responseAttrList);

             // Unresolved is checked before the success flag.
             if (sessionResponse.isUnresolved())
             {
                 return UNRESOLVED;
             }

             if (!sessionResponse.isSuccess())
             {
                 return NO;
             }

             return YES;
         }
         catch(SmAgentApiException smAgentApiEx)
         {
         	if (Util.isLogEnabled())
             {
 	            Util.display(2, CLASS_NAME, "getSingleUseCookieEx", "Failed: Reason: " + smAgentApiEx.getErrorCode());
 	            smAgentApiEx.printStackTrace();
             }

             return FAILURE;
         }

    }

    /**
     * Legacy form of setSingleUseCookieEx with a null transaction id.
     */
    @Override
    public int setSingleUseCookie(String strSessionId, ResourceContextDef resourceContext, AttributeList requestAttributeList,
            AttributeList responseAttributeList) {
        return setSingleUseCookieEx(strSessionId, resourceContext, requestAttributeList, responseAttributeList, null);
    }

    /**
     * Same flow as getSingleUseCookieEx, with updateAttributes as the delegate call.
     */
    @Override
    public int setSingleUseCookieEx(String strSessionId, ResourceContextDef resourceContext, AttributeList attrList, AttributeList responseAttrList, String transactionId) {
      //Pre-conditions
        if(delegate == null)
        {
            return NOCONNECTION;
        }

        if(strSessionId == null)
        {
            return INVALID_SESSIONID;
        }

        if(attrList == null)
        {
            return INVALID_ATTRLIST;
        }

        if(responseAttrList == null)
        {
            return INVALID_ATTRLIST;
        }

        try{
             AgentRequest agentReqToCreate = resourceContext == null ? null :
                 new AgentRequest(resourceContext.agent,
                                  resourceContext.server,
                                  resourceContext.resource,
                                  resourceContext.action);

             List<TliAttribute> updateAttrList = new ArrayList<TliAttribute>();

             for (int index = 0; index < attrList.getAttributeCount(); index++)
             {
                 Attribute attr = attrList.getAttributeAt(index);
                 if (attr == null)
                 {
                     continue;
                 }

                 updateAttrList.add(new TliAttribute(attr.id, attr.ttl, attr.flags, attr.oid, attr.value));
             }

             // The converted attributes, session id and optional resource request go in one call.
             SessionResponse sessionResponse = delegate.updateAttributes(transactionId, strSessionId,
                                                                       agentReqToCreate, updateAttrList);

             if (sessionResponse == null)
             {
                 return FAILURE;
             }

             // Filled before the status checks, so every non-null result returns its attributes.
             fillLegacyAttributes(sessionResponse.getResponseAttributes(), responseAttrList);

             if (sessionResponse.isUnresolved())
             {
                 return UNRESOLVED;
             }

             if (!sessionResponse.isSuccess())
             {
                 return NO;
             }

             return YES;
         }
         catch(SmAgentApiException smAgentApiEx)
         {
         	if (Util.isLogEnabled())
             {
 	            Util.display(2, CLASS_NAME, "setSingleUseCookieEx", "Failed: Reason: " + smAgentApiEx.getErrorCode());
 	            smAgentApiEx.printStackTrace();
             }

             return FAILURE;
         }

    }

    /**
     * Legacy form of delSingleUseCookieEx with a null transaction id.
     */
    @Override
    public int delSingleUseCookie(String strSessionId, ResourceContextDef resourceContext, AttributeList requestAttributeList,
            AttributeList responseAttributeList) {
        return delSingleUseCookieEx(strSessionId, resourceContext, requestAttributeList, responseAttributeList, null);
    }

    /**
     * Same flow as getSingleUseCookieEx, with deleteAttributes as the delegate call.
     */
    @Override
    public int delSingleUseCookieEx(String strSessionId, ResourceContextDef resourceContext, AttributeList attrList, AttributeList responseAttrList, String transactionId) {
       //Pre-conditions
        if(delegate == null)
        {
            return NOCONNECTION;
        }

        if(strSessionId == null)
        {
            return INVALID_SESSIONID;
        }

        if(attrList == null)
        {
            return INVALID_ATTRLIST;
        }

        if(responseAttrList == null)
        {
            return INVALID_ATTRLIST;
        }

        try{
             AgentRequest agentReqToCreate = resourceContext == null ? null :
                 new AgentRequest(resourceContext.agent,
                                  resourceContext.server,
                                  resourceContext.resource,
                                  resourceContext.action);

             List<TliAttribute> updateAttrList = new ArrayList<TliAttribute>();

             for (int index = 0; index < attrList.getAttributeCount(); index++)
             {
                 Attribute attr = attrList.getAttributeAt(index);
                 if (attr == null)
                 {
                     continue;
                 }

                 updateAttrList.add(new TliAttribute(attr.id, attr.ttl, attr.flags, attr.oid, attr.value));
             }

             // The attribute list names what the delegate should remove; null entries were skipped
             // above.
             SessionResponse sessionResponse = delegate.deleteAttributes(transactionId, strSessionId,
                                                                       agentReqToCreate, updateAttrList);

             if (sessionResponse == null)
             {
                 return FAILURE;
             }

             // The response list is replaced even when the result is unresolved or unsuccessful.
             fillLegacyAttributes(sessionResponse.getResponseAttributes(), responseAttrList);

             if (sessionResponse.isUnresolved())
             {
                 return UNRESOLVED;
             }

             if (!sessionResponse.isSuccess())
             {
                 return NO;
             }

             return YES;
         }
         catch(SmAgentApiException smAgentApiEx)
         {
         	if (Util.isLogEnabled())
             {
 	            Util.display(2, CLASS_NAME, "delSingleUseCookieEx", "Failed: Reason: " + smAgentApiEx.getErrorCode());
 	            smAgentApiEx.printStackTrace();
             }

             return FAILURE;
         }

    }

    /**
     * Fetches store bootstrap information of the requested type for a client address. Unlike the
     * int-status methods it reports every problem as null: no delegate, a null address, or a
     * delegate exception.
     */
    public String getBootstrap(String clientIPAddr,
            AgentAPI.eStoreBootstrapInfoType bType) {
        if (null == delegate) {
            return null;
        }
        if (null == clientIPAddr) {
            return null;
        }

        String bootstrapInfo = null;

        try {
            Subject subjectReq = new Subject(clientIPAddr);
            // On an exception bootstrapInfo keeps its initial null, which is what the method
            // returns.
            bootstrapInfo = delegate.getStoreBootstrapInfo(subjectReq, bType);
        } catch (SmAgentApiException smAgentApiEx) {
            if (Util.isLogEnabled()) {
                Util.display(2, CLASS_NAME, "getBootstrap",
                        "Failed: Reason: " + smAgentApiEx.getErrorCode());
                smAgentApiEx.printStackTrace();
            }
        }
        return bootstrapInfo;
    }
}
