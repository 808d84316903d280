/*
 * Checks that the RC2/SHA provider, given the same 24-byte ASCII key as both key arguments at the
 * default strength, encrypts text to different bytes and decrypts it back. It also checks that
 * getInstance throws SmCryptoProviderException for an unknown provider name.
 */
package com.ca.siteminder.sdk.agentapi.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class SmCryptoProviderTest {

	@Test
	void encryptThenDecryptGivesTextBack() throws Exception {
		byte[] key = "0123456789abcdef01234567".getBytes(StandardCharsets.US_ASCII);
		byte[] text = "some clear text".getBytes(StandardCharsets.UTF_8);
		SmCryptoProvider provider = SmCryptoProvider.getInstance("RC2/SHA", null, true);
		provider.init(key, key, null, SmCryptoProvider.DEFAULT_KEY_STRENGTH, true);
		byte[] encrypted = provider.encrypt(text);
		assertFalse(Arrays.equals(text, encrypted));
		assertArrayEquals(text, provider.decrypt(encrypted));
	}

	@Test
	void unknownProviderIsRefused() {
		assertThrows(SmCryptoProviderException.class, () -> SmCryptoProvider.getInstance("ROT13", null, true));
	}
}
