package talbevel.siteminder.javaagent;

/**
 * Parameter block for realm information.
 */
public class RealmDef {
    /**
     * Default Constructor
     */
	public RealmDef ()
	{
	}

	/**
	 * Realm name.
	 */
	public String name;

	/**
	 * Realm object identifier.
	 */
	public String oid;

	/**
	 * Object identifier of the realm's domain.
	 */
	public String domOid;

	/**
	 * Credentials the realm requires, a mask of the AgentAPI CRED_ values.
	 */
	public int credentials;

	/**
	 * Location of the credential collection form.
	 */
	public String formLocation;
}
