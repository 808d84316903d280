/*
 * A subclass of SmAgentApiException with no state of its own. Each constructor forwards its
 * arguments unchanged to the matching parent constructor, so getErrorCode and isErrorCodeUsed
 * behave exactly as in the parent, and a catch of SmAgentApiException also catches this type.
 */
package com.ca.siteminder.sdk.agentapi;

public class SmAgentApiNotInitializedException extends SmAgentApiException {

	private static final long serialVersionUID = -8912602588563194465L;

	/**
	 * The empty body still runs the parent's no-argument constructor implicitly, which leaves the
	 * error code at -999.
	 */
	public SmAgentApiNotInitializedException() {
	}

	public SmAgentApiNotInitializedException(int errorCode_p) {
		super(errorCode_p);
	}

	public SmAgentApiNotInitializedException(String message, Throwable cause) {
		super(message, cause);
	}

	public SmAgentApiNotInitializedException(int errorCode_p, String message,
			Throwable cause) {
		super(errorCode_p, message, cause);
	}

	public SmAgentApiNotInitializedException(String message) {
		super(message);
	}

	public SmAgentApiNotInitializedException(int errorCode_p, String message) {
		super(errorCode_p, message);
	}

	public SmAgentApiNotInitializedException(Throwable cause) {
		super(cause);
	}

	public SmAgentApiNotInitializedException(int errorCode_p, Throwable cause) {
		super(errorCode_p, cause);
	}

}
