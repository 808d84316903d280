package com.ca.siteminder.sdk.agentapi.accesscontrol;

/**
 * Identifies a person or non-human actor (e.g., a server) by user name.
 *
 */
public class Subject {
    
    private String userName = null;
    
    /**
     * Creates new Subject 
     *
     * @param userName
     */
    
    public Subject(String userName) {
        // A null user name is accepted and returned unchanged.
        this.userName = userName;
    }
    
    /**
    *
    * Returns user name
    *
    * @return user name
     * @uml.property name="userName"
    */

    public String getUserName() { return userName; }

}
