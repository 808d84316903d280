/*
 * Defines the exception for connection failures as a subclass of SmAgentApiException; each of its
 * eight constructors passes its message, cause and error code unchanged to the matching superclass
 * constructor, so callers can catch it alone or through the base type.
 */
package com.ca.siteminder.sdk.agentapi.connection;

import com.ca.siteminder.sdk.agentapi.SmAgentApiException;

/**
 * Represents a connection related exception
 */
public class SmAgentApiConnectionException extends SmAgentApiException {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable after recompiling; changing it
	 * breaks deserializing objects written before.
	 */
	private static final long serialVersionUID = -257755681074481600L;

	public SmAgentApiConnectionException() {
		super();
	}

	public SmAgentApiConnectionException(String msg) {
		super(msg);
	}

	public SmAgentApiConnectionException(Throwable nested) {
		super(nested);
	}

	public SmAgentApiConnectionException(String msg, Throwable nested) {
		super(msg, nested);
	}

	public SmAgentApiConnectionException(int errorCode) {
		super(errorCode);
	}

	public SmAgentApiConnectionException(int errorCode, String msg) {
		super(errorCode, msg);
	}

	public SmAgentApiConnectionException(int errorCode, Throwable nested) {
		super(errorCode, nested);
	}

	public SmAgentApiConnectionException(int errorCode, String msg, Throwable nested) {
		super(errorCode, msg, nested);
	}
}
