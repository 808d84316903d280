package talbevel.siteminder.javaagent;

/**
 * Parameter block for user credentials.
 */
public class UserCredentials {
	/**
	 * Constructor.
	 */
	public UserCredentials(String p_name, String p_password){
		name = p_name;
		password    = p_password;
	  	reason = 0;
	  	certUserDN = null;
	  	certIssuerDN = null;
	  	// certBinary starts as an empty array rather than null, so its length can be read without
	  	// a null check.
	  	certBinary = new byte[0];
	}

	/**
	 * Default Constructor.
	 */
	public UserCredentials(){
	  	// Same defaults as the other constructor, with name and password null.
	  	reason = 0;
	  	name = null;
	  	password = null;
	  	certUserDN = null;
	  	certIssuerDN = null;
	  	certBinary = new byte[0];
	}

	/**
	 * The user name.
	 */
	public String name;
	/**
	 * The user password.
	 */
	public String password;
	/**
	 * The user certificate DN.
	 */
	public String certUserDN;
	/**
	 * The user certificate issuer DN.
	 */
	public String certIssuerDN;
	/**
	 * The user certificate in binary form.
	 * An empty byte array by default.
	 */
	public byte[] certBinary;
	/**
	 * The reason code, 0 by default.
	 */
	public int reason;
}
