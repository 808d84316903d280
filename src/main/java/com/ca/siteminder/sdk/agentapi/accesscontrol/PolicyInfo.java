package com.ca.siteminder.sdk.agentapi.accesscontrol;

/**
 * This class represents a policy PolicyInfo data.
 * 
 */
public class PolicyInfo {

    /**
     * The value -1 means the field was not set. Only the full constructor sets these fields, and
     * none of them has a setter.
     */
    private int type = -1;
   
    private int status = -1;
    
    private int version = -1;
    
    private int scope = -1;
    
    private int mode = -1;
    
    private String id = null;
    
    private String description = null;
    
    /**
     * Constructor
     */
    public PolicyInfo() { }
   
    /**
     * Constructor sets all fields
     *
     * @param type
     * @param status
     * @param version
     * @param scope
     * @param mode
     * @param id
     * @param description
     */
    public PolicyInfo(int type, int status, int version, 
        int scope, int mode, String id, String description) {
        // Values are stored without any range check.
        this.type = type;
        this.status = status;
        this.version = version; 
        this.scope = scope;
        this.mode = mode;
        this.id = id;
        this.description = description;
    }
    
    /**
    * Returns type
    *
    * @return type
     * @uml.property name="type"
    */

    public int getType() { return type;}

    /**
     * Returns status
     * @uml.property name="status"
     */
    public int getStatus() { return status; }

    /**
     * Returns version
     * @uml.property name="version"
     */

    public int getVersion() { return version; }

    /**
     * Returns scope
     * @uml.property name="scope"
     */
    public int getScope() { return scope; }

    /**
     * Returns mode
     * @uml.property name="mode"
     */
    public int getMode() { return mode; }

    /**
     * Returns id
     * @uml.property name="id"
     */

    public String getId() { return id; }

    /**
     * Returns description
     * @uml.property name="description"
     */

    public String getDescription() { return description; }


}
