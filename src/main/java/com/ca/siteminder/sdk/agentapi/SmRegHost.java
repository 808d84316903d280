/*
 * Registers a host with a policy server and writes the resulting host configuration file, either
 * online or offline. The command-line entry point parses flags into an instance's fields, rejects
 * conflicting combinations, and then picks a path. With no shared secret it calls register, which
 * validates fields, opens a tunnel connection, logs in as an administrator, asks the server to
 * register the host and finally writes the file. With a shared secret it calls registerFile
 * directly and never contacts the server. Both server commands go out as newline-separated
 * <key=value> lines through a tunnel service, and replies are parsed in the same format, while the
 * process-wide FIPS mode object is set first and read again when connecting and when writing the
 * file.
 */
package com.ca.siteminder.sdk.agentapi;

import com.ca.siteminder.sdk.agentapi.config.SmConfigException;
import com.ca.siteminder.sdk.agentapi.config.SmConfigFile;
import com.ca.siteminder.sdk.agentapi.connection.ConnectionConfig;
import com.ca.siteminder.sdk.agentapi.resources.SmRegHostMessages;
import com.ca.siteminder.sdk.agentapi.services.TunnelRequest;
import com.ca.siteminder.sdk.agentapi.services.TunnelResponse;
import com.talbevel.util.Fips140Mode;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

public class SmRegHost implements SmAgentApiConstants
{
    private static final String CLASS_NAME = "SmRegHost";
    private static final String MESSAGES_CLASSNAME = SmRegHostMessages.getName();

    private static ResourceBundle messages = ResourceBundle.getBundle(MESSAGES_CLASSNAME);

    /**
     * Serves both as the exit status of main and as the status code of every SmAgentApiException
     * thrown in this class.
     */
    private static final int failureExitCode = -1;
    private static final int successExitCode = 0;

    /**
     * login and registerHostWithServer compare the first reply line with this string using equals,
     * so any difference, including extra whitespace, makes the reply count as a failure.
     */
    private static String statusHeader = "<status=16>";

	private static String tunnelServiceName = "smtransactems2";
	private static String executeCommandName = "SmExecuteCommand";
    private static String commandKey = "command";
    private static String loginCommand = "login";
    private static String registerHostCommand = "smregisterhost";
    private static String paramsKey = "params";
    private static String userKey = "user";
    private static String passwordKey = "password";
    private static String hostNameKey = "name";
    private static String hostConfigKey = "hostconfobj";

    private static String ipAddressKey = "ipaddress";
    private static String rolloverKey = "rolloverenabled";
    private static String containerKey = "iscontainer";
    private static String overwriteKey = "overwritehost";
    private static String fetchKey = "fetch";
    private static String sessionSpecKey = "sessionspec";
    private static String secretKey = "secret";
    private static String messageKey = "message";

    /**
     * Passed to ConnectionConfig in init as the agent name and agent secret; the same text serves
     * for both.
     */
    private static String tunnelAgentName = "SMTUNNEL";
    private static String tunnelSecret = "SMTUNNEL";


    /**
     * Used both as the connection timeout in init and as the request timeout written by
     * registerFile, so changing it affects both.
     */
    private static int timeoutSeconds = 60;

    private static final String dash = "-";
    private static final String comma = ",";
    private static final String openAngle = "<";
    private static final String equalsSign = "=";
    private static final String closeAngle = ">";
    private static final String newline = "\n";

    /**
     * Appended to the configuration file name for the backup, so SmHost.conf is moved to
     * SmHost.conf.bk.
     */
    private static String backupSuffix = ".bk";

    /**
     * Created by init and released by close; while it is null, login and registerHostWithServer
     * return false.
     */
    private AgentApiCore connection = null;
    private String address = null;
    /**
     * Default target file, used when no -f flag is given.
     */
    private String filename = "SmHost.conf";
    private String adminName = null;
    private String adminPassword = null;
    private String m_hostName = null;
    private String m_hostConfigObject = null;
    private String m_sharedSecret = null;
    /**
     * Filled from the message line of a successful login reply and required by
     * registerHostWithServer; set to null after any failed login.
     */
    private String sessionSpec = null;
    private boolean rollover = false;
    private boolean overwriteHost = false;
    private boolean container = false;
    private boolean fetch = false;

    public SmRegHost()
    {
    }

    /**
     * Leaves the shared secret null, so this instance suits register, which takes the secret from
     * the server reply.
     */
    public SmRegHost(String address, String filename,
					 String hostName, String hostConfigObject,
    	             String adminName, String adminPassword,
    	             boolean rollover, boolean overwritehost)
    {
        this.address = address;
        this.filename = filename;
        this.m_hostName = hostName;
        this.m_hostConfigObject = hostConfigObject;
        this.adminName = adminName;
        this.adminPassword = adminPassword;
        this.rollover = rollover;
    	this.overwriteHost = overwritehost;
    }

    public SmRegHost(String address, String filename,
					 String hostName, String hostConfigObject,
    	             String adminName, String adminPassword,
    	             boolean rollover, boolean overwritehost,
    	             boolean isContainer, boolean isFetch)
    {
        this.address = address;
        this.filename = filename;
        this.m_hostName = hostName;
        this.m_hostConfigObject = hostConfigObject;
        this.adminName = adminName;
        this.adminPassword = adminPassword;
        this.rollover = rollover;
    	this.overwriteHost = overwritehost;
    	this.container = isContainer;
    	this.fetch=isFetch;
    }

    /**
     * Leaves the admin credentials null, so register would stop at the user name check; only
     * registerFile can succeed with this instance.
     */
    public SmRegHost(String address, String filename,
					 String hostName, String hostConfigObject,
    	             String sharedSecret)
    {
        this.address = address;
        this.filename = filename;
        this.m_hostName = hostName;
        this.m_hostConfigObject = hostConfigObject;
        this.m_sharedSecret = sharedSecret;

    }

    public String getAddress()
    {
    	return address;
    }

    public String getFilename()
    {
    	return filename;
    }

    public String getHostName()
    {
    	return m_hostName;
    }

    public String getHostConfigObject()
    {
    	return m_hostConfigObject;
    }

    public String getAdminName()
    {
    	return adminName;
    }

    public String getAdminPassword()
    {
    	return adminPassword;
    }

    public String getSharedSecret()
    {
    	return m_sharedSecret;
    }

    public boolean canRollover()
    {
    	return rollover;
    }

    public boolean canOverwriteHost()
    {
    	return overwriteHost;
    }

    public boolean IsContainer()
    {
    	return container;
    }

    public boolean canFetch()
    {
    	return fetch;
    }

    public static void main(String[] args) throws SmAgentApiException
    {
    		   	
    	// Set FIPS mode by default
    	Fips140Mode fm = Fips140Mode.getFips140ModeObject();
        // Default mode from Util.resolveSetting; a later -cf flag in the argument loop overrides
        // it.
        fm.setMode(Util.resolveSetting());

    	SmRegHost hostReg = new SmRegHost();

        // With no arguments, usage is printed and the process exits with -1 before any parsing.
        if ((args == null) || (args.length == 0))
        {
            hostReg.printUsage();
            System.exit(failureExitCode);
        }

        // Value-taking flags advance i past their value; if such a flag is the last argument, the
        // field keeps its prior value. Flags are matched exactly, so -f, -fetch, -c and -cf never
        // collide, and unknown arguments are ignored.
        for (int i = 0; i < args.length; i++)
        {
            if (dash.concat("i").equals(args[i]))
            {
                if (++i < args.length)
                {
                    hostReg.address = args[i].trim();
                }
            }
            else if (dash.concat("f").equals(args[i]))
            {
                if (++i < args.length)
                {
                    hostReg.filename = args[i].trim();
                }
            }
            else if (dash.concat("u").equals(args[i]))
            {
                if (++i < args.length)
                {
                    // User name and password are not trimmed, unlike the address and names, so
                    // surrounding spaces are sent to the server as typed.
                    hostReg.adminName = args[i];
                }
            }
            else if (dash.concat("p").equals(args[i]))
            {
                if (++i < args.length)
                {
                    hostReg.adminPassword = args[i];
                }
            }
            else if (dash.concat("hn").equals(args[i]))
            {
                if (++i < args.length)
                {
                    hostReg.m_hostName = args[i].trim();
                }
            }
            else if (dash.concat("hc").equals(args[i]))
            {
                if (++i < args.length)
                {
                    hostReg.m_hostConfigObject = args[i].trim();
                }
            }
            else if (dash.concat("sh").equals(args[i]))
            {
                if (++i < args.length)
                {
                    hostReg.m_sharedSecret = args[i];
                }
            }

            else if (dash.concat("rs").equals(args[i]))
            {
                hostReg.rollover = true;
            }
            else if (dash.concat("o").equals(args[i]))
            {
                hostReg.overwriteHost = true;
            }
            else if (dash.concat("c").equals(args[i]))
            {
                hostReg.container = true;
            }
            else if (dash.concat("cf").equals(args[i]))
            {
               	// temp stays null when -cf has no following value, which lands in the else branch
               	// below, printing an error and falling back to COMPAT.
               	String temp=null;
            	if (++i < args.length)
                {
                    temp = args[i].trim();
                }
            	if ("COMPAT".equals(temp)) {
                	fm.setMode(Fips140Mode.FIPS140_COMPAT);
                } else if ("MIGRATE".equals(temp)) {
                	fm.setMode(Fips140Mode.FIPS140_MIGRATE);
                } else if ("ONLY".equals(temp)) {
                	fm.setMode(Fips140Mode.FIPS140_ONLY);
                } else {
                	System.err.println(messages.getString("M_INVALID_FIPSMODE") + " " + temp);
                	
                	fm.setMode(Fips140Mode.FIPS140_COMPAT);
                }
            }

            else if (dash.concat("fetch").equals(args[i]))
            {
                hostReg.fetch = true;
            }

        }

        // If the format cannot be set, only a message is printed and registration still goes
        // ahead.
        if (fm.wantFips())
        {
        	try {
        		sharedSecret.setFormat("{AES}");
        	} catch (SmConfigException e) {
        		System.err.println(messages.getString("M_FAILED_SHSECRET_FIPSMODE"));
        	}        	
        }
        
        // A supplied shared secret selects the offline path, where no server request carries the
        // rollover flag, so the combination is refused before any file is touched.
        if ((hostReg.rollover) && (hostReg.m_sharedSecret!= null) && (hostReg.m_sharedSecret.length()>0))
        {
            System.err.println(messages.getString("M_CANNOT_ROLLOVER"));
            System.exit(failureExitCode);
        	
        }

        // The fetch flag likewise travels only in the server request, so it cannot be combined
        // with a supplied secret.
        if ((hostReg.fetch) && (hostReg.m_sharedSecret!=null) && (hostReg.m_sharedSecret.length()>0))
        {
            System.err.println(messages.getString("M_CANNOT_OFFLINE_FETCH"));
            System.exit(failureExitCode);
    
        }

        // Fetch together with overwrite is refused on either path.
        if ((hostReg.fetch) && (hostReg.overwriteHost==true))
        {
            System.err.println(messages.getString("M_CANNOT_OVERRIDE_FETCH"));
            System.exit(failureExitCode);
    
        }

        // Becomes 0 only if the chosen registration path returns without throwing.
        int exitCode = failureExitCode; // Assume failure
        try
        {
        	// An empty or missing secret selects the online path; register calls registerFile
        	// itself at the end.
        	if ((hostReg.m_sharedSecret==null) || (hostReg.m_sharedSecret.length()==0))
            {
            	hostReg.register();
            }
            else
            {
            	hostReg.registerFile();
            }

            System.out.println(messages.getString("M_SUCCESS"));
            exitCode = successExitCode;
        }
        catch (Exception e)
        {
            // Any exception, not only SmAgentApiException, is reported as a failure, and close
            // runs in the finally block either way.
            System.err.println(e.getMessage());
            System.err.println(messages.getString("M_FAILURE"));
        }
        finally { hostReg.close(); }

        System.exit(exitCode);
    }

    /**
     * The first empty field found decides the error message. Each later step needs the one before
     * it: login needs the connection from init, and registerHostWithServer needs the session spec
     * from login and supplies the host name and shared secret that registerFile writes.
     */
    public void register() throws SmAgentApiException
    {
        if ((address == null) || (address.length() == 0))
        {
            throw new SmAgentApiException(failureExitCode, messages.getString("M_INVALID_ADDRESS"));
        }

        if ((filename == null) || (filename.length() == 0))
        {
            throw new SmAgentApiException(failureExitCode, messages.getString("M_INVALID_FILENAME"));
        }

        if ((m_hostName == null) || (m_hostName.length() == 0))
        {
            throw new SmAgentApiException(failureExitCode, messages.getString("M_INVALID_HOSTNAME"));
        }

        if ((m_hostConfigObject == null) || (m_hostConfigObject.length() == 0))
        {
            throw new SmAgentApiException(failureExitCode, messages.getString("M_INVALID_HOSTCONFIG"));
        }

        if ((adminName == null) || (adminName.length() == 0))
        {
            throw new SmAgentApiException(failureExitCode, messages.getString("M_INVALID_USERNAME"));
        }

        if ((adminPassword == null) || (adminPassword.length() == 0))
        {
            throw new SmAgentApiException(failureExitCode, messages.getString("M_INVALID_PASSWORD"));
        }

        // init returns false only for an empty address, which is already checked above; anything
        // thrown while connecting propagates to the caller.
        if (!init())
        {
            throw new SmAgentApiException(failureExitCode, messages.getString("M_UNINITIALIZED_CONNECTION"));
        }

    	if (!login())
    	{
            throw new SmAgentApiException(failureExitCode, messages.getString("M_FAILED_LOGIN"));
    	}

    	if (!registerHostWithServer())
    	{
            throw new SmAgentApiException(failureExitCode, messages.getString("M_FAILED_REGISTER_HOST"));
    	}

    	// When reached from main, m_sharedSecret is empty unless the server reply carried a secret
    	// line; without one, registerFile throws the invalid shared secret error here.
    	registerFile();
    }


    /**
     * Repeats the field checks because main also calls it directly, and adds the shared secret
     * check; no admin credentials or connection are needed.
     */
    public void registerFile () throws SmAgentApiException
    {
   	   	
   	
        if ((address == null) || (address.length() == 0))
        {
            throw new SmAgentApiException(failureExitCode, messages.getString("M_INVALID_ADDRESS"));
        }

        if ((filename == null) || (filename.length() == 0))
        {
            throw new SmAgentApiException(failureExitCode, messages.getString("M_INVALID_FILENAME"));
        }

        if ((m_hostName == null) || (m_hostName.length() == 0))
        {
            throw new SmAgentApiException(failureExitCode, messages.getString("M_INVALID_HOSTNAME"));
        }

        if ((m_hostConfigObject == null) || (m_hostConfigObject.length() == 0))
        {
            throw new SmAgentApiException(failureExitCode, messages.getString("M_INVALID_HOSTCONFIG"));
        }

        if ((m_sharedSecret == null) || (m_sharedSecret.length() == 0))
        {
            throw new SmAgentApiException(failureExitCode, messages.getString("M_INVALID_SHARED_SECRET"));
        }


    	// The backup runs before the file is opened, so an existing file is moved aside and the
    	// new one starts empty; if the backup fails, nothing is written.
    	if (!backupExistingFile())
    	{
            throw new SmAgentApiException(failureExitCode, messages.getString("M_FAILED_BACKUP"));
    	}


        SmConfigFile config =
            SmConfigFile.getInstanceChecked(filename, true);

        if (config != null)
        {
        	Object[] msgArgs = new Object[1];
        	msgArgs[0] = filename;

        	// Empty and/or initialize the file
        	config.removeAll();
            // The header is the M_HEADER message with the file name filled into its first
            // placeholder.
            config.addComment(MessageFormat.format(messages.getString("M_HEADER"), msgArgs));
        }

        // Util.parseHostNPort splits the address into host and port, and the host begins the
        // policy server entry.
        InetSocketAddress sockAddr = Util.parseHostNPort(this.address);
        int port = sockAddr.getPort();
        String host = sockAddr.getHostName();

        // Port 44442 expands to the ports 44441, 44442 and 44443; any other port is used for all three
		StringBuffer portList = new StringBuffer();
		// For an address with port 44442 the entry reads host,44441,44442,44443; for port 5000 it
		// reads host,5000,5000,5000.
		portList.append(host);
		if(port == 44442)
		{
			portList.append(comma);
			portList.append(44441);
			portList.append(comma);
			portList.append(44442);
			portList.append(comma);
			portList.append(44443);
		}
		else
		{
			portList.append(comma);
			portList.append(port);
			portList.append(comma);
			portList.append(port);
			portList.append(comma);
			portList.append(port);
		}


		 // Exactly one policy server entry is written, as a one-element list for the multi-value
		 // attribute.
		 List policyServers = new ArrayList();

		 policyServers.add(portList.toString());

        config.setAttribute(hostName,
            m_hostName);
        config.setAttribute(hostConfigObject,
            m_hostConfigObject);
        config.setMultiValueAttribute(policyServer, policyServers);
        config.setAttribute(requestTimeout,
     	    String.valueOf(timeoutSeconds));
        // The secret is stored with the current time in whole seconds, e.g. 3500 ms becomes 3.
        config.setSharedSecret(m_sharedSecret, System.currentTimeMillis()/1000L);


        // Record the current FIPS mode for the host
        Fips140Mode fm= Fips140Mode.getFips140ModeObject();
    	// Any mode other than migrate or FIPS-only, including an unset mode, is written as COMPAT.
    	if (fm.isMigrateMode())
    	{
    		config.setAttribute(fipsMode,
    			"MIGRATE");
    	}
    	else if (fm.isFipsOnlyMode())
    	{
    		config.setAttribute(fipsMode,
    			"ONLY");
    	}
    	else
    	{
    		config.setAttribute(fipsMode,
    			"COMPAT");
    	}
    	
        // write runs before close; an exception from close is caught and dropped, so the method
        // still returns normally once write has succeeded.
        config.write();

        try
        {
            config.close();
        }
        catch (SmConfigException e) { }
    	return;
    }

    /**
     * Builds the connection from the tunnel agent name and secret, the default pool sizes and the
     * shared timeout; the remaining arguments are null, false and 0.
     */
    private boolean init() throws SmAgentApiException {
        if ((address == null) || (address.length() == 0)) { return false; }
        //
        // create connection
        //
        connection = new SmAgentApiImpl();
        ConnectionConfig config = new ConnectionConfig(
            null,
            address,
            tunnelAgentName,
            tunnelSecret,
            ConnectionConfig.DEFAULT_CONNECTION_MAX,
            ConnectionConfig.DEFAULT_CONNECTION_MIN,
            ConnectionConfig.DEFAULT_CONNECTION_STEP,
            timeoutSeconds,
            false,
            0,
            null);

        // Set FIPS mode
        Fips140Mode fm = Fips140Mode.getFips140ModeObject();
    	// setCryptoOpMode is called only when a FIPS mode has been set on the process-wide object.
    	if (!fm.isUnset())
    	{
    		config.setCryptoOpMode(fm.getMode());
    	}
        connection.initWithConnection(config);

        return true;
    }

    /**
     * Sends a login command with the admin credentials and, on success, keeps the reply's message
     * value as the session spec. Returns false with sessionSpec cleared when the connection or
     * credentials are missing or the tunnel call fails, and returns false when the reply's first
     * line is not the status header.
     */
    private boolean login()
        throws SmAgentApiException
    {
        if ((connection == null) ||
            (this.adminName == null) ||
           (this.adminName.length() == 0) ||
             (this.adminPassword == null) ||
            (this.adminPassword.length() == 0))
        {
            this.sessionSpec = null;
            return false;
        }

        try
        	{
        		// For user u and password p the body reads
        		// "<command=login>\n<params=<user=u>\n<password=p>\n>\n", the credential lines
        		// nested inside the params value.
        		StringBuffer paramBuff = new StringBuffer();
        		StringBuffer fullBuff = new StringBuffer();

        		paramBuff.append(formatSetting(userKey, adminName));
        		paramBuff.append(formatSetting(passwordKey, adminPassword));

        		fullBuff.append(formatSetting(commandKey, loginCommand));
        		fullBuff.append(formatSettingBuffer(paramsKey, paramBuff));

        		TunnelRequest req = new TunnelRequest(tunnelServiceName, executeCommandName,
        				null, fullBuff.toString().getBytes("UTF-8"));
        		// Only the request is supplied; the first three tunnel arguments are null.
        		TunnelResponse res = this.connection.tunnel(null, null, null, req);

        		if ((res == null) || (!res.isSuccess()))
        		{
        			this.sessionSpec = null;
        			return false;
        		}


        		Util.display(5, CLASS_NAME, "login", "tunnel service returned succesfully");

        		List tliAttr = res.getResponseAttributes();
        		TliAttribute    attrib;
        		boolean success = false;
        		String message = null;

        		if(tliAttr != null)
        		{
        			Iterator tliIter = tliAttr.iterator();
        			while (tliIter.hasNext()){
        				attrib = (TliAttribute) (tliIter.next());
        				if ((attrib != null) &&  Util.isLogEnabled())
        				{
        					Util.display(5, CLASS_NAME, "login", "got attribute ID: " + attrib.getId());
        				}

        				// Only the first service data attribute with a value is parsed; the break
        				// below ends the scan after it.
        				if ((attrib != null) &&  (attrib.getId()==ATTR_SERVICE_DATA) && (attrib.getValue()!=null))
        				{
        					String resString = new String(attrib.getValue(), "UTF-8");

        					// split always returns at least one element, even for an empty string,
        					// so responseLines[0] can be read.
        					String[] responseLines = resString.split(newline);

        					if (statusHeader.equals(responseLines[0]))
        					{
        						success = true;
        					}

        					// Do not assume lines are returned in the same order
        					for (int k = 1;  k < responseLines.length; k++)
        					{
        						// Lines with no '=' or with '=' at index 0 are skipped. For
        						// "<message=abc>" start is 8, the key is characters 1 to 7,
        						// "message", and the value runs from 9 up to the last character,
        						// "abc".
        						int start = responseLines[k].indexOf(equalsSign);
        						if (start > 0)
        						{
        							String key = responseLines[k].substring(openAngle.length(), start);
        							if (messageKey.equals(key))
        							{
        								// If several message lines appear, the last one wins.
        								message = responseLines[k].substring(start+equalsSign.length(),responseLines[k].length()-closeAngle.length());
        							}
        						}
        					}
        					break;
        				}
        			}
        		}



        		// Got the login status and session spec
        		if (!success)
        		{
        			// On failure the message is printed for the user; on success it becomes the
        			// session spec, which stays null when no message line came back, making
        			// registerHostWithServer return false.
        			this.sessionSpec=null;

        			if (message != null)
        			{
        				System.out.println(message);
        			}
        		}
        		else
        		{
        			this.sessionSpec=message;
        		}

        		return success;
        	}
        catch (UnsupportedEncodingException uee)
        {
            // Wraps the UTF-8 encoding failure in the API's exception type.
            throw new SmAgentApiException(uee);
        }
    }

	/**
	 * Sends the register-host command with the session spec and all four flags; on success it
	 * replaces m_hostName and m_sharedSecret with the values the server returns.
	 */
	private boolean registerHostWithServer()
		throws SmAgentApiException
	{
		if ((connection == null) ||
			(this.address == null) ||
		    (this.address.length() == 0) ||
			(this.m_hostName == null) ||
			(this.m_hostName.length() == 0) ||
			(this.m_hostConfigObject == null) ||
			(this.m_hostConfigObject.length() == 0) ||
			(this.sessionSpec == null) ||
			(this.sessionSpec.length() == 0))
		{
			return false;
		}

		try
		{		StringBuffer paramBuff = new StringBuffer();
		StringBuffer fullBuff = new StringBuffer();

		paramBuff.append(formatSetting(hostNameKey, m_hostName));
		paramBuff.append(formatSetting(hostConfigKey, m_hostConfigObject));

		// Flags are sent as text, e.g. rollover off and overwrite on give <rolloverenabled=false>
		// and <overwritehost=true>.
		paramBuff.append(formatSetting(rolloverKey,new Boolean(this.rollover).toString()));
		paramBuff.append(formatSetting(overwriteKey,new Boolean(this.overwriteHost).toString()));
		paramBuff.append(formatSetting(containerKey,new Boolean(this.container).toString()));
		paramBuff.append(formatSetting(fetchKey,new Boolean(this.fetch).toString()));

		// The session spec line comes before the command line, unlike the login request, which has
		// none.
		fullBuff.append(formatSetting(sessionSpecKey, sessionSpec));
		fullBuff.append(formatSetting(commandKey, registerHostCommand));
		fullBuff.append(formatSettingBuffer(paramsKey, paramBuff));

		TunnelRequest req = new TunnelRequest(tunnelServiceName, executeCommandName,
				null, fullBuff.toString().getBytes("UTF-8"));
		TunnelResponse res = this.connection.tunnel(null, null, null, req);

		if ((res == null) ||
				(!res.isSuccess()))
		{
			return false;
		}

		List tliAttr = res.getResponseAttributes();
		TliAttribute    attrib;
		boolean success = false;
		String message = null;

		if(tliAttr != null)
		{
			Iterator tliIter = tliAttr.iterator();
			while (tliIter.hasNext()){
			attrib = (TliAttribute) (tliIter.next());
			if ((attrib != null) &&  (attrib.getId()==ATTR_SERVICE_DATA) && (attrib.getValue()!=null))
			{
				String resString = new String(attrib.getValue(), "UTF-8");
				String[] responseLines = resString.split(newline);

				// success is fixed by the first line before the loop, so the success tests inside
				// the loop give the same result for every line.
				if (statusHeader.equals(responseLines[0]))
				{
					success = true;
				}

				// Do not assume lines are returned in the same order
				for (int k = 1;  k < responseLines.length; k++)
				{
					int start = responseLines[k].indexOf(equalsSign);
					if (start > 0)
					{
						String key = responseLines[k].substring(openAngle.length(), start);
						// The value is cut for every keyed line; the message branch below computes
						// the same substring again.
						String value = responseLines[k].substring(start+equalsSign.length(),responseLines[k].length()-closeAngle.length());

						// Keep the host name and shared secret returned by the server
						if (success && hostNameKey.equals(key))
						{
							this.m_hostName=value;
						}
						else if (success && secretKey.equals(key))
						{
							this.m_sharedSecret=value;
						}
						else if (messageKey.equals(key))
						{
							message = responseLines[k].substring(start+equalsSign.length(),responseLines[k].length()-closeAngle.length());
						}
					}
				}
				break;
			}
			}
		}

		// The server message is printed only on failure; on success it is discarded.
		if (!success && (message != null))
		{
			System.out.println(message);
		}

		return success;
		}
		catch (UnsupportedEncodingException uee)
		{
			throw new SmAgentApiException(uee);
		}
	}

	/**
	 * Produces one request line, e.g. key user and value u give "<user=u>\n".
	 */
	private static StringBuffer formatSetting(String key, String value)
	{
			return new StringBuffer().append(openAngle).append(key).append(equalsSign).append(value).append(closeAngle).append(newline);
	}

	/**
	 * Same shape with a buffer value, used to nest a block of settings; since each nested line
	 * already ends in a newline, the closing angle lands on a line of its own.
	 */
	private static StringBuffer formatSettingBuffer(String key, StringBuffer value)
	{
			return new StringBuffer().append(openAngle).append(key).append(equalsSign).append(value).append(closeAngle).append(newline);
	}

   /**
    * Returns true when no regular file exists at the target path. An older backup is deleted first
    * so the rename has a free target; a failed delete or rename returns false, and registerFile
    * then aborts.
    */
   private boolean backupExistingFile ()
   {
   	// Back up an existing file of the same name (if it exists)
   	// under the backup suffix
   	File file = new File (this.filename);
   	if ((file.exists()) && (file.isFile()))
   	{
   	   // Remove existing backup file
   	   File fileClean = new File (this.filename+backupSuffix);
   	   if ((fileClean.exists()) &&
   	   	   (fileClean.isFile()))
   	   {
	   	   	   if (!fileClean.delete())
	   		   {
	   	 		   	return false;
	   		   }
   	   }

   	   // Backup existing file
   	  	if (!file.renameTo(fileClean))
		{
   	 		return false;
		}
   	}
   	return true;
   }


    private void printUsage()
    {
    	Object [] args = new Object[1];
    	// Fills the usage message placeholder with this class's fully qualified name.
    	args[0] = getClass().getName();
        System.out.println(MessageFormat.format(messages.getString("M_USAGE"), args));
    }

    /**
     * Close the connection to the policy server.
     *
     * @exception SmAgentApiException if cannot close
     */
    public void close() throws SmAgentApiException {
        // Setting the field to null after closing turns a second call, such as the one from
        // finalize, into a no-op.
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }
    /**
     * Close the connection to the policy server.
     *
     * @exception SmAgentApiException if cannot close
     */
    protected void finalize() throws SmAgentApiException {
        close();
    }

}
