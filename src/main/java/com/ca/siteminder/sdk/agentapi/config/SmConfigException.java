package com.ca.siteminder.sdk.agentapi.config;

import com.ca.siteminder.sdk.agentapi.SmAgentApiException;

/**
 * This exception encapsulates all errors resulting in issues during interactions with the SmConfigFile.
 *
 * @see com.ca.siteminder.sdk.agentapi.config.SmConfigFile
 */
public class SmConfigException extends SmAgentApiException
{
	/**
	 * Explicitly defined serialVersionUID.
	 */
	private static final long serialVersionUID = 8033759586126545454L;

	/**
	 * See {@link SmAgentApiException#SmAgentApiException()}
	 */
	public SmConfigException()
	{
		// Each constructor only passes its arguments to the matching SmAgentApiException
		// constructor and adds no state, so callers may catch either type.
		super();
	}

	/**
	 * See {@link SmAgentApiException#SmAgentApiException(String)}
	 */
	public SmConfigException(String message)
	{
		super(message);
	}

	/**
	 * See {@link SmAgentApiException#SmAgentApiException(Throwable)}
	 */
	public SmConfigException(Throwable cause)
	{
		super(cause);
	}

	/**
	 * See {@link SmAgentApiException#SmAgentApiException(String, Throwable)}
	 */
	public SmConfigException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * See {@link SmAgentApiException#SmAgentApiException(int)}
	 */
	public SmConfigException(int errorCode)
	{
		// The errorCode forms carry a numeric code; SmConfigFile itself throws only the message
		// and cause forms.
		super(errorCode);
	}

	/**
	 * See {@link SmAgentApiException#SmAgentApiException(int, String)}
	 */
	public SmConfigException(int errorCode, String message)
	{
		super(errorCode, message);
	}

	/**
	 * See {@link SmAgentApiException#SmAgentApiException(int, Throwable)}
	 */
	public SmConfigException(int errorCode, Throwable cause)
	{
		super(errorCode, cause);
	}

	/**
	 * See {@link SmAgentApiException#SmAgentApiException(int, String, Throwable)}
	 */
	public SmConfigException(int errorCode, String message, Throwable cause)
	{
		super(errorCode, message, cause);
	}
}
