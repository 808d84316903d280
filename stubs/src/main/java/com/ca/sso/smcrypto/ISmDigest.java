/*
 * Stand-in for the smcrypto crypto library (package com.ca.sso.smcrypto), written from this
 * project's calls only. It is not the original library.
 */
package com.ca.sso.smcrypto;

import com.ca.sso.smcrypto.util.DataItem;

/**
 * A digest over several data items.
 */
public interface ISmDigest {

	/**
	 * Digests the non-null items in array order and writes the digest to out at outOffset.
	 * @return the number of bytes written, or -1 on failure
	 */
	int getMultiDigest(DataItem[] items, byte[] out, int outOffset);
}
