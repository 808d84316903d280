package talbevel.siteminder.javaagent;

/**
 * Data block parameter.
 */
public class BinaryBuffer {
	/**
	 * Constructor
	 *
	 * @param p_buff The data buffer.
	 */
  public BinaryBuffer(byte[] p_buff){ 
	// The array is stored by reference; the default constructor leaves buff null.
	buff= p_buff;
  }

  /**
   * Constructor
   */
  public BinaryBuffer(){ 
  }

  /**
   * The data buffer.
   */
  public byte buff[];
}
