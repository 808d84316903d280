package talbevel.siteminder.javaagent;

/**
 * Parameter block for Management API.
 */
public class ManagementContextDef {

    /**
     * Constructor.
     * @param p_command Command that you wish to perform.
     * @param p_data The data.
     */
	public ManagementContextDef(int p_command, String p_data){
		// The command is stored unchecked; only the constants below are defined for it.
		command = p_command;
		data    = p_data;
	}

	/**
	 * The data.
	 */
	public String data;

	/**
	 * The command being processed.
	 */
	public int   command;

	/**
	 * The command for getting the agent commands.
	 */
	public static final int MANAGEMENT_GET_AGENT_COMMANDS = 1;
	
	/**
	 * The command for setting the agent info.
	 */
	public static final int MANAGEMENT_SET_AGENT_INFO = 3;
}
