package com.ca.siteminder.sdk.agentapi.accesscontrol;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.AgentApiResponse;
import com.ca.siteminder.sdk.agentapi.TliAttribute;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnection;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.management.SmAgentApiManagementException;
import com.ca.siteminder.sdk.agentapi.resources.SmAccessControlMessages;
import com.ca.siteminder.sdk.agentapi.tli.TliPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import talbevel.siteminder.javaagent.AgentAPI;
import talbevel.siteminder.javaagent.AttributeList;

/**
 * The {@link AccessControlImpl} class is the implementation of the {@link AccessControlApi} interface.
 */
public class AccessControlImpl implements SmAgentApiConstants, AccessControlApi
{
    /**
     * Tag passed to Util.display to identify this class in log lines.
     */
    private static final String CLASS_NAME = "SmAgentApiAccessControlImpl";
        
    // Resource level at which supplemental attributes (id 240) are forwarded on login.
    private static final int REALM_ATTRIBUTE_FLAG = 131072;
    /**
     * The bundle is loaded once, when the class is initialised. If it cannot be found, class
     * initialisation fails with MissingResourceException, and any message key it lacks throws the
     * same exception from getString.
     */
    private static final String MESSAGES_CLASSNAME = SmAccessControlMessages.getName();   
    private static ResourceBundle messages = ResourceBundle.getBundle(MESSAGES_CLASSNAME);      

    /**
     * This may be null, because the constructor accepts null. Every request method therefore
     * checks for a null or closed connection before doing anything else.
     */
    private SmAgentApiConnection connection = null;      

   /**
     * Creates a {@link AccessControlImpl} object.
     * @param connection The connection.
     */
    public AccessControlImpl(SmAgentApiConnection connection)
    {
        // The connection is stored as given. Its state is checked again on every call rather than
        // here, so a connection that closes later is still caught.
        this.connection = connection;        
    }
  
    /**
     * Password-based access check. Not supported: always throws.
     * @param transactionId The transaction id. 
     * @param subject The subject.  
     * @param agentRequest The agent request.
     * @param subjectPassword The subject password.
     * @param ipAddress The user IP address.        
     * @return ResourceResult Never returns normally.
     */
    @Override    
    public ResourceResult checkAccessWithPassword(String transactionId, Subject subject, AgentRequest agentRequest, char[] subjectPassword, int ipAddress)
    throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException,
            SmCryptoProviderException, SmAgentApiManagementException {
            
            // This path always throws SmAgentApiNotInitializedException with code -1, whatever the
            // arguments or connection state. The password is never read or sent.
            throw new SmAgentApiNotInitializedException(-1, messages.getString("M_FAILED_REQUEST"));
    }
    
    /**
     * Validates subject access to the resource using only an identifier.
     * @param transactionId The transaction id. 
     * @param subject The subject.  
     * @param agentRequest The agent request.
     * @return ResourceResult An object containing data pertaining to the resource evaluation.
     */
    @Override    
    public ResourceResult checkAccess(String transactionId, Subject subject, AgentRequest agentRequest) 
        throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {        
        // Sends a type 9 identify request for the resource and returns whether it is protected,
        // together with the descriptor the server reports. Only types 2 and 3 are accepted
        // replies. A challenge type is rejected as unrecognised.
                
        // Ensure that the connection exists.
        if(connection == null || connection.isClosed())
        {
            throw new SmAgentApiNotInitializedException(-3, messages.getString("M_UNINITIALIZED_CONNECTION"));
        }   

        // Ensure that we have a valid subject and agent request
        if(subject == null)
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_USER_AGENT"));
        }
        if(agentRequest == null || agentRequest.getServer() == null || agentRequest.getResource() == null) {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_RESOURCE_CONTEXT"));
        }

        // A null action is sent as a zero-length value, so the action attribute is always present
        // in the request.
        String action = (agentRequest.getAction() == null) ? "" : agentRequest.getAction();

        // Create/populate the identify packet with the data we have at hand.
        
        String agentName = connection.getNameOrEmpty(agentRequest);
        // getNameOrEmpty returning null is the only failure checked. An empty name is sent as a
        // zero-length attribute.
        if (agentName == null)
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_AGENT_NAME"));
        } 
         
        TliPacket identifyPacket = new TliPacket();
        identifyPacket.setType(9);

        try
        {
            if(subject.getUserName() != null) 
            {
                // The user name is optional and is omitted from the packet when null. The server,
                // resource and action below are always sent.
                identifyPacket.setAttribute(208, subject.getUserName().getBytes("UTF-8"));               
            }
            
            // 'extra' parameter for agentApi
            if (null != transactionId )
            {
                identifyPacket.setAttribute(221, transactionId.getBytes("UTF-8"));
            }

            identifyPacket.setAttribute(200, agentName.getBytes("UTF-8"));
            identifyPacket.setAttribute(217, agentRequest.getServer().getBytes("UTF-8"));
            identifyPacket.setAttribute(201, agentRequest.getResource().getBytes("UTF-8"));
            identifyPacket.setAttribute(202, action.getBytes("UTF-8"));        
        } 
        catch (UnsupportedEncodingException uee) 
        {
            // Every Java platform must support UTF-8, so this exception is not expected in
            // practice. It is still wrapped so the method's declared exceptions stay unchanged.
            throw new SmAgentApiAccessControlException(uee);
        }
        
        // The single-element array receives the request status from processRequest. A non-zero
        // status is reported with that code before the packet is examined, so the response may be
        // null or partial in that case.
        int[] responseStatus = new int[1]; 
        TliPacket responsePacket = (TliPacket)connection.processRequest(identifyPacket, responseStatus);            
        if(responseStatus[0] != 0) 
        {          
            throw new SmAgentApiAccessControlException(responseStatus[0], messages.getString("M_FAILED_REQUEST"));
        } 
        
        if(responsePacket == null)        
        {
            throw new SmAgentApiAccessControlException(-1, messages.getString("M_INVALID_RESPONSE"));
        }
        
        boolean isAccept = false;
        int responseType = responsePacket.getType();
        // Type 2 means accept and type 3 means reject. Any other type throws.
        if(responseType == 2)
            isAccept = true;
        else if (responseType == 3)
            isAccept = false;
        else {
            // Otherwise, this is an invalid response type.
            throw new SmAgentApiAccessControlException(-1, messages.getString("M_UNRECOGNIZED_RESPONSE"));
        }
        
        String resName = null;
        String resDisplayName = null;
        String resOid = null;
        String resActionStr = null;        
        // -1 means attribute 219 was absent from the reply. The string fields stay null when their
        // attribute is missing, and a repeated id overwrites the earlier value.
        int resActionMask = -1;


        List<TliAttribute> attrList = responsePacket.getAttributes();      
        // An accepted or rejected reply must still carry a list, even an empty one. An empty list
        // yields a descriptor with null strings and a mask of -1.
        if(attrList == null) 
        {
            throw new SmAgentApiAccessControlException(-1, messages.getString("M_INVALID_LIST_ATTRIBUTES"));
        }

        for(TliAttribute attribute : attrList) {
            // Null entries are skipped rather than treated as malformed. Ids not named in the
            // switch are ignored here, but they still reach the caller through the full list
            // passed to ResourceResult.
            if(attribute == null) continue;

            try 
            {
                switch(attribute.getId()) 
                {                                       
                    case 203: 
                        resName = new String(attribute.getValue(), "UTF-8");
                        break;                       
                    case 150: 
                        resDisplayName = new String(attribute.getValue(), "UTF-8");
                        break;                    
                    case 204: 
                        resOid = new String(attribute.getValue(), "UTF-8");
                        break;                     
                    case 219: 
                        // An absent or zero-length mask becomes 0, meaning no actions. If
                        // attribute 219 never appears, the mask stays -1. A non-empty value must
                        // be decimal text, for example "3" gives 3. Anything else is reported as
                        // M_INVALID_ATTRIBUTE_VALUE.
                        byte[] resActionMaskBytes = attribute.getValue();
                        // An empty action mask counts as no actions.
                        if (resActionMaskBytes != null && resActionMaskBytes.length > 0)
                        {
                            resActionMask = Integer.parseInt(new String(resActionMaskBytes, "UTF-8"));
                        }
                        else
                        {
                            resActionMask = 0;
                        }
                        break; 
                    case 220: 
                        resActionStr = new String(attribute.getValue(), "UTF-8");
                        break;        
                }// end switch attrId
            } 
            catch (NumberFormatException nfe) {                    
                throw new SmAgentApiAccessControlException(-1, messages.getString("M_INVALID_ATTRIBUTE_VALUE"), nfe);
            } catch (UnsupportedEncodingException uee) {
                throw new SmAgentApiAccessControlException(uee);
            }
        }
       
        ResourceDescriptor resource = new ResourceDescriptor(resName, resOid, resDisplayName, resActionMask, resActionStr);              
        // The full reply attribute list goes to the result, including the ids already decoded
        // above. The policy methods pass on only the ids they do not recognise.
        return new ResourceResult(isAccept, responsePacket.getAttributes(), resource);
    }   
    
    /**
     * Validates subject access to the resource.
     * @param transactionId The transaction id. 
     * @param subject The subject.  
     * @param agentRequest The agent request.
     * @return ResourceResult An object containing data pertaining to the resource evaluation.
     */
    @Override    
    public ResourceResult verifyAccess(String transactionId, Subject subject, AgentRequest agentRequest) 
        throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {        
        // This matches checkAccess except that it sends packet type 15 and requires a parsable
        // action mask. Changes to the shared validation or packet layout usually belong in both
        // methods.
                
        // Ensure that the connection exists.
        if(connection == null || connection.isClosed())
        {
            throw new SmAgentApiNotInitializedException(-3, messages.getString("M_UNINITIALIZED_CONNECTION"));
        }   

        // Ensure that we have a valid subject and agent request
        if(subject == null)
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_USER_AGENT"));
        }
        if(agentRequest == null || agentRequest.getServer() == null || agentRequest.getResource() == null) 
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_RESOURCE_CONTEXT"));
        }

        String action = (agentRequest.getAction() == null) ? "" : agentRequest.getAction();

        // Create/populate the identify packet with the data we have at hand.
        
        String agentName = connection.getNameOrEmpty(agentRequest);
        if (agentName == null)
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_AGENT_NAME"));
        }               
         
        TliPacket identifyPacket = new TliPacket();
        // Type 15 distinguishes this request from the type 9 request used by checkAccess. The
        // attributes are the same.
        identifyPacket.setType(15);

        try
        {
            if(subject.getUserName() != null) 
            {
                identifyPacket.setAttribute(208, subject.getUserName().getBytes("UTF-8"));               
            }
            
            // 'extra' parameter for agentApi - if present.
            if (null != transactionId )
            {
                identifyPacket.setAttribute(221, transactionId.getBytes("UTF-8"));
            }

            identifyPacket.setAttribute(200, agentName.getBytes("UTF-8"));
            identifyPacket.setAttribute(217, agentRequest.getServer().getBytes("UTF-8"));
            identifyPacket.setAttribute(201, agentRequest.getResource().getBytes("UTF-8"));
            identifyPacket.setAttribute(202, action.getBytes("UTF-8"));        
        } 
        catch (UnsupportedEncodingException uee) 
        {
            throw new SmAgentApiAccessControlException(uee);
        }
        
        int[] responseStatus = new int[1];   
        TliPacket responsePacket = (TliPacket)connection.processRequest(identifyPacket, responseStatus);    
        if(responseStatus[0] != 0) 
        {          
            throw new SmAgentApiAccessControlException(responseStatus[0], messages.getString("M_FAILED_REQUEST"));
        } 
        
        if(responsePacket == null)        
        {
            throw new SmAgentApiAccessControlException(-1, messages.getString("M_INVALID_RESPONSE"));
        }
        
        boolean isAccept = false;
        int responseType = responsePacket.getType();
        if(responseType == 2)
            isAccept = true;
        else if (responseType == 3)
            isAccept = false;
        else {
            // Otherwise, this is an invalid response type.
            throw new SmAgentApiAccessControlException(-1, messages.getString("M_UNRECOGNIZED_RESPONSE"));
        }
        
        String resName = null;
        String resDisplayName = null;
        String resOid = null;
        String resActionStr = null;        
        int resActionMask = -1;


        List<TliAttribute> attrList = responsePacket.getAttributes();      
        if(attrList == null) 
        {
            throw new SmAgentApiAccessControlException(-1, messages.getString("M_INVALID_LIST_ATTRIBUTES"));
        }

        for(TliAttribute attribute : attrList) {
            if(attribute == null) continue;

            try 
            {
                switch(attribute.getId()) 
                {                   
                    case 203: 
                        resName = new String(attribute.getValue(), "UTF-8");
                        break;                       
                    case 150: 
                        resDisplayName = new String(attribute.getValue(), "UTF-8");
                        break;                    
                    case 204: 
                        resOid = new String(attribute.getValue(), "UTF-8");
                        break;                     
                    case 219:
                        // Here the mask must always be decimal text. An empty value fails
                        // Integer.parseInt and is reported as M_INVALID_ATTRIBUTE_VALUE, unlike
                        // checkAccess, which maps an empty value to 0. A null value fails in the
                        // String constructor with NullPointerException.
                        resActionMask = Integer.parseInt(new String(attribute.getValue(), "UTF-8"));
                        break;
                    case 220: 
                        resActionStr = new String(attribute.getValue(), "UTF-8");
                        break;        
                }// end switch attrId
            } 
            catch (NumberFormatException nfe) {                    
                throw new SmAgentApiAccessControlException(-1, messages.getString("M_INVALID_ATTRIBUTE_VALUE"), nfe);
            } catch (UnsupportedEncodingException uee) {
                throw new SmAgentApiAccessControlException(uee);
            }
        }
       
        ResourceDescriptor resource = new ResourceDescriptor(resName, resOid, resDisplayName, resActionMask, resActionStr);              
        return new ResourceResult(isAccept, responsePacket.getAttributes(), resource);
    }   

    /**
     * Returns policy information for the pertinent line of coverage providing users security context.
     * @param transactionId The transaction id. 
     * @param subject The subject.  
     * @param agentRequest The agent request.
     * @param resourceDesc Description of the resource being requested.
     * @param userCredentials Credentials used to derive the user context.
     * @param credType Type of credentials presented.
     * @return AccessDecisionResult An object containing data pertaining to the authentication evaluation.
     */    
    @Override
    public AccessDecisionResult getPolicyByLocation(String transactionId, Subject subject, AgentRequest agentRequest, ResourceDescriptor resourceDesc, Credentials userCredentials, int credType)
    throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException {

        // Same as getPolicyByLocationInfo with no policy information, which sends zero-length
        // policy id and description.
        return getPolicyByLocationInfo(transactionId, subject, agentRequest, resourceDesc, userCredentials, null, credType);
    }          

    /**
     * Returns policy information for the pertinent line of coverage with the provided policy id and description identifying the rule.
     * @param transactionId The transaction id. 
     * @param subject The subject.  
     * @param agentRequest The agent request.
     * @param resourceDesc Description of the resource being requested.
     * @param userCredentials Credentials used to derive the user context.
     * @param policyInfo Optional policy information.
     * @param credType Type of credentials presented.
     * @return AccessDecisionResult An object containing data pertaining to the authentication evaluation.
     */    
    @Override
    public AccessDecisionResult getPolicyByLocationInfo(String transactionId, Subject subject, AgentRequest agentRequest, ResourceDescriptor resourceDesc, Credentials userCredentials, PolicyInfo policyInfo, int credType)
    throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException {

        // Same as getPolicyWithAttributes with no supplemental attributes, so attribute 240 is
        // never sent on this path.
        return getPolicyWithAttributes(transactionId, subject, agentRequest, resourceDesc, userCredentials, policyInfo, credType, null);
    }          

    /**
     * Returns policy information for the pertinent line of coverage with the provided policy id and description identifying the rule with the ability to add supplemental
     * attributes to the request.
     * @param transactionId The transaction id. 
     * @param subject The subject.  
     * @param agentRequest The agent request.
     * @param resourceDesc Description of the resource being requested.
     * @param userCredentials Credentials used to derive the user context.
     * @param policyInfo Optional policy information.
     * @param credType Type of credentials presented.
     * @param listAttributes the List of supplemental attributes to be passed to the Policy Server
     * @return AccessDecisionResult An object containing data pertaining to the authentication evaluation.
     */
    @Override
    public AccessDecisionResult getPolicyWithAttributes(String transactionId, Subject subject, AgentRequest agentRequest, ResourceDescriptor resourceDesc, Credentials userCredentials, PolicyInfo policyInfo, int credType, AttributeList listAttributes)
    throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {          
        // Sends a type 1 login request that combines the resource context, the realm OID, the
        // optional policy id and description, the credential type and whichever credential fields
        // are set. Validation runs in this order: agent request, resource descriptor, subject,
        // credentials, policyInfo. That order decides which error a caller sees when several
        // inputs are bad. A descriptor whose OID is null returns a denial before the agent name is
        // looked up or anything is sent.

        String methodName = "login";
                
        // Ensure that the connection exists, and is not closed.
        if(connection == null || connection.isClosed())
        {
            throw new SmAgentApiNotInitializedException(-3, messages.getString("M_UNINITIALIZED_CONNECTION"));
        }   

        // Ensure that we have a valid agent request
        if(agentRequest == null || agentRequest.getServer() == null || agentRequest.getResource() == null) 
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_RESOURCE_CONTEXT"));
        }

        String action = (agentRequest.getAction() == null) ? "" : agentRequest.getAction();

        if(resourceDesc == null)
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_REALM"));
        }        

        if(subject == null)
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_USER_AGENT"));
        }     

        if(userCredentials == null)
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_USER_CREDS"));
        }     
                            
        // Note: policyInfo is optional.
        if((policyInfo != null) && ((policyInfo.getId() == null)
        || (policyInfo.getDescription() == null)))
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_SESSION"));
        }       
                
        // If getOid() is null then report that this resource will never be accessible to this user.
        if(resourceDesc.getOid() == null)
        {
            return new AccessDecisionResult(false);
        }                            

        // Create/populate the login packet with the data we have at hand.                    
        String agentName = connection.getNameOrEmpty(agentRequest);
        if (agentName == null)
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_AGENT_NAME"));
        } 
        
        TliPacket loginPacket = new TliPacket();
        loginPacket.setType(1);

        try
        {
            if(subject.getUserName() != null) 
            {
                loginPacket.setAttribute(208, subject.getUserName().getBytes("UTF-8"));               
            }

            // 'extra' parameter for agentApi
            if (null != transactionId)
            {
                loginPacket.setAttribute(221, transactionId.getBytes("UTF-8"));
            }
        
            loginPacket.setAttribute(200, agentName.getBytes("UTF-8"));
            loginPacket.setAttribute(217, agentRequest.getServer().getBytes("UTF-8"));
            loginPacket.setAttribute(201, agentRequest.getResource().getBytes("UTF-8"));
            loginPacket.setAttribute(202, action.getBytes("UTF-8")); 
            loginPacket.setAttribute(204, resourceDesc.getOid().getBytes("UTF-8"));
            
            if (policyInfo != null )
            {
                // policyInfo was checked above to have a non-null id and description whenever it
                // is present, so both can be dereferenced here.
                loginPacket.setAttribute(205, policyInfo.getId().getBytes("UTF-8"));
                loginPacket.setAttribute(209, policyInfo.getDescription().getBytes("UTF-8"));
            }
            else
            {
                // Without policyInfo, attributes 205 and 209 are still sent, as zero-length
                // values. The request always carries both fields.
                loginPacket.setAttribute(205, "".getBytes("UTF-8"));
                loginPacket.setAttribute(209, "".getBytes("UTF-8"));
            }
   
            // If there are supplemental attributes do the following. 
            if ((resourceDesc.getLevel() == REALM_ATTRIBUTE_FLAG) && (listAttributes != null))
            {               
                // The supplemental list is only consulted when getLevel() equals
                // REALM_ATTRIBUTE_FLAG exactly. This is an equality test, not a bit test, so a
                // level with any other bit set skips the list. Every entry with id 240 is copied
                // in list order with its raw value. Entries with any other id are dropped, and a
                // count of zero adds nothing.
                int attributeCount = listAttributes.getAttributeCount();

                for (int i=0; i<attributeCount; i++)
                {
                    if (listAttributes.getAttributeAt(i).id == 240)
                    {
                        loginPacket.setAttribute(240, listAttributes.getAttributeAt(i).value);            
                    }
                }
            }
                                                   
            // The credential type is always sent, as four big-endian bytes. The credential fields
            // that follow are each added only when non-null, so an absent field is omitted rather
            // than sent empty.
            loginPacket.setAttribute(212, toBytes(credType));
            
            if(userCredentials.getName() != null) 
            {
                loginPacket.setAttribute(210, userCredentials.getName().getBytes("UTF-8"));               
            }     

            if(userCredentials.getPassword() != null) 
            {
                loginPacket.setAttribute(211, userCredentials.getPassword().getBytes("UTF-8"));               
            }     

            if(userCredentials.getToken() != null) 
            {
                loginPacket.setAttribute(207, userCredentials.getToken().getBytes("UTF-8"));               
            }     
            
            if(userCredentials.getIssuer() != null) 
            {
                loginPacket.setAttribute(222, userCredentials.getIssuer().getBytes("UTF-8"));               
            }     
            
            if(userCredentials.getData() != null) 
            {
                // The data field is sent as the raw byte array, with no UTF-8 conversion, unlike
                // the other credential fields.
                loginPacket.setAttribute(206, userCredentials.getData());               
            }                    
        } 
        catch (UnsupportedEncodingException uee) 
        {
            throw new SmAgentApiAccessControlException(uee);
        }

        int[] responseStatus = new int[1]; 
        TliPacket responsePacket = (TliPacket)connection.processRequest(loginPacket, responseStatus);            
        if(responseStatus[0] != 0) 
        {          
            throw new SmAgentApiAccessControlException(responseStatus[0], messages.getString("M_FAILED_REQUEST"));
        } 

        if(responsePacket == null)        
        {
            throw new SmAgentApiAccessControlException(-1, messages.getString("M_INVALID_RESPONSE"));
        }        

        if(Util.isLogEnabled())
           Util.display(5, CLASS_NAME, methodName, "TLI auth response status = " + responseStatus[0] + ", type = " + responsePacket.getType());

        boolean isAccept = false;
        boolean isChallenge = false;
        int responseType = responsePacket.getType();
        // Type 2 accepts, type 4 is a challenge, and type 3 is a plain rejection that leaves both
        // flags false. Any other type throws.
        if(responseType == 2)
            isAccept = true;
        else if (responseType == 4)
            isChallenge = true;
        else if (responseType != 3) {
            // Otherwise, this is an invalid response type.
            throw new SmAgentApiAccessControlException(-1, messages.getString("M_UNRECOGNIZED_RESPONSE"));
        }
                        
        // The -1 values mean the matching attribute was absent from the reply, and 0 means no
        // reason code was sent. A repeated attribute id overwrites the earlier value, so the last
        // occurrence wins.
        int responseReason = 0;
        int responseServerTime = -1;
        int responseSessionStartTime = -1;
        int responseSessionLastTime = -1;

        int responseIdleTimeout = -1;
        int responseMaxTimeout = -1;

        // These default to empty strings here, while the other policy methods default them to
        // null. A caller of the login path therefore never sees a null id or description, even
        // when the reply omits 205 or 209.
        String responsePolicyId = "";
        String responsePolicyDesc = "";
        
        List<TliAttribute> attrList = responsePacket.getAttributes();
        
        // This list will be used to store any attributes we do not recognize in this response.
        // We will return such attributes back to the caller via the result.
        List<TliAttribute> unrecognizedAttrList = new ArrayList<TliAttribute>();

        if(attrList == null) 
        {
            // A rejection without attributes is a plain denial.
            if(responseType == 3)
            {
                return new AccessDecisionResult(false);
            }
            throw new SmAgentApiAccessControlException(-1, messages.getString("M_INVALID_LIST_ATTRIBUTES"));
        }

        // Null entries are skipped. A repeated id overwrites the value from an earlier entry.
        for(TliAttribute attribute : attrList) {
            if(attribute == null) continue;

            try 
            {   
                switch(attribute.getId()) 
                {
                    case 153:   
                        // getInt reads the first four bytes big-endian and ignores any bytes after
                        // them. A null value throws NullPointerException. A value shorter than
                        // four bytes throws BufferUnderflowException, which is not a
                        // NumberFormatException and so leaves this method unwrapped. The same
                        // holds for every getInt decode in this class.
                        responseServerTime = ByteBuffer.wrap(attribute.getValue()).getInt();              
                        break;        
                    case ATTR_STARTSESSIONTIME:                          
                        responseSessionStartTime =  ByteBuffer.wrap(attribute.getValue()).getInt();       
                        break;
                    case ATTR_LASTSESSIONTIME: 
                        responseSessionLastTime = ByteBuffer.wrap(attribute.getValue()).getInt();             
                        break;                    
                    case 205:                
                        responsePolicyId = new String(attribute.getValue(), "UTF-8");                   
                        break;
                    case 209:
                        responsePolicyDesc = new String(attribute.getValue(), "UTF-8");  

                        break;
                    case 212:   
                        responseReason = ByteBuffer.wrap(attribute.getValue()).getInt();  
                        if (Util.isLogEnabled()) Util.display (5,CLASS_NAME, methodName,
                            "Processing tli attr reason - setting = " + responseReason);
                        break;

                    case ATTR_IDLESESSIONTIMEOUT:  
                        responseIdleTimeout = ByteBuffer.wrap(attribute.getValue()).getInt();                       
                        break;
                                        
                    case ATTR_MAXSESSIONTIMEOUT:  
                        responseMaxTimeout = ByteBuffer.wrap(attribute.getValue()).getInt();               
                        break;     

                    default:
                        if (Util.isLogEnabled()) Util.display (5,CLASS_NAME, methodName, "Adding result attribute id = " + attribute.getId());
                        // Unknown ids are passed back to the caller in reply order, so newly added
                        // server attributes reach callers without code changes here.
                        unrecognizedAttrList.add(attribute);
                }// end switch attrId
            } 
            catch (NumberFormatException nfe) {                    
                throw new SmAgentApiAccessControlException(-1, messages.getString("M_INVALID_ATTRIBUTE_VALUE"), nfe);
            } catch (UnsupportedEncodingException uee) {
                throw new SmAgentApiAccessControlException(uee);
            }
        }
        
        PolicyInfo returnPolicyInfo = new PolicyInfo(responseIdleTimeout, responseMaxTimeout, responseServerTime, responseSessionStartTime, responseSessionLastTime, responsePolicyId, responsePolicyDesc);               
        return new AccessDecisionResult(isAccept, unrecognizedAttrList, responseReason, returnPolicyInfo, isChallenge);
    } 
    
    /**
     * Using an existing session ID this checks the requested resources against session policy evaluation information.
     * @param transactionId The transaction id. 
     * @param subject The subject.  
     * @param agentRequest The agent request.
     * @param RequestedResourceDesc Description of the resource being requested.
     * @param sessionPolicy The session policy information.
     * @return AccessDecisionResult An object containing data pertaining to the authentication evaluation.
     */    
    @Override
    public AccessDecisionResult getResourcePolicy(String transactionId, Subject subject, AgentRequest agentRequest, ResourceDescriptor RequestedResourceDesc, PolicyInfo sessionPolicy)
    throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException {

        // Sends a type 11 request that checks a resource against an existing session's policy.
        // Unlike the login path, the session policy here is mandatory, and the policy id and
        // description default to null when the reply omits them.

        String methodName = "validate";
                
        // Ensure that the connection exists, and is not closed.
        if(connection == null || connection.isClosed())
        {
            throw new SmAgentApiNotInitializedException(-3, messages.getString("M_UNINITIALIZED_CONNECTION"));
        }   

        if(subject == null)
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_USER_AGENT"));
        }     

        // Ensure that we have a valid agent request
        if(agentRequest == null || agentRequest.getServer() == null || agentRequest.getResource() == null) 
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_RESOURCE_CONTEXT"));
        }

        String action = (agentRequest.getAction() == null) ? "" : agentRequest.getAction();

        if(RequestedResourceDesc == null)
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_REALM"));
        }        

        // The session policy and both of its fields are required. A partial policy is an error,
        // not a reason to send empty values.
        if(sessionPolicy == null || sessionPolicy.getId() == null || sessionPolicy.getDescription() == null)
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_SESSION"));
        }                            

        // If getOid() is null then report that this resource will never be accessible to this user.
        if(RequestedResourceDesc.getOid() == null)
        {
            return new AccessDecisionResult(false);
        }                            
                    
        String agentName = connection.getNameOrEmpty(agentRequest);
        if (agentName == null)
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_AGENT_NAME"));
        } 
        
        // Create/populate the postlogin packet with the data we have at hand.
        TliPacket postLoginPacket = new TliPacket();
        postLoginPacket.setType(11);

        try
        {
            if(subject.getUserName() != null) 
            {
                postLoginPacket.setAttribute(208, subject.getUserName().getBytes("UTF-8"));               
            }

            // 'extra' parameter for agentApi
            if (null != transactionId)
            {
                postLoginPacket.setAttribute(221, transactionId.getBytes("UTF-8"));
            }

            postLoginPacket.setAttribute(200, agentName.getBytes("UTF-8"));
            postLoginPacket.setAttribute(217, agentRequest.getServer().getBytes("UTF-8"));
            postLoginPacket.setAttribute(201, agentRequest.getResource().getBytes("UTF-8"));
            postLoginPacket.setAttribute(202, action.getBytes("UTF-8")); 
            
            postLoginPacket.setAttribute(204, RequestedResourceDesc.getOid().getBytes("UTF-8"));

            postLoginPacket.setAttribute(205, sessionPolicy.getId().getBytes("UTF-8"));
            postLoginPacket.setAttribute(209, sessionPolicy.getDescription().getBytes("UTF-8"));
        } 
        catch (UnsupportedEncodingException uee) 
        {
            throw new SmAgentApiAccessControlException(uee);
        }

        int[] responseStatus = new int[1]; 
        TliPacket responsePacket = (TliPacket)connection.processRequest(postLoginPacket, responseStatus);            
        if(responseStatus[0] != 0) 
        {          
            throw new SmAgentApiAccessControlException(responseStatus[0], messages.getString("M_FAILED_REQUEST"));
        } 

        if(responsePacket == null)        
        {
            throw new SmAgentApiAccessControlException(-1, messages.getString("M_INVALID_RESPONSE"));
        }        

        boolean isAccept = false;
        boolean isChallenge = false;
        int responseType = responsePacket.getType();
        // Type 4 marks a challenge and type 3 a plain rejection. Unlike the login path, a
        // rejection without an attribute list throws further down.
        if(responseType == 2)
            isAccept = true;
        else if (responseType == 4)
            isChallenge = true;
        else if (responseType != 3) {
            // Otherwise, this is an invalid response type.
            throw new SmAgentApiAccessControlException(-1, messages.getString("M_UNRECOGNIZED_RESPONSE"));
        }
                        
        int responseReason = 0;
        int responseServerTime = -1;
        int responseSessionStartTime = -1;
        int responseSessionLastTime = -1;

        int responseIdleTimeout = -1;
        int responseMaxTimeout = -1;
   
        String responsePolicyId = null;
        String responsePolicyDesc = null;
        
        List<TliAttribute> attrList = responsePacket.getAttributes();
        
        // This list will be used to store any attributes we do not recognize in this response.
        // We will return such attributes back to the caller via the result.
        List<TliAttribute> unrecognizedAttrList = new ArrayList<TliAttribute>();

        if(attrList == null) 
        {
            throw new SmAgentApiAccessControlException(-1, messages.getString("M_INVALID_LIST_ATTRIBUTES"));
        }

        for(TliAttribute attribute : attrList) {
            if(attribute == null) continue;

            try 
            {   
                switch(attribute.getId()) 
                {
                    case 153:   
                        responseServerTime = ByteBuffer.wrap(attribute.getValue()).getInt();              
                        break;        
                    case ATTR_STARTSESSIONTIME:                          
                        responseSessionStartTime =  ByteBuffer.wrap(attribute.getValue()).getInt(); 
                        break;
                    case ATTR_LASTSESSIONTIME: 
                        responseSessionLastTime = ByteBuffer.wrap(attribute.getValue()).getInt(); 
                        break;                    
                    case 205:                
                        responsePolicyId = new String(attribute.getValue(), "UTF-8");                   
                        break;
                    case 209:
                        responsePolicyDesc = new String(attribute.getValue(), "UTF-8"); 
                        break;
                    case 212:   
                        responseReason = ByteBuffer.wrap(attribute.getValue()).getInt();                  
                        break;

                    case ATTR_IDLESESSIONTIMEOUT:   
                        responseIdleTimeout = ByteBuffer.wrap(attribute.getValue()).getInt();                  
                        break;
                                        
                    case ATTR_MAXSESSIONTIMEOUT:   
                        responseMaxTimeout = ByteBuffer.wrap(attribute.getValue()).getInt();                  
                        break;     

                    default:
                        if (Util.isLogEnabled()) Util.display (5,CLASS_NAME, methodName, "Adding result attribute id = " + attribute.getId());
                        unrecognizedAttrList.add(attribute);
                }// end switch attrId
            } 
            catch (NumberFormatException nfe) {                    
                throw new SmAgentApiAccessControlException(-1, messages.getString("M_INVALID_ATTRIBUTE_VALUE"), nfe);
            } catch (UnsupportedEncodingException uee) {
                throw new SmAgentApiAccessControlException(uee);
            }
        }
        
        PolicyInfo returnPolicyInfo = new PolicyInfo(responseIdleTimeout, responseMaxTimeout, responseServerTime, responseSessionStartTime, responseSessionLastTime, responsePolicyId, responsePolicyDesc);               
        return new AccessDecisionResult(isAccept, unrecognizedAttrList, responseReason, returnPolicyInfo, isChallenge);
    }         

    /**
     * Using an existing session ID this checks the requested resources against session policy evaluation information,
     * using the policy cache request.
     * @param transactionId The transaction id. 
     * @param subject The subject.  
     * @param agentRequest The agent request.
     * @param RequestedResourceDesc Description of the resource being requested.
     * @param sessionPolicy The session policy information.
     * @return AccessDecisionResult An object containing data pertaining to the authentication evaluation.
     */    
    @Override
    public AccessDecisionResult getResourcePolicyCached(String transactionId, Subject subject, AgentRequest agentRequest, ResourceDescriptor RequestedResourceDesc, PolicyInfo sessionPolicy)
    throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException {

        // This is the same as getResourcePolicy except that it sends packet type 17. The
        // validation, packet contents and reply decoding are identical and must stay in step.

        String methodName = "validate";
                
        // Ensure that the connection exists, and is not closed.
        if(connection == null || connection.isClosed())
        {
            throw new SmAgentApiNotInitializedException(-3, messages.getString("M_UNINITIALIZED_CONNECTION"));
        }   

        if(subject == null)
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_USER_AGENT"));
        }     

        // Ensure that we have a valid agent request
        if(agentRequest == null || agentRequest.getServer() == null || agentRequest.getResource() == null) 
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_RESOURCE_CONTEXT"));
        }

        String action = (agentRequest.getAction() == null) ? "" : agentRequest.getAction();

        if(RequestedResourceDesc == null)
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_REALM"));
        }        

        if(sessionPolicy == null || sessionPolicy.getId() == null || sessionPolicy.getDescription() == null)
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_SESSION"));
        }                            

        // If getOid() is null then report that this resource will never be accessible to this user.
        if(RequestedResourceDesc.getOid() == null)
        {
            return new AccessDecisionResult(false);
        }                            
                    
        String agentName = connection.getNameOrEmpty(agentRequest);
        if (agentName == null)
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_AGENT_NAME"));
        } 
        
        // Create/populate the policy cache packet with the data we have at hand.
        TliPacket cachePacket = new TliPacket();
        // Type 17 is the only difference from the type 11 request in getResourcePolicy.
        cachePacket.setType(17);

        try
        {
            if(subject.getUserName() != null) 
            {
                cachePacket.setAttribute(208, subject.getUserName().getBytes("UTF-8"));               
            }

            // 'extra' parameter for agentApi
            if (null != transactionId)
            {
                cachePacket.setAttribute(221, transactionId.getBytes("UTF-8"));
            }

            cachePacket.setAttribute(200, agentName.getBytes("UTF-8"));
            cachePacket.setAttribute(217, agentRequest.getServer().getBytes("UTF-8"));
            cachePacket.setAttribute(201, agentRequest.getResource().getBytes("UTF-8"));
            cachePacket.setAttribute(202, action.getBytes("UTF-8")); 
            
            cachePacket.setAttribute(204, RequestedResourceDesc.getOid().getBytes("UTF-8"));

            cachePacket.setAttribute(205, sessionPolicy.getId().getBytes("UTF-8"));
            cachePacket.setAttribute(209, sessionPolicy.getDescription().getBytes("UTF-8"));
        } 
        catch (UnsupportedEncodingException uee) 
        {
            throw new SmAgentApiAccessControlException(uee);
        }

        int[] responseStatus = new int[1]; 
        TliPacket responsePacket = (TliPacket)connection.processRequest(cachePacket, responseStatus);            
        if(responseStatus[0] != 0) 
        {          
            throw new SmAgentApiAccessControlException(responseStatus[0], messages.getString("M_FAILED_REQUEST"));
        } 

        if(responsePacket == null)        
        {
            throw new SmAgentApiAccessControlException(-1, messages.getString("M_INVALID_RESPONSE"));
        }        

        boolean isAccept = false;
        boolean isChallenge = false;
        int responseType = responsePacket.getType();
        if(responseType == 2)
            isAccept = true;
        else if (responseType == 4)
            isChallenge = true;
        else if (responseType != 3) {
            // Otherwise, this is an invalid response type.
            throw new SmAgentApiAccessControlException(-1, messages.getString("M_UNRECOGNIZED_RESPONSE"));
        }
                        
        int responseReason = 0;
        int responseServerTime = -1;
        int responseSessionStartTime = -1;
        int responseSessionLastTime = -1;

        int responseIdleTimeout = -1;
        int responseMaxTimeout = -1;
   
        String responsePolicyId = null;
        String responsePolicyDesc = null;
        
        List<TliAttribute> attrList = responsePacket.getAttributes();
        
        // This list will be used to store any attributes we do not recognize in this response.
        // We will return such attributes back to the caller via the result.
        List<TliAttribute> unrecognizedAttrList = new ArrayList<TliAttribute>();

        if(attrList == null) 
        {
            throw new SmAgentApiAccessControlException(-1, messages.getString("M_INVALID_LIST_ATTRIBUTES"));
        }

        // Decoding here must match getResourcePolicy, because both build the same
        // AccessDecisionResult.
        for(TliAttribute attribute : attrList) {
            if(attribute == null) continue;

            try 
            {   
                switch(attribute.getId()) 
                {
                    case 153:   
                        responseServerTime = ByteBuffer.wrap(attribute.getValue()).getInt();              
                        break;        
                    case ATTR_STARTSESSIONTIME:                          
                        responseSessionStartTime =  ByteBuffer.wrap(attribute.getValue()).getInt(); 
                        break;
                    case ATTR_LASTSESSIONTIME: 
                        responseSessionLastTime = ByteBuffer.wrap(attribute.getValue()).getInt(); 
                        break;                    
                    case 205:                
                        responsePolicyId = new String(attribute.getValue(), "UTF-8");                   
                        break;
                    case 209:
                        responsePolicyDesc = new String(attribute.getValue(), "UTF-8"); 
                        break;
                    case 212:   
                        responseReason = ByteBuffer.wrap(attribute.getValue()).getInt();                  
                        break;

                    case ATTR_IDLESESSIONTIMEOUT:   
                        responseIdleTimeout = ByteBuffer.wrap(attribute.getValue()).getInt();                  
                        break;
                                        
                    case ATTR_MAXSESSIONTIMEOUT:   
                        responseMaxTimeout = ByteBuffer.wrap(attribute.getValue()).getInt();                  
                        break;     

                    default:
                        if (Util.isLogEnabled()) Util.display (5,CLASS_NAME, methodName, "Adding result attribute id = " + attribute.getId());
                        unrecognizedAttrList.add(attribute);
                }// end switch attrId
            } 
            catch (NumberFormatException nfe) {                    
                throw new SmAgentApiAccessControlException(-1, messages.getString("M_INVALID_ATTRIBUTE_VALUE"), nfe);
            } catch (UnsupportedEncodingException uee) {
                throw new SmAgentApiAccessControlException(uee);
            }
        }
        
        PolicyInfo returnPolicyInfo = new PolicyInfo(responseIdleTimeout, responseMaxTimeout, responseServerTime, responseSessionStartTime, responseSessionLastTime, responsePolicyId, responsePolicyDesc);               
        return new AccessDecisionResult(isAccept, unrecognizedAttrList, responseReason, returnPolicyInfo, isChallenge);
    } 

    /**
     * Obtains bootstrap information.
     * @param subject The subject.
     * @param infoType An enumerated type indicating the type of information desired.   
     * @return String A string containing bootstrap information. 
     */    
    @Override
    public String getStoreBootstrapInfo(Subject subject, AgentAPI.eStoreBootstrapInfoType infoType)
    throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {  
        // Returns the text of attribute 250 from an accepted reply. If the reply is a rejection,
        // or carries no attribute 250, the result stays null. If 250 appears more than once, the
        // last one wins. No agent name or resource is sent with this request, only the optional
        // user name and the info type.
        String result = null; 
                
        // Ensure that the connection exists.
        if(null == connection || connection.isClosed())
        {
            throw new SmAgentApiNotInitializedException(-3, messages.getString("M_UNINITIALIZED_CONNECTION"));
        }   

        // Ensure that we have a valid subject
        if(null == subject)
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_USER_AGENT"));
        }
                             
        // Create/populate the bootstrap packet with the data we have at hand.
        TliPacket bootstrapPacket = new TliPacket();
        // Type 21 is the bootstrap request. The info type travels as attribute 251 holding
        // infoType.ordinal() in four big-endian bytes. Reordering the constants of
        // AgentAPI.eStoreBootstrapInfoType therefore changes the value sent. A null infoType fails
        // with NullPointerException before anything is sent.
        bootstrapPacket.setType(21);

        try
        {
            if(null != subject.getUserName()) 
            {
                bootstrapPacket.setAttribute(208, subject.getUserName().getBytes("UTF-8"));               
            }
          
            // Add the requested bootstrap information type.
            bootstrapPacket.addAttribute(new TliAttribute(251, toBytes(infoType.ordinal())));        
        } 
        catch (UnsupportedEncodingException uee) 
        {
            throw new SmAgentApiAccessControlException(uee);
        }
        
        int[] responseStatus = new int[1]; 
        TliPacket responsePacket = (TliPacket)connection.processRequest(bootstrapPacket, responseStatus);            
        // A non-zero status is reported before the packet is examined, using the status itself as
        // the error code.
        if(0 != responseStatus[0]) 
        {          
            throw new SmAgentApiAccessControlException(responseStatus[0], messages.getString("M_FAILED_REQUEST"));
        } 
        
        if(null == responsePacket)        
        {
            throw new SmAgentApiAccessControlException(-1, messages.getString("M_INVALID_RESPONSE"));
        }
        
        int responseType = responsePacket.getType();
        if((responseType != 2) && (responseType != 3))
        {
            // Otherwise, this is an invalid response type.
            throw new SmAgentApiAccessControlException(-1, messages.getString("M_UNRECOGNIZED_RESPONSE"));
        }
                    
        // If successful extract the results.
        if(2 == responseType)
        {
            List<TliAttribute> attrList = responsePacket.getAttributes();
                      
            // An accepted reply must include a list, but the list need not contain attribute 250.
            if(null == attrList) 
            {
                throw new SmAgentApiAccessControlException(-1, messages.getString("M_INVALID_LIST_ATTRIBUTES"));
            }

            for(TliAttribute attribute : attrList) 
            {
                if(null == attribute) continue;
    
                try 
                {
                    switch(attribute.getId()) {
                        case 250:
                            result = new String(attribute.getValue(), "UTF-8");  
                            break;                           
                    } // end switch attr
                } 
                catch (NumberFormatException nfe) {                    
                    throw new SmAgentApiAccessControlException(-1, messages.getString("M_INVALID_ATTRIBUTE_VALUE"), nfe);
                } catch (UnsupportedEncodingException uee) {
                    throw new SmAgentApiAccessControlException(uee);
                }
            }
        }        
        
        return result;
    }

    /**
     * Obtains an application resource containing the selected response attributes.
     * @param transactionId The transaction id. 
     * @param subject The subject.  
     * @param agentRequest The agent request.
     * @param RequestedResourceDesc Description of the resource being requested.
     * @param sessionPolicy The session policy information.
     * @param accessReason is the reason given for accessing the specified resource.
     * @return KeyValueResult An result containing key/value attributes associated with the query. 
     */    
    @Override
    public KeyValueResult getResponseAttributes(String transactionId, Subject subject, AgentRequest agentRequest, ResourceDescriptor RequestedResourceDesc, PolicyInfo sessionPolicy, int accessReason)
    throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException {

        // Same as getResponseAttributesByName with no attribute name or value, so attributes 146
        // and 147 are left out of the request.
        return getResponseAttributesByName(transactionId, subject, agentRequest, RequestedResourceDesc, sessionPolicy, accessReason, null, null);
    }     
 
    /**
     * Obtains an application resource containing specific response attributes
     * @param transactionId The transaction id. 
     * @param subject The subject.  
     * @param agentRequest The agent request.
     * @param RequestedResourceDesc Description of the resource being requested.
     * @param sessionPolicy The session policy information.
     * @param accessReason is the reason given for accessing the specified resource.
     * @param attrName is the name of the specific attribute name users want to get.
     * @param attrValue is the value of the attribute specified by AttrName
     * @return KeyValueResult An result containing key/value attributes associated with the query. 
     */    
    @Override
    public KeyValueResult getResponseAttributesByName(String transactionId, Subject subject, AgentRequest agentRequest, ResourceDescriptor RequestedResourceDesc, PolicyInfo sessionPolicy, int accessReason, String attrName, String attrValue)
    throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {  
        // Sends a type 10 authorize request for the resource under an established session policy.
        // The reply is folded into a KeyValueResult carrying accept and challenge flags, the
        // reason, policy details, one name and value pair, and every attribute not decoded here.
        
        String methodName = "authorize";
                
        // Ensure that the connection exists.
        if(connection == null || connection.isClosed())
        {
            throw new SmAgentApiNotInitializedException(-3, messages.getString("M_UNINITIALIZED_CONNECTION"));
        }   

        // Ensure that we have a valid subject and agent request
        if(subject == null)
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_USER_AGENT"));
        }
        // Here a null resource is not part of the error check, unlike the other methods. It is
        // handled just below as a denial instead of an exception.
        if(agentRequest == null || agentRequest.getServer() == null) {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_RESOURCE_CONTEXT"));
        }
        
        // If the server set in the agent request is present but the resource is null, return false, no resource is accessible without a resource.
        if (agentRequest.getResource() == null)
        {
            return new KeyValueResult(false);
        }

        String action = (agentRequest.getAction() == null) ? "" : agentRequest.getAction();

        if(RequestedResourceDesc == null)
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_REALM"));
        }        

        // Validate the policy info fields are present.
        if((sessionPolicy == null)
        || (sessionPolicy.getId() == null)
        || (sessionPolicy.getDescription() == null))
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_SESSION"));
        }       

        // Create/populate the authorize packet with the data we have at hand.
        
        String agentName = connection.getNameOrEmpty(agentRequest);
        if (agentName == null)
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_AGENT_NAME"));
        } 
        
        // If getOid() is null then report that this resource will never be accessible to this user.
        if(RequestedResourceDesc.getOid() == null)
        {
            return new KeyValueResult(false);
        }          
        
        TliPacket authorizePacket = new TliPacket();
        authorizePacket.setType(10);

        try
        {
            // A reason of 0 means none, and attribute 212 is then left out of the request
            // entirely. Any other value is sent as four big-endian bytes.
            if (accessReason != 0)
            {
                authorizePacket.setAttribute(212, toBytes(accessReason));
            }

            if(subject.getUserName() != null) 
            {
                authorizePacket.setAttribute(208, subject.getUserName().getBytes("UTF-8"));               
            }
            
            // 'extra' parameter for agentApi
            if (null != transactionId)
            {
                authorizePacket.setAttribute(221, transactionId.getBytes("UTF-8"));
            }
                 
            authorizePacket.setAttribute(200, agentName.getBytes("UTF-8"));
            authorizePacket.setAttribute(217, agentRequest.getServer().getBytes("UTF-8"));
            authorizePacket.setAttribute(201, agentRequest.getResource().getBytes("UTF-8"));
            authorizePacket.setAttribute(202, action.getBytes("UTF-8"));   
            authorizePacket.setAttribute(204, RequestedResourceDesc.getOid().getBytes("UTF-8"));
            authorizePacket.setAttribute(205, sessionPolicy.getId().getBytes("UTF-8"));                   
            authorizePacket.setAttribute(209, sessionPolicy.getDescription().getBytes("UTF-8"));   

            // Add additional data for the attrName and attrValue if specified.
            if (attrName != null)
            {
                authorizePacket.setAttribute(146, attrName.getBytes("UTF-8"));      
            }
            if (attrValue != null)
            {
                authorizePacket.setAttribute(147, attrValue.getBytes("UTF-8"));      
            }                                
        } 
        catch (UnsupportedEncodingException uee) 
        {
            throw new SmAgentApiAccessControlException(uee);
        }
        
        int[] responseStatus = new int[1]; 
        TliPacket responsePacket = (TliPacket)connection.processRequest(authorizePacket, responseStatus);            
        if(responseStatus[0] != 0) 
        {          
            throw new SmAgentApiAccessControlException(responseStatus[0], messages.getString("M_FAILED_REQUEST"));
        } 
        
        if(responsePacket == null)        
        {
            throw new SmAgentApiAccessControlException(-1, messages.getString("M_INVALID_RESPONSE"));
        }
        
        if(Util.isLogEnabled())
           Util.display(5, CLASS_NAME, methodName, "TLI AZ response status = " + responseStatus[0] + ", type = " + responsePacket.getType());

        boolean isAccept = false;
        boolean isChallenge = false;
        int responseType = responsePacket.getType();
        // Types 4 and 5 both set the challenge flag, so the result does not tell them apart. Type
        // 3 is a plain rejection, and any other type throws.
        if(responseType == 2)
            isAccept = true;
        else if (responseType == 4)
            isChallenge = true;
        else if (responseType == 5)
            isChallenge = true;
        else if (responseType != 3) {
            // Otherwise, this is an invalid response type.
            throw new SmAgentApiAccessControlException(-1, messages.getString("M_UNRECOGNIZED_RESPONSE"));
        }
                        
        int responseReason = 0;
        int responseServerTime = -1;
        int responseSessionStartTime = -1;
        int responseSessionLastTime = -1;

        int responseIdleTimeout = -1;
        int responseMaxTimeout = -1;
        
        // Attributes 146 and 147 in the reply fill the returned name and value. Both stay null
        // when the reply omits them, and the last occurrence wins when repeated.
        String responseAttrName = null;
        String responseAttrValue = null;       
        String responsePolicyId = null;
        String responsePolicyDesc = null;
        
        List<TliAttribute> attrList = responsePacket.getAttributes();
        
        // This list will be used to store any attributes we do not recognize in this response.
        // We will return such attributes back to the caller via the result.
        List<TliAttribute> unrecognizedAttrList = new ArrayList<TliAttribute>();

        if(attrList == null) 
        {
            throw new SmAgentApiAccessControlException(-1, messages.getString("M_INVALID_LIST_ATTRIBUTES"));
        }

        // Attributes are decoded in reply order. The last occurrence of a repeated id wins, and
        // ids not listed go back to the caller unchanged.
        for(TliAttribute attribute : attrList) {
            if(attribute == null) continue;

            try 
            {   
                switch(attribute.getId()) 
                {
                    case 153:   
                        responseServerTime = ByteBuffer.wrap(attribute.getValue()).getInt();              
                        break;        
                    case ATTR_STARTSESSIONTIME:                          
                        responseSessionStartTime =  ByteBuffer.wrap(attribute.getValue()).getInt(); 
                        break;
                    case ATTR_LASTSESSIONTIME: 
                        responseSessionLastTime = ByteBuffer.wrap(attribute.getValue()).getInt(); 
                        break;                    
                    case 205:                
                        responsePolicyId = new String(attribute.getValue(), "UTF-8");                   
                        break;
                    case 209:
                        responsePolicyDesc = new String(attribute.getValue(), "UTF-8");  
                        break;
                    case 212:   
                        responseReason = ByteBuffer.wrap(attribute.getValue()).getInt();    
                        if (Util.isLogEnabled()) Util.display (5,CLASS_NAME, methodName,
                                                                "Processing tli attr reason - setting = " + responseReason);              
                        break;

                    case ATTR_IDLESESSIONTIMEOUT:   
                        responseIdleTimeout = ByteBuffer.wrap(attribute.getValue()).getInt();                  
                        break;
                                        
                    case ATTR_MAXSESSIONTIMEOUT:   
                        responseMaxTimeout = ByteBuffer.wrap(attribute.getValue()).getInt();                  
                        break;     

                    case 146:         
                        responseAttrName = new String(attribute.getValue(), "UTF-8");   
                        break;
                       
                    case 147:         
                        responseAttrValue = new String(attribute.getValue(), "UTF-8");   
                        break;     

                    default:
                        if (Util.isLogEnabled()) Util.display (5,CLASS_NAME, methodName, "Adding result attribute id = " + attribute.getId());
                        unrecognizedAttrList.add(attribute);
                }// end switch attrId
            } 
            catch (NumberFormatException nfe) {                    
                throw new SmAgentApiAccessControlException(-1, messages.getString("M_INVALID_ATTRIBUTE_VALUE"), nfe);
            } catch (UnsupportedEncodingException uee) {
                throw new SmAgentApiAccessControlException(uee);
            }
        }
        
        PolicyInfo returnPolicyInfo = new PolicyInfo(responseIdleTimeout, responseMaxTimeout, responseServerTime, responseSessionStartTime, responseSessionLastTime, responsePolicyId, responsePolicyDesc);               
        return new KeyValueResult(isAccept, unrecognizedAttrList, responseReason, returnPolicyInfo, responseAttrValue, responseAttrName, isChallenge);
    }
    
    /**
     * Obtains an application resource containing the selected response attributes using the policy cache request.
     * @param transactionId The transaction id. 
     * @param subject The subject.  
     * @param agentRequest The agent request.
     * @param RequestedResourceDesc Description of the resource being requested.
     * @param sessionPolicy The session policy information.
     * @param accessReason is the reason given for accessing the specified resource.
     * @return KeyValueResult An result containing key/value attributes associated with the query. 
     */    
    @Override
    public KeyValueResult getResponseAttributesCached(String transactionId, Subject subject, AgentRequest agentRequest, ResourceDescriptor RequestedResourceDesc, PolicyInfo sessionPolicy, int accessReason)
    throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException {

        // Same as getResponseAttributesCachedByName with no attribute name or value.
        return getResponseAttributesCachedByName(transactionId, subject, agentRequest, RequestedResourceDesc, sessionPolicy, accessReason, null, null);
    }

    /**
     * Obtains an application resource containing specific response attributes using the policy cache request.
     * @param transactionId The transaction id. 
     * @param subject The subject.  
     * @param agentRequest The agent request.
     * @param RequestedResourceDesc Description of the resource being requested.
     * @param sessionPolicy The session policy information.
     * @param accessReason is the reason given for accessing the specified resource.
     * @param attrName is the name of the specific attribute name users want to get.
     * @param attrValue is the value of the attribute specified by AttrName
     * @return KeyValueResult An result containing key/value attributes associated with the query. 
     */    
    @Override
    public KeyValueResult getResponseAttributesCachedByName(String transactionId, Subject subject, AgentRequest agentRequest, ResourceDescriptor RequestedResourceDesc, PolicyInfo sessionPolicy, int accessReason, String attrName, String attrValue)
    throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {  
        
        // Sends a type 16 request. Apart from that, this follows the same validation order, packet
        // layout and reply decoding as getResponseAttributesByName, so changes to one usually
        // belong in both.
        
        String methodName = "authorize";
                
        // Ensure that the connection exists.
        if(connection == null || connection.isClosed())
        {
            throw new SmAgentApiNotInitializedException(-3, messages.getString("M_UNINITIALIZED_CONNECTION"));
        }   

        // Ensure that we have a valid subject and agent request
        if(subject == null)
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_USER_AGENT"));
        }
        if(agentRequest == null || agentRequest.getServer() == null) {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_RESOURCE_CONTEXT"));
        }
        
        // If the server set in the agent request is present but the resource is null, return false, no resource is accessible without a resource.
        if (agentRequest.getResource() == null)
        {
            return new KeyValueResult(false);
        }

        String action = (agentRequest.getAction() == null) ? "" : agentRequest.getAction();

        if(RequestedResourceDesc == null)
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_REALM"));
        }        

        // Validate the policy info fields are present.
        if((sessionPolicy == null)
        || (sessionPolicy.getId() == null)
        || (sessionPolicy.getDescription() == null))
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_SESSION"));
        }       

        // Create/populate the authorize packet with the data we have at hand.
        
        String agentName = connection.getNameOrEmpty(agentRequest);
        if (agentName == null)
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_AGENT_NAME"));
        } 
        
        // If getOid() is null then report that this resource will never be accessible to this user.
        if(RequestedResourceDesc.getOid() == null)
        {
            return new KeyValueResult(false);
        }          
        
        TliPacket authorizePacket = new TliPacket();
        authorizePacket.setType(16);

        try
        {
            if (accessReason != 0)
            {
                authorizePacket.setAttribute(212, toBytes(accessReason));
            }

            if(subject.getUserName() != null) 
            {
                authorizePacket.setAttribute(208, subject.getUserName().getBytes("UTF-8"));               
            }
            
            // 'extra' parameter for agentApi
            if (null != transactionId)
            {
                authorizePacket.setAttribute(221, transactionId.getBytes("UTF-8"));
            }
                 
            authorizePacket.setAttribute(200, agentName.getBytes("UTF-8"));
            authorizePacket.setAttribute(217, agentRequest.getServer().getBytes("UTF-8"));
            authorizePacket.setAttribute(201, agentRequest.getResource().getBytes("UTF-8"));
            authorizePacket.setAttribute(202, action.getBytes("UTF-8"));   
            authorizePacket.setAttribute(204, RequestedResourceDesc.getOid().getBytes("UTF-8"));
            authorizePacket.setAttribute(205, sessionPolicy.getId().getBytes("UTF-8"));                   
            authorizePacket.setAttribute(209, sessionPolicy.getDescription().getBytes("UTF-8"));   

            // Add additional data for the attrName and attrValue if specified.
            if (attrName != null)
            {
                authorizePacket.setAttribute(146, attrName.getBytes("UTF-8"));      
            }
            if (attrValue != null)
            {
                authorizePacket.setAttribute(147, attrValue.getBytes("UTF-8"));      
            }                                
        } 
        catch (UnsupportedEncodingException uee) 
        {
            throw new SmAgentApiAccessControlException(uee);
        }
        
        int[] responseStatus = new int[1]; 
        TliPacket responsePacket = (TliPacket)connection.processRequest(authorizePacket, responseStatus);            
        if(responseStatus[0] != 0) 
        {          
            throw new SmAgentApiAccessControlException(responseStatus[0], messages.getString("M_FAILED_REQUEST"));
        } 
        
        if(responsePacket == null)        
        {
            throw new SmAgentApiAccessControlException(-1, messages.getString("M_INVALID_RESPONSE"));
        }
        
        if(Util.isLogEnabled())
           Util.display(5, CLASS_NAME, methodName, "TLI AZ response status = " + responseStatus[0] + ", type = " + responsePacket.getType());

        boolean isAccept = false;
        boolean isChallenge = false;
        int responseType = responsePacket.getType();
        if(responseType == 2)
            isAccept = true;
        else if (responseType == 4)
            isChallenge = true;
        else if (responseType == 5)
            isChallenge = true;
        else if (responseType != 3) {
            // Otherwise, this is an invalid response type.
            throw new SmAgentApiAccessControlException(-1, messages.getString("M_UNRECOGNIZED_RESPONSE"));
        }

        int responseReason = 0;
        int responseServerTime = -1;
        int responseSessionStartTime = -1;
        int responseSessionLastTime = -1;

        int responseIdleTimeout = -1;
        int responseMaxTimeout = -1;

        String responseAttrName = null;
        String responseAttrValue = null;       
        String responsePolicyId = null;
        String responsePolicyDesc = null;
        
        List<TliAttribute> attrList = responsePacket.getAttributes();
        
        // This list will be used to store any attributes we do not recognize in this response.
        // We will return such attributes back to the caller via the result.
        List<TliAttribute> unrecognizedAttrList = new ArrayList<TliAttribute>();

        if(attrList == null) 
        {
            throw new SmAgentApiAccessControlException(-1, messages.getString("M_INVALID_LIST_ATTRIBUTES"));
        }

        // Decoding here must match getResponseAttributesByName id for id, because both build the
        // same KeyValueResult.
        for(TliAttribute attribute : attrList) {
            if(attribute == null) continue;

            try 
            {   
                switch(attribute.getId()) 
                {
                    case 153:   
                        responseServerTime = ByteBuffer.wrap(attribute.getValue()).getInt();              
                        break;        
                    case ATTR_STARTSESSIONTIME:                          
                        responseSessionStartTime =  ByteBuffer.wrap(attribute.getValue()).getInt(); 
                        break;
                    case ATTR_LASTSESSIONTIME: 
                        responseSessionLastTime = ByteBuffer.wrap(attribute.getValue()).getInt(); 
                        break;                    
                    case 205:                
                        responsePolicyId = new String(attribute.getValue(), "UTF-8");                   
                        break;
                    case 209:
                        responsePolicyDesc = new String(attribute.getValue(), "UTF-8");  
                        break;
                    case 212:   
                        responseReason = ByteBuffer.wrap(attribute.getValue()).getInt();    
                        if (Util.isLogEnabled()) Util.display (5,CLASS_NAME, methodName,
                                                                "Processing tli attr reason - setting = " + responseReason);              
                        break;

                    case ATTR_IDLESESSIONTIMEOUT:   
                        responseIdleTimeout = ByteBuffer.wrap(attribute.getValue()).getInt();                  
                        break;
                                        
                    case ATTR_MAXSESSIONTIMEOUT:   
                        responseMaxTimeout = ByteBuffer.wrap(attribute.getValue()).getInt();                  
                        break;     

                    case 146:         
                        responseAttrName = new String(attribute.getValue(), "UTF-8");   
                        break;
                       
                    case 147:         
                        responseAttrValue = new String(attribute.getValue(), "UTF-8");   
                        break;     

                    default:
                        if (Util.isLogEnabled()) Util.display (5,CLASS_NAME, methodName, "Adding result attribute id = " + attribute.getId());
                        unrecognizedAttrList.add(attribute);
                }// end switch attrId
            } 
            catch (NumberFormatException nfe) {                    
                throw new SmAgentApiAccessControlException(-1, messages.getString("M_INVALID_ATTRIBUTE_VALUE"), nfe);
            } catch (UnsupportedEncodingException uee) {
                throw new SmAgentApiAccessControlException(uee);
            }
        }
        
        PolicyInfo returnPolicyInfo = new PolicyInfo(responseIdleTimeout, responseMaxTimeout, responseServerTime, responseSessionStartTime, responseSessionLastTime, responsePolicyId, responsePolicyDesc);               
        return new KeyValueResult(isAccept, unrecognizedAttrList, responseReason, returnPolicyInfo, responseAttrValue, responseAttrName, isChallenge);
    }

    /**
     * Obtains an application resource using policy information to find the associated response attributes.
     * @param transactionId The transaction id. 
     * @param subject The subject.  
     * @param sessionPolicy The session policy information.
     * @param accessReason is the reason given for accessing the specified resource.
     * @return AgentApiResponse An result containing key/value attributes associated with the query. 
     */    
    @Override
    public AgentApiResponse getAgentResult(String transactionId, Subject subject, PolicyInfo sessionPolicy, int accessReason)
    throws SmAgentApiAccessControlException, SmAgentApiNotInitializedException  {

        // Ensure that the connection exists, and is not closed.
        if (null == connection || connection.isClosed())
        {
            // Unlike the other request methods, this one does not check the reply's attribute list
            // and does not resolve the agent name through the connection.
            throw new SmAgentApiNotInitializedException(-3, messages.getString("M_UNINITIALIZED_CONNECTION"));
        }   

        if (null == subject)
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_USER_AGENT"));
        }     

        // Validate the policy info is present.
        if ((null == sessionPolicy))
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_SESSION"));
        } 
         
        // A session policy that lacks an id or description returns an unaccepted response without
        // contacting the server. A null session policy throws instead.
        if ((null == sessionPolicy.getId()) || (null == sessionPolicy.getDescription()))
            return new AgentApiResponse(false, null);
        // Create/populate the agent result packet with the data we have at hand.

        TliPacket agentResultPacket = new TliPacket();
        // Type 2 is the agent result request. It carries no agent name, server, resource or
        // action, only the user name, the agent id, the policy id and description, and an optional
        // reason.
        agentResultPacket.setType(2);

        try
        {
            if (null != subject.getUserName()) 
            {
                agentResultPacket.setAttribute(208, subject.getUserName().getBytes("UTF-8"));               
            }
            
            // 'extra' parameter for agentApi
            if (null != transactionId)
            {
                agentResultPacket.setAttribute(221, transactionId.getBytes("UTF-8"));
            }

            agentResultPacket.setAttribute(205, sessionPolicy.getId().getBytes("UTF-8"));                   
            agentResultPacket.setAttribute(209, sessionPolicy.getDescription().getBytes("UTF-8")); 
            
            // A reason of 0 leaves attribute 212 out of the request.
            if (accessReason != 0)
            {
                agentResultPacket.setAttribute(212, toBytes(accessReason));
            }
        } 
        catch (UnsupportedEncodingException uee) 
        {
            throw new SmAgentApiAccessControlException(uee);
        }

        // Send the packet and obtain the response.
        int[] responseStatus = new int[1]; 
        TliPacket responsePacket = (TliPacket) connection.processRequest(agentResultPacket, responseStatus);            
        if (0 != responseStatus[0])
        {          
            throw new SmAgentApiAccessControlException(responseStatus[0], messages.getString("M_FAILED_REQUEST"));
        } 
        
        if (null == responsePacket)        
        {
            throw new SmAgentApiAccessControlException(-1, messages.getString("M_INVALID_RESPONSE"));
        }

        // Parse the response.
        boolean isAccept = false;
        int responseType = responsePacket.getType();
        if (responseType == 2)
            isAccept = true;
        else if (responseType != 3) 
        {
            throw new SmAgentApiAccessControlException(-1, messages.getString("M_UNRECOGNIZED_RESPONSE"));
        }
               
        // The reply's attribute list is passed through whole and may be null here, because this
        // method never requires attributes to be present.
        return new AgentApiResponse(isAccept, responsePacket.getAttributes());
    }
    
    /**
     * Obtain rule or rule group information related to a resource.
     * @param transactionId The transaction id. 
     * @param subject The subject.  
     * @param agentRequest The agent request.
     * @param ResourceDesc Description of the resource being requested.
     * @param policyInfo Policy information used to derive the user context.
     * @return PolicyResult An result containing key/value rule dependent attributes. 
     */    
    @Override
    public PolicyResult getPolicyInfo(String transactionId, Subject subject, AgentRequest agentRequest, ResourceDescriptor ResourceDesc, PolicyInfo policyInfo)
    throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException {

        // Decodes the same policy fields as the other policy methods but has no challenge outcome.
        // Only types 2 and 3 are valid replies.

        String methodName = "audit";
                
        // Ensure that the connection exists, and is not closed.
        if(connection == null || connection.isClosed())
        {
            throw new SmAgentApiNotInitializedException(-3, messages.getString("M_UNINITIALIZED_CONNECTION"));
        }   

        if(subject == null)
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_USER_AGENT"));
        }     

        // Ensure that we have a valid agent request & resource descriptor
        if(agentRequest == null || agentRequest.getServer() == null || agentRequest.getResource() == null || agentRequest.getAction() == null) 
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_RESOURCE_CONTEXT"));
        }

        // A null OID is an error here rather than a denial.
        if(ResourceDesc == null || ResourceDesc.getOid() == null)
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_REALM"));
        }        
  
        // Validate the policy info fields are present.  
        if(policyInfo == null || policyInfo.getId() == null  || policyInfo.getDescription() == null)
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_SESSION"));
        }                            
                    
        String agentName = connection.getNameOrEmpty(agentRequest);
        if (agentName == null)
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_AGENT_NAME"));
        } 
        
        // Create/populate the policy request packet with the data we have at hand.
        TliPacket policyPacket = new TliPacket();
        // Type 5 is the policy request. It carries the display name and OID of the resource
        // together with the session policy id and description.
        policyPacket.setType(5);

        try
        {
            if(subject.getUserName() != null) 
            {
                policyPacket.setAttribute(208, subject.getUserName().getBytes("UTF-8"));               
            }

            // 'extra' parameter for agentApi
            if (null != transactionId )
            {
                policyPacket.setAttribute(221, transactionId.getBytes("UTF-8"));
            }

            policyPacket.setAttribute(200, agentName.getBytes("UTF-8"));
            policyPacket.setAttribute(217, agentRequest.getServer().getBytes("UTF-8"));
            policyPacket.setAttribute(201, agentRequest.getResource().getBytes("UTF-8"));
            policyPacket.setAttribute(202, agentRequest.getAction().getBytes("UTF-8")); 
           

            // getDisplayName() must be non-null here, since it is dereferenced without a check.
            // Only the OID is validated above.
            policyPacket.setAttribute(150, ResourceDesc.getDisplayName().getBytes("UTF-8"));
            policyPacket.setAttribute(204, ResourceDesc.getOid().getBytes("UTF-8"));
            
            policyPacket.setAttribute(205, policyInfo.getId().getBytes("UTF-8"));
            policyPacket.setAttribute(209, policyInfo.getDescription().getBytes("UTF-8"));
        } 
        catch (UnsupportedEncodingException uee) 
        {
            throw new SmAgentApiAccessControlException(uee);
        }

        int[] responseStatus = new int[1]; 
        TliPacket responsePacket = (TliPacket)connection.processRequest(policyPacket, responseStatus);            
        if(responseStatus[0] != 0) 
        {          
            throw new SmAgentApiAccessControlException(responseStatus[0], messages.getString("M_FAILED_REQUEST"));
        } 

        if(responsePacket == null)        
        {
            throw new SmAgentApiAccessControlException(-1, messages.getString("M_INVALID_RESPONSE"));
        }        

        boolean isAccept = false;
        int responseType = responsePacket.getType();
        if(responseType == 2)
            isAccept = true;
        else if (responseType != 3) {
            // Otherwise, this is an invalid response type.
            throw new SmAgentApiAccessControlException(-1, messages.getString("M_UNRECOGNIZED_RESPONSE"));
        }
                        
        int responseReason = 0;
        int responseServerTime = -1;
        int responseSessionStartTime = -1;
        int responseSessionLastTime = -1;

        int responseIdleTimeout = -1;
        int responseMaxTimeout = -1;
   
        String responsePolicyId = null;
        String responsePolicyDesc = null;
        
        List<TliAttribute> attrList = responsePacket.getAttributes();
        
        // This list will be used to store any attributes we do not recognize in this response.
        // We will return such attributes back to the caller via the result.
        List<TliAttribute> unrecognizedAttrList = new ArrayList<TliAttribute>();

        if(attrList == null) 
        {
            throw new SmAgentApiAccessControlException(-1, messages.getString("M_INVALID_LIST_ATTRIBUTES"));
        }

        // The last occurrence of a repeated id wins. Ids not listed are returned unchanged in the
        // PolicyResult.
        for(TliAttribute attribute : attrList) {
            if(attribute == null) continue;

            try 
            {   
                switch(attribute.getId()) 
                {
                    case 153:   
                        responseServerTime = ByteBuffer.wrap(attribute.getValue()).getInt();              
                        break;        
                    case ATTR_STARTSESSIONTIME:                          
                        responseSessionStartTime =  ByteBuffer.wrap(attribute.getValue()).getInt(); 
                        break;
                    case ATTR_LASTSESSIONTIME: 
                        responseSessionLastTime = ByteBuffer.wrap(attribute.getValue()).getInt(); 
                        break;                    
                    case 205:                
                        responsePolicyId = new String(attribute.getValue(), "UTF-8");                   
                        break;
                    case 209:
                        responsePolicyDesc = new String(attribute.getValue(), "UTF-8"); 
                        break;
                    case 212:   
                        responseReason = ByteBuffer.wrap(attribute.getValue()).getInt();    
                        if (Util.isLogEnabled()) Util.display (5,CLASS_NAME, methodName,
                                                                "Processing tli attr reason - setting = " + responseReason);  
                        break;

                    case ATTR_IDLESESSIONTIMEOUT:   
                        responseIdleTimeout = ByteBuffer.wrap(attribute.getValue()).getInt();                  
                        break;
                                        
                    case ATTR_MAXSESSIONTIMEOUT:   
                        responseMaxTimeout = ByteBuffer.wrap(attribute.getValue()).getInt();                  
                        break;     

                    default:
                        if (Util.isLogEnabled()) Util.display (5,CLASS_NAME, methodName, "Adding result attribute id = " + attribute.getId());
                        unrecognizedAttrList.add(attribute);
                }// end switch attrId
            } 
            catch (NumberFormatException nfe) {                    
                throw new SmAgentApiAccessControlException(-1, messages.getString("M_INVALID_ATTRIBUTE_VALUE"), nfe);
            } catch (UnsupportedEncodingException uee) {
                throw new SmAgentApiAccessControlException(uee);
            }
        }
        
        PolicyInfo returnPolicyInfo = new PolicyInfo(responseIdleTimeout, responseMaxTimeout, responseServerTime, responseSessionStartTime, responseSessionLastTime, responsePolicyId, responsePolicyDesc);               
        return new PolicyResult(isAccept, unrecognizedAttrList, responseReason, returnPolicyInfo);
    }         
                   
    /**
     * Validates subject credentials.
     * @param transactionId The transaction id. 
     * @param subject The subject.  
     * @param agentRequest The agent request.
     * @param resourceDesc Description of the resource being requested.
     * @param subjectCredentials Credentials used to derive the user context.
     * @param credType The type of credentials presented.
     * @return FlaggedResult An object containing data pertaining to the credential evaluation.
     */
    @Override    
    public FlaggedResult getSessionInfo(String transactionId, Subject subject, AgentRequest agentRequest, ResourceDescriptor resourceDesc, Credentials subjectCredentials, int credType)
    throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {          
        // Sends a type 19 request that carries the resource context, realm OID, credential type
        // and credentials, without any policy id or supplemental attributes. Only the reason code,
        // attribute 212, is decoded from the reply. Every other attribute is returned to the
        // caller unchanged.

        String methodName = "verifycredentials";
                
        // Ensure that the connection exists, and is not closed.
        if(connection == null || connection.isClosed())
        {
            throw new SmAgentApiNotInitializedException(-3, messages.getString("M_UNINITIALIZED_CONNECTION"));
        }   

        // Ensure that we have a valid agent request
        if(agentRequest == null || agentRequest.getServer() == null || agentRequest.getResource() == null) 
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_RESOURCE_CONTEXT"));
        }

        String action = (agentRequest.getAction() == null) ? "" : agentRequest.getAction();

        if(resourceDesc == null)
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_REALM"));
        }        

        if(subject == null)
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_USER_AGENT"));
        }     

        if(subjectCredentials == null)
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_USER_CREDS"));
        }     
                                                
        // If getOid() is null then report that this resource will never be accessible to this user.
        if(resourceDesc.getOid() == null)
        {
            return new FlaggedResult(false);
        }                            

        // Create/populate the credentials packet with the data we have at hand.                    
        String agentName = connection.getNameOrEmpty(agentRequest);
        if (agentName == null)
        {
            throw new SmAgentApiAccessControlException(-4, messages.getString("M_INVALID_AGENT_NAME"));
        } 
        
        TliPacket credentialsPacket = new TliPacket();
        credentialsPacket.setType(19);

        try
        {
            if(subject.getUserName() != null) 
            {
                credentialsPacket.setAttribute(208, subject.getUserName().getBytes("UTF-8"));               
            }

            // 'extra' parameter for agentApi
            if (null != transactionId)
            {
                credentialsPacket.setAttribute(221, transactionId.getBytes("UTF-8"));
            }

            credentialsPacket.setAttribute(200, agentName.getBytes("UTF-8"));
            credentialsPacket.setAttribute(217, agentRequest.getServer().getBytes("UTF-8"));
            credentialsPacket.setAttribute(201, agentRequest.getResource().getBytes("UTF-8"));
            credentialsPacket.setAttribute(202, action.getBytes("UTF-8")); 
            credentialsPacket.setAttribute(204, resourceDesc.getOid().getBytes("UTF-8"));
            // The credential type is always sent, in four big-endian bytes.
            credentialsPacket.setAttribute(212, toBytes(credType));
            
            if(subjectCredentials.getName() != null) 
            {
                credentialsPacket.setAttribute(210, subjectCredentials.getName().getBytes("UTF-8"));               
            }     

            if(subjectCredentials.getPassword() != null) 
            {
                credentialsPacket.setAttribute(211, subjectCredentials.getPassword().getBytes("UTF-8"));               
            }     

            if(subjectCredentials.getToken() != null) 
            {
                credentialsPacket.setAttribute(207, subjectCredentials.getToken().getBytes("UTF-8"));               
            }     
            
            if(subjectCredentials.getIssuer() != null) 
            {
                credentialsPacket.setAttribute(222, subjectCredentials.getIssuer().getBytes("UTF-8"));               
            }     
            
            if(subjectCredentials.getData() != null) 
            {
                credentialsPacket.setAttribute(206, subjectCredentials.getData());               
            }                    
        } 
        catch (UnsupportedEncodingException uee) 
        {
            throw new SmAgentApiAccessControlException(uee);
        }

        int[] responseStatus = new int[1]; 
        TliPacket responsePacket = (TliPacket)connection.processRequest(credentialsPacket, responseStatus);            
        if(responseStatus[0] != 0) 
        {          
            throw new SmAgentApiAccessControlException(responseStatus[0], messages.getString("M_FAILED_REQUEST"));
        } 

        if(responsePacket == null)        
        {
            throw new SmAgentApiAccessControlException(-1, messages.getString("M_INVALID_RESPONSE"));
        }        

        if(Util.isLogEnabled())
           Util.display(5, CLASS_NAME, methodName, "TLI auth response status = " + responseStatus[0] + ", type = " + responsePacket.getType());

        boolean isAccept = false;
        boolean isChallenge = false;
        int responseType = responsePacket.getType();
        if(responseType == 2)
            isAccept = true;
        else if (responseType == 4)
            isChallenge = true;
        else if (responseType != 3) {
            // Otherwise, this is an invalid response type.
            throw new SmAgentApiAccessControlException(-1, messages.getString("M_UNRECOGNIZED_RESPONSE"));
        }
                        
        int responseReason = 0;
        
        List<TliAttribute> attrList = responsePacket.getAttributes();
        
        // This list will be used to store any attributes we do not recognize in this response.
        // We will return such attributes back to the caller via the result.
        List<TliAttribute> unrecognizedAttrList = new ArrayList<TliAttribute>();

        // As in the login path, a rejection without attributes is a bare denial, while an accept
        // or challenge without attributes throws.
        if(attrList == null) 
        {
            // A rejection without attributes is a plain denial.
            if(responseType == 3)
            {
                return new FlaggedResult(false);
            }
            throw new SmAgentApiAccessControlException(-1, messages.getString("M_INVALID_LIST_ATTRIBUTES"));
        }

        for(TliAttribute attribute : attrList) {
            if(attribute == null) continue;

            try 
            {   
                switch(attribute.getId()) 
                {
                    // No string attributes are decoded here, so this loop has no
                    // UnsupportedEncodingException handler. A short or null value still fails
                    // inside getInt or wrap.
                    case 212:   
                        responseReason = ByteBuffer.wrap(attribute.getValue()).getInt();    
                        if (Util.isLogEnabled()) Util.display (5,CLASS_NAME, methodName,
                                                               "Processing tli attr reason - setting = " + responseReason);              
                        break;
                    
                    default:
                        if (Util.isLogEnabled()) Util.display (5,CLASS_NAME, methodName, "Adding result attribute id = " + attribute.getId());
                        unrecognizedAttrList.add(attribute);
                }// end switch attrId
            } 
            catch (NumberFormatException nfe) {                    
                throw new SmAgentApiAccessControlException(-1, messages.getString("M_INVALID_ATTRIBUTE_VALUE"), nfe);
            }
        }
        
        return new FlaggedResult (isAccept, unrecognizedAttrList, responseReason, isChallenge);
    }   

    //------------------------------------------------------------------------------------------------------------------
    
    private static byte[] toBytes(int val)
    {
        // Encodes val as four big-endian bytes, the ByteBuffer default. For example 258 becomes 00
        // 00 01 02, and -1 becomes FF FF FF FF. The reply fields decoded with ByteBuffer.getInt
        // read the same byte order, so request and response stay symmetric.
        byte[] buffer = new byte[4];       
        ByteBuffer.wrap(buffer).putInt(val);
        return buffer;
    }
}
