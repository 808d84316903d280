/*
 * Holds an agent's descriptive settings in a mutable object: product type, version, subtype and OS
 * type, agent ID file, ACO and HCO names, host name, timestamp, FIPS mode and agent instance. The
 * eight-argument constructor replaces null or blank inputs with defaults, while every setter
 * stores its argument unchanged, null included. Agent name, host name and timestamp have
 * package-private accessors, so only code in this package can read or change them.
 */
package com.ca.siteminder.sdk.agentapi.management;

public class AgentConfig {
	public final static String AI_PARAM_UNKNOWN = "unknown";
	public final static String FIPSMODE_UNKNOWN = "UNKNOWN";
	public final static String FIPSMODE_NOT_APPLICABLE = "NOT_APPLICABLE";
	public final static String FIPSMODE_FIPS_ONLY = "ONLY";
	public final static String FIPSMODE_COMPAT = "COMPAT";
	public final static String FIPSMODE_MIGRATION = "MIGRATE";
	/**
	 * MILLIS_PER_SECOND is a long, so an int multiplied by it is computed in long arithmetic;
	 * 3000000 * MILLIS_PER_SECOND gives 3000000000, which would overflow in int arithmetic.
	 */
	public final static int MAX_RETRIES = 4;
	public final static long MILLIS_PER_SECOND = 1000;
	private String agentName;
	private String m_agentproducttype;
	private String m_agentproductversion;
	private String m_agentproductsubtype;
	private String m_agentproductostype;
	private String m_agentidfile;
	private String m_aconame;
	private String m_hconame;
	private String hostName;
	private long timeStamp;
	private String m_fipsmode;
	private String agentInstance;

	/**
	 * Defaults are an empty agent name, ID file and OS type, FIPS mode COMPAT, timestamp 0, and
	 * unknown for everything else; the OS type default here is empty, whereas the eight-argument
	 * constructor uses unknown for a blank OS type.
	 */
	public AgentConfig() {
		agentName = "";
		m_agentproducttype = AI_PARAM_UNKNOWN;
		m_agentproductversion = AI_PARAM_UNKNOWN;
		m_agentproductsubtype = AI_PARAM_UNKNOWN;
		m_agentidfile = "";
		m_agentproductostype = "";
		m_aconame = AI_PARAM_UNKNOWN;
		m_hconame = AI_PARAM_UNKNOWN;
		hostName = AI_PARAM_UNKNOWN;
		timeStamp = 0;
		m_fipsmode = FIPSMODE_COMPAT;
		agentInstance = AI_PARAM_UNKNOWN;
	}
	
	/**
	 * Constructor : Creates an agent configuration from the given values.
	 * Null or blank values fall back to their defaults.
	 */
	public AgentConfig(String strAgentProductType, String strAgentProductVersion, String strAgentProductSubtype, String strAgentProductOStype, String strAgentIdFile, String strACOName, String strHCOName, String strFIPSMode) {
		// A value counts as blank when trim leaves nothing, so "  " becomes unknown, but a
		// non-blank value is stored untrimmed, so " web " keeps its spaces.
		if ((strAgentProductType == null) || strAgentProductType.trim().equals(""))
			m_agentproducttype = AI_PARAM_UNKNOWN;
		else
			m_agentproducttype = strAgentProductType;
		if ((strAgentProductVersion == null) || strAgentProductVersion.trim().equals(""))
			m_agentproductversion = AI_PARAM_UNKNOWN;
		else
			m_agentproductversion = strAgentProductVersion;
		if ((strAgentProductSubtype == null) || strAgentProductSubtype.trim().equals(""))
			m_agentproductsubtype = AI_PARAM_UNKNOWN;
		else
			m_agentproductsubtype = strAgentProductSubtype;
				
		if ((strAgentProductOStype == null) || strAgentProductOStype.trim().equals(""))
			m_agentproductostype = AI_PARAM_UNKNOWN;
		else
			m_agentproductostype = strAgentProductOStype;
		
		// A blank agent ID file falls back to the empty string rather than unknown.
		if ((strAgentIdFile == null) || strAgentIdFile.trim().equals(""))
			m_agentidfile = "";
		else
			m_agentidfile = strAgentIdFile;
		
		if ((strACOName == null) || strACOName.trim().equals(""))
			m_aconame = AI_PARAM_UNKNOWN;
		else
			m_aconame = strACOName;
			
		if ((strHCOName == null) || strHCOName.trim().equals(""))
			m_hconame = AI_PARAM_UNKNOWN;
		else
			m_hconame = strHCOName;
		
		// Any non-blank FIPS mode is stored as given; it is not checked against the FIPSMODE_
		// constants, so a value such as "fips" is kept.
		if ((strFIPSMode == null) || strFIPSMode.trim().equals(""))
			m_fipsmode = FIPSMODE_COMPAT;
		else
			m_fipsmode = strFIPSMode;
			
		// These four fields are not constructor parameters and get the same values as in the
		// no-argument constructor.
		agentName = "";
		hostName = AI_PARAM_UNKNOWN;
		timeStamp = 0;
		agentInstance = AI_PARAM_UNKNOWN;
	}
	
	/**
	 * Agent name is set only through this package-private setter, so outside callers see an empty
	 * name unless package code fills it in.
	 */
	void setAgentName(String value) {
		agentName = value;
	}
	
	String getAgentName() {
		return agentName;
	}
	
	/**
	 * The public setters from here on skip the constructor's blank fallback, so null or empty
	 * values are stored as passed.
	 */
	public void setAgentProductType(String strAgentProductType) {
		m_agentproducttype = strAgentProductType;
	}
	
	public String getAgentProductType() {
		return m_agentproducttype;
	}
		
	public void setAgentProductVersion(String strAgentProductVersion) {
		m_agentproductversion = strAgentProductVersion;
	}
	
	public String getAgentProductVersion() {
		return m_agentproductversion;
	}
	
	public void setAgentProductSubtype(String strAgentproductsubtype) {
		m_agentproductsubtype = strAgentproductsubtype;
	}
	
	public String getAgentProductSubtype() {
		return m_agentproductsubtype;
	}
	
	public void setAgentProductOStype(String strAgentproductostype) {
		m_agentproductostype = strAgentproductostype;
	}
	
	public String getAgentProductOStype() {
		return m_agentproductostype;
	}
		
	public void setAgentIdFile(String strAgentIdFile) {
		m_agentidfile = strAgentIdFile;
	}
	
	public String getAgentIdFile() {
		return m_agentidfile;
	}
	
	public void setACOName(String strACOName) {
		m_aconame = strACOName;
	}
	
	public String getACOName() {
		return m_aconame;
	}
	
	public void setHCOName(String strHCOName) {
		m_hconame = strHCOName;
	}
	
	public String getHCOName() {
		return m_hconame;
	}
	
	void setHostName(String hostName) {
		this.hostName = hostName;
	}
	
	String getHostName() {
		return hostName;
	}
	
	void setTimeStamp(long ts) {
		timeStamp = ts;
	}
	
	long getTimeStamp()  {
		return timeStamp;
	}
	
	public void setFIPSMode (String strFIPSMode) {
		m_fipsmode = strFIPSMode;
	}
	
	public String getFIPSMode() {
		return m_fipsmode;
	}
	
	public void setAgentInstance (String agentInstance) {
		this.agentInstance = agentInstance;
	}
	
	public String getAgentInstance() {
		return agentInstance;
	}

}
