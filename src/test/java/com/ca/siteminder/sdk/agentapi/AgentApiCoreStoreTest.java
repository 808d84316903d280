/*
 * Exercises two store-backed parts of AgentApiCore against StandIn: advanced-authentication tokens
 * and session variables. Each test opens one connection from a written config file and runs a
 * sequence in which each step relies on the store state left by the steps before, such as a token
 * gone once read or a variable deleted before the next fetch. The vars helper turns name or
 * name=value strings into TliAttribute lists, and text turns a response back into "oid=value"
 * text.
 */
package com.ca.siteminder.sdk.agentapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ca.siteminder.sdk.agentapi.advancedauth.SaRequestToken;
import com.ca.siteminder.sdk.agentapi.advancedauth.SaResponseToken;
import com.ca.siteminder.sdk.agentapi.advancedauth.SmAgentApiAdvAuthException;
import com.ca.siteminder.sdk.agentapi.session.SessionResponse;

import standin.StandIn;

/** AgentApiCore's AdvAuthService and SessionManagementApi against the stand-in's store. */
class AgentApiCoreStoreTest
{
	@TempDir
	Path dir;

	@Test
	void advAuthTokens() throws Exception
	{
		// The two start settings give the store an SA request sa1 with tenant t1 and user DN
		// uid=u1, which getSARequestToken reads below.
		try (StandIn standIn = StandIn.start("sarequest.sa1.SAReqID_TenantID=t1", "sarequest.sa1.SAReqID_UserDN=uid=u1"))
		{
			AgentApiCore api = AgentApiCore.Factory.create();
			api.init(standIn.configFile(dir.resolve("agent.conf"), "agent1", "secret"));
			assertTrue(api.setAdvAuthToken("s1", "tok", "data").isSuccess());
			// peek returns the token and leaves it in place. get, even with a null session id,
			// returns it and removes it, so the next peek gives null.
			assertEquals("data", api.peekAdvAuthToken("s1", "tok"));
			assertEquals("data", api.getAdvAuthToken(null, "tok"));
			assertNull(api.peekAdvAuthToken("s1", "tok"));
			// A consumed token can be set again. The first delete succeeds, and a second delete of
			// the same name reports failure.
			assertTrue(api.setAdvAuthToken("s1", "tok", "more").isSuccess());
			assertTrue(api.deleteAdvAuthToken("s1", "tok").isSuccess());
			assertFalse(api.deleteAdvAuthToken("s1", "tok").isSuccess());

			SaRequestToken request = api.getSARequestToken("s1", "sa1");
			assertEquals("t1", request.getTenantId());
			assertEquals("uid=u1", request.getUserDN());
			// A request field with no stored value comes back as an empty string, not null.
			assertEquals("", request.getFlowUrl());
			// read once: the request token is gone
			assertThrows(SmAgentApiAdvAuthException.class, () -> api.getSARequestToken("s1", "sa1"));
			// An empty SaResponseToken is accepted even though the request token was already
			// consumed.
			assertTrue(api.setSAResponseToken("s1", "sa1", new SaResponseToken()).isSuccess());
			api.close();
		}
	}

	@Test
	void sessionManagement() throws Exception
	{
		try (StandIn standIn = StandIn.start())
		{
			AgentApiCore api = AgentApiCore.Factory.create();
			api.init(standIn.configFile(dir.resolve("agent.conf"), "agent1", "secret"));
			// Stores a=1 and b=2 for s1; createSession with names only then returns them as
			// oid=value in request order.
			assertTrue(api.updateSession("app", "s1", null, vars("a=1", "b=2")).isSuccess());
			assertEquals("a=1 b=2", text(api.createSession("app", "s1", null, vars("a", "b"))));
			// After a is deleted, asking for a and b (with a null first argument) is flagged
			// unresolved and carries only b.
			assertTrue(api.deleteSession(null, "s1", null, vars("a")).isSuccess());
			SessionResponse partly = api.createSession(null, "s1", null, vars("a", "b"));
			assertTrue(partly.isUnresolved());
			assertEquals("b=2", text(partly));

			assertTrue(api.updateAttributes("app", "s1", null, vars("c=3")).isSuccess());
			assertEquals("c=3", text(api.setAttributes("app", "s1", null, vars("c"))));
			assertTrue(api.deleteAttributes("app", "s1", null, vars("c")).isSuccess());
			// After deleteAttributes, fetching c gives a response that is neither a success nor
			// unresolved.
			SessionResponse gone = api.setAttributes("app", "s1", null, vars("c"));
			assertFalse(gone.isSuccess() || gone.isUnresolved());
			api.close();
		}
	}

	/**
	 * The part before the first '=' becomes the oid and the rest, UTF-8 encoded, becomes the
	 * value, so "a=b=c" gives oid a and value "b=c". An entry without '=' gets a null value, the
	 * form used for names to fetch or delete. The three numeric fields are all 0.
	 */
	private static List<TliAttribute> vars(String... entries)
	{
		List<TliAttribute> vars = new ArrayList<TliAttribute>();
		for (String entry : entries)
		{
			String[] parts = entry.split("=", 2);
			vars.add(new TliAttribute(0, 0, 0, parts[0], parts.length > 1 ? parts[1].getBytes(StandardCharsets.UTF_8) : null));
		}
		return vars;
	}

	/** "oid=value ..." of a successful response; fails when it is not a success. */
	private static String text(SessionResponse response)
	{
		// Unresolved responses pass this check too, so the partial result can be read as text.
		assertTrue(response.isSuccess() || response.isUnresolved());
		StringBuilder text = new StringBuilder();
		// The separator is a single space, added only once the builder holds text, so oids a and b
		// give "a=1 b=2". An attribute with a null value would make new String throw.
		for (TliAttribute attribute : response.getResponseAttributes())
			text.append(text.length() > 0 ? " " : "").append(attribute.getOid()).append('=')
					.append(new String(attribute.getValue(), StandardCharsets.UTF_8));
		return text.toString();
	}
}
