/*
 * Holds the outcome of a Strong Auth operation that the service sends back to the policy server.
 * When building that request, the service reads every getter and writes each value as a UTF-8
 * attribute after its SARespID_ name.
 */
package com.ca.siteminder.sdk.agentapi.advancedauth;

public class SaResponseToken {
	    private String result ;
	    private String deviceId;
	    private String deviceHash;
	    private String userRefId;
	    private short riskScore;
	    private String targetUrl;
	    private String realmOid;
	    
	    /**
	     * Stores arguments as given; result, deviceId, deviceHash and userRefId must not be null
	     * when the token is sent, because the service calls getBytes on them directly and would
	     * throw NullPointerException.
	     */
	    public SaResponseToken(final String result, final String deviceId, final String deviceHash, final String userRefId,
	             final short riskScore, final String targetUrl, final String realmOid)

	    {
	        this.result = result;
	        this.deviceId = deviceId;
	        this.deviceHash = deviceHash;
	        this.userRefId = userRefId;
	        this.riskScore = riskScore;
	        this.targetUrl = targetUrl;
	        this.realmOid = realmOid;
	    }
	    /**
	     * Defaults to a denied result with risk score 100; the service writes the score as decimal
	     * text, so 100 is sent as "100".
	     */
	    public SaResponseToken()
	    {
	        this.result = "DENY";
	        this.deviceId = "";
	        this.deviceHash = "";
	        this.userRefId = "";
	        this.riskScore = 100;
	        this.targetUrl = "";
	        this.realmOid = "";
	    }

	    public String getResult() {
	        return result;
	    }

	    public void setResult(String result) {
	        this.result = result;
	    }

	    public String getDeviceId() {
	        return deviceId;
	    }

	    public void setDeviceId(String deviceId) {
	        this.deviceId = deviceId;
	    }

	    public String getDeviceHash() {
	        return deviceHash;
	    }

	    public void setDeviceHash(String deviceHash) {
	        this.deviceHash = deviceHash;
	    }

	    public String getUserRefId() {
	        return userRefId;
	    }

	    public void setUserRefId(String userRefId) {
	        this.userRefId = userRefId;
	    }

	    public short getRiskScore() {
	        return riskScore;
	    }

	    public void setRiskScore(short riskScore) {
	        this.riskScore = riskScore;
	    }

	    public String getTargetUrl() {
	        return targetUrl;
	    }

	    /**
	     * The service converts targetUrl and realmOid with String.valueOf, so a null here is sent
	     * as the text "null" rather than failing.
	     */
	    public void setTargetUrl(String targetUrl) {
	        this.targetUrl = targetUrl;
	    }

	    public String getRealmOid() {
	        return realmOid;
	    }

	    public void setRealmOid(String realmOid) {
	        this.realmOid = realmOid;
	    }


}
