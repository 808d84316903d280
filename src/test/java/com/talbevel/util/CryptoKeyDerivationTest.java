/*
 * Checks deriveKey against fixed outputs, compared as lower-case hex, and checks that bad
 * arguments give an empty array rather than an exception. The fixed cases are EXPANSION with a
 * ten-byte result and FOR_TLI_AES with a seventy-byte result and three extra inputs, each passed
 * with its length.
 */
package com.talbevel.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talbevel.util.CryptoKeyDerivation.KeyPurpose;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class CryptoKeyDerivationTest {

	private static final byte[] SECRET = "secret seed".getBytes(StandardCharsets.US_ASCII);

	/** The "basic" and "long" vectors of runSelfTest. */
	@Test
	void deriveKeyReproducesSelfTestVectors() {
		// Ten output bytes print as 20 hex digits.
		assertEquals("c13ca26bbe3fd6eb2d37", StringEncodingUtil.toHexString(
				CryptoKeyDerivation.deriveKey(KeyPurpose.EXPANSION, 10, SECRET, SECRET.length)));
		// Seventy bytes print as 140 hex digits, split into literals of 80 and 60.
		assertEquals("07eb02444fdc337bd021267f47dd56b2cbdd3d33e647367c99933d3dbce38648720b849fb6d6972e"
				+ "06cd14536d62ef1f5a1e288e784c2c22a4f37c10a94e77ec644b63151787",
				StringEncodingUtil.toHexString(CryptoKeyDerivation.deriveKey(KeyPurpose.FOR_TLI_AES, 70, SECRET, SECRET.length,
						"contribA".getBytes(StandardCharsets.US_ASCII), 8, "contribB".getBytes(StandardCharsets.US_ASCII), 8,
						"other".getBytes(StandardCharsets.US_ASCII), 5)));
	}

	@Test
	void badInputGivesEmptyKey() {
		// Each call breaks one input rule in turn: an output length of 0, a null secret, a secret
		// length one past the array's end, and FOR_TLI_AES given only three secret bytes and no
		// other inputs.
		assertArrayEquals(new byte[0], CryptoKeyDerivation.deriveKey(KeyPurpose.EXPANSION, 0, SECRET, SECRET.length));
		assertArrayEquals(new byte[0], CryptoKeyDerivation.deriveKey(KeyPurpose.EXPANSION, 16, null, 4));
		assertArrayEquals(new byte[0], CryptoKeyDerivation.deriveKey(KeyPurpose.EXPANSION, 16, SECRET, SECRET.length + 1));
		assertArrayEquals(new byte[0], CryptoKeyDerivation.deriveKey(KeyPurpose.FOR_TLI_AES, 16, SECRET, 3));
	}
}
