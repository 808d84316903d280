/*
 * Holds the settings an agent uses to reach its servers and turns a server description into a list
 * of ServerCluster objects. The public constructors all funnel into the protected one:
 * string-typed numbers go through convertParamToInt/convertParamToLong first, and the setters
 * reject a non-positive max or timeout. The cluster list is then built from either a
 * separator-delimited string (parseUnparsedClusters) or a list of server-name lists
 * (parseClusterList). Both paths call addClusterFromString or addClusterFromList, which create,
 * initialize and fill a ServerCluster and pass this config to each added server. The parsers read
 * failover and failoverThreshold, so those fields must be set before parsing.
 */
package com.ca.siteminder.sdk.agentapi.connection;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.SmAgentApiException;
import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.config.SmConfigFile;
import com.ca.siteminder.sdk.agentapi.resources.SmConnectionMessages;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

public class ConnectionConfig 
	implements SmAgentApiConstants
{
    
    /**
     * Values meant for cryptoOpMode; this class only stores and returns the mode, which starts as
     * CRYPTO_OP_UNSET.
     */
    public static final int CRYPTO_OP_UNSET = 0;
    public static final int CRYPTO_OP_COMPAT = 1;
    public static final int CRYPTO_OP_MIGRATE_F1402 = 2;
    public static final int CRYPTO_OP_F1402 = 3;
    public static final int CRYPTO_OP_F1402MD5 = 4;

    /**
     * Used as the log tag for every message here, and also as the method name in the constructor's
     * log line.
     */
    private static final String CLASS_NAME = "SmInitDef";
    private static final String MESSAGES_CLASSNAME = SmConnectionMessages.getName();
	/**
	 * Loaded once when the class loads; it supplies the M_FAILED_TO_ADD_SERVERS text thrown when
	 * no cluster or server could be added.
	 */
	private static ResourceBundle messages = ResourceBundle.getBundle(MESSAGES_CLASSNAME);

	public static final int DEFAULT_AGENT_PORT = 44442;
	/**
	 * These defaults apply only when a string-typed constructor gets null for the matching
	 * parameter.
	 */
	public static final int DEFAULT_CONNECTION_MAX = 2;
	public static final int DEFAULT_CONNECTION_MIN = 2;
	public static final int DEFAULT_CONNECTION_STEP = 2;
	public static final int DEFAULT_CONNECTION_TIMEOUT = 60;
	private static final String OPEN_BRACKET = "[";
	private static final String CLOSE_BRACKET = "]";
	private static final String CLOSE_BRACKET_COLON = CLOSE_BRACKET + ":";

	/**
	 * Character 3 splits the unparsed string into clusters and the comma splits a cluster into
	 * servers, so "hostA,hostB" + (char)3 + "hostC" gives two clusters, the first with two
	 * servers. Both strings are passed to String.split and so are read as regular expressions.
	 */
	public static String CLUSTER_SEPARATOR = String.valueOf((char)3);
	public static String SERVER_SEPARATOR = ",";
    
    private SmConfigFile configFile; 
    /**
     * Filled only by addClusterFromString and addClusterFromList; getClusters hands out this same
     * list.
     */
    private List<ServerCluster> clusters = new java.util.ArrayList<ServerCluster>();
    /**
     * Set only on the string path; it stays null when the config is built from a list, and
     * toString prints it either way.
     */
    private String unparsedClusters;
    private String m_hostName;
    private String m_sharedSecret;
    private int maxConnections;
    private int minConnections;
    private int connectionStep;
    private long timeout;
    private boolean failover;
    private int failoverThreshold;
    private List attributes;
    private int cryptoOpMode = CRYPTO_OP_UNSET;

    /**
     * A null numeric string takes its default; a non-numeric one throws
     * SmAgentApiNotInitializedException wrapping the NumberFormatException before any field is
     * set.
     */
    public ConnectionConfig(SmConfigFile config, String unparsedClusters, String serverName, String sharedSecret,
            String maxConnections, String minConnections, String connectionStep,
            String timeout, boolean failover, int failoverThreshold, List attributes)
            throws SmAgentApiNotInitializedException
    {
        this(config, null, unparsedClusters, serverName, sharedSecret,  
            convertParamToInt(maxConnections, "ConnectionMax", DEFAULT_CONNECTION_MAX), 
            convertParamToInt(minConnections, "ConnectionMin", DEFAULT_CONNECTION_MIN),
            convertParamToInt(connectionStep, "ConnectionStep", DEFAULT_CONNECTION_STEP),
            convertParamToLong(timeout, "ConnectionTimeout", DEFAULT_CONNECTION_TIMEOUT),
            failover, failoverThreshold, attributes);
    }

    /**
     * Same as the string-typed form but with numbers already parsed; a null cluster list makes the
     * unparsed string the source.
     */
    public ConnectionConfig(SmConfigFile config, String unparsedClusters, String serverName, String sharedSecret,
            int maxConnections, int minConnections, int connectionStep,
            long timeout, boolean failover, int failoverThreshold, List attributes)
            throws SmAgentApiNotInitializedException
    {
        this(config, null, unparsedClusters, serverName, sharedSecret, maxConnections, minConnections, connectionStep, timeout, failover, failoverThreshold, attributes);
    }

    /**
     * Passes a null unparsed string so the protected constructor takes the list path.
     */
    public ConnectionConfig(SmConfigFile config, List clusters, String serverName, String sharedSecret,
            String maxConnections, String minConnections, String connectionStep,
            String timeout, boolean failover, int failoverThreshold, List attributes)
            throws SmAgentApiNotInitializedException
    {
        this(config, clusters, null, serverName, sharedSecret,  
            convertParamToInt(maxConnections, "ConnectionMax", DEFAULT_CONNECTION_MAX), 
            convertParamToInt(minConnections, "ConnectionMin", DEFAULT_CONNECTION_MIN),
            convertParamToInt(connectionStep, "ConnectionStep", DEFAULT_CONNECTION_STEP),
            convertParamToLong(timeout, "ConnectionTimeout", DEFAULT_CONNECTION_TIMEOUT),
            failover, failoverThreshold, attributes);
    }

    public ConnectionConfig(SmConfigFile config, List clusters, String serverName, String sharedSecret,
            int maxConnections, int minConnections, int connectionStep,
            long timeout, boolean failover, int failoverThreshold, List attributes)
            throws SmAgentApiNotInitializedException
    {
        this(config, clusters, null, serverName, sharedSecret, maxConnections, minConnections, connectionStep, timeout, failover, failoverThreshold, attributes);
    }

    /**
     * Field order matters: the setters can throw before any parsing starts, and failover and
     * failoverThreshold are assigned before the parse call because the parsers read them. If both
     * sources are null, parseClusterList returns early and the config ends up with no clusters and
     * no exception.
     */
    protected  ConnectionConfig(SmConfigFile config, List clusters, 
                                String unparsedClusters, String serverName, String sharedSecret, 
                                int maxConnections, int minConnections, int connectionStep, 
                                long timeout, boolean failover, int failoverThreshold,
                                List attributes)
    throws SmAgentApiNotInitializedException
    {
        String methodName = CLASS_NAME;

        Util.display(5, CLASS_NAME, methodName, "Started SmInitDef");
        this.configFile = config;
        this.m_hostName = serverName;
        this.m_sharedSecret = sharedSecret;
        this.setMaxConnections(maxConnections);
        this.setMinConnections(minConnections);
        this.setConnectionStep(connectionStep);
        this.setTimeout(timeout);
        this.failover = failover;
        this.failoverThreshold = failoverThreshold;
        this.attributes = attributes;
 		// A non-null unparsed string always wins. The public constructors always pass exactly one
 		// of the two sources as null.
 		if (unparsedClusters == null) {
			this.parseClusterList(clusters);
		} else {
			this.parseUnparsedClusters(unparsedClusters);
		}
    }

	/**
	 * Splits the string into clusters, then servers, and throws SmAgentApiNotInitializedException
	 * if nothing could be added. The raw string is kept before the emptiness check so toString can
	 * show it even when it is blank.
	 */
	protected void parseUnparsedClusters(String unparsedClusters) throws SmAgentApiNotInitializedException
	{
		String methodName = "parseClusters";

		if (Util.isLogEnabled()) {
			Util.display(5, CLASS_NAME, methodName, "Started parseClusters w/unparsed name (policyserver): " + unparsedClusters);
		}
		this.unparsedClusters = unparsedClusters;

		// A null or blank string is logged and accepted, which leaves the cluster list empty.
		if ((unparsedClusters == null) || (unparsedClusters.trim().length() == 0)) {
			Util.display(2, CLASS_NAME, methodName, "Doing no work - recieved no or empty unparsed cluster string");
			return;
		}
		
		String clusters[] = unparsedClusters.split(CLUSTER_SEPARATOR);
		// With only one cluster, the failover flag decides how its servers are grouped.
		if (clusters.length == 1) {
			// if we have only one cluster, we could be in one of two modes...
			if (failover == false) {
				// Without failover the whole segment becomes one cluster; a cluster with no usable
				// server fails the whole call.
				if (!addClusterFromString(clusters[0])) {
					throw new SmAgentApiNotInitializedException(messages.getString("M_FAILED_TO_ADD_SERVERS"));
				}
				return;
			}
			// in failover mode every server of the single cluster becomes a cluster of its own
			boolean failed_to_add_server = true;
			// "hostA,hostB" becomes two single-server clusters here; the call fails only if every
			// one of them fails.
			String servers[] = clusters[0].split(SERVER_SEPARATOR);
			for (int i = 0; i < servers.length; i++) {
				if (addClusterFromString(servers[i])) {
					failed_to_add_server = false;
				}
			}
			if (failed_to_add_server) {
				throw new SmAgentApiNotInitializedException(messages.getString("M_FAILED_TO_ADD_SERVERS"));
			}
			return;
		}
		// With several clusters each segment becomes one cluster, whatever the failover flag. The
		// call throws only when none of them could be added, so partial failures are only logged.
		boolean failed_to_add_cluster = true;
		for (int i = 0; i < clusters.length; i++) {
			if (addClusterFromString(clusters[i])) {
				failed_to_add_cluster = false;
			}
		}
		if (failed_to_add_cluster) {
			throw new SmAgentApiNotInitializedException(messages.getString("M_FAILED_TO_ADD_SERVERS"));
		}
	}

    /**
     * Expects a list whose entries are lists of server-name strings. Non-list and null entries are
     * logged and skipped, a null or empty outer list returns quietly, and an exception is thrown
     * only if no cluster was added.
     */
    protected void parseClusterList(List oldClusters) throws SmAgentApiNotInitializedException
    {
        String methodName = "parseClusters-clusters";

        Util.display(5, CLASS_NAME, methodName, "Started parseClusters w/cluster list");

        if ((oldClusters == null) || (oldClusters.size() == 0)) {
            Util.display(2, CLASS_NAME, methodName, "Doing no work - recieved no or empty cluster list");
            return;
        }

        boolean failed_to_add_cluster = true;

        for (int i = 0; i < oldClusters.size(); ++i) {
            List oldServers = null;
            try {
                oldServers = (List)oldClusters.get(i);
            } catch (ClassCastException e) {
                if (Util.isLogEnabled()) {
                    Util.display(2, CLASS_NAME, methodName, "Server list contains wrong type: " + e);
                }
                continue;
            }
            if (oldServers != null) {
                if (Util.isLogEnabled()) {
                    Util.display(5, CLASS_NAME, methodName, "Adding to cluster server = " + oldServers);
                }
				if (addClusterFromList(oldServers)) {
					failed_to_add_cluster = false;
				}
            } else {
                Util.display(3, CLASS_NAME, methodName, "Attempt to add null serverList to cluster");
            }
        }

		if (failed_to_add_cluster) {
			throw new SmAgentApiNotInitializedException(messages.getString("M_FAILED_TO_ADD_SERVERS"));
		}
	}

	/**
	 * Returns true only if the cluster was added with at least one server. Initialization gets the
	 * server count and failoverThreshold; an initialization failure marks the cluster FAILED and
	 * drops it. A server that addServer rejects is logged and skipped.
	 */
	protected boolean addClusterFromString(String cluster)
	{
		String methodName = "addCluster-String serverList";

		Util.display(5, CLASS_NAME, methodName, "Started addCluster- String serverList");	
		ServerCluster newCluster = new ServerCluster();

		String servers[] = cluster.split(SERVER_SEPARATOR);
		try {
		    newCluster.initialize(servers.length, this.failoverThreshold);
			// The state moves to DISABLED only if the cluster is still in INIT.
			newCluster.compareAndSetState(ServerCluster.STATE_INIT, ServerCluster.STATE_DISABLED);
		} catch (SmAgentApiConnectionException sace) {
			if (Util.isLogEnabled()) {
				Util.display(2, CLASS_NAME, methodName, "Failed to initialize cluster for config = " + cluster + ": " + sace);
			}
			newCluster.compareAndSetState(ServerCluster.STATE_INIT, ServerCluster.STATE_FAILED);
			return false;
		}

		// now add each server of this cluster
		int addedServers = 0;
		for (int i = 0; i < servers.length; i++) {
			String serverString = servers[i];
			java.net.InetSocketAddress serverAddress = getServerAddress(serverString);
			try {
				newCluster.addServer(serverAddress, this, 1536);
				addedServers++;
			} catch (SmAgentApiConnectionException smce) {
			    if (Util.isLogEnabled()) {
			        Util.display(3, CLASS_NAME, methodName, "Failed to add cluster server (ignoring) " + servers[i] + ": " + smce);
                }
			}
		}

		//add the cluster
		if (addedServers > 0) {
			clusters.add(newCluster);
			return true;
		}
		return false;
	}
			
    /**
     * Works like addClusterFromString but reads server names from a list. Null and non-String
     * entries are skipped with a log message and are not counted toward addedServers.
     */
    protected boolean addClusterFromList(List serverList)
    {
        String methodName = "addCluster-List serverList";
        if (serverList == null) {
			Util.display(3, CLASS_NAME, methodName, "Ignoring attempt to add a null cluster");
			return false;
        }

        ServerCluster newCluster = new ServerCluster();
        int addedServers = 0;
        try {
            // The size passed includes any null or wrong-type entries that the loop below will
            // skip.
            newCluster.initialize(serverList.size(), this.failoverThreshold);
			newCluster.compareAndSetState(ServerCluster.STATE_INIT, ServerCluster.STATE_DISABLED);
        } catch (SmAgentApiConnectionException sace) {
            Util.display(2, CLASS_NAME, methodName, "Failed to init cluster");
			newCluster.compareAndSetState(ServerCluster.STATE_INIT, ServerCluster.STATE_FAILED);
            return false;
        }

        for (int j = 0; j < serverList.size(); ++j) {
            String serverName = null;
            try {
                serverName = (String)serverList.get(j);
            } catch (ClassCastException e) {
                if (Util.isLogEnabled()) {
                    Util.display(2, CLASS_NAME, methodName, "Server list contains wrong type: " + e);
                }
                continue;
            }
            if (serverName != null) {
                java.net.InetSocketAddress ia = getServerAddress(serverName);
                try {
                    if (Util.isLogEnabled()) {
                        Util.display(5, CLASS_NAME, methodName, "Adding to cluster server = " + serverName);
                    }
                    newCluster.addServer(ia, this, 1536);
                    addedServers++;
                } catch (SmAgentApiConnectionException sace) {
                    if (Util.isLogEnabled()) {
                        Util.display(2, CLASS_NAME, methodName, "Failed to add server to cluster - IP = " + ia.getHostName());
                    }
                }
            } else {
                Util.display(3, CLASS_NAME, methodName, "Attempt to add null server to cluster");
            }
        }
        // The cluster is kept only if at least one server was added; an all-invalid list returns
        // false.
        if (addedServers > 0) {
            clusters.add(newCluster);
			return true;
        }
		return false;
    }

    public SmConfigFile getConfigFile()
    {
        return configFile;
    }

    public void setConfigFile(SmConfigFile instanceOfConfigFile)
    {
        configFile = instanceOfConfigFile;
    }

    /**
     * Returns the internal list itself, so changes made by callers affect this config.
     */
    public List<ServerCluster> getClusters() {
        return clusters;
    }

    public String getHostName()
    {
        return m_hostName;
    }

    /**
     * Returns the real value; only toString masks it.
     */
    public String getSharedSecret()
    {
        return m_sharedSecret;
    }

    public void setSharedSecret(String secret)
    {
        m_sharedSecret = secret;
    }

    public int getMaxConnections()
    {
        return maxConnections;
    }

    public int getMinConnections()
    {
        return minConnections;
    }

    public int getConnectionStep()
    {
        return connectionStep;
    }

    public long getTimeout()
    {
        return timeout;
    }

    public boolean isFailover()
    {
        return failover;
    }
    
    public int getFailoverThreshold()
    {
        return failoverThreshold;
    }
    
    public List getAttributes()
    {
        return attributes;
    }

    /**
     * Rejects zero or negative values with SmAgentApiNotInitializedException. The min and step
     * setters below store any value without a range check.
     */
    protected void setMaxConnections(int max)
        throws SmAgentApiNotInitializedException
    {
        if (max <= 0)
            throw new SmAgentApiNotInitializedException("Connection max = " + max + " must be > 0");
        else
            maxConnections = max;
    }

    protected void setMinConnections(int min)
        throws SmAgentApiNotInitializedException
    {
        minConnections = min;
    }

    protected void setConnectionStep(int step)
        throws SmAgentApiNotInitializedException
    {
        connectionStep = step;
    }

    /**
     * Must be positive; the string path defaults to 60 when no value is given.
     */
    protected void setTimeout(long to)
        throws SmAgentApiNotInitializedException
    {
        if (to <= 0L)
            throw new SmAgentApiNotInitializedException("Connection timeout = " + to + " must be > 0");
        else
            timeout = to;
    }

    /**
     * A null string gives dflt, so a null timeout becomes 60, while "30" parses to 30. Any text
     * that Long.parseLong rejects, including text with surrounding spaces, is logged with the
     * parameter name and rethrown as SmAgentApiNotInitializedException.
     */
    private static long convertParamToLong(String longString, String name, long dflt)
        throws SmAgentApiNotInitializedException
    {
        long t = dflt;
        if (longString == null)
            return t;
        try {
            t = Long.parseLong(longString);
        } catch (NumberFormatException e) {
            if (Util.isLogEnabled()) {
                Util.display(2, CLASS_NAME, "convertParamToLong", "Invalid number format for param = " + name);
            }
            throw new SmAgentApiNotInitializedException(e);
        }
        return t;
    }

    /**
     * Same contract as convertParamToLong for int values: null gives the default and bad text
     * throws.
     */
    private static int convertParamToInt(String intString, String name, int dflt)
        throws SmAgentApiNotInitializedException
    {
        int t = dflt;
        if (intString == null)
            return t;
        try {
            t = Integer.parseInt(intString);
        } catch (NumberFormatException e) {
            if (Util.isLogEnabled()) {
                Util.display(2, CLASS_NAME, "convertParamToInt", "Invalid number format for param = " + name);
            }
            throw new SmAgentApiNotInitializedException(e);
        }
        return t;
    }

    /**
     * Delegates to Util.parseHostNPort; when that throws SmAgentApiException, the failure is
     * logged and null is returned.
     */
    private java.net.InetSocketAddress getServerAddress(String serverName)
    {
        try {
            java.net.InetSocketAddress ia = Util.parseHostNPort(serverName);
            return ia;
        } catch (SmAgentApiException saae) {
            if (Util.isLogEnabled()) {
                Util.display(2, CLASS_NAME, "getServerAddress", "Exception caught during parsing");
            }
        }
        return null;
    }

    /**
     * Leaves out the attributes, cluster objects and crypto mode. The shared secret prints as
     * asterisks when set and as null when unset.
     */
    public String toString()
    {
        StringBuffer c = new StringBuffer();

        c.append("hostName=" + m_hostName);
        c.append(", unparsedClusterList=" + unparsedClusters);
        c.append(", connectionMax=" + maxConnections);
        c.append(", connectionMin=" + minConnections);
        c.append(", connectionStep=" + connectionStep);
        c.append(", timeout=" + timeout);
        c.append(", failover=" + failover);
        c.append(", failoverThreshold=" + failoverThreshold);
        c.append(", sharedSecret=" + (m_sharedSecret == null ? null : "********"));
        return c.toString();
    }
    
    /**
     * Stored as given, without checking it against the CRYPTO_OP_* values.
     */
    public void setCryptoOpMode( int cryptoOpMode )
    {
    	this.cryptoOpMode = cryptoOpMode;
    }

    public int getCryptoOpMode()
    {
    	return this.cryptoOpMode;
    }

}
