/*
 * Pairs an integer command code, such as the two codes defined here, with a string payload; both
 * are set only by the constructor, as there are no setters.
 */
package com.ca.siteminder.sdk.agentapi.management;

public class ManagementCommand {

	public static final int MANAGEMENT_GET_AGENT_COMMANDS = 0x0001;
	public static final int MANAGEMENT_SET_AGENT_INFO = 0x0003;

	private int command = -1;
	private String data = null;
	
	public ManagementCommand(int command, String data) {
		this.command = command;
		this.data = data;
	}
	
	public int getCommand() {
		return command;
	}

	public String getData() {
		return data;
	}
	
}
