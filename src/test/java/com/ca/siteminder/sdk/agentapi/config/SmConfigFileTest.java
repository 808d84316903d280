/*
 * Checks that after removing the host attribute and adding a comment, write keeps the other lines
 * in order and appends the new comment last as "#third", with no space after the '#'. CRLF is
 * turned into LF before comparing, so the check does not depend on the line separator write uses.
 */
package com.ca.siteminder.sdk.agentapi.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmConfigFileTest {

	@TempDir
	Path dir;

	@Test
	void commentAddedAfterRemovingAnAttributeKeepsEarlierLines() throws Exception {
		Path path = Files.write(dir.resolve("host.conf"), "# first\nhost=\"one\"\n# second\n".getBytes(StandardCharsets.UTF_8));
		SmConfigFile file = SmConfigFile.getInstance(path.toString());
		file.read();
		file.removeAttribute(SmConfigAttribute.getOrCreate("host", null));
		file.addComment("third");
		file.write();
		assertEquals("# first\n# second\n#third\n",
				new String(Files.readAllBytes(path), StandardCharsets.UTF_8).replace("\r\n", "\n"));
	}
}
