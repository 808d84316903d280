package com.ca.siteminder.sdk.agentapi.accesscontrol;

/**
 * Holds the agent name, server, resource and action of a request.
 */
public class AgentRequest {
    private String name = null;
    private String server = null;
    private String resource = null;
    private String action = null;
    
    /**
     * Creates new AgentRequest. Parameters can be null.
     *
     * @param name String agent name.
     * @param server String server name.
     * @param resource String resource name.
     * @param action String action name.
     */
    public AgentRequest(String name, String server, String resource, String action) {
        // No argument is checked, so any of the four fields may be null.
        this.name = name;
        this.server = server;
        this.resource = resource;
        // After construction, only the name can be changed, through setName.
        this.action = action;
    }
    
    /**
     * Returns Agent name.
     * 
     * @return Agent name.
     */
    public String getName(){ return name; }
    
    /**
     * Returns server name.
     * 
     * @return server name.
     */
    public String getServer() { return server; }
    
    /**
     * Returns resource name.
     * 
     * @return resource name.
     */
    public String getResource() { return resource;}
    
    /**
     * Returns action name.
     * 
     * @return action name.
     */
    public String getAction() { return action;}
    
    /**
     * Sets Agent name.
     * 
     * @param name String agent name.
     */
    public void setName(String name) { this.name = name; }
}
