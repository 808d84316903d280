/*
 * Holds the attributes of a Strong Auth request as plain strings. The advanced auth service builds
 * one with the no-argument constructor, then sets each field whose attribute name in the policy
 * server's response matches, so any field the response lacks keeps its empty-string default. The
 * object has no checks or shared state; each getter returns whatever was last stored.
 */
package com.ca.siteminder.sdk.agentapi.advancedauth;

public class SaRequestToken {
    private String tenantId;

    private String domainName;

    private String userDN;

    private String userDirName;

    private String userRefId;

    private String flowUrl;

    private String deviceHash;

    private String stateVar;

    private String targetUrl;

    private String realmOid;

    /**
     * Every field starts as an empty string rather than null, so a caller reading a field the
     * response did not carry gets "" instead of null.
     */
    public SaRequestToken() {
        tenantId = "";
        domainName = "";
        userDN = "";
        userDirName = "";
        userRefId = "";
        flowUrl = "";
        deviceHash = "";
        stateVar = "";
        targetUrl = "";
        realmOid = "";
    }

    /**
     * Stores each argument as given; null arguments stay null, unlike with the no-argument
     * constructor.
     */
    public SaRequestToken(String tenantId, String domainName, String userDN, String userDirName, String userRefId,
    		String flowUrl, String deviceHash, String stateVar, String targetUrl, String realmOid) {
    	
        this.tenantId = tenantId;
        this.domainName = domainName;
        this.userDN = userDN;
        this.userDirName = userDirName;
        this.userRefId = userRefId;
        this.flowUrl = flowUrl;
        this.deviceHash = deviceHash;
        this.stateVar = stateVar;
        this.targetUrl = targetUrl;
        this.realmOid = realmOid;
    }

    public String getTenantId() {
        return tenantId;
    }

    /**
     * The service calls this with the UTF-8 decoded value of the response attribute named
     * SAReqID_TenantID; the other setters are filled the same way from their own SAReqID_
     * attribute names.
     */
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getUserDN() {
        return userDN;
    }

    public void setUserDN(String userDN) {
        this.userDN = userDN;
    }

    public String getUserDirName() {
        return userDirName;
    }

    public void setUserDirName(String userDirName) { this.userDirName = userDirName; }

    public String getUserRefId() {
        return userRefId;
    }

    public void setUserRefId(String userRefId) { this.userRefId = userRefId; }

    public String getFlowUrl() {
        return flowUrl;
    }

    public void setFlowUrl(String flowUrl) {
        this.flowUrl = flowUrl;
    }

    public String getDeviceHash() {
        return deviceHash;
    }

    public void setDeviceHash(String deviceHash) {
        this.deviceHash = deviceHash;
    }

    public String getStateVar() {
        return stateVar;
    }

    public void setStateVar(String stateVar) {
        this.stateVar = stateVar;
    }

    public void setTargetUrl(String targetUrl) { this.targetUrl = targetUrl; }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setRealmOid(String realmOid) {
        this.realmOid = realmOid;
    }

    public String getRealmOid() { return realmOid; }

}
