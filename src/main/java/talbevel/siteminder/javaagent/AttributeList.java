package talbevel.siteminder.javaagent;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The bag of Attributes.
 */
public class AttributeList {

	/**
	 * Default Constructor.
	 */
	public AttributeList(){}

	/**
	 * Method to add an attribute.
	 *
	 * @param a An attribute.
	 * @see talbevel.siteminder.javaagent.Attribute
	 * @see #removeAttribute
	 */
	public void addAttribute( Attribute a ){
		// Duplicates and null are accepted; the order of adding is kept.
		m_attributes.addElement(a);
	}

	/**
	 * Method to remove an attribute.
	 *
	 * @param a An Attribute
	 * @see talbevel.siteminder.javaagent.Attribute
	 * @see #addAttribute
	 */
	public void removeAttribute( Attribute a ){
		// Removes only the first match; Attribute defines no equals, so only that same instance
		// matches.
		m_attributes.removeElement(a);
	}

	/**
	 * Method to add an attribute.
	 *
	 * @param p_id A unique id that could be used for creation and extraction of this attribute from the containing collection.
	 * @param p_ttl Time-to-live of the attribute.
	 * @param p_flags Flags that could be set by caller to further distiguish this attribute.
	 * @param p_oid The attributes oid.
	 * @param p_value The attributes value.
	 * @see talbevel.siteminder.javaagent.Attribute
	 * @see #getAttributeAt
	 */
	public void addAttribute( int p_id, int p_ttl, int p_flags, String p_oid, byte[] p_value ){
		m_attributes.addElement(new Attribute( p_id, p_ttl, p_flags, p_oid, p_value));
	}

	/**
	 * Method to get the number of the attributes.
	 *
	 * @return The number of the attributes.
	 * @see #getAttributeAt
	 */
	public int getAttributeCount(){
		return m_attributes.size();
	}

	/**
	 * Method to get the attribute at the specified index.
	 *
	 * @param index The index of the attribute to get.
	 * @return Attribute
	 * @see talbevel.siteminder.javaagent.Attribute
	 * @see #getAttributeCount
	 */
	public Attribute getAttributeAt(int index){
		// An index outside 0..getAttributeCount()-1 throws ArrayIndexOutOfBoundsException.
		return (Attribute) m_attributes.elementAt(index);
	}

	/**
	 * Method to remove all the attributes.
	 */
	public void removeAllAttributes(){
		m_attributes.removeAllElements();
	}

	/**
	 * @return an enumeration of the attributes.
	 */
	public Enumeration attributes(){
		// The enumeration reads the live vector, not a snapshot.
		return m_attributes.elements();
	}

	/**
	 * Protected Elements
	 */
	protected Vector m_attributes = new Vector();
}
