package talbevel.siteminder.javaagent;

/**
 * Parameter block for resource information.
 */
public class ResourceContextDef {
    /**
     * Default Constructor
     */
	public ResourceContextDef ()
	{
	}

    /**
     * Constructor.
     *
     * @param p_agent The agent name for the current resource.
     * @param p_server The server for the current resource.
     * @param p_resource The resource name or URL.
     * @param p_action  The action on the resource.
     */
	public ResourceContextDef (String p_agent, String p_server, String p_resource, String p_action)
	{
		// Values are stored as given; the default constructor leaves all four fields null.
		agent = p_agent;
		server =p_server;
		resource =p_resource;
		action=p_action;
	}

	/**
	 * Agent name.
	 */
	public String agent;
	/**
	 * Server.
	 */
	public String server;
	/**
	 * The requested resource.
	 */
	public String resource;
	/**
	 * The action.
	 */
	public String action;
}
