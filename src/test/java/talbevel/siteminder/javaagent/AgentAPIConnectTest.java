package talbevel.siteminder.javaagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.talbevel.util.Fips140Mode;

import standin.PolicyServer;
import standin.StandIn;

/** AgentAPI.init / unInit and getConfig against the stand-in policy server. */
class AgentAPIConnectTest
{
	/**
	 * JUnit gives each test a fresh directory, so the config files written here never clash.
	 */
	@TempDir
	Path dir;

	@Test
	void initConnectsAndUnInitCloses() throws Exception
	{
		try (StandIn standIn = StandIn.start())
		{
			AgentAPI api = new AgentAPI();
			assertEquals(AgentAPI.SUCCESS, api.init(standIn.initDef("agent1", "secret")));
			// both pooled sockets shook hands and negotiated their buffer size
			assertEquals(2, standIn.server.sessions());
			assertEquals(AgentAPI.SUCCESS, api.unInit());
			// unInit succeeds once per init; a second call reports NOCONNECTION.
			assertEquals(AgentAPI.NOCONNECTION, api.unInit());
		}
	}

	@Test
	void wrongSecretOrNoInitGivesNoConnection() throws Exception
	{
		try (StandIn standIn = StandIn.start())
		{
			AgentAPI api = new AgentAPI();
			// With a wrong secret init fails, no handshake is counted, and a later call answers
			// FAILURE rather than a decision.
			assertEquals(AgentAPI.FAILURE, api.init(standIn.initDef("agent1", "wrong")));
			assertEquals(0, standIn.server.sessions());
			assertEquals(AgentAPI.FAILURE, api.isProtected("127.0.0.1",
					new ResourceContextDef("agent1", "", "/index.html", "GET"), new RealmDef()));
		}
		// A null InitDef fails, and unInit on an AgentAPI that never connected gives NOCONNECTION.
		assertEquals(AgentAPI.FAILURE, new AgentAPI().init(null));
		assertEquals(AgentAPI.NOCONNECTION, new AgentAPI().unInit());
	}

	/** setFIPSMode(FIPS140_ONLY) puts the process in FIPS-only mode, which accepts no non-FIPS server. */
	@Test
	void fipsOnlyInitDefConnectsInFipsOnlyMode() throws Exception
	{
		Fips140Mode mode = Fips140Mode.getFips140ModeObject();
		try (AutoCloseable fips = StandIn.keepFipsState(); StandIn standIn = StandIn.start())
		{
			// The mode is cleared first so that the check below shows init set FIPS-only mode
			// rather than a state left by an earlier test.
			mode.setMode(Fips140Mode.FIPS140_UNSET);
			InitDef def = standIn.initDef("agent1", "secret");
			def.setFIPSMode(InitDef.FIPS140_ONLY);
			AgentAPI api = new AgentAPI();
			assertEquals(AgentAPI.SUCCESS, api.init(def));
			assertTrue(mode.isFipsOnlyMode());
			assertEquals(AgentAPI.SUCCESS, api.unInit());
		}
	}

	@Test
	void getConfigFillsInitDefThatConnects() throws Exception
	{
		try (StandIn standIn = StandIn.start())
		{
			int port = standIn.server.port(PolicyServer.AUTHENTICATION);
			String file = standIn.configFile(dir.resolve("agent.conf"), "agent1", "secret",
					"policyserver=\"127.0.0.1," + port + "\"", "enablefailover=\"yes\"",
					"minsocketsperport=\"1\"", "maxsocketsperport=\"3\"", "newsocketstep=\"1\"", "requesttimeout=\"30\"");
			InitDef def = new InitDef();
			AgentAPI api = new AgentAPI();
			assertEquals(AgentAPI.SUCCESS, api.getConfig(def, null, file));
			assertEquals("agent1", def.getHostName());
			assertEquals("secret", def.getSharedSecret());
			assertEquals(file, def.getConfigFileName());
			assertTrue(def.isFailOver());
			// The file sets no threshold, yet failover comes with 100.
			assertEquals(100, def.failOverThreshold());
			assertEquals(2, def.getServerCount());
			ServerDef first = def.getServerAt(0), second = def.getServerAt(1);
			// The first entry lists the ports in accounting, authentication, authorization order,
			// matching port(0), port(1) and port(2).
			assertEquals(Arrays.asList("127.0.0.1", standIn.server.port(0), standIn.server.port(1), standIn.server.port(2), 1),
					Arrays.asList(first.serverIpAddress, first.accountingPort, first.authenticationPort, first.authorizationPort, first.clusterSeq));
			// An entry with one port uses it as the accounting port, the other two fall back to
			// 44442, and it gets cluster sequence 2.
			assertEquals(Arrays.asList(port, 44442, 44442, 2),
					Arrays.asList(second.accountingPort, second.authenticationPort, second.authorizationPort, second.clusterSeq));
			assertEquals(Arrays.asList(1, 3, 1, 30),
					Arrays.asList(second.connectionMin, second.connectionMax, second.connectionStep, second.timeout));

			assertEquals(AgentAPI.SUCCESS, api.init(def));
			// One session is counted, matching minsocketsperport of 1.
			assertEquals(1, standIn.server.sessions());
			assertEquals(AgentAPI.SUCCESS, api.unInit());
		}
	}

	@Test
	void getConfigRefusesMalformedLineAndMissingPolicyServer() throws Exception
	{
		// The unquoted policyserver value counts as malformed; the second file has no policyserver
		// entry at all; getConfig fails on both.
		Path malformed = Files.write(dir.resolve("malformed.conf"),
				Arrays.asList("defaultagentname=\"agent1\"", "sharedsecret=\"secret\"", "policyserver=127.0.0.1"));
		Path noServer = Files.write(dir.resolve("noserver.conf"),
				Arrays.asList("defaultagentname=\"agent1\"", "sharedsecret=\"secret\""));
		assertEquals(AgentAPI.FAILURE, new AgentAPI().getConfig(new InitDef(), null, malformed.toString()));
		assertEquals(AgentAPI.FAILURE, new AgentAPI().getConfig(new InitDef(), null, noServer.toString()));
	}
}
