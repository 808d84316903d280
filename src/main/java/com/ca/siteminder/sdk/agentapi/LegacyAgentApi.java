/*
 * Declares the agent operations as an interface in which every method returns an int status and
 * passes its inputs and outputs as parameters, such as AttributeList, StringBuffer or char[]
 * arguments, rather than returning objects. The negative INVALID_ constants are int codes, most of
 * them named after a parameter type of these methods, such as REALMDEF for RealmDef. Most
 * operations come as a base method plus an Ex twin. Related calls form families: protection
 * checks, login and validation, authorization, session variables, single-use cookies, and raw
 * tunnel and transact traffic.
 */
package com.ca.siteminder.sdk.agentapi;

import talbevel.siteminder.javaagent.AgentInstanceDef;
import talbevel.siteminder.javaagent.AttributeList;
import talbevel.siteminder.javaagent.AuthReasonDef;
import talbevel.siteminder.javaagent.BinaryBuffer;
import talbevel.siteminder.javaagent.InitDef;
import talbevel.siteminder.javaagent.ManagementContextDef;
import talbevel.siteminder.javaagent.RealmDef;
import talbevel.siteminder.javaagent.ResourceContextDef;
import talbevel.siteminder.javaagent.SessionDef;
import talbevel.siteminder.javaagent.TokenDescriptor;
import talbevel.siteminder.javaagent.TunnelServiceRequest;
import talbevel.siteminder.javaagent.UserCredentials;

/**
 * No method here declares a throws clause, so callers learn of failure only by checking each int
 * return value.
 */
public interface LegacyAgentApi
{
    /**
     * INVALID_GENERIC sits well outside the block below, so that block can grow on either side,
     * for example to -60 or -45, without reaching -100.
     */
    public static final int INVALID_GENERIC = -100;
    /**
     * From here down the codes run from -59 to -46 in steps of one, which gives fourteen values
     * with no gaps.
     */
    public static final int INVALID_AUTHREASONDEF = -59;
    public static final int INVALID_AGENTINSTANCEDEF = -58;
    public static final int INVALID_SESSIONID = -57;
    public static final int INVALID_MGMTCTXDEF = -56;
    public static final int INVALID_ATTRLIST = -55;
    public static final int INVALID_TSR = -54;
    public static final int INVALID_SESSIONDEF = -53;
    public static final int INVALID_USERCREDS = -52;
    public static final int INVALID_REALMDEF = -51;
    public static final int INVALID_RESCTXDEF = -50;
    public static final int INVALID_AUTHDOMAIN = -49;
    public static final int INVALID_AUTHSCHEME = -48;
    public static final int INVALID_ATTRIBUTE = -47;
    public static final int INVALID_SESSION_TOKEN = -46;
    
    /**
     * Interface fields are implicitly static and final, so these values are compile-time constants
     * copied into the classes that read them. Changing one means recompiling every such class.
     */
    public static final int MAX_BUFFER_SIZE = 256;
    public static final int CERT_HASH_SIZE = 20;
	              
    //agent life cycle methods
    public int init(InitDef agentInit);
    public int unInit();

    /**
     * Only the client address, resource context and realm go in; unlike login or authorize, no
     * session or attribute list is passed.
     */
    public int isProtected(String clientIPAddr, ResourceContextDef resourceContext, RealmDef realm);
    /**
     * The agent name in resourceContext is encrypted. On success the decrypted name is copied into
     * the agentName buffer, whose usable length is agentNameLength.
     */
    public int isProtectedDecryptAgentName(String transactionId, ResourceContextDef resourceContext, String clientIPAddr,
                                             RealmDef realm, char[] agentName, int agentNameLength);

    /**
     * Each Ex variant takes the same arguments as its base method with transactionId appended
     * last. Keep that order when adding new pairs.
     */
    public int isProtectedEx(String clientIPAddr, ResourceContextDef resourceContext, RealmDef realm, String transactionId);

    /**
     * Takes the same three parameters in the same order as isProtected, so a call site can switch
     * between the two without rearranging arguments.
     */
    public int isProtectedDLP(String clientIPAddr, ResourceContextDef resourceContext, RealmDef realm);
    public int isProtectedDLPEx(String clientIPAddr, ResourceContextDef resourceContext, RealmDef realm, String transactionId);

    //login and validate methods
    public int login(String clientIPAddr, ResourceContextDef resourceContext, RealmDef realm,
                     UserCredentials userCredentials, SessionDef session, AttributeList responseAttrList);
    public int loginEx(String clientIPAddr, ResourceContextDef resourceContext, RealmDef realm,
                       UserCredentials userCredentials, SessionDef session, AttributeList responseAttrList, String transactionId);
    /**
     * validate has exactly the same parameter list as login, including the SessionDef and response
     * list, so the two can be swapped at a call site.
     */
    public int validate(String clientIPAddr, ResourceContextDef resourceContext, RealmDef realm,
                        UserCredentials userCredentials, SessionDef session, AttributeList responseAttrList);
    public int validateEx(String clientIPAddr, ResourceContextDef resourceContext, RealmDef realm,
                          UserCredentials userCredentials, SessionDef session, AttributeList responseAttrList, String transactionId);

    //Service token oriented versions of validate methods
    public int validateServiceToken(String clientIPAddr, ResourceContextDef resourceContext, RealmDef realm,
                     UserCredentials userCredentials, SessionDef session, AttributeList responseAttrList);
    /**
     * The service-token pair repeats validate and validateEx parameter for parameter; only the
     * method names differ.
     */
    public int validateServiceTokenEx(String clientIPAddr, ResourceContextDef resourceContext, RealmDef realm,
                     UserCredentials userCredentials, SessionDef session, AttributeList responseAttrList, String transactionId);

    //authorize methods
    public int authorize(String clientIPAddr, String transactionId, ResourceContextDef resourceContext,
                         RealmDef realm, SessionDef session, AttributeList responseAttrList);

    /**
     * Unlike authorize, this takes requestAttrList in place of a response list and adds two
     * StringBuffer arguments. A StringBuffer is mutable, so text the callee appends is visible to
     * the caller, which a String argument could not carry.
     */
    public int authorizeEx(String clientIPAddr, String transactionId, ResourceContextDef resourceContext,
                           RealmDef realm, SessionDef session, AttributeList requestAttrList,
                           StringBuffer listUnresolved, StringBuffer listResolved, Boolean flag);
                         
    public int authorizeDLP(String clientIPAddr, String transactionId, ResourceContextDef resourceContext,
                            RealmDef realm, SessionDef session, AttributeList responseAttrList);
    /**
     * Mirrors authorizeEx argument for argument, as authorizeDLP mirrors authorize.
     */
    public int authorizeDLPEx(String clientIPAddr, String transactionId, ResourceContextDef resourceContext,
                              RealmDef realm, SessionDef session, AttributeList requestAttrList,
                              StringBuffer listUnresolved, StringBuffer listResolved, Boolean flag);

    public int logout(String clientIPAddr, SessionDef session);
  
    public int logoutEx(String clientIPAddr, SessionDef session, String transactionId);

    /**
     * Takes no attribute list, so any outcome is reported only through the int return.
     */
    public int audit(String clientIPAddr, String transactionId, ResourceContextDef resourceContext,
                     RealmDef realm, SessionDef session);

    /**
     * The only operation here that takes neither a client address nor a resource context; it is
     * driven by the ManagementContextDef alone.
     */
    public int doManagement(ManagementContextDef mgmtContext, AttributeList responseAttrList);

    public int setAgentInstanceInfo(AgentInstanceDef instanceInfo);

    /**
     * Request and response attribute lists are passed as separate objects. Callers must keep them
     * in this order.
     */
    public int updateAttributes(String clientIPAddr, String transactionId, ResourceContextDef resourceContext,
                                RealmDef realm, SessionDef session, AttributeList requestAttrList, AttributeList responseAttrList);

    /**
     * The token text can come back through ssoTokenBuffer because a StringBuffer can be changed by
     * the callee, while a String argument could not.
     */
    public int createSSOToken(SessionDef session, AttributeList ssoTokenAttrList, StringBuffer ssoTokenBuffer);

    /**
     * updateToken is a primitive boolean here, unlike the boxed flag of authorizeEx, so it can
     * never be null.
     */
    public int decodeSSOToken(String ssoToken, TokenDescriptor tokenDescriptor,
                         AttributeList requestAttrList, boolean updateToken, StringBuffer buffer);

    /**
     * The certificate comes first and the hash second. Both are BinaryBuffer, so swapping them
     * still compiles and goes wrong only at runtime.
     */
    public int makeCertificateHash(BinaryBuffer certBuffer, BinaryBuffer hashBuffer);

    /**
     * serverNumber is a short, so an int value outside -32768 to 32767 needs an explicit cast and
     * then wraps silently.
     */
    public int tunnel(short serverNumber, String clientIPAddr, String transactionId,
            ResourceContextDef resourceContext, TunnelServiceRequest tunnelRequest, AttributeList responseAttrList);
    /**
     * The length travels separately from the buffer, so the caller must keep bufferLength
     * consistent with the buffer's contents.
     */
    public int transact(int bufferLength, BinaryBuffer buffer);

    /**
     * These limits are queried from the implementation at runtime, unlike the fixed
     * MAX_BUFFER_SIZE constant above.
     */
    public int getMaxTunnelBufSize();
    public int getMaxTransactBufSize();

    public int getAgentConfig(String agentConfigName, AttributeList responseAttrList);

    /**
     * Session variables are keyed by a sessionId string rather than a SessionDef. The get, set and
     * del calls share one parameter list, with requestAttrList before responseAttrList.
     */
    public int getSessionVariables(String sessionId, ResourceContextDef resourceContext,
                         AttributeList requestAttrList, AttributeList responseAttrList);
    public int getSessionVariablesEx(String sessionId, ResourceContextDef resourceContext,
                         AttributeList requestAttrList, AttributeList responseAttrList, String transactionId);
    public int setSessionVariables(String sessionId, ResourceContextDef resourceContext,
                         AttributeList requestAttrList, AttributeList responseAttrList);
    public int setSessionVariablesEx(String sessionId, ResourceContextDef resourceContext,
                         AttributeList requestAttrList, AttributeList responseAttrList, String transactionId);
    public int delSessionVariables(String sessionId, ResourceContextDef resourceContext,
                         AttributeList requestAttrList, AttributeList responseAttrList);
    public int delSessionVariablesEx(String sessionId, ResourceContextDef resourceContext,
                         AttributeList requestAttrList, AttributeList responseAttrList, String transactionId);
      
    /**
     * Cookie names and values travel as two separate AttributeList arguments, with cookieNames
     * first. The get, set and del variants all use this same parameter list.
     */
    public int getSingleUseCookie(String sessionId, ResourceContextDef resourceContext, 
    									 AttributeList cookieNames, AttributeList cookieValues);
    public int getSingleUseCookieEx(String sessionId, ResourceContextDef resourceContext, 
    									 AttributeList cookieNames, AttributeList cookieValues, String transactionId); 
    public int setSingleUseCookie(String sessionId, ResourceContextDef resourceContext, 
    									 AttributeList cookieNames, AttributeList cookieValues);
    public int setSingleUseCookieEx(String sessionId, ResourceContextDef resourceContext,
    									AttributeList cookieNames, AttributeList cookieValues, String transactionId);
    public int delSingleUseCookie(String sessionId, ResourceContextDef resourceContext, 
    									 AttributeList cookieNames, AttributeList cookieValues);
    public int delSingleUseCookieEx(String sessionId, ResourceContextDef resourceContext,
    									 AttributeList cookieNames, AttributeList cookieValues, String transactionId);
    
    /**
     * Works like validate but takes no SessionDef, and adds an AuthReasonDef as the last argument.
     */
    public int verifyCredentials(String clientIPAddr, ResourceContextDef resourceContext, RealmDef realm, 
    		UserCredentials userCredentials, AttributeList responseAttrList, AuthReasonDef authReason);
                 
}
