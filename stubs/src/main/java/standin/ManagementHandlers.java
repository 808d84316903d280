/*
 * Part of the stand-in policy server (see PolicyServer), not the product: handlers for the
 * management requests, written from management/SmAgentApiManagementImpl and AgentInstanceTask.
 *
 * Type 7, attribute 148 = the management command as decimal text:
 *   1     the agent commands waiting for the requesting agent: its agent keys as key updates
 *         (attribute 190 next, 191 last, 192 current, 193 persistent; value = the key bytes), then
 *         the cache flushes queued for it (194-198; value = the user or realm, or empty). The
 *         flushes are handed out once, the keys every time.
 *   3, 4  agent instance information (3 from doManagement with its data in 164, 4 from
 *         AgentInstanceTask): the request's attributes are recorded for the agent. The reply
 *         carries 172 = instance.interval of the policy when set, else a status message.
 *   other answered 3 (no).
 * Type 12 stores the attributes that follow the request's context (221, 208, 200, 217, 201, 202,
 * 204, 205, 209) under the name in 221, else under the session id in 205, and answers 2 with
 * them; 3 when there is no name or it names a configuration object of the policy.
 * Type 13 fetches the object named in 221: a configuration object of the policy as id-144
 * "name=value" attributes, else a stored object as it was stored; 3 when there is neither.
 * Type 14 deletes the stored object named in 221: 2, or 3 when nothing is stored under it.
 *
 * Policy keys (see stubs/policy.properties): key.<agent>.<next|last|current|persistent>=<hex>,
 * flush.<agent>=<all|allusers|user:<name>|allrealms|realm:<oid>>,..., instance.interval=<seconds>,
 * object.<name>.<attribute>=<value>. In an object value "{ports}" stands for this server's ports
 * "accounting,authentication,authorization", so that a host configuration object points back at
 * the stand-in wherever it listens. policyserver may hold several servers separated by "&", each
 * sent as its own policyserver attribute; cluster_<N>=<server>&<server>... is sent as
 * "cluster_<N>=<count>", one attribute per server and then the object's threshold, after the
 * other attributes (in name order).
 */
package standin;

import static standin.PolicyServer.ATTR_STATUS_MESSAGE;
import static standin.PolicyServer.NO;
import static standin.PolicyServer.YES;
import static standin.PolicyServer.reply;
import static standin.PolicyServer.text;
import static standin.PolicyServer.utf8;

import com.ca.siteminder.sdk.agentapi.TliAttribute;
import com.ca.siteminder.sdk.agentapi.tli.TliPacket;
import com.talbevel.util.StringEncodingUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class ManagementHandlers
{
	private static final int MANAGEMENT = 7, CREATE_OBJECT = 12, GET_OBJECT = 13, DELETE_OBJECT = 14;
	private static final int ATTR_COMMAND = 148, ATTR_INTERVAL = 172, ATTR_CONFIG = 144, ATTR_NAME = 221, ATTR_SESSION_ID = 205;
	/** Key names of commands 190-193 and cache flush names of commands 194-198, in command order. */
	private static final List<String> KEYS = Arrays.asList("next", "last", "current", "persistent");
	private static final List<String> FLUSHES = Arrays.asList("all", "allusers", "user", "allrealms", "realm");
	private static final int AGENT_KEY_UPDATE_NEXT = 190, CACHE_FLUSH_ALL = 194;
	/** The context attributes a type 12 request starts with. */
	private static final Set<Integer> CONTEXT = new HashSet<Integer>(Arrays.asList(221, 208, 200, 217, 201, 202, 204, 205, 209));
	private static final String OBJECT_PREFIX = "object.", POLICY_SERVER = "policyserver", CLUSTER_PREFIX = "cluster_",
			THRESHOLD = "threshold", PORTS = "{ports}", SEPARATOR = "&";

	private static final Map<PolicyServer, ManagementHandlers> BY_SERVER =
			Collections.synchronizedMap(new WeakHashMap<PolicyServer, ManagementHandlers>());

	private final Map<String, Map<Integer, String>> instances = new ConcurrentHashMap<String, Map<Integer, String>>();
	private final Map<String, List<TliAttribute>> objects = new ConcurrentHashMap<String, List<TliAttribute>>();
	private final Set<String> flushed = ConcurrentHashMap.newKeySet();

	static void register(PolicyServer server)
	{
		// The handlers keep no reference to the server, so that the weak map can let it go.
		ManagementHandlers handlers = new ManagementHandlers();
		BY_SERVER.put(server, handlers);
		server.handle(MANAGEMENT, (agent, request) -> handlers.manage(server, agent, request));
		server.handle(CREATE_OBJECT, (agent, request) -> handlers.store(server, request));
		server.handle(GET_OBJECT, (agent, request) -> handlers.fetch(server, request));
		server.handle(DELETE_OBJECT, (agent, request) -> handlers.delete(request));
	}

	/** The management handlers of a server, for tests to see what it recorded. */
	public static ManagementHandlers of(PolicyServer server)
	{
		return BY_SERVER.get(server);
	}

	/** The attributes (id to text) of the last instance information the agent sent, or null. */
	public Map<Integer, String> instanceInfo(String agent)
	{
		return instances.get(agent.toLowerCase(Locale.ROOT));
	}

	private TliPacket manage(PolicyServer server, String agent, TliPacket request)
	{
		String command = text(request, ATTR_COMMAND);
		Properties policy = server.policy();
		if ("1".equals(command))
		{
			TliPacket reply = new TliPacket();
			reply.setType(YES);
			for (int i = 0; i < KEYS.size(); i++)
			{
				String key = policy.getProperty("key." + agent + "." + KEYS.get(i));
				if (key != null)
					reply.setAttribute(AGENT_KEY_UPDATE_NEXT + i, StringEncodingUtil.hexToBytes(key.trim()));
			}
			String flushes = policy.getProperty("flush." + agent);
			if (flushes != null && flushed.add(agent))
			{
				for (String flush : flushes.split(","))
				{
					String[] part = flush.trim().split(":", 2);
					if (!FLUSHES.contains(part[0]))
						throw new IllegalArgumentException("unknown cache flush " + flush);
					reply.setAttribute(CACHE_FLUSH_ALL + FLUSHES.indexOf(part[0]), utf8(part.length > 1 ? part[1] : ""));
				}
			}
			return reply;
		}
		if ("3".equals(command) || "4".equals(command))
		{
			Map<Integer, String> info = new LinkedHashMap<Integer, String>();
			for (TliAttribute attribute : request.getAttributes())
			{
				if (attribute.getId() != ATTR_COMMAND)
					info.put(attribute.getId(), new String(attribute.getValue(), StandardCharsets.UTF_8));
			}
			instances.put(agent, info);
			String interval = policy.getProperty("instance.interval");
			return interval != null ? reply(YES, ATTR_INTERVAL, utf8(interval.trim()))
					: reply(YES, ATTR_STATUS_MESSAGE, utf8("instance information recorded"));
		}
		return reply(NO, ATTR_STATUS_MESSAGE, utf8("unknown management command " + command));
	}

	private TliPacket store(PolicyServer server, TliPacket request)
	{
		String name = text(request, ATTR_NAME);
		if (name == null || name.isEmpty())
			name = text(request, ATTR_SESSION_ID);
		if (name == null || name.isEmpty() || !policyObject(server, name).isEmpty())
			return reply(NO, ATTR_STATUS_MESSAGE, utf8("cannot store an object under the name " + name));
		List<TliAttribute> all = request.getAttributes();
		int first = 0;
		while (first < all.size() && CONTEXT.contains(all.get(first).getId()))
			first++;
		List<TliAttribute> values = new ArrayList<TliAttribute>(all.subList(first, all.size()));
		objects.put(name, values);
		return replyWith(YES, values);
	}

	private TliPacket fetch(PolicyServer server, TliPacket request)
	{
		String name = text(request, ATTR_NAME);
		List<TliAttribute> config = policyObject(server, name);
		if (!config.isEmpty())
			return replyWith(YES, config);
		List<TliAttribute> stored = name == null ? null : objects.get(name);
		return stored != null ? replyWith(YES, stored) : reply(NO, ATTR_STATUS_MESSAGE, utf8("unknown object " + name));
	}

	private TliPacket delete(TliPacket request)
	{
		String name = text(request, ATTR_NAME);
		if (name != null && objects.remove(name) != null)
			return reply(YES, ATTR_STATUS_MESSAGE, utf8("deleted " + name));
		return reply(NO, ATTR_STATUS_MESSAGE, utf8("no stored object " + name));
	}

	/** The configuration object of the policy with this name as id-144 attributes; empty if there is none. */
	private static List<TliAttribute> policyObject(PolicyServer server, String name)
	{
		String prefix = OBJECT_PREFIX + name + ".";
		String ports = server.port(PolicyServer.ACCOUNTING) + "," + server.port(PolicyServer.AUTHENTICATION) + ","
				+ server.port(PolicyServer.AUTHORIZATION);
		Map<String, String> entries = new TreeMap<String, String>();
		Properties policy = server.policy();
		for (String key : policy.stringPropertyNames())
		{
			if (key.startsWith(prefix))
				entries.put(key.substring(prefix.length()), policy.getProperty(key).replace(PORTS, ports));
		}
		String threshold = entries.remove(THRESHOLD);
		List<TliAttribute> attributes = new ArrayList<TliAttribute>(), clusters = new ArrayList<TliAttribute>();
		for (Map.Entry<String, String> entry : entries.entrySet())
		{
			String[] values = entry.getValue().split(SEPARATOR);
			if (entry.getKey().startsWith(CLUSTER_PREFIX))
			{
				clusters.add(config(entry.getKey() + "=" + values.length));
				for (String value : values)
					clusters.add(config(value.trim()));
				if (threshold != null)
					clusters.add(config(threshold.trim()));
			}
			else if (entry.getKey().equals(POLICY_SERVER))
			{
				for (String value : values)
					attributes.add(config(POLICY_SERVER + "=" + value.trim()));
			}
			else
				attributes.add(config(entry.getKey() + "=" + entry.getValue()));
		}
		attributes.addAll(clusters);
		return attributes;
	}

	private static TliAttribute config(String text)
	{
		return new TliAttribute(ATTR_CONFIG, utf8(text));
	}

	private static TliPacket replyWith(int type, List<TliAttribute> attributes)
	{
		TliPacket reply = new TliPacket();
		reply.setType(type);
		for (TliAttribute attribute : attributes)
			reply.addAttribute(attribute);
		return reply;
	}
}
