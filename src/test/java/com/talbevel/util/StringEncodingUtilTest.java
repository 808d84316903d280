/*
 * Checks the string helpers by their exact output: hex both ways, escaping and unescaping of DN
 * values, substringBetween when its start delimiter is missing, and containsAnyOf with percent- or
 * Base64-decoding before the search. A change to any escape form or to the result for a missing
 * delimiter shows up here.
 */
package com.talbevel.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.junit.jupiter.api.Test;

class StringEncodingUtilTest {

	@Test
	void hexBothWays() {
		assertEquals("0aff7f", StringEncodingUtil.toHexString(new byte[] { 0x0a, (byte) 0xff, 0x7f }));
		// hexToBytes accepts digits in either case, while toHexString writes lower case.
		assertArrayEquals(new byte[] { 0x0a, (byte) 0xff, 0x7f }, StringEncodingUtil.hexToBytes("0aFF7f"));
	}

	@Test
	void dnValueEscapeAndUnescape() {
		String value = "#a,b+c;\"<>\\\t\u001fx ";
		String escaped = StringEncodingUtil.escapeDnValue(value);
		// The leading # and each special character get a backslash. Control characters become a
		// backslash and two upper-case hex digits, so tab gives \09 and 0x1F gives \1F. The
		// trailing space becomes \20.
		assertEquals("\\#a\\,b\\+c\\;\\\"\\<\\>\\\\\\09\\1Fx\\20", escaped);
		assertEquals(value, StringEncodingUtil.unescapeDnValue(escaped));
		// Both trailing spaces of "x,\  " are hex-escaped as \20, not only the last one.
		assertEquals("x\\,\\\\\\20\\20", StringEncodingUtil.escapeDnValue("x,\\  "));
		assertEquals("x,\\  ", StringEncodingUtil.unescapeDnValue(StringEncodingUtil.escapeDnValue("x,\\  ")));
	}

	@Test
	void substringBetweenNeedsThePrefix() {
		assertEquals("alice", StringEncodingUtil.substringBetween("user=<alice>", "<", ">", 0));
		// Without the start delimiter the result is the empty string, not null.
		assertEquals("", StringEncodingUtil.substringBetween("user=<alice>", "[", ">", 0));
	}

	@Test
	void containsAnyOfDecodesFirst() {
		char[] unsafe = { '<', '>' };
		// %25253C takes three rounds of percent-decoding to reach '<' (%25253C, %253C, %3C, <).
		// With the fourth argument true it is found; with false it is not.
		assertTrue(StringEncodingUtil.containsAnyOf(unsafe, "%25253Cscript", false, true));
		assertFalse(StringEncodingUtil.containsAnyOf(unsafe, "%25253Cscript", false, false));
		String b64 = Base64.getEncoder().encodeToString("a<b".getBytes(StandardCharsets.UTF_8));
		// With the third argument true the value is Base64-decoded before the search, so encoded
		// "a<b" is caught and encoded "safe" is not.
		assertTrue(StringEncodingUtil.containsAnyOf(unsafe, b64, true, false));
		assertFalse(StringEncodingUtil.containsAnyOf(unsafe, Base64.getEncoder().encodeToString("safe".getBytes(StandardCharsets.UTF_8)), true, false));
		// Input that is not valid Base64 counts as containing an unsafe character.
		assertTrue(StringEncodingUtil.containsAnyOf(unsafe, "not base64!", true, false), "undecodable input counts as unsafe");
	}
}
