package talbevel.siteminder.javaagent;

/**
 * A token descriptor instance.
 */
public class TokenDescriptor {
    /**
     * Constructor.
     *
     * @param p_ver The version for this instance.
     * @param p_bThirdParty Third party flag.
     */
	public TokenDescriptor(int p_ver, boolean p_bThirdParty){
		// Both fields are public and can be changed after construction.
		ver = p_ver;
		bThirdParty = p_bThirdParty;
	}

	/**
	 * Version for this instance.
	 */ 
	public int     ver;
	/**
	 * Third party flag.
	 */
	public boolean bThirdParty;
}
