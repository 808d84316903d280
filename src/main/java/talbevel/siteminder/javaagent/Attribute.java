package talbevel.siteminder.javaagent;

/**
 * Parameter block for attribute information.
 */
public class Attribute {
	/**
	 * Constructor Method.
	 *
	 * @param p_id A unique id that could be used for creation and extraction of this attribute from the containing collection.
	 * @param p_ttl Time-to-live of the attribute.
	 * @param p_flags Flags that could be set by caller to further distiguish this attribute.
	 * @param p_oid The attributes oid.
	 * @param p_value The attributes value.
	 */
	public Attribute(int p_id, int p_ttl, int p_flags, String p_oid, byte[] p_value) {
		// The value array is stored by reference, so later changes by the caller show through.
		id    = p_id;
		ttl   = p_ttl;
		flags = p_flags;
		oid   = p_oid;
		value = p_value;
	}

	/**
	 * A unique id that could be used for creation and extraction of this attribute from the containing collection.
	 */
	public int id;
	/**
	 * Time-to-live of the attribute.
	 */
	public int ttl;
	/**
	 * Flags that could be set by caller to further distiguish this attribute.
	 */
	public int flags;
	/**
	 * The attributes oid.
	 */
	public String oid;
	/**
	 * The attributes value.
	 */
	public byte[] value;
}
