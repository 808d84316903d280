/*
 * Holds the values of a management response: a version, an enabled flag, an optional name, a
 * PolicyInfo session and a list of TliAttribute entries, all set once by the constructor and read
 * through getters.
 */
package com.ca.siteminder.sdk.agentapi.management;

import com.ca.siteminder.sdk.agentapi.TliAttribute;
import com.ca.siteminder.sdk.agentapi.accesscontrol.PolicyInfo;

import java.util.List;

public class ManagementResponse2 {

	private int version;
	private boolean enabled;
	private String name = null;
	private PolicyInfo session;
	private List<TliAttribute> attributes;
	
	public ManagementResponse2(int version, boolean enabled, String name, PolicyInfo session, List<TliAttribute> attributes) {
		this.version  = version;
		this.enabled = enabled;
		this.name =  name;
		this.session = session;
		// The list is kept by reference, so changes the caller makes to it later show through
		// getAttributes.
		this.attributes = attributes;		
	}

	
	public boolean isEnabled() {
		return enabled;
	}


	public int getVersion() {
		return version;
	}
	
	public String getName() {
		return name;
	}

	public PolicyInfo getSession() {
		return session;
	}


	public List<TliAttribute> getAttributes() {
		return attributes;
	}


	/**
	 * Only null counts as absent; an empty name still makes this return true.
	 */
	public boolean hasName() {
		return name != null;
	}


}
