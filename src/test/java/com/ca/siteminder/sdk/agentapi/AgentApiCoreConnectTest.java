/*
 * Checks that an AgentApiCore from its factory, initialised from a config file StandIn writes,
 * reports itself connected with the configured agent name and StandIn's buffer size, then
 * disconnected after close. A second test adds a fipsmode line and expects a working connection,
 * and with a wrong secret an SmConfigException carrying the handshake-failure message.
 */
package com.ca.siteminder.sdk.agentapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ca.siteminder.sdk.agentapi.config.SmConfigException;
import com.ca.siteminder.sdk.agentapi.resources.SmConnectionMessages;

import standin.PolicyServer;
import standin.StandIn;

/** AgentApiCore.Factory.create, init(configFile), isConnected, getAgentName, close against the stand-in. */
class AgentApiCoreConnectTest
{
	/**
	 * The expected text is read from the same bundle the connection messages come from, so the
	 * assertion follows any change to the wording.
	 */
	private static final String FAILED_HANDSHAKE =
			ResourceBundle.getBundle(SmConnectionMessages.getName()).getString("M_FAILED_HANDSHAKE");

	@TempDir
	Path dir;

	@Test
	void initFromConfigFileConnectsUntilClose() throws Exception
	{
		try (StandIn standIn = StandIn.start())
		{
			AgentApiCore api = AgentApiCore.Factory.create();
			api.init(standIn.configFile(dir.resolve("agent.conf"), "agent1", "secret"));
			assertTrue(api.isConnected());
			assertEquals("agent1", api.getAgentName());
			// the type-140 request on each new socket brought the stand-in's buffer size
			assertEquals(PolicyServer.BUFFER_SIZE, api.getMaxBufferSize());
			api.close();
			assertFalse(api.isConnected());
		}
	}

	/** fipsmode="ONLY" makes the client send the FIPS hello and accept only a FIPS server hello. */
	@Test
	void fipsModeConnectsWithFipsHelloAndRefusesWrongSecret() throws Exception
	{
		// Resources close in reverse order, so StandIn closes first and the keepFipsState resource
		// last.
		try (AutoCloseable fips = StandIn.keepFipsState(); StandIn standIn = StandIn.start())
		{
			AgentApiCore api = AgentApiCore.Factory.create();
			api.init(standIn.configFile(dir.resolve("agent.conf"), "agent1", "secret", "fipsmode=\"ONLY\""));
			assertTrue(api.isConnected());
			// After init the server counts two sessions for this one agent.
			assertEquals(2, standIn.server.sessions());
			api.close();

			String wrong = standIn.configFile(dir.resolve("wrong.conf"), "agent1", "wrong", "fipsmode=\"ONLY\"");
			// With the wrong secret, init throws; it does not return an unconnected agent, and the
			// message is M_FAILED_HANDSHAKE from the bundle.
			assertEquals(FAILED_HANDSHAKE,
					assertThrows(SmConfigException.class, () -> AgentApiCore.Factory.create().init(wrong)).getMessage());
		}
	}
}
