/*
 * Part of the stand-in policy server (see PolicyServer), not the product: handlers for the
 * session-store, single-use cookie and advanced-auth token requests, over an in-memory store.
 *
 * Session store, written from session/SessionManagementImpl: a request carries the session id in
 * 205 and then, per variable, its name in 140, its value in 141 (only when values are sent) and
 * its flags as decimal text in 142. Variables are kept per session id and name, one map for
 * 137-139 (session variables) and one for 141-143 (single-use cookies):
 *   137, 141  read: the reply carries each variable found (id 141, oid = name, its flags, value)
 *   138, 142  write: each variable is created or replaced with the value and flags it carries
 *   139, 143  delete: the reply carries each variable not found (oid = name, empty value)
 * A read or delete answers 2 when every named variable was found, 3 when none was and 5
 * (unresolved) when only some were; a write answers 2.
 *
 * Advanced auth, written from advancedauth/AdvAuthServiceImpl: 141-143 with attribute 128 (the
 * session store never sends it). The request's first 140/141 pair (AdvAuthTokenId or SAID and its
 * value) names a record; the pairs after it are the record's entries. The optional session id
 * (221) is not part of the key: the token id is unique by itself.
 *   141  read: 2 with the entries (id 141, oid = name, value), or 3 with none when there is no
 *        record; with attribute 127 the record is removed by the read
 *   142  write: adds or replaces the entries it carries, 2
 *   143  delete: removes the record, 2, or 3 when there was none
 * Strong-auth request tokens are made by the server, not by any request, so the policy seeds
 * them: sarequest.<SAID>.<entry name>=<value> (e.g. sarequest.sa1.SAReqID_TenantID=t1).
 */
package standin;

import com.ca.siteminder.sdk.agentapi.TliAttribute;
import com.ca.siteminder.sdk.agentapi.tli.TliPacket;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class StoreHandlers
{
	private static final int ATTR_SESSION_ID = 205, ATTR_NAME = 140, ATTR_VALUE = 141, ATTR_FLAGS = 142;
	private static final int ATTR_REQUEST_CODE = 128, ATTR_DELETE_ON_READ = 127;
	private static final int UNRESOLVED = 5;
	private static final String SA_REQUEST_PREFIX = "sarequest.";

	/** Session variables (137-139) and single-use cookies (141-143): session id -> name -> variable. */
	private final Map<String, Map<String, TliAttribute>> variables = new HashMap<String, Map<String, TliAttribute>>();
	private final Map<String, Map<String, TliAttribute>> cookies = new HashMap<String, Map<String, TliAttribute>>();
	/** Advanced-auth records: "name=value" of the id pair -> entry name -> value. */
	private final Map<String, Map<String, byte[]>> tokens = new HashMap<String, Map<String, byte[]>>();

	static void register(PolicyServer server)
	{
		StoreHandlers store = new StoreHandlers();
		for (String key : server.policy().stringPropertyNames())
		{
			int dot = key.lastIndexOf('.');
			if (key.startsWith(SA_REQUEST_PREFIX) && dot > SA_REQUEST_PREFIX.length())
				store.entries("SAID=" + key.substring(SA_REQUEST_PREFIX.length(), dot))
						.put(key.substring(dot + 1), PolicyServer.utf8(server.policy().getProperty(key)));
		}
		server.handle(137, (agent, request) -> store.session(store.variables, request, 137));
		server.handle(138, (agent, request) -> store.session(store.variables, request, 138));
		server.handle(139, (agent, request) -> store.session(store.variables, request, 139));
		for (int type = 141; type <= 143; type++)
		{
			int operation = type - 4;	// 137-139: read, write, delete
			server.handle(type, (agent, request) -> PolicyServer.text(request, ATTR_REQUEST_CODE) != null
					? store.advancedAuth(request, operation) : store.session(store.cookies, request, operation));
		}
	}

	/** One read (137), write (138) or delete (139) on the variables of the request's session. */
	private synchronized TliPacket session(Map<String, Map<String, TliAttribute>> store, TliPacket request, int operation)
	{
		String sessionId = PolicyServer.text(request, ATTR_SESSION_ID);
		if (sessionId == null)
			return PolicyServer.failure("no session id");
		Map<String, TliAttribute> session = store.get(sessionId);
		if (session == null)
			session = new LinkedHashMap<String, TliAttribute>();
		TliPacket reply = new TliPacket();
		int found = 0, missed = 0;
		for (TliAttribute variable : parse(request))
		{
			String name = variable.getOid();
			TliAttribute stored = operation == 138 ? session.put(name, variable)
					: operation == 137 ? session.get(name) : session.remove(name);
			if (operation == 138 || stored != null)
				found++;
			else
				missed++;
			if (operation == 137 && stored != null)
				reply.addAttribute(stored);
			else if (operation == 139 && stored == null)
				reply.addAttribute(new TliAttribute(ATTR_VALUE, 0, variable.getFlags(), name, new byte[0]));
		}
		if (session.isEmpty())
			store.remove(sessionId);
		else
			store.put(sessionId, session);
		reply.setType(missed == 0 ? PolicyServer.YES : found == 0 ? PolicyServer.NO : UNRESOLVED);
		return reply;
	}

	/** The variables of a session request, in order: 140 starts one, 141 and 142 fill it in. */
	private static List<TliAttribute> parse(TliPacket request)
	{
		List<TliAttribute> variables = new ArrayList<TliAttribute>();
		String name = null;
		byte[] value = new byte[0];
		for (TliAttribute attribute : attributes(request))
		{
			if (attribute.getId() == ATTR_NAME)
			{
				name = text(attribute);
				value = new byte[0];
			}
			else if (attribute.getId() == ATTR_VALUE && name != null)
				value = attribute.getValue();
			else if (attribute.getId() == ATTR_FLAGS && name != null)
			{
				variables.add(new TliAttribute(ATTR_VALUE, 0, Integer.parseInt(text(attribute)), name, value));
				name = null;
			}
		}
		return variables;
	}

	/** One read (137), write (138) or delete (139) of an advanced-auth record. */
	private synchronized TliPacket advancedAuth(TliPacket request, int operation)
	{
		List<String> names = new ArrayList<String>();
		List<byte[]> values = new ArrayList<byte[]>();
		for (TliAttribute attribute : attributes(request))
		{
			if (attribute.getId() == ATTR_NAME)
				names.add(text(attribute));
			else if (attribute.getId() == ATTR_VALUE && values.size() < names.size())
				values.add(attribute.getValue());
		}
		if (values.isEmpty())
			return PolicyServer.failure("no token id");
		String key = names.get(0) + "=" + new String(values.get(0), StandardCharsets.UTF_8);
		Map<String, byte[]> record = tokens.get(key);
		TliPacket reply = new TliPacket();
		reply.setType(record != null || operation == 138 ? PolicyServer.YES : PolicyServer.NO);
		if (operation == 137 && record != null)
		{
			for (Map.Entry<String, byte[]> entry : record.entrySet())
				reply.addAttribute(new TliAttribute(ATTR_VALUE, 0, 0, entry.getKey(), entry.getValue()));
			if (PolicyServer.text(request, ATTR_DELETE_ON_READ) != null)
				tokens.remove(key);
		}
		else if (operation == 138)
		{
			Map<String, byte[]> entries = entries(key);
			for (int i = 1; i < values.size(); i++)
				entries.put(names.get(i), values.get(i));
		}
		else if (operation == 139)
			tokens.remove(key);
		return reply;
	}

	private Map<String, byte[]> entries(String key)
	{
		Map<String, byte[]> entries = tokens.get(key);
		if (entries == null)
			tokens.put(key, entries = new LinkedHashMap<String, byte[]>());
		return entries;
	}

	private static String text(TliAttribute attribute)
	{
		return new String(attribute.getValue(), StandardCharsets.UTF_8);
	}

	private static List<TliAttribute> attributes(TliPacket request)
	{
		List<TliAttribute> attributes = request.getAttributes();
		return attributes != null ? attributes : new ArrayList<TliAttribute>();
	}
}
