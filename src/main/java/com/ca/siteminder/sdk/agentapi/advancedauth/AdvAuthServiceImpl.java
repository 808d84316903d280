package com.ca.siteminder.sdk.agentapi.advancedauth;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.TliAttribute;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnection;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;
import com.ca.siteminder.sdk.agentapi.resources.SmAdvAuthMessages;
import com.ca.siteminder.sdk.agentapi.tli.TliPacket;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * This class implements the AdvAuthService interface
 */
public class AdvAuthServiceImpl implements SmAgentApiConstants, AdvAuthService {

    private static final String CLASS_NAME = "SmAgentApiAdvAuthImpl";
    private static final String MESSAGES_CLASSNAME = SmAdvAuthMessages.getName();
    /**
     * Loaded once when the class initializes, so a missing bundle throws MissingResourceException
     * at that point. Every error path here reads its message keys from this bundle.
     */
    private static ResourceBundle messageBundle = ResourceBundle.getBundle(MESSAGES_CLASSNAME);


    /**
     * Sent as attribute names, each followed by its value. Peek, get and delete send only the
     * token ID pair; set also sends the data pair.
     */
    final String tokenIdAttribute = "AdvAuthTokenId";
    final String tokenDataAttribute = "AdvAuthTokenData";

    private final String saIdAttribute = "SAID";
    private final String saRespResultAttribute = "SARespID_Result";
    private final String saRespDeviceIdAttribute = "SARespID_DeviceID";
    private final String saRespDeviceHashAttribute = "SARespID_DeviceHash";
    private final String saRespUserRefIdAttribute = "SARespID_UserRefID";
    private final String saRespRiskScoreAttribute = "SARespID_RiskScore";
    private final String saRespTargetUrlAttribute = "SARespID_TargetURL";
    private final String saRespRealmOidAttribute = "SARespID_RealmOid";


    /**
     * fillSARequestToken matches response OIDs against these with exact, case-sensitive equals. If
     * a constant's text changes, the matching field silently stays "".
     */
    private final String saReqTenantIdAttribute = "SAReqID_TenantID";
    private final String saReqDomainNameAttribute = "SAReqID_DomainName";
    private final String saReqUserDnAttribute = "SAReqID_UserDN";
    private final String saReqUserDirNameAttribute = "SAReqID_UserDirName";
    private final String saReqUserRefIdAttribute = "SAReqID_UserRefID";
    private final String saReqFlowUrlAttribute = "SAReqID_FlowURL";
    private final String saReqDeviceHashAttribute = "SAReqID_DeviceHash";
    private final String saReqStateVarAttribute = "SAReqID_StateVar";
    private final String saReqTargetUrlAttribute = "SAReqID_TargetURL";
    private final String saReqRealmOidAttribute = "SAReqID_RealmOid";

    /**
     * Every operation checks this first. A null or closed connection makes each call throw
     * SmAgentApiNotInitializedException with code -3 before any packet is built.
     */
    private SmAgentApiConnection connection = null;

    /**
     * Constructor to take connection object.
     */
    public AdvAuthServiceImpl(SmAgentApiConnection connection) {
        this.connection = connection;
    }

    /**
     * This method peeks at an Advanced Auth token. This wrapper calls internal
     * fetchAdvAuthToken method with deleteOnRead = false
     *
     * @throws SmAgentApiNotInitializedException thrown when Agent API is not initialized.
     * @throws SmAgentApiConnectionException     thrown when connection fails during the operation.
     */
    @Override
    public String peekAdvAuthToken(String sessionId, String tokenId)
            throws SmAgentApiAdvAuthException, SmAgentApiConnectionException,
            SmAgentApiNotInitializedException {
        // Peek leaves the token in place, so a later peek or get can still read it.
        return fetchAdvAuthToken(sessionId, tokenId, false);
    }

    /**
     * This method gets an Advanced Auth token. This wrapper calls internal
     * fetchAdvAuthToken method with deleteOnRead = true
     *
     * @throws SmAgentApiNotInitializedException thrown when Agent API is not initialized.
     * @throws SmAgentApiConnectionException     thrown when connection fails during the operation.
     */
    @Override
    public String getAdvAuthToken(String sessionId, String tokenId)
            throws SmAgentApiAdvAuthException, SmAgentApiConnectionException,
            SmAgentApiNotInitializedException {
        // Get marks the request delete-on-read, so the token is removed by this read.
        return fetchAdvAuthToken(sessionId, tokenId, true);
    }

    /**
     * This method fetches an Advanced Auth token. The method performs peek or
     * get operation with the flag passed
     *
     * @throws SmAgentApiNotInitializedException thrown when Agent API is not initialized.
     * @throws SmAgentApiConnectionException     thrown when connection fails during the operation.
     */
    private String fetchAdvAuthToken(String sessionId, String tokenId, boolean deleteOnRead)
            throws SmAgentApiAdvAuthException, SmAgentApiConnectionException,
            SmAgentApiNotInitializedException {
        // deleteOnRead adds the delete marker. Returns the first response attribute's value decoded as
        // UTF-8, or null when the response has no attributes. A null tokenId throws
        // NullPointerException; a null sessionId only omits the session attribute.
        String sourceMethod = "getAdvAuthToken";
        if (connection != null && !connection.isClosed()) {
            TliPacket tliPackage = new TliPacket();
            tliPackage.setType(141);
            try {
                if (sessionId != null) {
                    //Session id
                    tliPackage.setAttribute(221, sessionId.getBytes("UTF-8"));
                }
                //Request code
                tliPackage.setAttribute(128, new Integer(
                        9).toString().getBytes("UTF-8"));

                //Attribute name
                tliPackage.setAttribute(140, tokenIdAttribute.getBytes("UTF-8"));
                //Attribute value
                tliPackage.setAttribute(141, tokenId.getBytes("UTF-8"));
                // Only the get path adds this marker; peek sends the same packet without it.
                if (deleteOnRead) {
                    //When additional attribute delete = <anything> is provided then the token will be deleted on read.
                    //This will avoid the need to call delete after a get call.
                    tliPackage.setAttribute(127, "".getBytes("UTF-8"));
                }
            } catch (UnsupportedEncodingException exp) {
                Util.display(2, CLASS_NAME, sourceMethod, messageBundle.getString("M_UNSUPPORTED_ENCODING"));
                throw new SmAgentApiAdvAuthException(exp);
            }
            // One-element out array: processRequest stores its return code in slot 0, and
            // validateResponse checks that slot before the packet is used.
            int[] arrRetCodes = new int[1];
            TliPacket responsePackage = (TliPacket) connection.processRequest(tliPackage, arrRetCodes);
            validateResponse(arrRetCodes, responsePackage);
            String retValue = null;
            // Only the first attribute is read; any further attributes in the response are
            // ignored.
            List attributes = responsePackage.getAttributes();
            if ((null != attributes) && (attributes.size() > 0)) {
                TliAttribute attr = (TliAttribute) attributes.iterator().next();
                // Null value case
                if ((attr == null) || (attr.getValue() == null)) {
                    Util.display(2, CLASS_NAME, sourceMethod, messageBundle.getString("M_PROCESS_RESPONSE_NULL"));
                    // An attribute that is present but has no value is an error, whereas having no
                    // attributes at all returns null.
                    throw new SmAgentApiAdvAuthException(-1, "Invalid attribute.");
                }
                if (Util.isLogEnabled()) {
                    Util.display(5, CLASS_NAME, sourceMethod, messageBundle.getString("M_PROCESS_RESPONSE_ATTR") + new String(attr.getValue()));
                }
                try {
                    retValue = new String(attr.getValue(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Util.display(2, CLASS_NAME, sourceMethod, messageBundle.getString("M_UNSUPPORTED_ENCODING"));
                    throw new SmAgentApiAdvAuthException(e);
                }
            }

            return retValue;
        } else {
            throw new SmAgentApiNotInitializedException(-3,
                    "No connection is initialized.");
        }
    }

    /**
     * This method sets an Advanced Auth token.
     *
     * @throws SmAgentApiNotInitializedException thrown when Agent API is not initialized.
     * @throws SmAgentApiConnectionException     thrown when connection fails during the operation.
     */
    @Override
    public AdvAuthResult setAdvAuthToken(String sessionId, String tokenId,
                                         String tokenData) throws SmAgentApiAdvAuthException,
            SmAgentApiConnectionException, SmAgentApiNotInitializedException {
        // Sends the token ID pair and then the data pair, each name attribute immediately followed
        // by its value. A null tokenId or tokenData throws NullPointerException before anything is
        // sent.
        String sourceMethod = "setAdvAuthToken";
        if (connection != null && !connection.isClosed()) {
            TliPacket tliPackage = new TliPacket();
            tliPackage.setType(142);
            try {
                if (sessionId != null) {
                    //Session id
                    tliPackage.setAttribute(221, sessionId.getBytes("UTF-8"));
                }
                //Request code
                tliPackage.setAttribute(128, new Integer(
                        9).toString().getBytes("UTF-8"));

                //Attribute name
                tliPackage.setAttribute(140, tokenIdAttribute.getBytes("UTF-8"));
                //Attribute value
                tliPackage.setAttribute(141, tokenId.getBytes("UTF-8"));

                //Attribute name
                tliPackage.setAttribute(140, tokenDataAttribute.getBytes("UTF-8"));
                //Attribute value
                tliPackage.setAttribute(141, tokenData.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException exp) {
                Util.display(2, CLASS_NAME, sourceMethod, messageBundle.getString("M_UNSUPPORTED_ENCODING"));
                throw new SmAgentApiAdvAuthException(exp);
            }
            int[] arrRetCodes = new int[1];
            TliPacket responsePackage = (TliPacket) connection.processRequest(tliPackage, arrRetCodes);
            validateResponse(arrRetCodes, responsePackage);
            boolean retStatus = false;
            // validateResponse lets types 2 and 3 through, so a type 3 response returns a result
            // with status false instead of throwing.
            if (responsePackage.getType() == 2) {
                retStatus = true;
            }
            return new AdvAuthResult(retStatus);
        } else {
            throw new SmAgentApiNotInitializedException(-3,
                    messageBundle.getString("M_UNINITIALIZED_CONNECTION"));
        }
    }

    /**
     * This method deletes an Advanced Auth token.
     *
     * @throws SmAgentApiNotInitializedException thrown when Agent API is not initialized.
     * @throws SmAgentApiConnectionException     thrown when connection fails during the operation.
     */
    @Override
    public AdvAuthResult deleteAdvAuthToken(String sessionId, String tokenId)
            throws SmAgentApiAdvAuthException, SmAgentApiConnectionException,
            SmAgentApiNotInitializedException {
        // Sends only the token ID pair. The outcome is reported in the result's status, not by an
        // exception.
        String sourceMethod = "deleteAdvAuthToken";
        if (connection != null && !connection.isClosed()) {
            TliPacket tliPackage = new TliPacket();
            tliPackage.setType(143);

            try {
                if (sessionId != null) {
                    //Session id
                    tliPackage.setAttribute(221, sessionId.getBytes("UTF-8"));
                }
                //Request code
                tliPackage.setAttribute(128, new Integer(
                        9).toString().getBytes("UTF-8"));

                //Attribute name
                tliPackage.setAttribute(140, tokenIdAttribute.getBytes("UTF-8"));
                //Attribute value
                tliPackage.setAttribute(141, tokenId.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException exp) {
                Util.display(2, CLASS_NAME, sourceMethod, messageBundle.getString("M_UNSUPPORTED_ENCODING"));
                throw new SmAgentApiAdvAuthException(exp);
            }
            int[] arrRetCodes = new int[1];
            TliPacket responsePackage = (TliPacket) connection.processRequest(tliPackage, arrRetCodes);
            validateResponse(arrRetCodes, responsePackage);
            boolean retStatus = false;
            // Type 3 passes validation but gives status false here.
            if (responsePackage.getType() == 2) {
                retStatus = true;
            }
            return new AdvAuthResult(retStatus);
        } else {
            throw new SmAgentApiNotInitializedException(-3,
                    messageBundle.getString("M_UNINITIALIZED_CONNECTION"));
        }
    }

    // Classify and process responses returned by the API
    private void validateResponse(int[] retCodes, TliPacket pkg)
            throws SmAgentApiAdvAuthException {
        // Checks run in this order. A nonzero return code throws with that code, and a null packet
        // throws -1. Types 2 and 3 both return normally; any other type throws -1. Callers that
        // build an AdvAuthResult map 2 to true and 3 to false, while the token readers parse
        // attributes from either type.
        String sourceMethod = "validateResponse";
        if (0 != retCodes[0]) {
            Util.display(2, CLASS_NAME, sourceMethod, messageBundle.getString("M_PROCESS_RESPONSE_FAIL"));
            throw new SmAgentApiAdvAuthException(retCodes[0], "Failed request.");
        }
        if (pkg == null) {
            Util.display(2, CLASS_NAME, sourceMethod, messageBundle.getString("M_PROCESS_RESPONSE_NULL"));
            throw new SmAgentApiAdvAuthException(-1, "Invalid response.");
        }
        int type = pkg.getType();
        switch (type) {
            case 2:
                return;
            case 3:
                break;
            default:
                // Log that the response is unrecognizable
                if (Util.isLogEnabled()) {
                    Util.display(2, CLASS_NAME, sourceMethod, messageBundle.getString("M_PROCESS_RESPONSE_UNKNOWN") +
                            type);
                }
                throw new SmAgentApiAdvAuthException(-1,
                        "Unrecognized response code.");
        }
    }

    /**
     * This method gets the Strong Auth request token.
     *
     * @throws SmAgentApiNotInitializedException thrown when Agent API is not initialized.
     * @throws SmAgentApiConnectionException     thrown when connection fails during the operation.
     */
    @Override
    public SaRequestToken getSARequestToken(String sessionId, String SaId)
            throws SmAgentApiAdvAuthException, SmAgentApiConnectionException,
            SmAgentApiNotInitializedException {
        // Always sends the delete-on-read marker, so each request token can be read only once;
        // there is no peek form. The request is sent inside the try block, so an encoding failure
        // stops it before anything goes out. A null SaId throws NullPointerException.
        String sourceMethod = "getSARequestToken";
        if (connection != null && !connection.isClosed()) {
            TliPacket tliPackage = new TliPacket();
            tliPackage.setType(141);
            try {
                if (sessionId != null) {
                    //Session id
                    tliPackage.setAttribute(221, sessionId.getBytes("UTF-8"));
                }
                //Request code
                tliPackage.setAttribute(128, new Integer(
                        10).toString().getBytes("UTF-8"));

                //Attribute name
                tliPackage.setAttribute(140, saIdAttribute.getBytes("UTF-8"));
                //Attribute value
                tliPackage.setAttribute(141, SaId.getBytes("UTF-8"));
                //When additional attribute delete = <anything> is provided then the token will be deleted on read.
                //This will avoid the need to call delete after a get call.
                tliPackage.setAttribute(127, "".getBytes("UTF-8"));

                //Send TLI request.
                int[] arrRetCodes = new int[1];
                TliPacket responsePackage = (TliPacket) connection.processRequest(tliPackage, arrRetCodes);
                validateResponse(arrRetCodes, responsePackage);
                // Starts with all fields empty, so attributes the response omits read back as "".
                SaRequestToken responseToken = new SaRequestToken();
                fillSARequestToken(responseToken, responsePackage);
                return responseToken;
            } catch (UnsupportedEncodingException exp) {
                Util.display(2, CLASS_NAME, sourceMethod, messageBundle.getString("M_UNSUPPORTED_ENCODING"));
                throw new SmAgentApiAdvAuthException(exp);
            }
        } else {
            throw new SmAgentApiNotInitializedException(-3,
                    "No connection is initialized.");
        }
    }

    /**
     * Method to populates request attribute from responsePackage.
     *
     * @param saRequestToken Token type which holds the request attributes
     * @param responsePackage TLI response received from policy server. 
     */
    private void fillSARequestToken(SaRequestToken saRequestToken,
                                    TliPacket responsePackage) throws SmAgentApiAdvAuthException,
            UnsupportedEncodingException {
        // Unknown OIDs are skipped, and a repeated OID overwrites the earlier value. A single
        // attribute with a null value or OID throws -1 and no token is returned. An empty or
        // missing attribute list also throws -1.
        String sourceMethod = "fillSATokenRequest";
        List attributes = responsePackage.getAttributes();

        if ((null != attributes) && (attributes.size() > 0)) {
            Iterator it = attributes.iterator();
            while (it.hasNext()) {
                TliAttribute attr = (TliAttribute) it.next();
                if ((attr == null) || (attr.getValue() == null) || (attr.getOid() == null)) {
                    Util.display(2, CLASS_NAME, sourceMethod, messageBundle.getString("M_PROCESS_RESPONSE_NULL"));
                    throw new SmAgentApiAdvAuthException(-1, "Invalid attribute.");
                }
                if (Util.isLogEnabled()) {
                    Util.display(5, CLASS_NAME, sourceMethod,
                            messageBundle.getString("M_PROCESS_RESPONSE_ATTR") + new String(attr.getValue()));
                }

                if (attr.getOid().equals(saReqTenantIdAttribute)) {
                    saRequestToken.setTenantId(new String(attr.getValue(), "UTF-8"));
                } else if (attr.getOid().equals(saReqDomainNameAttribute)) {
                    saRequestToken.setDomainName(new String(attr.getValue(), "UTF-8"));
                } else if (attr.getOid().equals(saReqUserDnAttribute)) {
                    saRequestToken.setUserDN(new String(attr.getValue(), "UTF-8"));
                } else if (attr.getOid().equals(saReqUserDirNameAttribute)) {
                    saRequestToken.setUserDirName(new String(attr.getValue(), "UTF-8"));
                } else if (attr.getOid().equals(saReqUserRefIdAttribute)) {
                    saRequestToken.setUserRefId(new String(attr.getValue(), "UTF-8"));
                } else if (attr.getOid().equals(saReqFlowUrlAttribute)) {
                    saRequestToken.setFlowUrl(new String(attr.getValue(), "UTF-8"));
                } else if (attr.getOid().equals(saReqDeviceHashAttribute)) {
                    saRequestToken.setDeviceHash(new String(attr.getValue(), "UTF-8"));
                } else if (attr.getOid().equals(saReqStateVarAttribute)) {
                    saRequestToken.setStateVar(new String(attr.getValue(), "UTF-8"));
                } else if (attr.getOid().equals(saReqTargetUrlAttribute)) {
                    saRequestToken.setTargetUrl(new String(attr.getValue(), "UTF-8"));
                } else if (attr.getOid().equals(saReqRealmOidAttribute)) {
                    saRequestToken.setRealmOid(new String(attr.getValue(), "UTF-8"));
                }
            }
        } else {
            //Log and throw exception
            Util.display(2, CLASS_NAME, sourceMethod, messageBundle.getString("M_PROCESS_RESPONSE_NULL"));
            throw new SmAgentApiAdvAuthException(-1,
                    messageBundle.getString("M_PROCESS_RESPONSE_NULL"));
        }
    }

    /**
     * Method to set the Strong Auth response token and its data.
     * 
     * @throws SmAgentApiNotInitializedException thrown when Agent API is not initialized.
     * 
     * @throws SmAgentApiConnectionException thrown when connection fails during the operation.
     */
    @Override
    public AdvAuthResult setSAResponseToken(String sessionId, String saId, SaResponseToken saResponse)
            throws SmAgentApiAdvAuthException, SmAgentApiConnectionException,
            SmAgentApiNotInitializedException {
        // Sends the SAID pair, followed by seven SARespID_ pairs in a fixed order, each name right
        // before its value. saResponse must be non-null; see SaResponseToken for how its null
        // fields are sent.
        String sourceMethod = "setSAResponseToken";
        if (connection != null && !connection.isClosed()) {
            TliPacket tliPackage = new TliPacket();
            tliPackage.setType(142);
            try {
                if (sessionId != null) {
                    //Session id
                    tliPackage.setAttribute(221, sessionId.getBytes("UTF-8"));
                }
                //Request code
                tliPackage.setAttribute(128, new Integer(
                        11).toString().getBytes("UTF-8"));

                //Attribute name
                tliPackage.setAttribute(140, saIdAttribute.getBytes("UTF-8"));
                //Attribute value
                tliPackage.setAttribute(141, saId.getBytes("UTF-8"));

                //Attribute name
                tliPackage.setAttribute(140, saRespResultAttribute.getBytes("UTF-8"));
                //Attribute value
                tliPackage.setAttribute(141, saResponse.getResult().getBytes("UTF-8"));

                //Attribute name
                tliPackage.setAttribute(140, saRespDeviceIdAttribute.getBytes("UTF-8"));
                //Attribute value
                tliPackage.setAttribute(141, saResponse.getDeviceId().getBytes("UTF-8"));

                //Attribute name
                tliPackage.setAttribute(140, saRespDeviceHashAttribute.getBytes("UTF-8"));
                //Attribute value
                tliPackage.setAttribute(141, saResponse.getDeviceHash().getBytes("UTF-8"));

                //Attribute name
                tliPackage.setAttribute(140, saRespUserRefIdAttribute.getBytes("UTF-8"));
                //Attribute value
                tliPackage.setAttribute(141, saResponse.getUserRefId().getBytes("UTF-8"));

                //Attribute name
                tliPackage.setAttribute(140, saRespRiskScoreAttribute.getBytes("UTF-8"));
                //Attribute value
                tliPackage.setAttribute(141, String.valueOf(saResponse.getRiskScore()).getBytes("UTF-8"));

                //Attribute name
                tliPackage.setAttribute(140, saRespTargetUrlAttribute.getBytes("UTF-8"));
                //Attribute value
                tliPackage.setAttribute(141, String.valueOf(saResponse.getTargetUrl()).getBytes("UTF-8"));

                //Attribute name
                tliPackage.setAttribute(140, saRespRealmOidAttribute.getBytes("UTF-8"));
                //Attribute value
                tliPackage.setAttribute(141, String.valueOf(saResponse.getRealmOid()).getBytes("UTF-8"));

            } catch (UnsupportedEncodingException exp) {
                Util.display(2, CLASS_NAME, sourceMethod, messageBundle.getString("M_UNSUPPORTED_ENCODING"));
                throw new SmAgentApiAdvAuthException(exp);
            }

            int[] arrRetCodes = new int[1];
            TliPacket responsePackage = (TliPacket) connection.processRequest(tliPackage, arrRetCodes);
            validateResponse(arrRetCodes, responsePackage);
            boolean retStatus = false;
            // Type 3 passes validateResponse but gives status false.
            if (responsePackage.getType() == 2) {
                retStatus = true;
            }
            return new AdvAuthResult(retStatus);
        } else {
            throw new SmAgentApiNotInitializedException(-3,
                    messageBundle.getString("M_UNINITIALIZED_CONNECTION"));
        }

    }
}
