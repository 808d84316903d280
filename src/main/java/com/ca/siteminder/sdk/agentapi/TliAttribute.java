/*
 * Holds one attribute: an int id, an optional type, flags and oid, and a raw byte value, with a
 * UTF-8 text form for display.
 */
package com.ca.siteminder.sdk.agentapi;

import java.io.UnsupportedEncodingException;

/**
 * An attribute with id, type, flags, oid and value.
 */

public class TliAttribute implements ErrorCodes
{
	private int  attributeId = -1;
	private int  type = -1;
	private int  flags = 0;
	private String  oid = null;
	private byte[]  value = null;

	/**
	 * Leaves type at -1, flags at 0 and oid null.
	 */
	public TliAttribute(int  id, byte[] value)
	{
		this.attributeId = id;
		this.value = value;
	}

	public TliAttribute(int  id, 
					   	int  type, 
					   	int  flags, 
					   	String oid, 
					   	byte[] value)
	{
		this.attributeId = id;
		this.type = type;
		this.flags = flags;
		this.oid = oid;
		this.value = value; 
	}

	public int getId() {
		return this.attributeId;
	}

	public int getType() {
		return this.type;
	}

	public int getFlags() {
		return this.flags;
	}

	public String getOid() {
		return this.oid;
	}

	/**
	 * Returns the stored array itself, so changes made by a caller show in this attribute.
	 */
	public byte[] getValue() {
		return this.value;
	}

	/**
	 * Prints only id and value, decoding the bytes as UTF-8 whatever the type or flags.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("id: "); sb.append(attributeId); sb.append(", ");
		sb.append("value: ");
		try {
			sb.append(new String(value, "UTF-8"));
		} catch (UnsupportedEncodingException ex) {
			sb.append("errorEncoding");
		}
		return sb.toString();
	}
}
