package talbevel.siteminder.javaagent;

/**
 * Parameter block for authentication reason information.
 */
public class AuthReasonDef {
    /**
     * Default Constructor
     */
	public AuthReasonDef ()
	{
	}

	/**
	 * Reason code of the credentials check.
	 */
	public int reason;
}
