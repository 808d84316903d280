package com.ca.siteminder.sdk.agentapi.accesscontrol;

/**
 * Identifies a resource by name and/or oid, with an optional display name,
 * level and description.
 *
 */
public class ResourceDescriptor {
    
    private String m_name = null;
    private String oid = null;
    private String displayName = null;
    /**
     * A value of -1 means no level was given. Only the five-argument constructor sets a level.
     */
    private int level = -1;
    private String description = null;
    /**
     * This stays -1 unless the five-argument constructor runs mapLevel.
     */
    private int mappedLevel = -1;

    public ResourceDescriptor() {
        
    }
    
    /**
     * Level, description and mapped level keep their defaults here.
     */
    public ResourceDescriptor(String name, String oid, String displayName) {
        this.m_name = name;
        this.oid = oid;
        this.displayName = displayName;
    }
    
    public ResourceDescriptor(String name, String oid, 
        String displayName, int level, String description) {
        this.m_name = name;
        this.oid = oid;
        this.displayName = displayName;
        this.level = level;
        this.description = description;
        // mapLevel is called from the constructor. An override therefore runs before the subclass
        // constructor body, and should depend only on its argument.
        this.mappedLevel = mapLevel(level);
    }
    
    /**
    *
    * technical name of the resource
    *
    * @return technical name of the resource
     * @uml.property name="m_name"
    */

    public String getName() { return m_name; }

    /**
     *
     * @return a display-friendly name for the resource.
     * @uml.property name="displayName"
     */
    public String getDisplayName() { return displayName; }

    /**
     * Object id of the resource.
     *
     * @return object id of the resource.
     * @uml.property name="oid"
     */
    public String getOid() { return oid; }

    /**
     * Optional resource level.
     *
     * @return optional resource level.
     * @uml.property name="level"
     */
    public int getLevel() { return level; }

    /**
     * Optional resource description.
     *
     * @return resource description.
     * @uml.property name="description"
     */
    public String getDescription() { return description; }

    /**
     *
     * @return mapped level.
     * @uml.property name="mappedLevel"
     */
    public int getMappedLevel() { return mappedLevel; }

    /**
     * Maps a resource level; returns -1 unless overridden.
     *
     * @return mapped level.
     */
    protected int mapLevel(int level) {
        // The base version ignores the level and always gives -1.
        return -1;
    }

}
