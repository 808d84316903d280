package com.ca.siteminder.sdk.agentapi.accesscontrol;

/**
 * Holds credentials: name and password, token and issuer, and/or
 * raw bytes.
 */
public class Credentials {
    
    /**
     * Each constructor leaves the fields it does not take as null.
     */
    private String m_name = null;
    private String password = null;
    private String token = null;
    private String issuer = null;
    private byte[] data = null;

    /**
     * Create Credentials with only name and password.
     *
     * @param name
     * @param password
     */
    public Credentials(String name, String password) {
        this.m_name = name;
        this.password = password;
    }

    /**
     * Create credentials with token, issuer and raw data.
     * @param token
     * @param issuer
     * @param data
     */

    public Credentials(String token, String issuer, byte[] data) {
        this.token = token;
        this.issuer = issuer;
        // The array is stored as given and is not copied. getData returns the same array, so
        // changes to it are shared.
        this.data = data;
    }

    /**
     * Create credential with only raw data.
     */
    public Credentials(byte[] data) {
        // Name, password, token and issuer all stay null here.
        this.data = data;
    }

    /**
     * This is the only constructor that sets all five fields.
     */
    public Credentials(String name, String password, String token,
        String issuer, byte[] data) {
        this.m_name = name;
        this.password = password;
        this.token = token;
        this.issuer = issuer;
        this.data = data;
    }

    /**
     *
     * @return name
     * @uml.property name="m_name"
     */
    public String getName() { return m_name; }
    /**
     *
     * @return password
     * @uml.property name="password"
     */
    public String getPassword() { return password; }
    /**
     *
     * @return token
     * @uml.property name="token"
     */
    public String getToken() { return token; }
    /**
     *
     * @return issuer
     * @uml.property name="issuer"
     */
    public String getIssuer() { return issuer; }
    /**
     *
     * @return raw bytes
     * @uml.property name="data"
     */
    public byte[] getData() { return data; }

}
