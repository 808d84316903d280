package talbevel.siteminder.javaagent;

/**
 * The abstraction of the Agent Instance.<br><br>
 * 
 * Holds the agent product type, version, subtype and OS type, the agent id
 * file, the ACO and HCO names and the FIPS mode.<br><br>
 * 
 * Note that when passing String parameters to the constructor, the empty
 * String "" is considered the same as passing null.<br><br>
 */
public class AgentInstanceDef {
	/** 
	 * Use this symbolic name for specifying an unknown parameter.
	 */
	public static final String AI_PARAM_UNKNOWN = "unknown";
	/** 
	 * Use this symbolic name for specifying an unknown FIPS mode.
	 */
	public static final String FIPSMODE_UNKNOWN = "UNKNOWN";
	/** 
	 * Use this symbolic name for specifying not applicable for FIPS mode.
	 */
	public static final String FIPSMODE_NOT_APPLICABLE = "NOT_APPLICABLE";
	/** 
	 * Use this symbolic name for specifying the CRYPTO Operation Mode ONLY.
	 */
    public static final String FIPSMODE_FIPS_ONLY = "ONLY";
    /** 
     * Use this symbolic name for specifying the CRYPTO Operation Mode COMPAT.
     */
    public static final String FIPSMODE_COMPAT = "COMPAT";
    /** 
     * Use this symbolic name for specifying the CRYPTO Operation Mode MIGRATION.
     */
    public static final String FIPSMODE_MIGRATION = "MIGRATE";

	/** The agent product type. */
	private String m_agentproducttype;
	/** The agent product version. */
	private String m_agentproductversion;
	/** The agent product subtype. */
	private String m_agentproductsubtype;
	/** The agent product OS type. */
	private String m_agentproductostype;
	/** The agent id file. */
	private String m_agentidfile;
	/** The ACO name. */
	private String m_aconame;
	/** The HCO name. */
	private String m_hconame;
	/** The FIPs Mode. */
	private String m_fipsmode;

	/**
	 * Default constructor. All parameters are set to AI_PARAM_UNKNOWN,
	 * except the agent id file, which is empty, and the FIPS mode,
	 * which is FIPSMODE_COMPAT.
	 */
	public AgentInstanceDef() {
		// Every field is set, so the getters return a value instead of null on a default instance.
		m_agentproducttype = AI_PARAM_UNKNOWN;
		m_agentproductversion = AI_PARAM_UNKNOWN;
		m_agentproductsubtype = AI_PARAM_UNKNOWN;
		m_agentproductostype = AI_PARAM_UNKNOWN;
		// The agent id file defaults to an empty string rather than AI_PARAM_UNKNOWN.
		m_agentidfile = "";
		m_aconame = AI_PARAM_UNKNOWN;
		m_hconame = AI_PARAM_UNKNOWN;
		// FIPSMODE_COMPAT is the default FIPS mode here and in the other constructor.
		m_fipsmode = FIPSMODE_COMPAT;
	}

	/**
	 * Constructor.
	 * 
	 * A null or blank parameter is set to AI_PARAM_UNKNOWN, except the agent
	 * id file, which is set to "", and the FIPS mode, which is set to FIPSMODE_COMPAT.
	 * @param p_agentproducttype The agent product type.
	 * @param p_agentproductversion The agent product version.
	 * @param p_agentproductsubtype The agent product subtype.
	 * @param p_agentproductostype The agent product OS type.
	 * @param p_agentidfile The agent id file.
	 * @param p_aconame The ACO name.
	 * @param p_hconame The HCO name.
	 * @param p_fipsmode The FIPS mode.
	 */
	public AgentInstanceDef (  
			String p_agentproducttype, 
			String p_agentproductversion,
			String p_agentproductsubtype,
			String p_agentproductostype,
			String p_agentidfile,
			String p_aconame,
			String p_hconame,
			String p_fipsmode
		) {
			
			// A value made only of whitespace also counts as unset, but a value that is kept is
			// stored untrimmed.
			if (p_agentproducttype == null || p_agentproducttype.trim().equals(""))
				m_agentproducttype = AI_PARAM_UNKNOWN;
			else
				m_agentproducttype = p_agentproducttype;
			
			if (p_agentproductversion == null || p_agentproductversion.trim().equals(""))
				m_agentproductversion  = AI_PARAM_UNKNOWN;
			else
				m_agentproductversion = p_agentproductversion;
			
			if (p_agentproductsubtype == null || p_agentproductsubtype.trim().equals(""))
				m_agentproductsubtype = AI_PARAM_UNKNOWN;
			else
				m_agentproductsubtype = p_agentproductsubtype;
			
			if (p_agentproductostype == null || p_agentproductostype.trim().equals(""))
				m_agentproductostype = AI_PARAM_UNKNOWN;
			else
				m_agentproductostype = p_agentproductostype;
			
			// The agent id file falls back to "" here too, matching the default constructor.
			if (p_agentidfile == null || p_agentidfile.trim().equals(""))
				m_agentidfile = "";
			else
				m_agentidfile = p_agentidfile;
			
			if (p_aconame == null || p_aconame.trim().equals(""))
				m_aconame = AI_PARAM_UNKNOWN;
			else
				m_aconame = p_aconame;
			
			if (p_hconame == null || p_hconame.trim().equals(""))
				m_hconame = AI_PARAM_UNKNOWN;
			else
				m_hconame = p_hconame;

			// The FIPS mode is stored as given, without checking it against the FIPSMODE
			// constants.
			if (p_fipsmode == null || p_fipsmode.trim().equals(""))
				m_fipsmode = FIPSMODE_COMPAT;
			else
				m_fipsmode = p_fipsmode;			
		}
	
	/**
	 * Set the agent product type.
	 * @param p_agentproducttype The agent product type.
	 */
	public void setAgentProductType(String p_agentproducttype){
		// The setters apply none of the constructor defaults, so null or blank values are stored
		// as given.
		m_agentproducttype = p_agentproducttype;
	}

	/**
	 * Get the agent product type.
	 * @return The agent product type.
	 */
	public String getAgentProductType(){
		return m_agentproducttype;
	}

	/**
	 * Set the agent product version.
	 * @param p_agentproductversion The agent product version.
	 */
	public void setAgentProductVersion(String p_agentproductversion){
		m_agentproductversion = p_agentproductversion;
	}

	/**
	 * Get the agent product version.
	 * @return The agent product version.
	 */
	public String getAgentProductVersion(){
		return m_agentproductversion;
	}

	/**
	 * Set the agent product subtype.
	 * @param p_agentproductsubtype The agent product subtype.
	 */
	public void setAgentProductSubtype(String p_agentproductsubtype){
		m_agentproductsubtype = p_agentproductsubtype;
	}

	/**
	 * Get the agent product subtype.
	 * @return The agent product subtype.
	 */
	public String getAgentProductSubtype(){
		return m_agentproductsubtype;
	}

	/**
	 * Set the agent product OS type.
	 * @param p_agentproductostype The agent product OS type.
	 */
	public void setAgentProductOStype(String p_agentproductostype){
		m_agentproductostype = p_agentproductostype;
	}

	/**
	 * Get the agent product OS type.
	 * @return The agent product OS type.
	 */
	public String getAgentProductOStype(){
		return m_agentproductostype;
	}

	/**
	 * Set the agent id file.
	 * @param p_agentidfile The agent id file.
	 */
	public void setAgentIdFile(String p_agentidfile){
		m_agentidfile = p_agentidfile;
	}

	/**
	 * Get the agent id file.
	 * @return The agent id file.
	 */
	public String getAgentIdFile(){
		return m_agentidfile;
	}

	/**
	 * Set the ACO name.
	 * @param p_aconame The ACO name.
	 */
	public void setACOName(String p_aconame){
		m_aconame = p_aconame;
	}

	/**
	 * Get the ACO name.
	 * @return The ACO name.
	 */
	public String getACOName(){
		return m_aconame;
	}

	/**
	 * Set the HCO name.
	 * @param p_hconame The HCO name.
	 */
	public void setHCOName(String p_hconame){
		m_hconame = p_hconame;
	}

	/**
	 * Get the HCO name.
	 * @return The HCO name.
	 */
	public String getHCOName(){
		return m_hconame;
	}

	/**
	 * Set the FIPS mode.
	 * @param p_fipsmode The FIPS mode.
	 */
	public void setFIPSMode(String p_fipsmode){
		m_fipsmode = p_fipsmode;
	}
	
	/**
	 * Get the FIPS mode.
	 * @return The FIPS mode.
	 */
	public String getFIPSMode(){
		return m_fipsmode;
	}
}
