package talbevel.siteminder.javaagent;

import java.util.Vector;

/** The initialization parameters of an agent.
 *
 * InitDef holds the host name, the shared secret, the failover settings,
 * the crypto operation mode and a vector of ServerDef entries, each of which
 * holds the connection details for a single policy server.
 * <br>
 */
public class InitDef {

	/*
	 * FIPS mode value for compatibility mode.
	 */
	public static final int FIPS140_COMPAT  = 0;

	/*
	 * FIPS mode value for FIPS only mode.
	 */
	public static final int FIPS140_ONLY 	= 1;
	/**
	 * The CRYPTO_OP values are what m_FIPSMode stores; the FIPS140 values are only accepted and
	 * returned by setFIPSMode and getFIPSMode.
	 */
	public static final int CRYPTO_OP_UNSET = 0;
	public static final int CRYPTO_OP_COMPAT = 1;
	public static final int CRYPTO_OP_MIGRATE_F1402 = 2;
	public static final int CRYPTO_OP_F1402 = 3;
	public static final int CRYPTO_OP_F1402MD5 = 4;

	/**
	 * Default constructor.
	 */
	public InitDef() {
		m_servers = new Vector();
		m_hostName = "";
		m_sharedSecret = "";
		// The failover threshold stays -1 from its field initializer.
		m_failOver = false;
	}

	/**
	 * Constructor. The failover threshold is set to -1.
	 * @param p_hostName The host name.
	 * @param p_sharedSecret The shared secret.
	 * @param p_failOver Enables or disables failover capability.
	 * @param p_serverDef The first server definition.
	 */
	public InitDef (String p_hostName, String p_sharedSecret, boolean p_failOver, ServerDef p_serverDef) {
		m_hostName = p_hostName;
		m_sharedSecret = p_sharedSecret;
		m_failOver = p_failOver;
		// -1 marks the threshold as not set.
		m_failOverThreshold = -1;
		m_servers = new Vector();
		// The given server is added as is, even if null.
		m_servers.addElement(p_serverDef);
	}

	/**
	 * Constructor. Failover is disabled.
	 * @param p_hostName The host name.
	 * @param p_sharedSecret The shared secret.
	 * @param p_failoverThreshold The failover threshold.
	 * @param p_serverDef The first server definition.
	 */
	public InitDef (String p_hostName, String p_sharedSecret, int p_failoverThreshold, ServerDef p_serverDef) {
		m_hostName = p_hostName;
		m_sharedSecret = p_sharedSecret;
		m_failOver = false;
		m_failOverThreshold = p_failoverThreshold;
		m_servers = new Vector();
		m_servers.addElement(p_serverDef);
	}

	/**
	 * Add the this ServerDef definition.
	 * @param p_serverDef An instance of ServerDef that contains the connection details for a policy server.
	 */
	public void addServerDef(ServerDef p_serverDef){
		m_servers.addElement(p_serverDef);
	}

	/**
	 * Add the this server definition.
	 */
	public void addServerDef(String p_serverIpAddress,
			int p_connectionMin,
			int p_connectionMax,
			int p_connectionStep,
			int p_timeout,
			int p_authorizationPort,
			int p_authenticationPort,
			int p_accountingPort,
			int p_clusterSeq){
		ServerDef aServer = new ServerDef();
		aServer.serverIpAddress = p_serverIpAddress;
		aServer.connectionMin = p_connectionMin;
		aServer.connectionMax = p_connectionMax;
		aServer.connectionStep = p_connectionStep;
		aServer.timeout = p_timeout;
		aServer.authorizationPort = p_authorizationPort;
		aServer.authenticationPort = p_authenticationPort;
		aServer.accountingPort = p_accountingPort;
		aServer.clusterSeq = p_clusterSeq;
		m_servers.addElement(aServer);
	}

	/**
	 * Add the this server definition with cluster sequence 0.
	 */
	public void addServerDef(String p_serverIpAddress,
			int p_connectionMin,
			int p_connectionMax,
			int p_connectionStep,
			int p_timeout,
			int p_authorizationPort,
			int p_authenticationPort,
			int p_accountingPort){

		addServerDef(p_serverIpAddress,
				p_connectionMin,
				p_connectionMax,
				p_connectionStep,
				p_timeout,
				p_authorizationPort,
				p_authenticationPort,
				p_accountingPort,
				0);
	}

	/**
	 * @return the number of servers added.
	 */
	public int getServerCount(){
		return m_servers.size();
	}

	/**
	 * Get the server at this particular index.
	 * @param p_index The index of the server to fetch.
	 * @return the ServerDef connection details for the policy server.
	 */
	public ServerDef getServerAt(int p_index){
		return (ServerDef)m_servers.elementAt(p_index);
	}

	/**
	 * @return the vector of all the ServerDef.
	 */
	public Vector getServers(){
		// The live vector is returned, so changes to it change this definition.
		return m_servers;
	}

	/**
	 * @return the host name.
	 */
	public String getHostName() {
		return m_hostName;
	}

	/**
	 * @return the shared secret.
	 */
	public String getSharedSecret() {
		return m_sharedSecret;
	}

	/**
	 * @return true if failover is enabled.
	 */
	public boolean isFailOver() {
		return m_failOver;
	}

	/**
	 * @return the failover threshold. If not set, the value is -1.
	 */

	public int failOverThreshold() {
		return m_failOverThreshold;
	}

	/**
	 * Sets the host name.
	 */
	void setHostName(String p_hostName) {
		m_hostName = p_hostName;
	}

	/**
	 * Sets the shared secret.
	 */
	void setSharedSecret(String p_sharedSecret) {
		m_sharedSecret = p_sharedSecret;
	}

	/**
	 * Enables or disables failover.
	 */
	void setFailOver(boolean p_failOver) {
		m_failOver = p_failOver;
	}

	/**
	 * Sets the failover threshhold.
	 */
	void setFailOverThreshold(int p_failOverThreshold) {
		m_failOverThreshold = p_failOverThreshold;
	}

	/**
	 * Returns the config file name.
	 */
	String getConfigFileName() {
		return m_configFileName;
	}

	/**
	 * Sets the config file name.
	 */
	void setConfigFileName(String p_configFileName) {
		m_configFileName = p_configFileName;
	}

	public void setCryptoOpMode (int p_cryptoOpMode) {
		// Any value is stored, unchecked against the CRYPTO_OP constants.
		m_FIPSMode = p_cryptoOpMode;
	}

	public int getCryptoOpMode() {
		return m_FIPSMode;
	}

	/*
	 * Maps FIPS140_COMPAT to CRYPTO_OP_COMPAT and FIPS140_ONLY to
	 * CRYPTO_OP_F1402; any other value is rejected.
	 */
	public void setFIPSMode(int p_fipsMode){
		if(FIPS140_COMPAT == p_fipsMode)
		{
			m_FIPSMode = CRYPTO_OP_COMPAT;
		}
		else if(FIPS140_ONLY == p_fipsMode)
		{
			m_FIPSMode = CRYPTO_OP_F1402;
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}

	public int getFIPSMode(){
		// An unset mode reads as compat; every other mode, including migrate, F1402 and F1402MD5,
		// reads as FIPS only.
		if( (CRYPTO_OP_COMPAT == m_FIPSMode) || (CRYPTO_OP_UNSET == m_FIPSMode))
				return FIPS140_COMPAT;
		return FIPS140_ONLY;
	}

	/**
	 * Protected Elements
	 */
	protected Vector m_servers = new Vector();
	protected String m_hostName = "";
	protected String m_sharedSecret = "";
	protected boolean m_failOver = false;
	protected int m_failOverThreshold = -1;
	protected String m_configFileName = null;
	/**
	 * 0 equals CRYPTO_OP_UNSET, which getFIPSMode reports as FIPS140_COMPAT.
	 */
	protected int m_FIPSMode = 0;
}
