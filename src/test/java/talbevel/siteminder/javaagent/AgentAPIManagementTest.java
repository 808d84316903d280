package talbevel.siteminder.javaagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ca.siteminder.sdk.agentapi.AgentApiCore;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProvider;
import com.ca.siteminder.sdk.agentapi.management.AgentConfig;
import com.ca.siteminder.sdk.agentapi.management.ManagementResponse;
import com.talbevel.util.StringEncodingUtil;

import standin.ManagementHandlers;
import standin.StandIn;

/** AgentAPI management jobs (agent commands, instance info, config objects, attributes, SSO tokens) against the stand-in. */
class AgentAPIManagementTest
{
	/** key.agent1.current and key.agent1.last of stubs/policy.properties. */
	private static final String CURRENT_KEY = "3f8a1c5e92d047b6a1e05c7d3b9f2468", LAST_KEY = "c41d07e8b25a9f3160d8e2a74b1f5c09";
	/**
	 * One context for fetching agent commands, shared by all tests; it carries no further data.
	 */
	private static final ManagementContextDef GET_COMMANDS =
			new ManagementContextDef(ManagementContextDef.MANAGEMENT_GET_AGENT_COMMANDS, null);

	@TempDir
	Path dir;

	@Test
	void doManagementBringsKeysAndQueuedFlushes() throws Exception
	{
		try (StandIn standIn = StandIn.start())
		{
			AgentAPI api = connect(standIn);
			AttributeList commands = new AttributeList();
			assertEquals(AgentAPI.YES, api.doManagement(GET_COMMANDS, commands));
			// The first answer holds the last key, the current key and two queued entries, 196
			// with jdoe and 197 with an empty value, in that order.
			assertEquals(Arrays.asList("191=" + LAST_KEY, "192=" + CURRENT_KEY, "196=jdoe", "197="), dump(commands, true));
			// the flushes are handed out once, the keys every time
			assertEquals(AgentAPI.YES, api.doManagement(GET_COMMANDS, commands));
			// The same list is passed again and holds only two entries afterwards, so doManagement
			// replaces its contents rather than appending.
			assertEquals(Arrays.asList("191=" + LAST_KEY, "192=" + CURRENT_KEY), dump(commands, true));
			// A null context gives INVALID_MGMTCTXDEF.
			assertEquals(AgentAPI.INVALID_MGMTCTXDEF, api.doManagement(null, commands));
			api.unInit();
		}
	}

	@Test
	void setAgentInstanceInfoIsRecorded() throws Exception
	{
		try (StandIn standIn = StandIn.start())
		{
			AgentAPI api = connect(standIn);
			assertEquals(AgentAPI.YES, api.setAgentInstanceInfo(
					new AgentInstanceDef("WebAgent", "12.8", "Apache", null, null, "myaco", "myhco", null)));
			Map<Integer, String> info = ManagementHandlers.of(standIn.server).instanceInfo("agent1");
			// The given strings come back under 170, 171, 174, 175 and 176; 181 holds COMPAT,
			// which is not among the arguments.
			assertEquals(Arrays.asList("WebAgent", "12.8", "Apache", "myaco", "myhco", "COMPAT"), Arrays.asList(
					info.get(170), info.get(171), info.get(174), info.get(175), info.get(176), info.get(181)));
			// A null instance definition gives -58.
			assertEquals(-58, api.setAgentInstanceInfo(null));
			api.unInit();
		}
	}

	/** A stored agent name shorter than a generated GUID (as one made without a local address) is found again. */
	@Test
	void instanceInfoAddsAgentNameToIdFileOnce() throws Exception
	{
		try (StandIn standIn = StandIn.start())
		{
			AgentApiCore core = AgentApiCore.Factory.create();
			core.init(standIn.configFile(dir.resolve("agent.conf"), "agent1", "secret"));
			Path idFile = dir.resolve("agent.id");
			AgentConfig config = new AgentConfig("WebAgent", "12.8", "Apache", null, idFile.toString(), "myaco", "myhco", null);
			// setAgentName is not public, so it is reached by reflection with setAccessible.
			Method setAgentName = AgentConfig.class.getDeclaredMethod("setAgentName", String.class);
			setAgentName.setAccessible(true);
			setAgentName.invoke(config, "null-0042-26000000-0007-00421234");
			assertTrue(core.sendInstanceDef(config).isSuccess());
			// Sent twice so the check below can show the id file gains the name only on the first
			// send.
			assertTrue(core.sendInstanceDef(config).isSuccess());
			// After both sends the file has an empty first line and a single GUID line with the
			// stored name.
			assertEquals(Arrays.asList("", "GUID=\"null-0042-26000000-0007-00421234\""), Files.readAllLines(idFile));
			core.close();
		}
	}

	@Test
	void getAgentConfigGivesNameValueAttributes() throws Exception
	{
		try (StandIn standIn = StandIn.start())
		{
			AgentAPI api = connect(standIn);
			AttributeList attrs = new AttributeList();
			assertEquals(AgentAPI.YES, api.getAgentConfig("myaco", attrs));
			// Each setting of the config object comes as one attribute 144 whose value is
			// "name=value"; an unknown object name answers NO.
			assertEquals(Arrays.asList("144=defaultagentname=agent1", "144=logoffuri=/logout.html"), dump(attrs, false));
			assertEquals(AgentAPI.NO, api.getAgentConfig("nosuch", attrs));
			api.unInit();
		}
	}

	@Test
	void getConfigFetchesHostConfigObject() throws Exception
	{
		try (StandIn standIn = StandIn.start("object.clustered.cluster_1=127.0.0.1,{ports}&127.0.0.1,{ports}",
				"object.clustered.cluster_2=127.0.0.1,{ports}", "object.clustered.threshold=50",
				"object.clustered.policyserver=127.0.0.1,{ports}", "object.clustered.enablefailover=yes"))
		{
			List<Object> ports = Arrays.asList(standIn.server.port(0), standIn.server.port(1), standIn.server.port(2));
			InitDef def = new InitDef();
			// The myhco object gives one server with failover on, threshold 100, sockets 1/3/1 and
			// timeout 30.
			assertEquals(AgentAPI.SUCCESS, new AgentAPI().getConfig(def, null, hostConfigFile(standIn, "myhco")));
			assertTrue(def.isFailOver());
			assertEquals(100, def.failOverThreshold());
			assertEquals(1, def.getServerCount());
			assertEquals(Arrays.asList("127.0.0.1", ports, 1, 1, 3, 1, 30), describe(def.getServerAt(0)));

			def = new InitDef();
			assertEquals(AgentAPI.SUCCESS, new AgentAPI().getConfig(def, null, hostConfigFile(standIn, "clustered")));
			assertEquals(50, def.failOverThreshold());
			assertEquals(3, def.getServerCount());
			// The clustered object yields three servers; the second is still in cluster 1 with
			// sockets 2/2/2 and timeout 60, and the third is in cluster 2.
			assertEquals(Arrays.asList("127.0.0.1", ports, 1, 2, 2, 2, 60), describe(def.getServerAt(1)));
			assertEquals(2, def.getServerAt(2).clusterSeq);
			AgentAPI api = new AgentAPI();
			assertEquals(AgentAPI.SUCCESS, api.init(def));
			assertEquals(AgentAPI.SUCCESS, api.unInit());
		}
	}

	@Test
	void updateAttributesStoresObjectThatCoreFetchesAndDeletes() throws Exception
	{
		try (StandIn standIn = StandIn.start())
		{
			AgentAPI api = connect(standIn);
			// The realm oid is set by hand instead of through isProtected.
			AttributeList request = list(210, "jdoe", 228, "zone1"), response = new AttributeList();
			RealmDef realm = new RealmDef();
			realm.oid = "realm1";
			assertEquals(AgentAPI.YES, api.updateAttributes("127.0.0.1", "obj1",
					new ResourceContextDef("agent1", "server1", "/app", "GET"), realm, session(), request, response));
			// The response echoes both request attributes.
			assertEquals(Arrays.asList("210=jdoe", "228=zone1"), dump(response, false));
			api.unInit();

			AgentApiCore core = AgentApiCore.Factory.create();
			core.init(standIn.configFile(dir.resolve("agent.conf"), "agent1", "secret"));
			ManagementResponse fetched = core.getObject("obj1");
			assertTrue(fetched.isSuccess());
			// Index 1 is the second attribute stored, zone1.
			assertEquals("zone1", new String(fetched.getResponseAttributes().get(1).getValue(), StandardCharsets.UTF_8));
			assertTrue(core.deleteObject("obj1").isSuccess());
			assertFalse(core.getObject("obj1").isSuccess());
			// After the delete, both fetching and deleting the object again fail.
			assertFalse(core.deleteObject("obj1").isSuccess());
			core.close();
		}
	}

	@Test
	void ssoTokenMadeWithAgentKeyDecodes() throws Exception
	{
		try (StandIn standIn = StandIn.start())
		{
			AgentAPI api = connect(standIn);
			AttributeList attrs = list(210, "jdoe", 218, "uid=jdoe,o=test");
			StringBuffer token = new StringBuffer();
			// Without the agent keys the token can't be made; after doManagement has fetched them
			// the same call succeeds.
			assertEquals(AgentAPI.FAILURE, api.createSSOToken(session(), attrs, token));
			assertEquals(AgentAPI.YES, api.doManagement(GET_COMMANDS, new AttributeList()));
			assertEquals(AgentAPI.SUCCESS, api.createSSOToken(session(), attrs, token));

			// Filled by the decode: the checks below expect version 1 and the third-party flag
			// set.
			TokenDescriptor descriptor = new TokenDescriptor(0, false);
			AttributeList decoded = new AttributeList();
			assertEquals(AgentAPI.SUCCESS, api.decodeSSOToken(token.toString(), descriptor, decoded, false, null));
			assertEquals(dump(attrs, false), dump(decoded, false));
			assertEquals(1, descriptor.ver);
			assertTrue(descriptor.bThirdParty);

			char[] changed = token.toString().toCharArray();
			// Always changes the character: an A becomes B and anything else becomes A, so the
			// decode of the altered token must fail.
			changed[12] = changed[12] == 'A' ? 'B' : 'A';
			assertEquals(AgentAPI.FAILURE, api.decodeSSOToken(new String(changed), descriptor, new AttributeList(), false, null));
			api.unInit();
		}
	}

	@Test
	void isProtectedDecryptAgentNameChecksWithClearName() throws Exception
	{
		try (StandIn standIn = StandIn.start())
		{
			// The agent name is encrypted with the current key, given as both key arguments, and
			// hex-encoded, as the resource's agent field.
			byte[] key = StringEncodingUtil.hexToBytes(CURRENT_KEY);
			SmCryptoProvider rc2 = SmCryptoProvider.getInstance("RC2/SHA", null, false);
			rc2.init(key, key, null, SmCryptoProvider.DEFAULT_KEY_STRENGTH, true);
			String encrypted = StringEncodingUtil.toHexString(rc2.encrypt("agent1".getBytes(StandardCharsets.UTF_8)));

			AgentAPI api = connect(standIn);
			// realm "members" of the policy protects /protected/ for agent1 only
			ResourceContextDef resource = new ResourceContextDef(encrypted, "server1", "/protected/a.html", "GET");
			RealmDef realm = new RealmDef();
			// Eight chars leave room for the six of agent1; the call is also told the length 8.
			char[] name = new char[8];
			// without the agent keys the name can't be decrypted
			assertEquals(AgentAPI.FAILURE, api.isProtectedDecryptAgentName("tx1", resource, "127.0.0.1", realm, name, 8));
			assertEquals(AgentAPI.YES, api.doManagement(GET_COMMANDS, new AttributeList()));
			assertEquals(AgentAPI.YES, api.isProtectedDecryptAgentName("tx1", resource, "127.0.0.1", realm, name, 8));
			// The decrypted name matched the policy's agent, so the members realm was found and
			// agent1 is written into the start of the buffer.
			assertEquals("realm-members", realm.oid);
			assertEquals("agent1", new String(name, 0, 6));
			api.unInit();
		}
	}

	/**
	 * Inits a new AgentAPI with agent1/secret on one server of two sockets and fails the test
	 * unless init succeeds.
	 */
	private static AgentAPI connect(StandIn standIn)
	{
		AgentAPI api = new AgentAPI();
		assertEquals(AgentAPI.SUCCESS, api.init(standIn.initDef("agent1", "secret")));
		return api;
	}

	private String hostConfigFile(StandIn standIn, String hco) throws Exception
	{
		return standIn.configFile(dir.resolve(hco + ".conf"), "agent1", "secret", "hostname=\"agent1\"",
				"hostconfigobject=\"" + hco + "\"");
	}

	private static List<Object> describe(ServerDef server)
	{
		return Arrays.asList(server.serverIpAddress,
				Arrays.asList(server.accountingPort, server.authenticationPort, server.authorizationPort),
				server.clusterSeq, server.connectionMin, server.connectionMax, server.connectionStep, server.timeout);
	}

	/**
	 * A session made in code, not from a login; createSSOToken and updateAttributes accept it
	 * here.
	 */
	private static SessionDef session()
	{
		SessionDef session = new SessionDef();
		session.idleTimeout = 1800;
		session.maxTimeout = 7200;
		session.id = "session1";
		session.spec = "spec1";
		return session;
	}

	/** An attribute list of (id, text) pairs. */
	private static AttributeList list(Object... pairs)
	{
		AttributeList list = new AttributeList();
		for (int i = 0; i < pairs.length; i += 2)
			list.addAttribute((Integer) pairs[i], 0, 0, null, ((String) pairs[i + 1]).getBytes(StandardCharsets.UTF_8));
		return list;
	}

	/** "id=value" of each attribute; key updates (190-193) in hex when keysInHex. */
	private static List<String> dump(AttributeList list, boolean keysInHex)
	{
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAttributeCount(); i++)
		{
			Attribute a = list.getAttributeAt(i);
			// Ids 190 to 193 carry raw key bytes, so they are shown as hex when asked; every other
			// value is read as UTF-8.
			boolean key = keysInHex && a.id >= 190 && a.id <= 193;
			out.add(a.id + "=" + (key ? StringEncodingUtil.toHexString(a.value) : new String(a.value, StandardCharsets.UTF_8)));
		}
		return out;
	}
}
