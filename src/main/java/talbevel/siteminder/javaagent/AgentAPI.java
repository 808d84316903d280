/*
 * Wraps an adapter held in the delegate field and forwards nearly every agent call to it
 * unchanged, returning the adapter's integer status. The local logic is getConfig. It fills an
 * InitDef either from Windows registry values or from a config file. For a config file it may also
 * fetch more host settings over a short-lived connection through loadHostConfigAttributes and
 * parseHostConfigAttributes. Server strings from either source become ServerDef entries through
 * parseServer and are grouped by cluster sequence. Each entry then gets pool sizes and a timeout
 * and is added to the InitDef. init later reads the config file name and crypto mode that
 * getConfig stores, so a caller filling an InitDef with getConfig does so before init.
 */
package talbevel.siteminder.javaagent;

import com.ca.siteminder.sdk.agentapi.LegacyAgentApi;
import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.SmAgentApiException;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.AgentApiCore;
import com.ca.siteminder.sdk.agentapi.LegacyAgentApiAdapter;
import com.ca.siteminder.sdk.agentapi.SmAgentApiImpl;
import com.ca.siteminder.sdk.agentapi.TliAttribute;
import com.ca.siteminder.sdk.agentapi.connection.ConnectionConfig;
import com.ca.siteminder.sdk.agentapi.management.ManagementResponse;
import com.talbevel.util.Fips140Mode;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

	/**
	 * Besides the legacy agent interface it implements the constants interface. Unqualified names
	 * used below, such as policyServer, hostConfigObject and REGISTRY_ROOT_PATH, resolve through
	 * the implemented interfaces, as none is declared in this class.
	 */
	public class AgentAPI implements LegacyAgentApi, SmAgentApiConstants {

	/* For init() */
		public final static int VERSION_40 = 0x00000400;
		public final static int VERSION_50 = 0x00000500; 
		public final static int VERSION_60 = 0x00000600;
		public final static int VERSION_60_FIPS = 0x00000606;
		public final static int VERSION_12 = 0x00000C00;
		public final static int VERSION_12_5 = 0x00000C50;

		/**
		 * The specific error statuses from -59 to -48 and the general ones from -3 to -1 are
		 * negative, while SUCCESS is 0. DEVICE_BIND_REQUIRED is a positive code.
		 */
		public final static int DEVICE_BIND_REQUIRED = 0x00000035;
		public final static int INVALID_AUTHREASONDEF = -59;
		public final static int INVALID_AGENTINSTANCEDEF = -58;
		public final static int INVALID_SESSIONID = -57;
		public final static int INVALID_MGMTCTXDEF = -56;
		public final static int INVALID_ATTRLIST = -55;
		public final static int INVALID_TSR = -54;
		public final static int INVALID_SESSIONDEF = -53;
		public final static int INVALID_USERCREDS = -52;
		public final static int INVALID_REALMDEF = -51;
		public final static int INVALID_RESCTXDEF = -50;
		public final static int INVALID_AUTHDOMAIN = -49;
		public final static int INVALID_AUTHSCHEME = -48;
		/* general error codes */
		public final static int NOCONNECTION = -3;
		public final static int TIMEOUT = -2;
		public final static int FAILURE = -1;
		public final static int SUCCESS = 0;

		/* general type definitions */
		public final static int YES = 1;
		public final static int NO = 2;
		public final static int CHALLENGE = 3;
		public final static int UNRESOLVED = 4;
		/* request credential types */
		public final static int CRED_NONE = 0x00000000;
		/**
		 * Each credential type is a distinct single bit. CRED_BASIC combined with CRED_X509CERT
		 * gives 0x5, and a bitwise AND with either constant recovers that member.
		 */
		public final static int CRED_BASIC = 0x00000001;
		public final static int CRED_DIGEST = 0x00000002;
		public final static int CRED_X509CERT = 0x00000004;
		public final static int CRED_X509CERT_USERDN = 0x00000008;
		public final static int CRED_X509CERT_ISSUERDN = 0x00000010;
		public final static int CRED_CERT_OR_BASIC = 0x00000020;
		public final static int CRED_NT_CHAL_RESP = 0x00000040;
		public final static int CRED_CERT_OR_FORM = 0x00000080;
		public final static int CRED_XML_DOCUMENT_MAPPED = 0x00000100;
		public final static int CRED_XML_DSIG = 0x00000200;
		public final static int CRED_XML_DSIG_XKMS = 0x00000400;
		public final static int CRED_SAML = 0x00000800;
		public final static int CRED_XML_WSSEC = 0x00002000;
		// JWT credential type
		public final static int SMAUTH_CRED_JWT = 0x00040000;
		// JWT without SMSESSION credential type
		public final static int SMAUTH_NO_SMSESSION = 0x00080000;
		// SSL & FORM credential flags
		public final static int CRED_SSLREQUIRED = 0x01000000;
		public final static int CRED_FORMREQUIRED = 0x02000000;
		public final static int CRED_ALLOWSAVECREDS = 0x04000000;
		// Metadata credential type
		public final static int CRED_METADATA_REQUIRED = 0x20000000;
		// authscheme associated attributes
		public final static int ATTR_AUTH_DIR_NAME = 0x000000d5;
		public final static int ATTR_AUTH_DIR_SERVER = 0x000000d6;
		public final static int ATTR_AUTH_DIR_NAMESPACE = 0x000000d7;
		public final static int ATTR_USERMSG = 0x000000d8;
		public final static int ATTR_USERDN = 0x000000da;
		// ATTRIBUTELIST attributes
		public final static int ATTR_AUTH_DIR_OID = 0x00000097;
		public final static int ATTR_USERUNIVERSALID = 0x00000098;
		public final static int ATTR_IDENTITYSPEC = 0x0000009c;
		public final static int ATTR_STARTSESSIONTIME = 0x0000009a;
		public final static int ATTR_LASTSESSIONTIME = 0x0000009b;
		public final static int ATTR_DEVICENAME = 0x000000c8;
		public final static int ATTR_SESSIONID = 0x000000cd;
		public final static int ATTR_CLIENTIP = 0x000000d0;
		public final static int ATTR_SESSIONSPEC = 0x000000d1;
		public final static int ATTR_USERNAME = 0x000000d2;
		public final static int ATTR_IDLESESSIONTIMEOUT = 0x000000e1;
		public final static int ATTR_MAXSESSIONTIMEOUT = 0x000000e2;
                public final static int ATTR_SSOZONE = 0x000000e4;
		public final static int ATTR_SESSIONDOMAIN = 0x000000e5;
		public final static int AFFILIATE_KEY_UPDATE = 0x000000bd;

		public final static int AGENT_KEY_UPDATE_NEXT = 0x000000be;
		public final static int AGENT_KEY_UPDATE_LAST = 0x000000bf;
		public final static int AGENT_KEY_UPDATE_CURRENT = 0x000000c0;
		public final static int AGENT_KEY_UPDATE_PERSISTENT = 0x000000c1;
		//Policy Cache CMD and Types
		public final static int CACHE_FLUSH_ALL = 0x000000c2;
		public final static int CACHE_FLUSH_ALL_USERS = 0x000000c3;
		public final static int CACHE_FLUSH_THIS_USER = 0x000000c4;
		public final static int CACHE_FLUSH_ALL_REALMS = 0x000000c5;
		public final static int CACHE_FLUSH_THIS_REALM = 0x000000c6;
		
		// Status Message
		public final static int ATTR_STATUS_MESSAGE = 0x0000009e;
		
		//Service Data
		public final static int ATTR_SERVICE_DATA = 0x000000a4;
		

		/* Other constants */
		public final static int CERT_HASH_SIZE = 20;
		public final static int AZ_SERVER = 0;
		public final static int AUTH_SERVER = 1;
		public final static int ACCT_SERVER = 2;
		/**
		 * Fully qualified class name that every Util.display call in this class passes as the
		 * source of the log line.
		 */
		private final static String CLASS_NAME = AgentAPI.class.getName();

		/**
		 * Bootstrap information types requested through getBootstrap.
		 * Types = Sm_None, Sm_PolicyStoreInfo, Sm_KeyStoreInfo, Sm_EncryptionKeyInfo, Sm_FipsInfo
		 */
		public enum eStoreBootstrapInfoType
		{
			Sm_None,
			Sm_PolicyStoreInfo,
			Sm_KeyStoreInfo,
			Sm_EncryptionKeyInfo,
			Sm_FipsInfo
		};

		/**
		 * Keys of the form cluster_<n> carry one cluster's servers. parseHostConfigAttributes
		 * writes them and getConfig reads them, using n as the cluster sequence, so cluster_2
		 * gives sequence 2.
		 */
		private final static String clusterKeyPrefix = "cluster_";
		/**
		 * Key under which parseHostConfigAttributes stores the failover threshold. getConfig reads
		 * it once, at the first cluster key it meets.
		 */
		private final static String thresholdKey = "threshold";
		private final static String windowsOsName = "Windows";
		/**
		 * Joins the servers of one cluster into a single string. It is also passed to
		 * String.split, which treats it as a regular expression, and & has no special meaning
		 * there.
		 */
		private final static String serverSeparator = "&";
		
		
		/**
		 * The object that does the work for every forwarding method below. It is created with each
		 * instance and is protected, so a subclass can reach or reassign it.
		 */
		protected com.ca.siteminder.sdk.agentapi.LegacyAgentApiAdapter delegate = new LegacyAgentApiAdapter();

		/**
		 * Does nothing.
		 */
		    public static void enableJavaCompatibilityMode() {
			}

		/**
		 * With no InitDef the delegate is initialized with null. Otherwise a crypto mode of 0
		 * counts as unset and is replaced by Util.resolveSetting(), which changes the caller's
		 * object. The def and its config file name then go to initWithConfig. A nonzero mode,
		 * whether set by the caller or by getConfig, is kept.
		 */
		public int init(InitDef initDef)
		{
			if (initDef == null) {
				return delegate.init(null);
			} else {
				if (0 == initDef.getCryptoOpMode()) {
					initDef.setCryptoOpMode(Util.resolveSetting());
				}
				return delegate.initWithConfig(initDef, initDef.getConfigFileName());
			}
		}

		/**
		 * finalize also calls this, so it can run a second time when the object is collected after
		 * an explicit call.
		 */
		public int unInit() {
			return delegate.unInit();
		}

		/**
		 * Like the other forwarding methods below, returns the delegate's status unchanged. The Ex
		 * variants add a transaction id, which is passed along as given.
		 */
		public int isProtected(String clientIp, ResourceContextDef resourceContext, RealmDef realm)
		{
			return delegate.isProtected(clientIp, resourceContext, realm);
		}

		public int isProtectedDecryptAgentName(String transactionID, ResourceContextDef rc,
				String clientIp, RealmDef realm, char[] agentName,
				int agentNameBufSize) {
			
			return delegate.isProtectedDecryptAgentName(transactionID, rc, clientIp, realm, agentName, agentNameBufSize);
	}
		
		public int isProtectedEx(String clientIp, ResourceContextDef resourceContext, RealmDef realm, String transactionId)
		{
			return delegate.isProtectedEx(clientIp, resourceContext, realm, transactionId);
		}
		public int isProtectedDLP(String clientIp, ResourceContextDef resourcecontext, RealmDef realm) {

			
			return delegate.isProtectedDLP(clientIp, resourcecontext, realm);
			

		}

		public int isProtectedDLPEx(String clientIp, ResourceContextDef resourcecontext, RealmDef realm, String transactionId) {
			
			return delegate.isProtectedDLPEx(clientIp, resourcecontext, realm, transactionId);

		}
		public int login(String clientIp, ResourceContextDef resourceContext, RealmDef realm, 
			UserCredentials userCred, SessionDef session, AttributeList attributes)
		{
			return delegate.login(clientIp, resourceContext, realm, userCred, session, attributes);
		}

		public int loginEx(String clientIp, ResourceContextDef resourceContext,RealmDef realm,
				UserCredentials userCred, SessionDef session, AttributeList attributes, String transactionId)
		{
			return delegate.loginEx(clientIp, resourceContext, realm, userCred, session, attributes, transactionId);
		}
		
		/**
		* Login with separate input and output attribute lists.
		*/
		public int loginAdv(String clientIp, ResourceContextDef resourceContext,RealmDef realm, 
				UserCredentials userCred, AttributeList inAttributes, SessionDef session, AttributeList outAttributes)
		{
			// Routes to the delegate's general doLogin. inAttributes are the request attributes
			// and outAttributes receive results. The two slots after realm and the final slot are
			// passed as null.
			return delegate.doLogin(clientIp, resourceContext, realm, null, null, userCred, session, inAttributes, outAttributes, null);
		}
		
		public int validate(String clientIp, ResourceContextDef resourceContext, RealmDef realm, 
				UserCredentials userCred, SessionDef session, AttributeList attributes)
		{
			return delegate.validate(clientIp, resourceContext, realm, userCred, session, attributes);
		}
		
		public int validateEx(String clientIp, ResourceContextDef resourceContext, RealmDef realm, 
				UserCredentials userCred, SessionDef session, AttributeList attributes, String transactionId)
		{
			return delegate.validateEx(clientIp, resourceContext, realm, userCred, session, attributes, transactionId);
		}
		
		public int validateServiceToken(String clientIp, ResourceContextDef resourceContext, RealmDef realm, 
				UserCredentials userCred, SessionDef session, AttributeList attributes)
		{
			return delegate.validateServiceToken(clientIp, resourceContext, realm, userCred, session, attributes);
		}
		
		public int validateServiceTokenEx(String clientIp, ResourceContextDef resourceContext,RealmDef realm,
				UserCredentials userCred,SessionDef session, AttributeList attributes, String transactionId)
		{
			return delegate.validateServiceTokenEx(clientIp, resourceContext, realm, userCred, session, attributes, transactionId);
		}


		public int authorize(String clientIp, String transactionId, ResourceContextDef resourceContext, RealmDef realm,
				SessionDef session, AttributeList attributes)
		{
			return delegate.authorize(clientIp, transactionId, resourceContext, realm, session, attributes);
		}
		
		/**
		 * The two StringBuffers and bSimpleAuth go to the delegate as given. The buffers are the
		 * same objects the caller holds, so any content the delegate writes is visible to the
		 * caller.
		 */
		public int authorizeEx(String clientIp, String transactionId, ResourceContextDef resourceContext, RealmDef realm, 
				SessionDef session, AttributeList attributes, StringBuffer UnresolvedList, StringBuffer ResolvedList,
				Boolean bSimpleAuth)
		{
			return delegate.authorizeEx(clientIp, transactionId, resourceContext, realm, session, attributes, UnresolvedList, ResolvedList, bSimpleAuth);
		}

		public int authorizeDLP(String clientIp, String transactionId, ResourceContextDef resourceContext,RealmDef realm,
				SessionDef session, AttributeList attributes)
		{
		
			return delegate.authorizeDLP(clientIp, transactionId, resourceContext, realm, session, attributes);

		}

		public int authorizeDLPEx(String clientIp, String transactionId, ResourceContextDef resourceContext,	RealmDef realm,
				SessionDef session, AttributeList attributes,StringBuffer UnresolvedList, StringBuffer ResolvedList, Boolean bSimpleAuth)
		{
			
			return delegate.authorizeDLPEx(clientIp, transactionId, resourceContext, realm, session, attributes, UnresolvedList, ResolvedList, bSimpleAuth);

		}

		public int logout(String clientIp, SessionDef session)
		{
			return delegate.logout(clientIp, session);
		}
		
		public int logoutEx(String clientIp, SessionDef session, String transactionId)
		{
			return delegate.logoutEx(clientIp, session, transactionId);
		}
		
		public int audit(String clientIp, String transactionId, ResourceContextDef resourcecontext, RealmDef realm,
				SessionDef session)
		{
			return delegate.audit(clientIp, transactionId, resourcecontext, realm, session);
		}
		
		public int doManagement(ManagementContextDef managementContext, AttributeList attributes)
		{
			return delegate.doManagement(managementContext, attributes);
		}

		public int setAgentInstanceInfo(AgentInstanceDef agentInstance) {

			return delegate.setAgentInstanceInfo(agentInstance);
			

		}

		public int updateAttributes(String clientIp, String transactionId, ResourceContextDef resourceContext,
		RealmDef realm, SessionDef session, AttributeList requestAttrs, AttributeList responseAttrs)
                {
			return delegate.updateAttributes(clientIp, transactionId, resourceContext, realm, session, requestAttrs, responseAttrs);
		}

		
		/**
		 * Turns the attribute list from the host config object into a map of names to values, kept
		 * in insertion order. Only attributes with id 144 and a value are read. Each is decoded as
		 * UTF-8 text of the form name=value, with the name trimmed and lowercased. A
		 * cluster_<n>=<count> entry consumes the next count attributes as its servers, then one
		 * more attribute as a threshold candidate. Policy server entries accumulate into a List.
		 * Any other name maps to its last value as a String.
		 */
		private Map parseHostConfigAttributes(List attributes) throws UnsupportedEncodingException  {
			final String methodName = "parseHostConfigAttributes";
			if (Util.isLogEnabled()) Util.display(5, CLASS_NAME, methodName, "Parsing total attributes = " + attributes.size());
			// The requested capacity is about 1.35 times the attribute count, so the map rarely
			// resizes. For example, 20 attributes ask for 27, which rounds up to a table of 32
			// with room for 24 entries at the default load factor.
			Map parsedAttributes = new LinkedHashMap((int)Math.ceil(attributes.size() * 1.35));
			TliAttribute attr;
			// -1 means no threshold has been seen. Only the first valid one is kept, and it is
			// stored only if one was found.
			int threshold = -1;

			for(Iterator iter = attributes.iterator(); iter.hasNext();){
				attr = (TliAttribute) iter.next();
				// 144 is the id of TLI config attributes
				if (attr != null && attr.getId() == 144 && 
					attr.getValue() != null)
				{
					String configAttr = new String(attr.getValue(), "UTF-8");
					if (Util.isLogEnabled()) Util.display(5, CLASS_NAME, methodName, "Processing TLI config attribute id = " + attr.getId() + ", value = " + configAttr);
					int equalsSign = configAttr.indexOf('=');
					// An entry with no '=', or with '=' as its first character, has no name and is
					// skipped. Only the first '=' splits, so a value may itself contain '='. For
					// example, "Cluster_1=2" gives name cluster_1 and value 2.
					if (equalsSign > 0)
					{
						String name = configAttr.substring(0, equalsSign).trim().toLowerCase();
				  		String value = configAttr.substring(equalsSign + 1);
				  		if (Util.isLogEnabled()) Util.display(5, CLASS_NAME, methodName, "Processing hostConfig name = " + name + ", value = " + value);
						if (value == null) continue;

						if (name.startsWith(clusterKeyPrefix))
			  			{
							// Both the suffix after the prefix and the value must parse as
							// integers. For example, cluster_3=2 reads cluster 3 with two servers.
							int clusterNum = Integer.parseInt(name.substring(clusterKeyPrefix.length()));
							int totalServers = Integer.parseInt(value);
							if (Util.isLogEnabled()) Util.display(5, CLASS_NAME, methodName, "Processing cluster# = " + clusterNum + ", total servers = " + totalServers);
							StringBuffer serverString = new StringBuffer();
							for (int i=0; i < totalServers; i++)
							{
								// Server attributes are taken by position whatever their id. If
								// the list ends early, the cluster keeps the servers read so far.
								// A server attribute with no value is skipped but still counts
								// toward the total.
								if (iter.hasNext() == false) break;
								attr = (TliAttribute) iter.next();
								if (Util.isLogEnabled()) Util.display(5, CLASS_NAME, methodName, "Processing expected server attribute: " + attr);

								if (attr.getValue() == null) continue;
								String server = new String(attr.getValue(), "UTF-8");
								if (Util.isLogEnabled()) Util.display(5, CLASS_NAME, methodName, "Processing server = " + server);
								serverString.append(server);
								serverString.append(serverSeparator);
							}
							// Drops the separator appended after the last server. For example,
							// "ps1,44441" and "ps2" are built as "ps1,44441&ps2&" and stored as
							// "ps1,44441&ps2". getConfig splits this back on the same separator.
							// A cluster without servers is stored empty.
							String cluster = serverString.length() == 0 ? "" : serverString.toString().substring(0, serverString.length() - 1);
							if (Util.isLogEnabled()) Util.display(5, CLASS_NAME, methodName, "Inserting cluster to parsedAttribute list: " + cluster);
							parsedAttributes.put(clusterKeyPrefix + clusterNum, cluster);
							// The attribute right after a cluster's servers is always consumed, so
							// it is never read as a name=value entry. It becomes the threshold
							// only if none is set yet, it has a value and its id is 144. Its text
							// is parsed as a float and truncated, so "50.7" gives 50.
							if (iter.hasNext())
							{
								attr = (TliAttribute) iter.next();
								if (threshold < 0 && attr.getValue() != null && attr.getId() == 144)
								{
									String thresholdValue = new String(attr.getValue(), "UTF-8");
									if (Util.isLogEnabled()) Util.display(5, CLASS_NAME, methodName, "Received threshhold attribute = " + thresholdValue);
									threshold = (int)Float.parseFloat(thresholdValue);
								}
							}
			  			}
			  			else if (!name.equals(policyServer.getName()))
				  			{
					  			if (Util.isLogEnabled()) Util.display(5, CLASS_NAME, methodName, 
					  					"Inserting to parsedAttributes single-value name = " + name + ", value = " + value);
								// put replaces any earlier value, so a repeated plain name keeps
								// its last value.
								parsedAttributes.put(name, value);
				  			} else
				  			{
				  				// Policy server entries can repeat, so their values collect in a
				  				// List in arrival order; two entries give a two-element list.
				  				// getConfig casts this entry back to List.
				  				List policyServers = (List)parsedAttributes.get(name);
								if (policyServers == null) 
								{
									policyServers = new ArrayList();
								}
								policyServers.add(value);
								parsedAttributes.put(name, policyServers);
					  			if (Util.isLogEnabled()) Util.display(5, CLASS_NAME, methodName, "Inserting to parsedAttributes policyserver = " + value + ", currentListSize = " + policyServers.size());
				  			} 
					}
				} else if (attr != null)
				{
					// Attributes with another id, or with id 144 but no value, are only logged and
					// never enter the map.
					if (Util.isLogEnabled()) Util.display(5, CLASS_NAME, methodName, "Ignoring non-TLI config attribute id = " + attr.getId() + ", value = " + (attr.getValue() == null ? null : new String(attr.getValue(), "UTF-8")));
				}  
			}
			//Add cluster threshold attributes...
			if (threshold >= 0)
			{
				// Stored as a String like the other single values, so getConfig reads it back with
				// Integer.parseInt.
				parsedAttributes.put(thresholdKey, String.valueOf(threshold));
			}

			return parsedAttributes;
		}
		
		
		/**
		 * Opens a connection built from the file settings and fetches the object named by the
		 * hostConfigObject entry. It returns the parsed attributes, which replace the file map in
		 * getConfig. A null response, a response without attributes, or an encoding failure while
		 * parsing all surface as SmAgentApiException.
		 */
		private Map loadHostConfigAttributes(Map hostConfig) throws SmAgentApiException {
			final String methodName = "loadHostConfigAttributes";

			ConnectionConfig initDef = Util.createSmInitDef(hostConfig, null);
			AgentApiCore api = new SmAgentApiImpl();

            ManagementResponse response = null;
            Util.display(5, CLASS_NAME, methodName, "About to call SmAgentApiImpl.initWithConnection()");

            try {
            	// The connection is closed in the finally block on both success and failure. A
            	// failed close is only logged, so it neither hides an exception from initWithConnection or
            	// getObject nor discards a response already received.
            	api.initWithConnection(initDef);
	            response = api.getObject((String)hostConfig.get(hostConfigObject.getName()));
            } catch (SmAgentApiException e) {
                throw e;
            } finally {
            	try {
            		api.close();
            	} catch (SmAgentApiException e) {
            		if (Util.isLogEnabled()) {
		    			Util.display(2, CLASS_NAME, methodName, "Failed to close the connection from bootstrapping");
		    			e.printStackTrace();
            		}
            	}
            }
            // These checks run after the finally block, so the connection is closed before either
            // exception is thrown.
            if(response == null){
            	Util.display(2, CLASS_NAME, methodName, "No hostconfig object results");
            	throw new SmAgentApiException("No bootstrapping hostconfig object result");
            } else if (response.getResponseAttributes() == null) {
            	Util.display(2, CLASS_NAME, methodName, "No hostconfig object result attributes");
            	throw new SmAgentApiException("No bootstrapping hostconfig object result attributes");
            } else {
            	try {
					return parseHostConfigAttributes(response.getResponseAttributes());
				} catch (UnsupportedEncodingException e) {
					throw new SmAgentApiException(e);
				}
            }
		}


		/**
		 * Fills initDef from one of two sources and returns SUCCESS or FAILURE. With a config
		 * path, or on Windows with a config path in the registry, the file is read through
		 * Util.getConfigAttributes and may be bootstrapped. On Windows with no registry path,
		 * every setting comes from registry values, and any missing required value returns
		 * FAILURE. With no path on another OS it fails at once. A FAILURE can come after some
		 * fields were already set, so initDef may be left partly filled.
		 */
		public int getConfig(InitDef initDef, String agentName, String configPath)
		{
			List policyServers;
			final String methodName = "getConfig";

			if (Util.isLogEnabled()) Util.display(5, CLASS_NAME, methodName, "Started: configPath = " + configPath);
			if (initDef == null)
			{
				Util.display(2, CLASS_NAME, methodName, "Null argument passed");
				return FAILURE;
			}
			// Stays true when the caller gave a path. On Windows without a path it becomes true
			// again only if the registry names a config file.
			boolean parseConfig = true;
			if (configPath == null)
			{
				String osName = System.getProperty("os.name");
			    if (osName != null && osName.startsWith(windowsOsName))
			    {
			    	parseConfig = false;
					String winRegValue = Util.getValueFromRegistry (REGISTRY_ROOT_PATH, CONFIG_FILE_KEY);
					if (winRegValue != null && winRegValue.length() != 0) {
						configPath = winRegValue;
						parseConfig = true;
					} else
					{
						// A caller-supplied agent name must appear in the registry's default agent
						// value, either alone or in a comma-separated list. On a match the host
						// name is set from the agent name list value, not from the agent name
						// itself. No match returns FAILURE.
						if (agentName != null && agentName.length() != 0)
						{
							boolean agentFound = false;
							String agentNameList = Util.getValueFromRegistry (REGISTRY_ROOT_PATH, AGENT_NAME_LIST_KEY);
							String agentListWinRegValue = Util.getValueFromRegistry (REGISTRY_ROOT_PATH, DEFAULT_AGENT_NAME_KEY);

							if (agentListWinRegValue != null && agentListWinRegValue.length() != 0)
							{
								if (agentListWinRegValue.indexOf(',') >= 0)
								{
									// For example, a value "a,b" and agent name b match on the
									// second token. The loop keeps scanning after a match.
									StringTokenizer st = new StringTokenizer(agentListWinRegValue, ",");
									while (st.hasMoreTokens())
									{
										String agentFromRegKey = st.nextToken();
										if ((agentFromRegKey != null) && agentFromRegKey.equals(agentName))
										{
											agentFound = true;
											initDef.setHostName(agentNameList);
										}
									}
								} else {
									if (agentListWinRegValue.equals(agentName))
									{
										agentFound = true;
										initDef.setHostName(agentNameList);
									}
								}
							}
							if(!agentFound) 
							{
								return FAILURE;
							}
						} else 
						{
							// With no agent name given, the default agent value from the registry
							// becomes the host name, and a missing value fails.
							agentName = Util.getValueFromRegistry (REGISTRY_ROOT_PATH, DEFAULT_AGENT_NAME_KEY);
							if(agentName == null || agentName.length() == 0)
							{
								return FAILURE;
							} else
							{
								initDef.setHostName(agentName);
							}
						}
						// The failover value must be present. A value that Util.isTrueOrYes
						// rejects turns failover off rather than failing.
						boolean enableFailOver = false;
						String enableFailoverValue = Util.getValueFromRegistry (REGISTRY_ROOT_PATH, ENABLE_FAILOVER_KEY);
						if (enableFailoverValue != null && enableFailoverValue.length() != 0)
						{	
							if (Util.isTrueOrYes(enableFailoverValue)) {
								enableFailOver = true;
							} 
						} else
						{
							// enablefailover key is missing
							return FAILURE;
						}
						initDef.setFailOver(enableFailOver);

						String sharedSecretValue = Util.getValueFromRegistry (REGISTRY_ROOT_PATH, SHARED_SECRET_KEY);
						if (sharedSecretValue != null && sharedSecretValue.length() != 0)
						{
							initDef.setSharedSecret(sharedSecretValue);
						} else
						{
							return FAILURE;
						}
						
						// The whole registry server list goes in as one string, so parseServer
						// makes a single ServerDef with cluster sequence 1 from it. For example,
						// "ps1,44441,44442,44443" sets the three ports in order.
						String policyServerList = Util.getValueFromRegistry (REGISTRY_ROOT_PATH, POLICY_SERVER_LIST_KEY);
						policyServers = new ArrayList();
						if ( (policyServerList != null) && (policyServerList.length() != 0))
						{
							policyServers.add(policyServerList);
							List psClusters = createPolicyServerClusterList(policyServers, enableFailOver);
							// All four pool and timeout values are required. They are parsed as
							// integers only when applied in the loop below.
							String requestTimeout = Util.getValueFromRegistry (REGISTRY_ROOT_PATH, REQUEST_TIMEOUT_KEY);
							if (requestTimeout == null || requestTimeout.length() == 0) {
								return FAILURE;
							}
							String minSocketsPerPort = Util.getValueFromRegistry (REGISTRY_ROOT_PATH, MIN_SOCKETS_PER_PORT_KEY);
							if (minSocketsPerPort == null || minSocketsPerPort.length() == 0) {
								return FAILURE;
							}

							String maxSocketsPerPort = Util.getValueFromRegistry (REGISTRY_ROOT_PATH, MAX_SOCKETS_PER_PORT_KEY);
							if (maxSocketsPerPort == null || maxSocketsPerPort.length() == 0) {
								return FAILURE;
							}

							String newSocketStep = Util.getValueFromRegistry (REGISTRY_ROOT_PATH, NEW_SOCKET_STEP_KEY);
							if (newSocketStep == null || newSocketStep.length() == 0) {
								return FAILURE;
							}

							for (int i=0; i < psClusters.size(); i++)
							{
								ServerDef currentServer = (ServerDef)psClusters.get(i);
								currentServer.connectionMax = Integer.parseInt(maxSocketsPerPort);
								currentServer.connectionMin = Integer.parseInt(minSocketsPerPort);
								currentServer.connectionStep = Integer.parseInt(newSocketStep);
								currentServer.timeout = Integer.parseInt(requestTimeout);
								initDef.addServerDef(currentServer);
							}
						} else 
						{
							return FAILURE;
						}
						// The registry path ends here without reading a file and without setting
						// the crypto mode, which init resolves later if it is still 0.
						return SUCCESS;
					}
			    } else
			    {
			    	return FAILURE;
			    }
			} 
			if (parseConfig)
			{
				Map hostConfig = null;
				try
				{
				    hostConfig = Util.getConfigAttributes(configPath, agentName);
				} catch (Exception e)
				{
					if (Util.isLogEnabled()) {
						Util.display(2, CLASS_NAME, methodName, "Error parsing config file, failing: " + e);
						e.printStackTrace();
					}
					return FAILURE;
				}
				// A hostConfigFile entry in the file overrides the path the file was read from.
				String hostConfigFilePath = (String)hostConfig.get(hostConfigFile.getName());
				if (hostConfigFilePath == null)
				{
					initDef.setConfigFileName(configPath);
				} else 
				{
					initDef.setConfigFileName(hostConfigFilePath);
				} 
				if (Util.isLogEnabled()) Util.display(4, CLASS_NAME, methodName, 
						"Initialized initDef with configFile = " + initDef.getConfigFileName());

				// Host name and shared secret are read from the file map before any bootstrap,
				// because loadHostConfigAttributes replaces the map with the fetched attributes.
				initDef.setHostName((String)hostConfig.get(hostName.getName()));
	
		  		initDef.setSharedSecret((String)hostConfig.get(sharedSecret.getName()));
			
				// The map is replaced only when the file names a host config object. Servers, pool
				// sizes, threshold and failover then come from the fetched attributes instead of
				// the file.
				if ( hostConfig.get(hostConfigObject.getName()) != null)
				{
					if (Util.isLogEnabled()) Util.display(4, CLASS_NAME, methodName,
							"Bootstrapping to get hostConfigObject = " + hostConfig.get(hostConfigObject.getName()));
					try
					{
						hostConfig = loadHostConfigAttributes(hostConfig);
					} catch (SmAgentApiException e)
					{
						if (Util.isLogEnabled()) {
							Util.display(2, CLASS_NAME, methodName,
									"Exception loading host config attributes, returning FAILURE: " + e);
							e.printStackTrace();
						}
						return FAILURE;
					}
				}
				
				try
				{
					// Walks every key. For a key that SmConfigAttribute does not mark as
					// encrypted, a null or blank value is skipped. Cluster keys add ServerDefs to
					// cluster, the policy server key builds policyServers, and the four pool and
					// timeout keys replace their defaults. Any other key is ignored here.
					Iterator iter = hostConfig.keySet().iterator();
					String name = null;
					String value = null;
					boolean isClusterFound = false;
					List cluster = new ArrayList();
					policyServers = new ArrayList();
					int threshold = -1;
					boolean enableFailover = false;
					int minPoolSize = ConnectionConfig.DEFAULT_CONNECTION_MIN;
					int maxPoolSize = ConnectionConfig.DEFAULT_CONNECTION_MAX;
					int stepPoolSize = ConnectionConfig.DEFAULT_CONNECTION_STEP;
					long timeout = ConnectionConfig.DEFAULT_CONNECTION_TIMEOUT;
					String[] servers = null;
					
					while (iter.hasNext())
			  	 	  {
				  	 	  name = (String)iter.next();
				  	 	  Object rawValue = hostConfig.get(name);

						com.ca.siteminder.sdk.agentapi.config.SmConfigAttribute configAttribute = com.ca.siteminder.sdk.agentapi.config.SmConfigAttribute.findByName(name);
						if (configAttribute == null || !configAttribute.isEncrypted()){
				  	 	  if (rawValue == null || ((String)rawValue).trim().equals(""))
				  	 	  {
				  	 	    /* skip if we don't have a value */
				  	 	    if (Util.isLogEnabled()) Util.display(5, CLASS_NAME, methodName, "Found null or empty value, skipping attribute = " + name);
				  	 	    continue;
				  	 	  }
				  	 	  value = (String)rawValue;
						}
				  	 	  //Log the config name and value.
				  	 	  if (Util.isLogEnabled()) Util.display(5, CLASS_NAME, methodName, "Processing config name = " + name + ", value = " + rawValue);
				  	 	  if (name.startsWith(clusterKeyPrefix))
			  			  {
			  	 	    	  //Cluster List parsing...
			  	 	    	  isClusterFound = true;
			  	 	    	  // Each cluster string is split back on the separator, and the
			  	 	    	  // sequence comes from the key. For example,
			  	 	    	  // cluster_2="ps1,44441&ps2" gives two ServerDefs with clusterSeq 2.
			  	 	    	  int clusterNum = Integer.parseInt(name.substring(clusterKeyPrefix.length()));
			  	 	    	  int totalServers = 0;
			  	 	    	  if (value != null) 
			  	 	    	  {
			  	 	    		  servers = value.split(serverSeparator);
			  	 	    		  totalServers = servers.length;
			  	 	    	  }
			  	 	    	  if (Util.isLogEnabled()) Util.display(5, CLASS_NAME, methodName, "Processing cluster# = " + clusterNum + ", total servers = " + totalServers);
			  	 	    	  for (int i=0; i < totalServers; i++)
			  	 	    	  {
			  	 	    		  String server = servers[i];
			  	 	    		  if (Util.isLogEnabled()) Util.display(5, CLASS_NAME, methodName, "Processing cluster server: " + server);
			  	 	    		  cluster.add(parseServer(server, clusterNum));
			  	 	    	  }
			  	 	    	  // The threshold key is read once, at the first cluster met. If it is
			  	 	    	  // absent or not an integer, parseInt throws and the catch below
			  	 	    	  // returns FAILURE.
			  	 	    	  if (threshold < 0)
			  	 	    	  {
								String strval = (String)hostConfig.get(thresholdKey);
								threshold = Integer.parseInt(strval);
			  	 	    	  }
			  			  }
				  	 	  else if (name.equals(policyServer.getName()))
				  	 	  {
				  	 	    	  // Failover for the policy server list comes from the
				  	 	    	  // enableFailover entry of the same map. It decides whether each
				  	 	    	  // server gets its own cluster sequence.
				  	 	    	  enableFailover = isFailoverEnabled(hostConfig);
				  	 	    	  policyServers = createPolicyServerClusterList((List)rawValue, enableFailover);
				  	 	  }
					  	 	  else if (name.equals(maxSocketsPerPort.getName()))
					  	 	  {
					  	 	      maxPoolSize = Integer.parseInt(value);					  	 	      
					  	 	  }
					  	 	  else if (name.equals(minSocketsPerPort.getName()))
					  	 	  {
					  	 	      minPoolSize = Integer.parseInt(value);					  	 	      
					  	 	  }
					  	 	  else if (name.equals(newSocketStep.getName()))
					  	 	  {
					  	 	      stepPoolSize = Integer.parseInt(value);					  	 	      
					  	 	  }
					  	 	  else if (name.equals(requestTimeout.getName()))
					  	 	  {
					  	 	     timeout = Long.parseLong(value);					  	 	      
					  	 	  }
			  	 	 }
			 	 	 Util.display(5, CLASS_NAME, methodName, "Completed initDef attribute setup");
			 	 	 // Cluster keys take precedence: when any exist, the policy server list is not
			 	 	 // used and the threshold read from the map stands. Without them the policy
			 	 	 // servers are used, with a threshold of 100 when failover is on and 0 when it
			 	 	 // is off.
			 	 	 if (isClusterFound == false)
			 	 	 {
			 	 	     if (Util.isLogEnabled()) Util.display(5, CLASS_NAME, methodName, "No clusters found, total policyserver servers = " + policyServers.size());

			 	 	     cluster = policyServers;
			 	 	     if (enableFailover)
			 	 	     {
			 	 	    	 threshold = 100;
			 	 	     } else
			 	 	     {
			 	 	    	 threshold = 0;
			 	 	     }
			 	 	 } else
			 	 	 {
			 	 		 if (Util.isLogEnabled()) Util.display(5, CLASS_NAME, methodName, "Clusters found, total servers = " + cluster.size());
			 	 	 }
			 	 	 initDef.setFailOver(enableFailover);
			 	 	 if (threshold >= 0)
			 	 	 {
			 	 		 initDef.setFailOverThreshold(threshold);
			 	 	 }
			 	 	 // The FIPS 140 mode supplies the crypto mode only when the caller left it at
			 	 	 // 0, so init then keeps this mode instead of resolving one.
			 	 	 Fips140Mode fips140Mode = Fips140Mode.getFips140ModeObject();
			 	 	 if (0 == initDef.getCryptoOpMode()) {
						initDef.setCryptoOpMode(fips140Mode.getMode());
			 	 	 }
				     ServerDef  currentServer = null;
					 // Every server, whether from clusters or the policy list, gets the same pool
					 // sizes and timeout. The long timeout is cast to int.
					 for (int i=0; i < cluster.size(); i++)
					 {
						  currentServer = (ServerDef)cluster.get(i);
						  if (Util.isLogEnabled()) Util.display(5, CLASS_NAME, methodName, "Adding to InitDef server=" + currentServer.serverIpAddress + 
									", acct port = " + currentServer.accountingPort + ", auth port = " + 
									currentServer.authenticationPort + ", az port = " + currentServer.authorizationPort);
						  currentServer.connectionMax = maxPoolSize;
						  currentServer.connectionMin = minPoolSize;
						  currentServer.connectionStep = stepPoolSize;
						  currentServer.timeout = (int)timeout;
						  initDef.addServerDef(currentServer);
					 }
					
				} catch (Exception e)
				{
					// Any exception from the block above, including a failed number parse or cast,
					// ends in FAILURE, possibly after some servers were already added to initDef.
					if (Util.isLogEnabled()) {
						Util.display(2, CLASS_NAME, methodName, "Failed processing hostconfig attributes: " + e.getMessage());
						e.printStackTrace();
					}
					return FAILURE;
				}
			}
			return SUCCESS;
		}
		
		
		/**
		 * Parses each server string in order. With failover off every server gets cluster sequence
		 * 1; with it on the sequences run 1, 2, 3, so three servers give 1, 2, 3 instead of 1, 1,
		 * 1. An empty list gives an empty result.
		 */
		public List createPolicyServerClusterList (List policyServers, boolean enableFailover)
		{
			final String methodName = "createPolicyServerClusterList";
			List cluster = new ArrayList();			
			int clustersize = 1;
			for (int i=0; i < policyServers.size(); i++)
			{
				String currentServer = (String)policyServers.get(i);
				if (Util.isLogEnabled()) Util.display(5, CLASS_NAME, methodName, "Processing policy server = " + currentServer);
				cluster.add(parseServer(currentServer, clustersize));
				//If failover is disabled, all policy servers in this list will be a single "cluster"
				if (enableFailover )
				{
					clustersize++;
				}
			}
			return cluster;
		}
			
			private boolean isFailoverEnabled(Map config)
			{
				boolean enableFailover = false;
				// The enableFailover entry is read as text, and Util.isTrueOrYes alone decides.
				// The result is false in every other case.
				if (Util.isTrueOrYes((String)config.get(SmAgentApiConstants.enableFailover.getName())))
	  			{
					enableFailover = true;
	  			} 
				return enableFailover;
			}
			
			//String format should be <IPAddr> (",<Port1>[,<Port2>[,<Port3>]]")
			private ServerDef parseServer (String currentServer, int clusterSeq) throws NumberFormatException
			{
				final String methodName = "parseServer";
				if (Util.isLogEnabled()) Util.display(5, CLASS_NAME, methodName, "Parsing server parts for server = " + currentServer);
				// The first comma-separated part is the address, and parts 1 to 3 are the
				// accounting, authentication and authorization ports in that order. A missing or
				// blank port falls back to DEFAULT_AGENT_PORT. For example, "ps1,44441,,44443"
				// gives accounting 44441, the default authentication port and authorization 44443.
				// A non-numeric port throws NumberFormatException.
				String[] parts = currentServer.split(",");
				ServerDef server = new ServerDef();
				server.serverIpAddress = parts[0];
				server.accountingPort = parts.length > 1 && parts[1] != null && parts[1].trim().length() != 0 ? 
						Integer.parseInt(parts[1].trim()) : ConnectionConfig.DEFAULT_AGENT_PORT;
				server.authenticationPort = parts.length > 2 && parts[2] != null && parts[2].trim().length() != 0 ? 
						Integer.parseInt(parts[2].trim()) : ConnectionConfig.DEFAULT_AGENT_PORT;
				server.authorizationPort = parts.length > 3 && parts[3] != null && parts[3].trim().length() != 0 ? 
						Integer.parseInt(parts[3].trim()) : ConnectionConfig.DEFAULT_AGENT_PORT;
				server.clusterSeq = clusterSeq;
				return server;
			}
		
		public int getAgentConfig(String name, AttributeList attributes)
		{
		   return delegate.getAgentConfig(name, attributes);
		}
		
		public int createSSOToken(SessionDef session, AttributeList attributes, StringBuffer ssoToken)
		{
		  return delegate.createSSOToken(session, attributes, ssoToken);
		}

		/**
		 * A runtime exception from the delegate is logged at level 3 with its message, or its
		 * class name when the message is null, and reported as FAILURE instead of propagating.
		 * Other results pass through unchanged.
		 */
		public int decodeSSOToken(String strSSOToken, TokenDescriptor tokenDescriptor, AttributeList attrlist, boolean bUpdateToken,  StringBuffer strUpdatedToken)
		{
			try {
				return delegate.decodeSSOToken(strSSOToken, tokenDescriptor, attrlist, bUpdateToken, strUpdatedToken);
			} catch (RuntimeException r) {
				if (Util.isLogEnabled()) {
					String s = r.getMessage();
					if (null == s) {
						s = r.getClass().getName();
					}
					Util.display(3, CLASS_NAME, "decodeSSOToken", "Runtime exception: "+s);
				}
				return FAILURE;
			}
		}
		
		public int makeCertificateHash(BinaryBuffer x509Cert, BinaryBuffer hash)
		{
			return delegate.makeCertificateHash(x509Cert, hash);
		}
		
		public int tunnel(short ServerCluster, String strClientIP, String strTransactionId,
				ResourceContextDef resourceContext, TunnelServiceRequest tunnelServiceRequest, 
				AttributeList attributeList)
		{
			return delegate.tunnel(ServerCluster, strClientIP, strTransactionId, resourceContext, tunnelServiceRequest, attributeList);
		}
		
		public int getMaxTunnelBufSize()
		{
			return delegate.getMaxTunnelBufSize();
		}

		public int transact(int serverCluster, BinaryBuffer buff)
		{
			return delegate.transact(serverCluster, buff);
		}

		public int getMaxTransactBufSize()
		{
			return delegate.getMaxTransactBufSize();
		}
		
		public int getSessionVariables(String sessionID, ResourceContextDef resourceContext,
				AttributeList requestAttributes, AttributeList responseAttributes)
		{
			return delegate.getSessionVariables(sessionID, resourceContext, requestAttributes, responseAttributes);
		}
		
		public int getSessionVariablesEx(String sessionID, ResourceContextDef resourceContext,
				AttributeList requestAttributes, AttributeList responseAttributes, String transactionId)
		{
			return delegate.getSessionVariablesEx(sessionID, resourceContext, requestAttributes, responseAttributes, transactionId);
		}
		
		public int setSessionVariables(String sessionID, ResourceContextDef resourceContext,
				AttributeList requestAttributes, AttributeList responseAttributes)
		{
			return delegate.setSessionVariables(sessionID, resourceContext, requestAttributes, responseAttributes);
		}

		public int setSessionVariablesEx(String sessionID, ResourceContextDef resourceContext,
				AttributeList requestAttributes, AttributeList responseAttributes, String transactionId)
		{
			return delegate.setSessionVariablesEx(sessionID, resourceContext, requestAttributes, responseAttributes, transactionId);
		}
		
		public int delSessionVariables(String sessionID, ResourceContextDef resourceContext,
				AttributeList requestAttributes, AttributeList responseAttributes)
		{
			return delegate.delSessionVariables(sessionID, resourceContext, requestAttributes, responseAttributes);
		}
		
		public int delSessionVariablesEx(String sessionID, ResourceContextDef resourceContext,
				AttributeList requestAttributes, AttributeList responseAttributes, String transactionId)
		{
			return delegate.delSessionVariablesEx(sessionID, resourceContext, requestAttributes, responseAttributes, transactionId);
		}
		
		public int getSingleUseCookie(String sessionId, ResourceContextDef resourceContext,
				AttributeList requestAttributes, AttributeList responseAttributes)
		{
			return delegate.getSingleUseCookie(sessionId, resourceContext, requestAttributes, responseAttributes);
		}
		
		public int getSingleUseCookieEx(String sessionId, ResourceContextDef resourceContext,
				AttributeList requestAttributes, AttributeList responseAttributes, String transactionId)
		{
			return delegate.getSingleUseCookieEx(sessionId, resourceContext, requestAttributes, responseAttributes, transactionId);
		}
		
		public int setSingleUseCookie(String sessionId, ResourceContextDef resourceContext,
				AttributeList requestAttributes, AttributeList responseAttributes)
		{
			return delegate.setSingleUseCookie(sessionId, resourceContext, requestAttributes, responseAttributes);
		}
		
		public int setSingleUseCookieEx(String sessionId, ResourceContextDef resourceContext,
				AttributeList requestAttributes, AttributeList responseAttributes, String transactionId)
		{
			return delegate.setSingleUseCookieEx(sessionId, resourceContext, requestAttributes, responseAttributes, transactionId);
		}
		
		public int delSingleUseCookie(String sessionId, ResourceContextDef resourceContext,
				AttributeList requestAttributes, AttributeList responseAttributes)
		{
			return delegate.delSingleUseCookie(sessionId, resourceContext, requestAttributes, responseAttributes);
		}
		
		public int delSingleUseCookieEx(String sessionId, ResourceContextDef resourceContext,
				AttributeList requestAttributes, AttributeList responseAttributes, String transactionId)
		{
			return delegate.delSingleUseCookieEx(sessionId, resourceContext, requestAttributes, responseAttributes, transactionId);
		}
		
		public int verifyCredentials(String clientIPAddress, ResourceContextDef rcd, RealmDef realmDef, 
				UserCredentials userCredentials, AttributeList headerAttributes, AuthReasonDef authreason)
		{
			return delegate.verifyCredentials(clientIPAddress, rcd, realmDef, userCredentials, headerAttributes, authreason);
		}
		
		/**
		 * Calls unInit when the object is collected and ignores its return status.
		 */
		protected void finalize () throws Throwable{
			unInit();
		}

		/**
		 * bType selects which eStoreBootstrapInfoType the delegate reports for this client
		 * address. The returned string comes straight from the delegate.
		 */
		public String getBootstrap(String clientIp, eStoreBootstrapInfoType bType)
		{
			return delegate.getBootstrap(clientIp, bType);
		}

}
