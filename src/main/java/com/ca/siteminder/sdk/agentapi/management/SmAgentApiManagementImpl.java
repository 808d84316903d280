package com.ca.siteminder.sdk.agentapi.management;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.TliAttribute;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AgentRequest;
import com.ca.siteminder.sdk.agentapi.accesscontrol.PolicyInfo;
import com.ca.siteminder.sdk.agentapi.accesscontrol.ResourceDescriptor;
import com.ca.siteminder.sdk.agentapi.accesscontrol.Subject;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnection;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProvider;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.resources.SmCryptoMessages;
import com.ca.siteminder.sdk.agentapi.resources.SmManagementMessages;
import com.ca.siteminder.sdk.agentapi.tli.TliPacket;
import com.talbevel.util.StringEncodingUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * The {@link SmAgentApiManagementImpl} class is the implementation of the {@link ManagementApi}
 * interface. It also keeps the agent keys that the policy server hands out in key update commands,
 * and encrypts and decrypts SSO tokens and agent names with them.
 */
public class SmAgentApiManagementImpl implements SmAgentApiConstants, AgentAttribute, ManagementApi {

    private static final String CLASS_NAME = "SmAgentApiManagementImpl";

    private static final String MESSAGES_CLASSNAME = SmManagementMessages.getName();
    private static ResourceBundle messageBundle = ResourceBundle.getBundle(MESSAGES_CLASSNAME);
    private static ResourceBundle cryptoBundle = ResourceBundle.getBundle(SmCryptoMessages.getName());

    // Request types for the named object requests, taken from the numbers in TliCommands that no
    // other request uses. The policy server answers each with 2 (done) or 3 (not done).
    private static final int CREATE_OBJECT = COMMAND_12;
    private static final int GET_OBJECT = COMMAND_13;
    private static final int DELETE_OBJECT = COMMAND_14;

    // Version written into every SSO token built here.
    private static final int TOKEN_VERSION = 1;
    // Crypto provider for tokens and agent names: RC2 with a SHA-1 digest, so a wrong key or a
    // changed token fails to decrypt instead of giving garbage.
    private static final String AGENT_KEY_PROVIDER = "RC2/SHA";

    // Token names of the session fields, in the order of the PolicyInfo fields they hold:
    // idle timeout (type), max timeout (status), start (scope), last access (mode), id, spec.
    private static final String[] SESSION_NAMES = { IDLETIMEOUT_ATTR, MAXTIMEOUT_ATTR, AUTHTIME_ATTR,
                                                    LASTACCESSTIME_ATTR, SRVSESSIONID_ATTR, SRVSESSIONSPEC_ATTR };
    // Attribute ids a token can carry, and the token names they are written under.
    private static final int[] TOKEN_ATTR_IDS = { ATTR_USERNAME, ATTR_USERDN, ATTR_CLIENTIP, ATTR_SSOZONE };
    private static final String[] TOKEN_ATTR_NAMES = { NAME_ATTR, DN_ATTR, IPADDRESS_ATTR, SSOZONE_ATTR };

    // Agent keys are tried in this order when decrypting: the current key, then the keys on
    // either side of a rollover, then the persistent key.
    private static final int[] DECRYPT_KEY_ORDER = { AGENT_KEY_UPDATE_CURRENT, AGENT_KEY_UPDATE_LAST,
                                                     AGENT_KEY_UPDATE_NEXT, AGENT_KEY_UPDATE_PERSISTENT };

    private SmAgentApiConnection connection = null;

    // The agent keys from key update commands 190 to 193, indexed by command - 190. A slot stays
    // null until the policy server has sent that key.
    private byte[][] agentKeys = new byte[4][];

    /**
     * Creates a {@link SmAgentApiManagementImpl} object.
     * @param connection The connection the management requests are sent on.
     */
    public SmAgentApiManagementImpl(SmAgentApiConnection connection) {
        this.connection = connection;
    }

    /**
     * Sends a management command as a type 7 request, with the command code in attribute 148 and
     * its data, if any, in attribute 164. Agent keys among the agent commands in the reply are
     * kept for the token and agent name methods.
     * @param command Management command to execute
     * @return ManagementResponse successful for reply type 2, with the reply attributes and the command.
     */
    @Override
    public ManagementResponse executeRequest(ManagementCommand command) throws SmAgentApiManagementException,
                                                                            SmAgentApiConnectionException,
                                                                            SmAgentApiNotInitializedException {
        final String method = "executeRequest";
        checkConnection(method);
        if (command == null) {
            throw new SmAgentApiManagementException(-4, messageBundle.getString("M_INVALID_MANAGEMENT_CONTEXT"));
        }

        TliPacket request = new TliPacket();
        request.setType(7);
        try {
            request.setAttribute(148, String.valueOf(command.getCommand()).getBytes("UTF-8"));
            if (command.getData() != null) {
                request.setAttribute(ATTR_SERVICE_DATA, command.getData().getBytes("UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new SmAgentApiManagementException(e);
        }
        TliPacket response = sendRequest(request);

        // Each agent command comes back as an attribute whose id is the command code; for the key
        // updates the value is the key.
        List attributes = response.getAttributes();
        if (attributes != null) {
            Iterator iterator = attributes.iterator();
            while (iterator.hasNext()) {
                TliAttribute attr = (TliAttribute) iterator.next();
                if (attr.getId() >= AGENT_KEY_UPDATE_NEXT && attr.getId() <= AGENT_KEY_UPDATE_PERSISTENT
                        && attr.getValue().length > 0) {
                    if (Util.isLogEnabled()) {
                        Util.display(4, CLASS_NAME, method, "Received agent key update command " + attr.getId());
                    }
                    setAgentKey(attr.getId(), attr.getValue());
                }
            }
        }
        return new ManagementResponse(response.getType() == 2, attributes, command);
    }

    /**
     * Sends the agent instance information through {@link AgentInstanceTask}, trying up to
     * {@link AgentConfig#MAX_RETRIES} times, and schedules the task to send it again after the
     * interval the policy server gave in its reply.
     * @param instanceDef agent instance definition to send
     * @return ManagementResponse successful for reply type 2.
     */
    @Override
    public ManagementResponse sendInstanceDef(AgentConfig instanceDef) throws SmAgentApiManagementException,
                                                                           SmAgentApiConnectionException,
                                                                           SmAgentApiNotInitializedException {
        AgentInstanceTask task = new AgentInstanceTask(connection, instanceDef);
        ManagementResponse response = null;
        for (int attempt = 1; response == null; attempt++) {
            try {
                response = task.processInstanceInfo();
            } catch (SmAgentApiManagementException e) {
                if (attempt >= AgentConfig.MAX_RETRIES) {
                    throw e;
                }
                Util.display(3, CLASS_NAME, "sendInstanceDef", "Attempt " + attempt + " failed: " + e.getMessage());
            }
        }
        // Without an interval from the policy server the information is sent only this once. The
        // task reschedules itself after each later run.
        if (instanceDef.getTimeStamp() > 0) {
            connection.getTimer().schedule(task, instanceDef.getTimeStamp() * AgentConfig.MILLIS_PER_SECOND);
        }
        return response;
    }

    /**
     * Sends attributes for the policy server to store under a name, in the context of a resource,
     * realm and session. The request carries 221 name (if given), 208 subject, 200 agent name,
     * 217 server, 201 resource, 202 action, 204 realm OID, 205 session id and 209 session spec,
     * followed by each attribute of the list under its own id.
     * @param objectName name the attributes are stored under
     * @param subject the subject
     * @param agentRequest the agent request with server and resource
     * @param resource the realm of the resource
     * @param policyInfo the session
     * @param smValues the attributes to store, a list of TliAttribute
     * @return ManagementResponse successful for reply type 2, with the reply attributes.
     */
    @Override
    public ManagementResponse createObject(String objectName, Subject subject, AgentRequest agentRequest,
                                           ResourceDescriptor resource, PolicyInfo policyInfo, List smValues)
            throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException {
        final String method = "createObject";
        checkConnection(method);
        if (subject == null) {
            throw new SmAgentApiManagementException(-4, messageBundle.getString("M_INVALID_USER_AGENT"));
        }
        if (agentRequest == null || agentRequest.getServer() == null || agentRequest.getResource() == null) {
            throw new SmAgentApiManagementException(-4, messageBundle.getString("M_INVALID_RESOURCE_CONTEXT"));
        }
        if (resource == null || resource.getOid() == null) {
            throw new SmAgentApiManagementException(-4, messageBundle.getString("M_INVALID_REALM"));
        }
        if (policyInfo == null || policyInfo.getId() == null || policyInfo.getDescription() == null) {
            throw new SmAgentApiManagementException(-4, messageBundle.getString("M_INVALID_SESSION"));
        }
        if (smValues == null) {
            throw new SmAgentApiManagementException(-4, messageBundle.getString("M_INVALID_LIST_ATTRIBUTES"));
        }
        String action = (agentRequest.getAction() == null) ? "" : agentRequest.getAction();

        TliPacket request = new TliPacket();
        request.setType(CREATE_OBJECT);
        try {
            if (objectName != null) {
                request.setAttribute(221, objectName.getBytes("UTF-8"));
            }
            if (subject.getUserName() != null) {
                request.setAttribute(208, subject.getUserName().getBytes("UTF-8"));
            }
            request.setAttribute(200, connection.getNameOrEmpty(agentRequest).getBytes("UTF-8"));
            request.setAttribute(217, agentRequest.getServer().getBytes("UTF-8"));
            request.setAttribute(201, agentRequest.getResource().getBytes("UTF-8"));
            request.setAttribute(202, action.getBytes("UTF-8"));
            request.setAttribute(204, resource.getOid().getBytes("UTF-8"));
            request.setAttribute(205, policyInfo.getId().getBytes("UTF-8"));
            request.setAttribute(209, policyInfo.getDescription().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new SmAgentApiManagementException(e);
        }
        Iterator iterator = smValues.iterator();
        while (iterator.hasNext()) {
            TliAttribute attr = (TliAttribute) iterator.next();
            if (attr == null) {
                throw new SmAgentApiManagementException(-4, messageBundle.getString("M_INVALID_ATTRIBUTE"));
            }
            request.setAttribute(attr.getId(), attr.getValue());
        }
        TliPacket response = sendRequest(request);
        return new ManagementResponse(response.getType() == 2, response.getAttributes());
    }

    /**
     * Fetches a named object, such as an agent or host configuration object, from the policy
     * server. Configuration objects come back as id-144 "name=value" attributes.
     * @param objectName the object name
     * @return ManagementResponse successful for reply type 2 (found), with the object's attributes.
     */
    @Override
    public ManagementResponse getObject(String objectName) throws SmAgentApiManagementException,
                                                             SmAgentApiConnectionException,
                                                             SmAgentApiNotInitializedException {
        return objectRequest(GET_OBJECT, objectName, "getObject");
    }

    /**
     * Deletes a named object at the policy server.
     * @param objectName the object name
     * @return ManagementResponse successful for reply type 2 (deleted).
     */
    @Override
    public ManagementResponse deleteObject(String objectName) throws SmAgentApiManagementException,
                                                                SmAgentApiConnectionException,
                                                                SmAgentApiNotInitializedException {
        return objectRequest(DELETE_OBJECT, objectName, "deleteObject");
    }

    /**
     * Builds an SSO token from the session and the attributes: "NAME=value" pairs joined by tabs,
     * encrypted with the current agent key and Base64 encoded. Only the user name, user DN,
     * client IP and SSO zone attributes can be carried.
     * @param policyInfo the session
     * @param agentVariables the attributes to carry, a list of TliAttribute
     * @return String the token.
     * @throws SmCryptoProviderException when no current agent key has been received, or encryption fails
     */
    @Override
    public String generateToken(PolicyInfo policyInfo, List agentVariables) throws SmAgentApiManagementException,
                                                                                SmAgentApiConnectionException,
                                                                                SmAgentApiNotInitializedException,
                                                                                SmCryptoProviderException {
        if (policyInfo == null) {
            throw new SmAgentApiManagementException(-4, messageBundle.getString("M_INVALID_SESSION"));
        }
        if (agentVariables == null) {
            throw new SmAgentApiManagementException(-4, messageBundle.getString("M_INVALID_LIST_ATTRIBUTES"));
        }
        byte[] key = getAgentKey(AGENT_KEY_UPDATE_CURRENT);
        if (key == null) {
            Util.display(2, CLASS_NAME, "generateToken", "No current agent key");
            throw new SmCryptoProviderException(-1, cryptoBundle.getString("M_SMCRYPTO_INVALID_ENCRYPTION_KEY"));
        }

        String[] session = { String.valueOf(policyInfo.getType()), String.valueOf(policyInfo.getStatus()),
                             String.valueOf(policyInfo.getScope()), String.valueOf(policyInfo.getMode()),
                             policyInfo.getId(), policyInfo.getDescription() };
        StringBuffer token = new StringBuffer(VERSION_ATTR + EQUALS_SEPARATOR + TOKEN_VERSION);
        for (int i = 0; i < SESSION_NAMES.length; i++) {
            appendTokenField(token, SESSION_NAMES[i], session[i], "M_INVALID_SESSION");
        }
        try {
            Iterator iterator = agentVariables.iterator();
            while (iterator.hasNext()) {
                TliAttribute attr = (TliAttribute) iterator.next();
                int index = (attr == null) ? -1 : indexOf(TOKEN_ATTR_IDS, attr.getId());
                if (index < 0 || attr.getValue() == null) {
                    throw new SmAgentApiManagementException(-4, messageBundle.getString("M_INVALID_TOKEN_ATTRIBUTE"));
                }
                appendTokenField(token, TOKEN_ATTR_NAMES[index], new String(attr.getValue(), "UTF-8"),
                                 "M_INVALID_TOKEN_ATTRIBUTE");
            }
            return new String(crypt(key, token.toString().getBytes("UTF-8"), true, true), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new SmAgentApiManagementException(e);
        }
    }

    /**
     * Decrypts and parses an SSO token made by {@link #generateToken}.
     * @param token the token
     * @param updateToken true to get an updated token, with the last access time set to now
     * @return ManagementResponse2 with the token version, the third-party flag (true: the token
     *         was made through this API), the updated token or null, the session and the attributes.
     */
    @Override
    public ManagementResponse2 fetchDescriptor(String token, boolean updateToken) throws SmAgentApiManagementException,
                                                                                      SmAgentApiConnectionException,
                                                                                      SmAgentApiNotInitializedException,
                                                                                      SmCryptoProviderException {
        final String method = "fetchDescriptor";
        if (token == null) {
            throw new SmAgentApiManagementException(-4, messageBundle.getString("M_INVALID_SSO_TOKEN"));
        }
        String version = null;
        String[] session = new String[SESSION_NAMES.length];
        List<TliAttribute> attributes = new ArrayList<TliAttribute>();
        try {
            byte[] clear = decryptWithAgentKeys(token.getBytes("UTF-8"), true);
            if (clear == null) {
                Util.display(2, CLASS_NAME, method, "No agent key decrypts the token");
                throw new SmAgentApiManagementException(-4, messageBundle.getString("M_FAILED_DECRYPT_TOKEN"));
            }
            String[] fields = new String(clear, "UTF-8").split(TAB_SEPARATOR, -1);
            for (int i = 0; i < fields.length; i++) {
                int pos = fields[i].indexOf(EQUALS_SEPARATOR);
                if (pos <= 0) {
                    throw new SmAgentApiManagementException(-4, messageBundle.getString("M_INVALID_SSO_TOKEN"));
                }
                String name = fields[i].substring(0, pos);
                String value = fields[i].substring(pos + 1);
                int sessionIndex = Arrays.asList(SESSION_NAMES).indexOf(name);
                int attrIndex = Arrays.asList(TOKEN_ATTR_NAMES).indexOf(name);
                if (VERSION_ATTR.equals(name)) {
                    version = value;
                } else if (sessionIndex >= 0) {
                    session[sessionIndex] = value;
                } else if (attrIndex >= 0) {
                    attributes.add(new TliAttribute(TOKEN_ATTR_IDS[attrIndex], TOKEN_ATTR_TYPE, 0, null,
                                                    value.getBytes("UTF-8")));
                } else {
                    throw new SmAgentApiManagementException(-4, messageBundle.getString("M_INVALID_TOKEN_ATTRIBUTE"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new SmAgentApiManagementException(e);
        }

        if (version == null || Arrays.asList(session).contains(null)) {
            throw new SmAgentApiManagementException(-4, messageBundle.getString("M_INVALID_SSO_TOKEN"));
        }
        int now = (int) (System.currentTimeMillis() / AgentConfig.MILLIS_PER_SECOND);
        int tokenVersion;
        PolicyInfo sessionInfo;
        try {
            tokenVersion = Integer.parseInt(version);
            sessionInfo = new PolicyInfo(Integer.parseInt(session[0]), Integer.parseInt(session[1]), now,
                                         Integer.parseInt(session[2]), Integer.parseInt(session[3]),
                                         session[4], session[5]);
        } catch (NumberFormatException e) {
            throw new SmAgentApiManagementException(-4, messageBundle.getString("M_INVALID_TOKEN_ATTRIBUTE"));
        }
        String updatedToken = null;
        if (updateToken) {
            updatedToken = generateToken(new PolicyInfo(sessionInfo.getType(), sessionInfo.getStatus(), now,
                                                        sessionInfo.getScope(), now, sessionInfo.getId(),
                                                        sessionInfo.getDescription()), attributes);
        }
        return new ManagementResponse2(tokenVersion, true, updatedToken, sessionInfo, attributes);
    }

    /**
     * Decrypts a hex encoded agent name with the agent keys of the given management object.
     * @param management the management object holding the agent keys
     * @param encryptedName the encrypted agent name in hex
     * @return String the agent name, or null when it cannot be decrypted.
     */
    public static String decryptAgentName(SmAgentApiManagementImpl management, String encryptedName) {
        if (management == null || encryptedName == null) {
            return null;
        }
        try {
            byte[] clear = management.decryptWithAgentKeys(StringEncodingUtil.hexToBytes(encryptedName), false);
            return (clear == null) ? null : new String(clear, "UTF-8");
        } catch (NumberFormatException e) {
            Util.display(2, CLASS_NAME, "decryptAgentName", "Agent name is not hex encoded");
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Sends a type GET_OBJECT or DELETE_OBJECT request naming the object in attribute 221.
     */
    private ManagementResponse objectRequest(int type, String name, String method)
            throws SmAgentApiManagementException, SmAgentApiNotInitializedException {
        checkConnection(method);
        if (name == null || name.length() == 0) {
            throw new SmAgentApiManagementException(-4, messageBundle.getString("M_INVALID_CONFIG_NAME"));
        }
        TliPacket request = new TliPacket();
        request.setType(type);
        try {
            request.setAttribute(221, name.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new SmAgentApiManagementException(e);
        }
        TliPacket response = sendRequest(request);
        return new ManagementResponse(response.getType() == 2, response.getAttributes());
    }

    private void checkConnection(String method) throws SmAgentApiNotInitializedException {
        if ((connection == null) || (connection.isClosed())) {
            Util.display(2, CLASS_NAME, method, "Connection is null or closed");
            throw new SmAgentApiNotInitializedException(-3, messageBundle.getString("M_UNINITIALIZED_CONNECTION"));
        }
    }

    /**
     * Sends the request and checks the reply with {@link AgentInstanceTask#validateResponse}.
     */
    private TliPacket sendRequest(TliPacket request) throws SmAgentApiManagementException {
        int[] status = new int[1];
        TliPacket response = (TliPacket) connection.processRequest(request, status);
        AgentInstanceTask.validateResponse(status, response);
        return response;
    }

    /**
     * Appends TAB name=value to the token; a null value, or one holding a tab, is thrown with key.
     */
    private static void appendTokenField(StringBuffer token, String name, String value, String key)
            throws SmAgentApiManagementException {
        if (value == null || value.indexOf(TAB_SEPARATOR) >= 0) {
            throw new SmAgentApiManagementException(-4, messageBundle.getString(key));
        }
        token.append(TAB_SEPARATOR).append(name).append(EQUALS_SEPARATOR).append(value);
    }

    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    private synchronized void setAgentKey(int command, byte[] key) {
        agentKeys[command - AGENT_KEY_UPDATE_NEXT] = key;
    }

    private synchronized byte[] getAgentKey(int command) {
        return agentKeys[command - AGENT_KEY_UPDATE_NEXT];
    }

    /**
     * Decrypts with each kept agent key in DECRYPT_KEY_ORDER; null when none of them does.
     */
    private byte[] decryptWithAgentKeys(byte[] data, boolean base64) {
        for (int i = 0; i < DECRYPT_KEY_ORDER.length; i++) {
            byte[] key = getAgentKey(DECRYPT_KEY_ORDER[i]);
            if (key == null) {
                continue;
            }
            try {
                return crypt(key, data, false, base64);
            } catch (SmCryptoProviderException e) {
                if (Util.isLogEnabled()) {
                    Util.display(5, CLASS_NAME, "decryptWithAgentKeys",
                            "Agent key " + DECRYPT_KEY_ORDER[i] + " does not decrypt: " + e.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * Encrypts or decrypts with the key as both encryption and decryption key, the way the
     * project's other RC2 users do; with base64 the ciphertext is Base64 text.
     */
    private static byte[] crypt(byte[] key, byte[] data, boolean encrypt, boolean base64)
            throws SmCryptoProviderException {
        SmCryptoProvider provider = SmCryptoProvider.getInstance(AGENT_KEY_PROVIDER, null, base64);
        provider.init(key, key, null, SmCryptoProvider.DEFAULT_KEY_STRENGTH, true);
        return encrypt ? provider.encrypt(data) : provider.decrypt(data);
    }
}
