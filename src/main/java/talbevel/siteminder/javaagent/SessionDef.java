package talbevel.siteminder.javaagent;

/**
 * Parameter block for session information.
 */
public class SessionDef {
    /**
     * Default Constructor
     */
	public SessionDef ()
	{
	}

	/**
	 * Session idle timeout, in seconds.
	 */
	public int idleTimeout;

	/**
	 * Session maximum timeout, in seconds.
	 */
	public int maxTimeout;

	/**
	 * Current time at the policy server.
	 */
	public int currentServerTime;

	/**
	 * Time the session started.
	 */
	public int sessionStartTime;

	/**
	 * Time the session was last used.
	 */
	public int sessionLastTime;

	/**
	 * Session identifier; empty until a login fills it.
	 */
	public String id = "";

	/**
	 * Session specification; empty until a login fills it.
	 */
	public String spec = "";

	/**
	 * Reason code of the last call on the session.
	 */
	public int reason;
}
