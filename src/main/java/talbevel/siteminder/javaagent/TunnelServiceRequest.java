package talbevel.siteminder.javaagent;

/**
 * Parameter block for Tunnel API.
 */
public class TunnelServiceRequest {
    /**
     * Constructor.
     * @param p_library Library Name.
     * @param p_function Function Name.
     * @param p_parameter Parameter for the function.
     * @param p_data The tunnel request data.
     */
	public TunnelServiceRequest(String p_library, String p_function, String p_parameter, byte[] p_data){
		// The data array is stored by reference, not copied.
		library = p_library;
		function = p_function;
		parameter = p_parameter;
		data    = p_data;
	}

	/**
	 * Library Name.
	 */
	public String library;

	/**
	 * Function Name.
	 */
	public String function;

	/**
	 * Parameter for the function if any.
	 */
	public String parameter;
	
	/**
	 * The tunnel request data.
	 */
	public byte[]   data;
	
	/**
	 * Attribute ids for the status message and the service data.
	 */
	public static final int ATTR_STATUS_MESSAGE = 158;
	public static final int ATTR_SERVICE_DATA = 164;
}
