/*
 * Runs the access-control calls of an AgentApiCore from its factory on one connection to StandIn,
 * initialised from a config file written for agent1, and checks each answer against StandIn's
 * starting policy. checkAccess first finds the realm of a protected page. The login calls then
 * turn credentials into PolicyInfo objects for alice and bob, which feed the later resource,
 * response-attribute and agent-result calls. The steps depend on their order: getAgentResult
 * succeeds once and fails on the same repeated call, and getPolicyInfo for bob fails after that
 * although it succeeded earlier.
 */
package com.ca.siteminder.sdk.agentapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ca.siteminder.sdk.agentapi.accesscontrol.AccessDecisionResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AgentRequest;
import com.ca.siteminder.sdk.agentapi.accesscontrol.Credentials;
import com.ca.siteminder.sdk.agentapi.accesscontrol.FlaggedResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.PolicyInfo;
import com.ca.siteminder.sdk.agentapi.accesscontrol.ResourceDescriptor;
import com.ca.siteminder.sdk.agentapi.accesscontrol.ResourceResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.Subject;

import standin.StandIn;
import talbevel.siteminder.javaagent.AgentAPI;

/** The access-control calls of AgentApiCore.Factory.create() against the stand-in's default policy. */
class AgentApiCoreAccessTest
{
	@TempDir
	Path dir;

	/**
	 * Scans the attributes in the order getResponseAttributes gives and returns the UTF-8 text of
	 * the first one whose id matches. It returns null when no attribute has that id, so a missing
	 * attribute fails the assertion as a null mismatch and does not throw.
	 */
	private static String text(AgentApiResponse response, int id)
	{
		for (TliAttribute attribute : response.getResponseAttributes())
		{
			if (attribute.getId() == id)
				return new String(attribute.getValue(), StandardCharsets.UTF_8);
		}
		return null;
	}

	@Test
	void accessCallsAnswerFromThePolicy() throws Exception
	{
		// try-with-resources closes StandIn when the test ends, including when an assertion fails.
		try (StandIn standIn = StandIn.start())
		{
			AgentApiCore api = AgentApiCore.Factory.create();
			// configFile writes the file under the JUnit temporary directory with agent name
			// agent1 and secret "secret", the agent named by every AgentRequest below.
			api.init(standIn.configFile(dir.resolve("agent.conf"), "agent1", "secret"));
			Subject ip = new Subject("127.0.0.1");
			AgentRequest get = new AgentRequest("agent1", "www", "/protected/page.html", "GET");
			AgentRequest post = new AgentRequest("agent1", "www", "/protected/form", "POST");

			ResourceResult checked = api.checkAccess("tx", ip, get);
			ResourceDescriptor realm = checked.getResource();
			assertTrue(checked.isSuccess());
			// Putting the five realm getters in one list means a single failure message shows all
			// five values together; realm is then reused as the realm argument of every later
			// policy call.
			assertEquals(Arrays.asList("members", "realm-members", "domain-main", 1, "/login.fcc"), Arrays.asList(
					realm.getName(), realm.getOid(), realm.getDisplayName(), realm.getLevel(), realm.getDescription()));
			// /index.html does not succeed where /protected/page.html did; the transaction id may
			// be null as well as "tx".
			assertFalse(api.checkAccess(null, ip, new AgentRequest("agent1", "www", "/index.html", "GET")).isSuccess());
			assertEquals(1, api.verifyAccess(null, ip, get).getResource().getLevel());

			// A correct basic password for alice succeeds, and the checks below pin its policy
			// type, status, reason and the user DN attribute.
			AccessDecisionResult login = api.getPolicyByLocation(null, ip, get, realm, new Credentials("alice", "alicepw"), AgentAPI.CRED_BASIC);
			PolicyInfo alice = login.getPolicy();
			assertTrue(login.isSuccess());
			assertEquals(Arrays.asList(1800, 7200, 1), Arrays.asList(alice.getType(), alice.getStatus(), login.getReason()));
			assertEquals("uid=alice,ou=people", text(login, AgentAPI.ATTR_USERDN));
			// A wrong password for the same user fails, and empty credentials give a result that
			// is enabled but not successful.
			assertFalse(api.getPolicyByLocationInfo(null, ip, get, realm, new Credentials("alice", "x"), null, 1).isSuccess());
			AccessDecisionResult challenge = api.getPolicyWithAttributes(null, ip, get, realm, new Credentials(null, null), null, 1, null);
			assertTrue(challenge.isEnabled() && !challenge.isSuccess());
			// Only bob's policy is kept, for the calls below; his login result itself is not
			// checked.
			PolicyInfo bob = api.getPolicyByLocation(null, ip, get, realm, new Credentials("bob", "bobpw"), 1).getPolicy();

			assertTrue(api.getResourcePolicy(null, ip, get, realm, alice).isSuccess());
			assertTrue(api.getResourcePolicyCached(null, ip, get, realm, alice).isSuccess());
			// With alice's policy, POST /protected/form returns the ATTR_USERMSG text. With bob's
			// policy, the cached POST call fails but the cached GET call succeeds.
			assertEquals("alice may post", text(api.getResponseAttributes(null, ip, post, realm, alice, 0), AgentAPI.ATTR_USERMSG));
			assertTrue(api.getResponseAttributesByName(null, ip, post, realm, alice, 0, "n", "v").isSuccess());
			assertFalse(api.getResponseAttributesCached(null, ip, post, realm, bob, 0).isSuccess());
			assertTrue(api.getResponseAttributesCachedByName(null, ip, get, realm, bob, 0, "n", "v").isSuccess());
			assertTrue(api.getPolicyInfo("tx", ip, get, realm, bob).isSuccess());

			// A wrong password for bob gives success false and reason 2, compared as one list.
			FlaggedResult verified = api.getSessionInfo(null, ip, get, realm, new Credentials("bob", "wrong"), 1);
			assertEquals(Arrays.asList(false, 2), Arrays.asList(verified.isSuccess(), verified.getReason()));
			// Sm_KeyStoreInfo returns StandIn's key-store text, while Sm_None returns null.
			assertEquals("stand-in key store", api.getStoreBootstrapInfo(ip, AgentAPI.eStoreBootstrapInfoType.Sm_KeyStoreInfo));
			assertNull(api.getStoreBootstrapInfo(ip, AgentAPI.eStoreBootstrapInfoType.Sm_None));

			// The identical second call fails where the first succeeded, so these two lines and
			// the getPolicyInfo check after them must keep this order.
			assertTrue(api.getAgentResult(null, ip, bob, 0).isSuccess());
			assertFalse(api.getAgentResult(null, ip, bob, 0).isSuccess());
			assertFalse(api.getPolicyInfo(null, ip, get, realm, bob).isSuccess());
			// close ends the agent connection before the try block closes StandIn.
			api.close();
		}
	}
}
