/*
 * Checks tunnel calls to StandIn's SmExecuteCommand service through the two client APIs. The first
 * test drives AgentAPI: it checks the buffer limit before and after init, gets a login reply back
 * as one service-data attribute, and checks that a null request and an unknown function are
 * refused. The second drives AgentApiCore from a config file and checks the same reply, both
 * buffer sizes and a refusal of oversized data with code -4. Each test starts its own StandIn in
 * try-with-resources, so it is closed even when an assertion fails.
 */
package talbevel.siteminder.javaagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ca.siteminder.sdk.agentapi.AgentApiCore;
import com.ca.siteminder.sdk.agentapi.TliAttribute;
import com.ca.siteminder.sdk.agentapi.services.SmAgentApiServicesException;
import com.ca.siteminder.sdk.agentapi.services.TunnelRequest;
import com.ca.siteminder.sdk.agentapi.services.TunnelResponse;

import standin.PolicyServer;
import standin.StandIn;

/** Tunnel calls (type 8) to the stand-in's registration service, through AgentAPI and AgentApiCore. */
class AgentAPITunnelTest
{
	private static final String LIBRARY = "smtransactems2", FUNCTION = "SmExecuteCommand";
	/** A login command as SmRegHost sends it, for the administrator in stubs/policy.properties. */
	private static final byte[] LOGIN = "<command=login>\n<params=<user=admin>\n<password=adminpass>\n>\n"
			.getBytes(StandardCharsets.UTF_8);
	/** The client's own buffer limit (32784 - 512), below the stand-in's 65536. */
	private static final int SMALL_BUFFER_LIMIT = 32272;

	/**
	 * JUnit gives each test a fresh directory; only the AgentApiCore test writes its config file
	 * there.
	 */
	@TempDir
	Path dir;

	@Test
	void tunnelLoginReturnsReplyInAttributeList() throws Exception
	{
		AgentAPI api = new AgentAPI();
		// No connection exists before init, so the limit reads -1.
		assertEquals(-1, api.getMaxTunnelBufSize());
		try (StandIn standIn = StandIn.start())
		{
			assertEquals(AgentAPI.SUCCESS, api.init(standIn.initDef("SMTUNNEL", "SMTUNNEL")));
			// After init the limit is the client's own 32784 - 512 = 32272, not the server's
			// larger figure.
			assertEquals(SMALL_BUFFER_LIMIT, api.getMaxTunnelBufSize());

			AttributeList attrs = new AttributeList();
			// The reply is written into attrs in place and read back from it below.
			assertEquals(AgentAPI.YES, api.tunnel((short) 0, "127.0.0.1", null, null,
					new TunnelServiceRequest(LIBRARY, FUNCTION, null, LOGIN), attrs));
			assertEquals(1, attrs.getAttributeCount());
			Attribute reply = attrs.getAttributeAt(0);
			assertEquals(TunnelServiceRequest.ATTR_SERVICE_DATA, reply.id);
			assertTrue(new String(reply.value, StandardCharsets.UTF_8).matches("<status=16>\n<message=\\w+>\n"));

			// The reply checks above come first because attrs is reused by these two calls.
			assertEquals(AgentAPI.INVALID_TSR, api.tunnel((short) 0, "127.0.0.1", null, null, null, attrs));
			// another service: the stand-in's failure reply is no answer the client accepts
			assertEquals(AgentAPI.FAILURE, api.tunnel((short) 0, "127.0.0.1", null, null,
					new TunnelServiceRequest(LIBRARY, "SmOther", null, LOGIN), attrs));
			// unInit stays inside the try so StandIn is still running when the client shuts down.
			api.unInit();
		}
	}

	@Test
	void agentApiCoreTunnelAndBufferSizes() throws Exception
	{
		try (StandIn standIn = StandIn.start())
		{
			AgentApiCore api = AgentApiCore.Factory.create();
			api.init(standIn.configFile(dir.resolve("agent.conf"), "agent1", "secret"));
			TunnelResponse response = api.tunnel(null, null, null, new TunnelRequest(LIBRARY, FUNCTION, null, LOGIN));
			assertTrue(response.isSuccess());
			// The cast relies on the first response attribute being a TliAttribute that carries
			// the service data.
			TliAttribute data = (TliAttribute) response.getResponseAttributes().get(0);
			assertTrue(new String(data.getValue(), StandardCharsets.UTF_8).startsWith("<status=16>\n<message="));

			assertEquals(SMALL_BUFFER_LIMIT, api.getBufferSize());
			// Each limit is reported separately: the server's 65536 as the maximum and the
			// client's 32272 as the buffer size.
			assertEquals(PolicyServer.BUFFER_SIZE, api.getMaxBufferSize());
			// data above the connection's maximum is refused before anything is sent
			TunnelRequest tooLong = new TunnelRequest(LIBRARY, FUNCTION, null, new byte[PolicyServer.BUFFER_SIZE + 1]);
			// With 65536 + 1 = 65537 bytes the request is one byte over the maximum, so only code
			// -4 is expected.
			assertEquals(-4, assertThrows(SmAgentApiServicesException.class,
					() -> api.tunnel(null, null, null, tooLong)).getErrorCode());
			api.close();
		}
	}
}
