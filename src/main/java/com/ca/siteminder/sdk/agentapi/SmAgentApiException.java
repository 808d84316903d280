/*
 * A checked exception that can carry an int error code beside the usual message and cause. Every
 * constructor without an errorCode_p argument leaves the code at ERRORCODE_NOT_USED, and
 * isErrorCodeUsed reports whether a real code was set.
 */
package com.ca.siteminder.sdk.agentapi;

public class SmAgentApiException extends Exception {

	private static final long serialVersionUID = -4520253818053052953L;
	/**
	 * -999 is the marker for no code, so a genuine code of -999 passed in would be reported as
	 * unused.
	 */
	public static final int ERRORCODE_NOT_USED = -999;

	private int m_errorCode = ERRORCODE_NOT_USED;

	public SmAgentApiException() {
		super();
	}

	public SmAgentApiException(int errorCode_p) {
		super();
		m_errorCode = errorCode_p;
	}

	public SmAgentApiException(String message, Throwable cause) {
		super(message, cause);
	}

	public SmAgentApiException(int errorCode_p, String message,
			Throwable cause) {
		super(message, cause);
		m_errorCode = errorCode_p;
	}

	public SmAgentApiException(String message) {
		super(message);
	}

	public SmAgentApiException(int errorCode_p, String message) {
		super(message);
		m_errorCode = errorCode_p;
	}

	public SmAgentApiException(Throwable cause) {
		super(cause);
	}

	public SmAgentApiException(int errorCode_p, Throwable cause) {
		super(cause);
		m_errorCode = errorCode_p;
	}

	public int getErrorCode() {
		return m_errorCode;
	}

	public boolean isErrorCodeUsed() {
		return !(m_errorCode == ERRORCODE_NOT_USED);
	}

}
