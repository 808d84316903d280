package com.ca.siteminder.sdk.agentapi;

import com.ca.siteminder.sdk.agentapi.config.SmConfigAttrDefinitions;
import com.ca.siteminder.sdk.agentapi.config.SmConfigException;
import com.ca.siteminder.sdk.agentapi.config.SmConfigFile;
import com.ca.siteminder.sdk.agentapi.connection.ConnectionConfig;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.resources.SmRegHostMessages;
import com.talbevel.util.Fips140Mode;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

/**
 * Static helpers that build a ConnectionConfig from agent configuration files, parse policy server
 * addresses, set the SDK FIPS mode and read Windows registry values. Logging comes from
 * AgentApiLog.
 */
public class Util extends AgentApiLog implements SmConfigAttrDefinitions {
    public static final String CLASS_NAME = "Util";
    private final static String COLON = ":";
    private final static String OPEN_BRACKET = "[";
    private final static String CLOSE_BRACKET = "]";
    private final static String CLOSE_BRACKET_COLON = "]:";
    
    private static final String MESSAGES_CLASSNAME = SmRegHostMessages.getName();
    /**
     * Loaded once when the class initializes; a missing bundle makes class loading fail, not just
     * the message lookup.
     */
    private static ResourceBundle messages = ResourceBundle.getBundle(MESSAGES_CLASSNAME);

    /**
     * Kept as a boxed object because reflective calls take int arguments as objects; it fills both
     * int parameters of the three-argument openKey.
     */
    private static final Object ACCESS_FLAGS = new Integer(0x20019);
    private static final String COMMA = ",";
    /**
     * Applied only when failover is enabled; otherwise the threshold passed is 0.
     */
    public static final int DEFAULT_FAILOVER_THRESHHOLD = 100;
    
    public static final String FIPS_MODE_COMPAT="COMPAT";
    public static final String FIPS_MODE_MIGRATE="MIGRATE";
    public static final String FIPS_MODE_FIPSONLY="ONLY";
    public static final String FIPS140_MODE_ENV = "CA_SM_PS_FIPS140";
    
    /**
     * Static utility method to parse a Boolean String either "yes" or "true" (trimmed, case insensitive) into a Boolean true;
     * otherwise Boolean false.
     * 
     * @param value
     *          The value String to parse
     * @return
     *          Returns true if value == "yes" or "true"; otherwise false.
     */
    public static final boolean isTrueOrYes(final String value) {
        boolean isTrueOrYes = false;
        
        // Null and any other text, such as "on" or "1", give false.
        if (value != null) {
            final String trimmedAndLowerValue = value.trim().toLowerCase();
            if (trimmedAndLowerValue.equals("yes") || trimmedAndLowerValue.equals("true")) {
                isTrueOrYes = true;
            }
        }
        
        return isTrueOrYes;
    }
    
    /**
     * Set the SDK's fips mode setting
     * @param attrMap The map that contains the setting parameters
     */
    private static void setFipsMode(Map attrMap){
    	// The file map is keyed by attribute definition objects, not by their names. Only the
    	// exact strings "MIGRATE" and "ONLY" are recognised; null, "COMPAT", lower case or
    	// anything else falls back to mode 1.
    	String fipsModeStr = (String)attrMap.get(fipsMode);
    	Fips140Mode fipsModeObj = Fips140Mode.getFips140ModeObject();
    	if(FIPS_MODE_MIGRATE.equals(fipsModeStr)) {
    		fipsModeObj.setMode(Fips140Mode.FIPS140_MIGRATE);
    	}
    	else if(FIPS_MODE_FIPSONLY.equals(fipsModeStr)) {
    		fipsModeObj.setMode(Fips140Mode.FIPS140_ONLY);
    	}
    	else {
    		fipsModeObj.setMode(Fips140Mode.FIPS140_COMPAT);	
    	}
    }
    
    /**
     * Retrieve the configuration attributes Map from a 4.x or 5.x configuration file.
     * 
     * @param configPath
     *          The Agent Configuration property FQN File Name
     *         (e.g. c:/temp/config/smsdk.conf)
     * @param passed4xAgentName
     *              Only used for a 4.x configuration file.  It may be null; otherwise it is the
     *              agent name to resolve in the 4.x configuration file.
     * @return  
     *          Returns a Map where the key is the Agent Configuration property
     *          name and the value the corresponding property value.
     *          If the property is a list of values, the property value 
     *          Object is a List
     *          
     * @see com.ca.siteminder.sdk.agentapi.config.SmConfigAttrDefinitions
     */
    public static Map getConfigAttributes(
            String configPath, String passed4xAgentName) 
    	throws SmConfigException, SmCryptoProviderException 
    {
        if (isLogEnabled())
        	display(5, CLASS_NAME, "getConfigAttributes", "Retrieving contents for config file = " + configPath);
    	
    	// Raw file attributes keyed by definition objects. The map built below is keyed by
    	// attribute names, which is what createSmInitDef(Map, String) reads.
    	Map attrMap = getConfigFileAttributes(configPath);

        String smhostobjval = (String) attrMap.get(hostConfigObject);
    	String smhostfileval = (String) attrMap.get(hostConfigFile);
    	if (isLogEnabled())
            display(5, CLASS_NAME, "getConfigAttributes",
            		"hostConfigObject = " + smhostobjval + ", hostConfigFile = " + smhostfileval);
        
        Map requiredMap = new HashMap();
        
        // Three layouts: host settings in this file, host settings in a separate file, or a 4.x
        // file with agent names. A host object takes priority over a host file.
        if ( smhostobjval != null ) {
        	// Is SMHost Object setup then we actually use SmHost Attrs only.
        	requiredMap.put(hostConfigObject.getName(), smhostobjval);
        	display(5, CLASS_NAME, "getConfigAttributes",
        			"Processing a 5.x config file with hostConfigObject");

        	setFipsMode(attrMap);
        	fillHostConfigAttributes(requiredMap, attrMap);
        	
            // Always use the actual file that configured the agent.
        	requiredMap.put(hostConfigFile.getName(), configPath);
        } else if ( smhostfileval != null ) {
        	display(5, CLASS_NAME, "getConfigAttributes",
        			"Processing a 5.x config file with host configuration in file " + smhostfileval);
        	// The FIPS mode and all host settings come from the referenced file, not from the
        	// agent file.
        	Map smhostMap = getConfigFileAttributes(smhostfileval);

        	setFipsMode(smhostMap);
        	
        	fillHostConfigAttributes(requiredMap, smhostMap);

            // Always use the actual file that configured the agent.
        	requiredMap.put(hostConfigFile.getName(), smhostfileval);
        } else {
        	display(5, CLASS_NAME, "getConfigAttributes","Processing a 4.x config file");
        	display(5, CLASS_NAME, "getConfigAttributes", "Map=" + attrMap);
        	
        	// FIPS mode is set before name resolution, so it takes effect even when resolution
        	// then throws.
        	setFipsMode(attrMap);
        	
        	// Process the agent names and resolve a 4.x config file.
            String resolvedAgentName = resolve4xAgentName(
                    passed4xAgentName, 
                    (List) attrMap.get(agentName),
                    (String) attrMap.get(defaultAgentName));
            if ( resolvedAgentName == null ) {
            	throw new SmConfigException("Missing 4.x agent name");
            }
        	
        	// Must run before the puts below, which overwrite the host name copied from the file
        	// with the resolved agent name.
        	fillHostConfigAttributes(requiredMap, attrMap);
        	
            // The 4.x host name is the resolved agent name.
        	requiredMap.put(hostName.getName(), resolvedAgentName);
        	requiredMap.put(agentName.getName(), resolvedAgentName);
        	requiredMap.put(hostConfigFile.getName(), configPath);
        }
        
    	return requiredMap;
    }
    
    /**
     * Create a SmInitDef from a configuration attributes Map.
     * 
     * @param attrMap
     *          The Agent Configuration property Attributes Map
     * @param sourceConfigFile 
     *          The fully qualified configuration file name
     *         (e.g. c:/temp/config/smsdk.conf)
     *         It is only used if the hostConfigFile attribute is not set in attrMap.
     * @return  
     *          Returns the SmInitDef created from the
     *          Agent Configuration property Map defined by
     *          the parameter attrMap.
     */
    public static ConnectionConfig createSmInitDef(
            Map attrMap, String sourceConfigFile ) 
    throws SmAgentApiNotInitializedException, SmAgentApiConnectionException, SmConfigException 
    {
        final String functionName = "createSmInitDef";
    	display(5, CLASS_NAME, functionName, "Started");
    	
        //
        // Search for Attribute required by an Init Def
        //
        String failoverSetting = (String) attrMap.get(enableFailover.getName()); 
        // Null or any value other than yes or true leaves failover off.
        boolean enableFailover = false;
        if ( isTrueOrYes(failoverSetting) ) {
        	enableFailover = true;
        }
        
        // See if the HostConfigFile was stored in the attributes
        final SmConfigFile configFile;
        // An explicit host configuration file wins over the file the caller passed in.
        if (attrMap.get(hostConfigFile.getName()) != null)
            configFile = SmConfigFile.getInstance((String) attrMap.get(hostConfigFile.getName()));
        else
        	configFile = SmConfigFile.getInstance(sourceConfigFile);

        List pservers = (List) attrMap.get(policyServer.getName());
        //Convert pservers to a string of <host>:<port> entries, each followed by the server separator
        String pserversString = null;
        // Each entry gives one "host:port" followed by the separator, the last included. For
        // example, ["a,44441", "b"] gives "a:44441", separator, "b:44442", separator. A null or
        // empty list leaves the string null.
        if (pservers != null && pservers.size() > 0){
        	StringBuffer strBuf = new StringBuffer();
        	for (int i=0; i<pservers.size(); i++){
        		String server = toHostPort((String)pservers.get(i));
        		strBuf.append(server);
        		if (i < pservers.size()){
        			strBuf.append(ConnectionConfig.SERVER_SEPARATOR);
        		}
        	}
        	pserversString = strBuf.toString();
        }
        
        // Socket and timeout settings are passed on as the raw strings from the map, possibly
        // null.
        ConnectionConfig smInitDef = new ConnectionConfig(
                configFile, 
                pserversString,
                (String)attrMap.get(hostName.getName()),
                (String)attrMap.get(sharedSecret.getName()), 
                (String)attrMap.get(maxSocketsPerPort.getName()), 
                (String)attrMap.get(minSocketsPerPort.getName()), 
                (String)attrMap.get(newSocketStep.getName()), 
                (String)attrMap.get(requestTimeout.getName()), 
                enableFailover, 
                (enableFailover?DEFAULT_FAILOVER_THRESHHOLD:0),
                null);
        
        display(5, CLASS_NAME, functionName, "Created SmInitDef: " + smInitDef);
        
        return smInitDef;
    }

	/** Convert a comma separated server definition to <host>:<port>, using the
	 *  first non-empty port field after the host, or the default port.
	 */
	private static String toHostPort(String hostAddress){
		String host = null;
		String port = null;
		String[] serverInfo = hostAddress.split(COMMA);
		host = serverInfo[0];
		// Default port, used when no port field is non-blank.
		port = String.valueOf(ConnectionConfig.DEFAULT_AGENT_PORT);
		if (serverInfo.length > 1 && serverInfo[1] != null && serverInfo[1].trim().length() != 0){
			port = serverInfo[1];
		}else if (serverInfo.length > 2 && serverInfo[2] != null && serverInfo[2].trim().length() != 0){
			port = serverInfo[2];
		}else if (serverInfo.length > 3 && serverInfo[3] != null && serverInfo[3].trim().length() != 0){
			port = serverInfo[3];
		}
		
		host = cleanIPv6Address(host);
		return host + ":" + port;
	}
	
	/**
	 * Bracket IPv6 address if it is not already bracketed
	 */
	public static String cleanIPv6Address(String IPAddress){
		int colonIndex = -1;
		String cleanedAddress = IPAddress;
		
		if (!IPAddress.startsWith(OPEN_BRACKET) && !IPAddress.endsWith(CLOSE_BRACKET) ){ // Brackets don't exist in the host string
			colonIndex = IPAddress.indexOf(COLON);
			if ( colonIndex == -1 ) // it does not contain a colon, so it is not an ipv6 address
				return cleanedAddress;
			
			//Add brackets for ipv6 addresses 
			cleanedAddress = OPEN_BRACKET + IPAddress + CLOSE_BRACKET;
		}
		return cleanedAddress;
	}
    
    /**
     * Retrieve a SmInitDef from a configuration file.
     * 
     * @param configFile
     *          The configuration property file
     *          (e.g. c:/temp/config/smsdk.conf)
     * @return  
     *          Returns the SmInitDef retrieved from the
     *          Agent Configuration property file
     */
    public static ConnectionConfig createSmInitDef( String configFile ) 
        throws SmConfigException, SmCryptoProviderException,
               SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
    	// With no agent name, a 4.x file resolves to its default agent name.
    	return createSmInitDef(configFile, null);
    }

    /**
     * Retrieve a SmInitDef from a configuration file.
     * 
     * @param configFile
     *          The configuration property file
     *          (e.g. c:/temp/config/smsdk.conf)
     * @param passed4xAgentname
     *              Only used for a 4.x configuration file.  It may be null; otherwise it is the
     *              agent name to resolve in the 4.x configuration file.
     * @return  
     *          Returns the SmInitDef retrieved from the
     *          Agent Configuration property file
     */
    public static ConnectionConfig createSmInitDef( String configFile, String passed4xAgentname ) 
        throws SmConfigException, SmCryptoProviderException,
               SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
    	final String functionName = "createSmInitDef-agentName";
    	display(5, CLASS_NAME, functionName, "Started");

        //
        // Retrieve the configuration property Map
        //
    	Map attrMap = getConfigAttributes(configFile, passed4xAgentname);
        
    	return createSmInitDef(attrMap, configFile);
    }

        
    /**
     * Retrieve an SmConfigFile Attributes Map for a given SmConfigFile FQN for SM AgentAPI use.
     * 
     * @param fqnConfigFile
     *          The fully qualified configuration file name
     *         (e.g. c:/temp/config/smsdk.conf)
     * @return  
     *          Returns the attributes Map retrieved from the
     *          Agent Configuration property file.
     * @throws SmCryptoProviderException 
     *          There was an error creating the crypto provider.
     * @throws SmConfigException 
     *          There was an error reading the configuration file.
     */
    public static Map getConfigFileAttributes(String fqnConfigFile) 
		throws SmConfigException, SmCryptoProviderException 
    {
        final String FUNCTION_NAME = "getConfigFileAttributes";
        SmConfigFile configFile = null;
        final Map attrMap;
        try {
	        // The finally block closes the file even when reading fails; the attributes are taken
	        // before the close.
	        configFile = SmConfigFile.getInstance(fqnConfigFile);
	        configFile.read();
	        attrMap = configFile.getAllAttributes();
        }
        
        finally {
        	if (configFile != null)
        		configFile.close();
        }

        if (isLogEnabled())
        {
        	Iterator i = attrMap.keySet().iterator();
            while (i.hasNext()) {
            	Object key = i.next();
            	display(5, CLASS_NAME, FUNCTION_NAME, " Key:" + key + ", Value:" + attrMap.get(key));
            }
        }
        return attrMap;
    }

    /**
     * Copies host settings from a file map keyed by definition objects into a map keyed by names.
     * Missing settings are stored as null; only the server list is required.
     */
    private static void fillHostConfigAttributes(Map addToMap, Map getFromMap) {
        display(5, CLASS_NAME, "fillHostConfigAttributes", "Started");
        
    	addToMap.put(hostConfigObject.getName(), getFromMap.get(hostConfigObject));
    	addToMap.put(hostName.getName(), getFromMap.get(hostName));
        addToMap.put(sharedSecret.getName(), getFromMap.get(sharedSecret));
        addToMap.put(maxSocketsPerPort.getName(), getFromMap.get(maxSocketsPerPort));
        addToMap.put(minSocketsPerPort.getName(), getFromMap.get(minSocketsPerPort));
        addToMap.put(newSocketStep.getName(), getFromMap.get(newSocketStep));
        addToMap.put(requestTimeout.getName(), getFromMap.get(requestTimeout));
        addToMap.put(enableFailover.getName(), getFromMap.get(enableFailover));
    	
        List pservers = (List) getFromMap.get(policyServer);
        // Unchecked, so it reaches callers that declare only SmConfigException.
        if (pservers == null) {
        	display(2, CLASS_NAME, "fillHostConfigAttributes", "smhost.conf missing server property = " + policyServer.getName());
        	throw new IllegalArgumentException("Missing smhost.conf server property = " + policyServer.getName());
        }
        
    	// Store the server list under the attribute name.
    	addToMap.put(policyServer.getName(), pservers);
    }
    
    /**
     * Resolves the agent name of a 4.x configuration file.
     * 
     * If no agent name is passed, the default agent name is used. Otherwise the passed agent name
     * is used if it is one of the comma separated names of an agent name entry, or if it equals
     * the default agent name.
     * 
     * @param passedAgentName 
     *          The agent name to resolve. It may be null.
     * @param agentNameList 
     *          The agent name entries found in the configuration file.
     * @param dfltName 
     *          The default agent name found in the configuration file.
     * @return
     *          The resolved agent name, or null if none could be resolved.
     */
    private static String resolve4xAgentName(String passedAgentName, List agentNameList, String dfltName) {
    	final String functionName = "resolve4xAgentName";

    	String resolvedAgentName = null;

    	if ( isLogEnabled())
    		display(5, CLASS_NAME, functionName, "Passed name = " + passedAgentName + ", agentNames = " + agentNameList + ", default name = " + dfltName);
    	
    	// A null or blank passed name falls back to the default name, which may itself be null.
    	if ( (passedAgentName == null) || passedAgentName.trim().equals("")) {  // no passed agent name to compare
    		if (dfltName == null) {
    			display(2, CLASS_NAME, functionName, "No agent named resolved from 4.x config file");
    			return null;
   			}
    		else {
    			resolvedAgentName = dfltName;
    			display(4, CLASS_NAME, functionName, "Resolved 4.x config file to default agent name = " + dfltName);
    			return resolvedAgentName;
    		}
    	}
    	
    	boolean found = false;

    	String[] agentNameEntry = null;
    	// Matching is exact and case sensitive, and names are not trimmed. The entry "a, b" yields
    	// "a" and " b", so "b" does not match it. The search stops at the first match.
    	if ( agentNameList != null) {
    		for ( int j = 0; j<agentNameList.size() && !found; j++) {
    			agentNameEntry = ((String)(agentNameList.get(j))).split(COMMA);
    			if ((agentNameEntry == null) || (agentNameEntry.length ==0)) {
    				continue; // No agent name in this entry
    			}
    			else {
    				// Compare each comma separated name of the entry
    				for (int k =0; k<agentNameEntry.length; k++) {
    					if ( passedAgentName.equals(agentNameEntry[k])) {
    						found = true;
    						resolvedAgentName = passedAgentName;
    						display(4, CLASS_NAME, functionName, "Resolved 4.x config file to passed agent name = " + passedAgentName);
    						break;
    					}
    				}						
    			}
    		}
    	} 

    	// Without a listed match, the passed name is accepted only if it equals the default name
    	// exactly.
    	if (!found) {
    		if (dfltName == null) { /* There was no matching passed agent name and no default name to use.*/
    			display(2, CLASS_NAME, functionName, 
    					"4.x config file does not contain matching agent name or default agent to " + passedAgentName);
    			return null;
    		}
    		else if ( !dfltName.equals(passedAgentName) ) {
    			display(2, CLASS_NAME, functionName, 
    					"4.x passed agent name does not match default agent name");
    			return null;
    		}
    		else {
        		found = true;
        		resolvedAgentName = passedAgentName;
    		}
    	}
        
        return resolvedAgentName;
    }
    
    /**
	 * Returns AgentAPI version.
	 * @return
	 * AgentAPI Version
	 */
	public static String getVersion() {
		return buildInfo;
	}

	/**
	 * Parses the given hostNPort String and returns it as an InetSocketAddress object
	 * @param hostNPort
	 * Host address, optionally followed by a port number.
	 * @return
	 * InetSocketAddress Object for host and port
	 */
	public static InetSocketAddress parseHostNPort(String hostNPort) throws SmAgentApiException{
		// For example, "host:8080" gives host and 8080, "[::1]:8080" gives "[::1]" and 8080, and
		// "::1" gives "::1" and 44442. A port outside 0 to 65535 makes InetSocketAddress throw
		// IllegalArgumentException.
		int defaultPort = ConnectionConfig.DEFAULT_AGENT_PORT;
		int colonIndex = -1;
		int port = defaultPort;
		// A bracketed host must contain "]" after its first character.
		if (hostNPort.startsWith(OPEN_BRACKET)) {
			//the host is an IPv6 address
			if (hostNPort.indexOf(CLOSE_BRACKET) <= 0) {
				throw new SmAgentApiException(-1, 
						messages.getString("M_INVALID_ADDRESS"));
			}
			
			// See if a port number is included
			int index = hostNPort.indexOf(CLOSE_BRACKET_COLON);
			// The host is cut only after the port parses. A non-numeric port leaves the whole
			// input as the host with the default port. On success the host keeps its brackets.
			if (index > 0) {
				try {
					port = Integer.parseInt(hostNPort.substring(index+CLOSE_BRACKET_COLON.length()));
					hostNPort = hostNPort.substring(0, index+1);
				} catch (NumberFormatException nfe){
					port = defaultPort;
				}
			}
		} else { // not a bracketed IPv6 address
			colonIndex = hostNPort.indexOf(COLON);
			// A colon at index 0 is not read as a port separator. Two or more colons mean an
			// unbracketed IPv6 address, which is kept whole with the default port.
			if ((colonIndex>0)) {
				//check if the host string contains a second COLON
				if ((hostNPort.indexOf(COLON, colonIndex+1)>0))
					port=defaultPort;
				else {
					try {
						port = Integer.parseInt(hostNPort.substring(colonIndex+COLON.length()));
						hostNPort = hostNPort.substring(0, colonIndex);
					} catch (NumberFormatException nfe){
						port = defaultPort;
					}
				}
			}
		}
		
		return new InetSocketAddress(hostNPort, port);
	}
	
    /**
     * Reads a string value by calling methods found through reflection on the system Preferences
     * class. Any exception, including a missing method, gives null.
     */
    public static String getValueFromRegistry(String RootNode, String key)
	   {
		   String value = null;
		   
		   try
		   {
				Preferences pref = Preferences.systemRoot();
				Class clsPref = pref.getClass();
				Method closeMethod = null;
				Method queryMethod = null;
				Method openMethod = null;
				Integer openKey = new Integer(-1);
				byte[] queryValue = null;
				
				if (clsPref != null) 
				{
					// Java 1.4.1 declares a two-argument openKey; other versions are searched for
					// the three-argument form.
					if(System.getProperty(JAVA_VERSION_PROPERTY).startsWith(JAVA_1_4_1))
					{
						openMethod = 
							clsPref.getDeclaredMethod(
							"openKey", new Class[] {byte[].class, int.class});
					}
					else
					{
						openMethod = findMethod(clsPref, "openKey(byte[],int,int)");
					}
					
					if(openMethod != null)
					{
						// Lets invoke reach methods that are not public.
						openMethod.setAccessible(true);
						closeMethod = findMethod(clsPref, "closeKey(int)");
						if(closeMethod != null)
							closeMethod.setAccessible(true);
						queryMethod = 
							findMethod(clsPref, "WindowsRegQueryValueEx(int,byte[])");
						if(queryMethod != null)
							queryMethod.setAccessible(true);
						
						if(System.getProperty(JAVA_VERSION_PROPERTY).startsWith(JAVA_1_4_1))
						{
							openKey = (Integer)openMethod.invoke(
										pref, new Object[] {toNullTerminatedBytes(RootNode), ACCESS_FLAGS});
						}
						else
						{
							openKey = (Integer)openMethod.invoke(
										pref, new Object[] {toNullTerminatedBytes(RootNode), ACCESS_FLAGS, ACCESS_FLAGS});
						}
					}
					
					// If openKey was not found, the query still runs with the handle -1.
					if(queryMethod != null)
					{
						queryValue = (byte[])queryMethod.invoke(pref, new Object[] {openKey, toNullTerminatedBytes(key)});
					}
					
					if(queryValue != null)
					{
						// Decoded with the platform default charset. Trim removes NUL characters
						// at either end as well as spaces, because they fall below U+0020.
						value = new String(queryValue).trim();
					}
					else
					{
						value = null;
					}
	
					if(closeMethod != null)
					{
						closeMethod.invoke(Preferences.systemRoot(), new Object[] {openKey});
					}
			   	}
		   }
		   catch (Exception e)
		   {
			   // Covers all reflection failures, such as on platforms where these methods do not
			   // exist.
			   value = null;
		   }
		   return value;
	   	}
	   
	   /**
	    * Builds a zero-terminated byte array and keeps only the low 8 bits of each char, so "ab"
	    * becomes {0x61, 0x62, 0}. Null gives null.
	    */
	   private static byte[] toNullTerminatedBytes(String str) 
	   {
		   
		    byte[] result = null;
		  
		    if(str != null)
		    {
			    result = new byte[str.length() + 1];
		
			    for (int i = 0; i < str.length(); i++) 
				    {
		            result[i] = (byte) str.charAt(i);
				    }
			    result[str.length()] = 0;  // null terminator
		    }
		    
		    return result;
	   	}
	   	
	   	public static int resolveSetting(){
			String fipsSetting = null;
	   		int iReturn = Fips140Mode.FIPS140_COMPAT;
			// Java versions starting with "1.4" read a system property of this name; others read
			// the environment variable.
			if(System.getProperty(JAVA_VERSION_PROPERTY) != null && System.getProperty(JAVA_VERSION_PROPERTY).startsWith(JAVA_1_4)) {
				fipsSetting = System.getProperty(FIPS140_MODE_ENV);
				}
			else{
				fipsSetting = System.getenv(FIPS140_MODE_ENV);
			}
			// Uses an exact, case-sensitive match. An unset or unrecognised value gives 1, the
			// same default that setFipsMode uses.
			if( FIPS_MODE_MIGRATE.equals(fipsSetting) ) {
				iReturn = Fips140Mode.FIPS140_MIGRATE;
				}
			else if( FIPS_MODE_FIPSONLY.equals(fipsSetting) ) {
				iReturn = Fips140Mode.FIPS140_ONLY;
				}
			return iReturn;
		}

		/**
		 * Matches on the end of Method.toString(), such as "openKey(byte[],int,int)". Only methods
		 * declared on clz itself are searched. If several match, the last one found wins; if none
		 * match, the result is null.
		 */
		public static Method findMethod(Class clz, String methodID)
	   	{
			Method returnMethod = null;
			Method methods[] = clz.getDeclaredMethods();
			
			for(int i = 0; i < methods.length; i++)
			{
				if(methods[i].toString().endsWith(methodID))
				{
					returnMethod = methods[i];
				}
			}
			return returnMethod;
	   }
}
