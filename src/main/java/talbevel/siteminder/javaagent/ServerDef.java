package talbevel.siteminder.javaagent;

/**
 * Parameter block for policy server connection information.
 */
public class ServerDef {
    /**
     * Default Constructor
     */
	public ServerDef ()
	{
	}

	/**
	 * Policy server address.
	 */
	public String serverIpAddress;

	/**
	 * Minimum number of connections.
	 */
	public int connectionMin;

	/**
	 * Maximum number of connections.
	 */
	public int connectionMax;

	/**
	 * Number of connections added at a time.
	 */
	public int connectionStep;

	/**
	 * Request timeout, in seconds.
	 */
	public int timeout;

	/**
	 * Authorization port.
	 */
	public int authorizationPort;

	/**
	 * Authentication port.
	 */
	public int authenticationPort;

	/**
	 * Accounting port.
	 */
	public int accountingPort;

	/**
	 * Cluster sequence number, counting from 1.
	 */
	public int clusterSeq;
}
