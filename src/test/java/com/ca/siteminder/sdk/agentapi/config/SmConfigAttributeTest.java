/*
 * Checks that one config attribute encrypts a secret under the {RC2} and {AES} prefixes, that the
 * result does not show the clear text, and that it decrypts back. A value without a prefix
 * decrypts to itself, and a null format makes encrypt return the value unchanged. The same object
 * is reused throughout, so each setFormat call changes how later encrypt calls write.
 */
package com.ca.siteminder.sdk.agentapi.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SmConfigAttributeTest {

	@Test
	void sharedSecretRoundTripsInEachFormat() throws Exception {
		SmConfigAttribute attribute = SmConfigAttribute.getOrCreate("testsecret", "{RC2}");
		String stored = attribute.encrypt("my secret");
		assertTrue(stored.startsWith("{RC2}") && !stored.contains("my secret"), stored);
		assertEquals("my secret", attribute.decrypt(stored));

		attribute.setFormat("{AES}");
		stored = attribute.encrypt("my secret");
		assertTrue(stored.startsWith("{AES}") && !stored.contains("my secret"), stored);
		assertEquals("my secret", attribute.decrypt(stored));

		assertEquals("plain value", attribute.decrypt("plain value"));
		attribute.setFormat(null);
		assertEquals("plain value", attribute.encrypt("plain value"));
	}
}
