/*
 * Checks that makeCertificateHash works on an AgentAPI that was never initialised, returning 0 and
 * the SHA-1 digest computed by the JDK for the same bytes, and -1 for a null certificate buffer.
 */
package talbevel.siteminder.javaagent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import org.junit.jupiter.api.Test;

class AgentAPITest {

	@Test
	void makeCertificateHashGivesSha1WithoutInit() throws Exception {
		byte[] cert = "certificate bytes".getBytes(StandardCharsets.US_ASCII);
		BinaryBuffer hash = new BinaryBuffer();
		AgentAPI api = new AgentAPI();
		assertEquals(0, api.makeCertificateHash(new BinaryBuffer(cert), hash));
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(cert), hash.buff);
		assertEquals(-1, api.makeCertificateHash(null, hash));
	}
}
