/*
 * Stand-in for the smcrypto crypto library (package com.ca.sso.smcrypto.util), written from this
 * project's calls only. It is not the original library.
 */
package com.ca.sso.smcrypto.util;

import com.ca.sso.smcrypto.SmCryptoConstants.SmDigestAlgo;
import com.ca.sso.smcrypto.SmCryptoLibException;
import com.talbevel.util.StringEncodingUtil;

import java.util.Arrays;

/**
 * Helpers of the crypto stand-in.
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * Maps a digest name ("MD5", "SHA1" or "SHA-1", "SHA256", "SHA512", "HmacSHA256"; any case)
	 * to its enum. Null or empty gives null (no digest).
	 */
	public static SmDigestAlgo getDigestAlgoFromString(String name) throws SmCryptoLibException {
		if (name == null || name.length() == 0) {
			return null;
		}
		for (SmDigestAlgo algo : SmDigestAlgo.values()) {
			if (name.equalsIgnoreCase(algo.getAlgoName()) || name.equalsIgnoreCase(algo.getAlgoName().replace("-", ""))) {
				return algo;
			}
		}
		throw new SmCryptoLibException("Unsupported digest algorithm: " + name);
	}

	/** Overwrites the array with zeros; null is ignored. */
	public static void zeroizeSensitiveData(byte[] data) {
		if (data != null) {
			Arrays.fill(data, (byte) 0);
		}
	}

	/** Lower case hex of the bytes, as the project's StringEncodingUtil writes it. */
	public static String toHexString(byte[] data) {
		return StringEncodingUtil.toHexString(data);
	}
}
