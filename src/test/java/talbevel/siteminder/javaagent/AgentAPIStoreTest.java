package talbevel.siteminder.javaagent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import standin.StandIn;

/** AgentAPI session variables and single-use cookies against the stand-in's store. */
class AgentAPIStoreTest
{
	@Test
	void sessionVariablesRoundTrip() throws Exception
	{
		try (StandIn standIn = StandIn.start())
		{
			AgentAPI api = new AgentAPI();
			assertEquals(AgentAPI.SUCCESS, api.init(standIn.initDef("agent1", "secret")));
			AttributeList resp = new AttributeList();
			assertEquals(AgentAPI.YES, api.setSessionVariables("s1", null, list("a=1", "b=2"), resp));
			assertEquals(AgentAPI.YES, api.getSessionVariablesEx("s1", null, list("a", "b"), resp, "t1"));
			assertEquals("a=1 b=2", text(resp));
			assertEquals(AgentAPI.YES, api.delSessionVariablesEx("s1", null, list("a"), resp, "t1"));
			// With a deleted, b still stored: UNRESOLVED, and the response holds only the variable
			// found.
			assertEquals(AgentAPI.UNRESOLVED, api.getSessionVariables("s1", null, list("a", "b"), resp));
			assertEquals("b=2", text(resp));
			// An unknown session id answers NO; a null id and a null attribute list each have
			// their own code.
			assertEquals(AgentAPI.NO, api.getSessionVariables("s2", null, list("b"), resp));
			assertEquals(AgentAPI.INVALID_SESSIONID, api.getSessionVariables(null, null, list("a"), resp));
			assertEquals(AgentAPI.INVALID_ATTRLIST, api.setSessionVariables("s1", null, null, resp));
			api.unInit();
		}
	}

	@Test
	void singleUseCookiesRoundTrip() throws Exception
	{
		try (StandIn standIn = StandIn.start())
		{
			AgentAPI api = new AgentAPI();
			assertEquals(AgentAPI.SUCCESS, api.init(standIn.initDef("agent1", "secret")));
			AttributeList resp = new AttributeList();
			assertEquals(AgentAPI.YES, api.setSingleUseCookieEx("raw", null, list("c1=v1", "c2=v2"), resp, "t1"));
			assertEquals(AgentAPI.YES, api.getSingleUseCookie("raw", null, list("c1", "c2"), resp));
			assertEquals("c1=v1 c2=v2", text(resp));
			assertEquals(AgentAPI.YES, api.delSingleUseCookie("raw", null, list("c2"), resp));
			// After c2 is deleted, the lookup of both names is UNRESOLVED and returns only c1.
			assertEquals(AgentAPI.UNRESOLVED, api.getSingleUseCookieEx("raw", null, list("c1", "c2"), resp, "t1"));
			assertEquals("c1=v1", text(resp));
			// Deleting c2 a second time finds nothing and answers NO.
			assertEquals(AgentAPI.NO, api.delSingleUseCookieEx("raw", null, list("c2"), resp, "t1"));
			api.unInit();
		}
	}

	/** Attributes from "name=value" (or a bare name, without a value). */
	private static AttributeList list(String... entries)
	{
		AttributeList list = new AttributeList();
		for (String entry : entries)
		{
			// The limit 2 keeps any further = in the value; a bare name gets a null value.
			String[] parts = entry.split("=", 2);
			list.addAttribute(0, 0, 0, parts[0], parts.length > 1 ? parts[1].getBytes(StandardCharsets.UTF_8) : null);
		}
		return list;
	}

	/**
	 * Expects a value on every attribute, as in the responses it is used on; a null value would
	 * throw.
	 */
	private static String text(AttributeList list)
	{
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.getAttributeCount(); i++)
			text.append(i > 0 ? " " : "").append(list.getAttributeAt(i).oid).append('=')
					.append(new String(list.getAttributeAt(i).value, StandardCharsets.UTF_8));
		return text.toString();
	}
}
