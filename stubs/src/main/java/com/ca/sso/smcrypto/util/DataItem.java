/*
 * Stand-in for the smcrypto crypto library (package com.ca.sso.smcrypto.util), written from this
 * project's calls only. It is not the original library.
 */
package com.ca.sso.smcrypto.util;

/**
 * A range of a byte array. The array is kept by reference, so later changes to it are seen.
 */
public class DataItem {

	private final byte[] data;
	private final int offset;
	private final int length;

	public DataItem(byte[] data, int offset, int length) {
		this.data = data;
		this.offset = offset;
		this.length = length;
	}

	public byte[] getData() {
		return data;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}
}
