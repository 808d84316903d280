/*
 * Checks that a PasswordMessage that is serialised and then parsed keeps version 1, its message id
 * and both its string and int fields. It also checks that parse throws SmPasswordMessageException
 * for input whose first decoded byte was altered. serialize yields Base64 text, so the second test
 * decodes it, changes one bit and encodes it again before parsing.
 */
package com.ca.siteminder.sdk.agentapi.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Base64;
import org.junit.jupiter.api.Test;

class PasswordMessageTest {

	@Test
	void serializeThenParseKeepsContent() throws Exception {
		PasswordMessage message = new PasswordMessage();
		message.setMessageId(c.MSG_ID_1001);
		message.setStringField(b.FIELD_ID_2, "user name");
		message.setIntField(b.FIELD_ID_5, 42);

		PasswordMessage parsed = new PasswordMessage();
		parsed.parse(message.serialize());
		assertEquals(1, parsed.getVersion());
		assertEquals(c.MSG_ID_1001, parsed.getMessageId());
		// Only the two fields that were set count as populated.
		assertEquals(2, parsed.getPopulatedFieldCount());
		assertEquals("user name", parsed.getStringField(b.FIELD_ID_2));
		assertEquals(42, parsed.getIntField(b.FIELD_ID_5));
	}

	@Test
	void changedDigestIsRefused() throws Exception {
		PasswordMessage message = new PasswordMessage();
		message.setMessageId(c.MSG_ID_1001);
		message.setStringField(b.FIELD_ID_2, "user name");
		byte[] raw = Base64.getDecoder().decode(message.serialize());
		// Flipping the low bit of the first byte changes the content while the bytes can still be
		// Base64-encoded again for parse.
		raw[0] ^= 1;
		assertThrows(SmPasswordMessageException.class,
				() -> new PasswordMessage().parse(Base64.getEncoder().encodeToString(raw)));
	}
}
