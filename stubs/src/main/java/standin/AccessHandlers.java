/*
 * Part of the stand-in policy server (see PolicyServer), not the product: handlers for the
 * access-control requests, written from accesscontrol/AccessControlImpl.
 *
 * From the policy file (see the comments in stubs/policy.properties):
 *   realm.<name>.agent, .prefix    the agent and resource prefix the realm protects
 *   realm.<name>.oid, .domain      its OID and its policy domain OID
 *   realm.<name>.credentials       the credentials it asks for, a mask of AgentAPI.CRED_*
 *   realm.<name>.form              its form location
 *   realm.<name>.idle, .max        timeouts in seconds of the sessions it opens (3600, 7200)
 *   user.<name>=<password>         users
 *   rule.<realm>.<action>=a,b      users the realm allows for an action
 *   response.<realm>.<action>.<attribute id>=<text>   what an allowed rule returns ({user} = user name)
 *   bootstrap.<eStoreBootstrapInfoType name>=<text>   bootstrap information
 *
 * The agent of a request is its attribute 200 (the resource context's agent), or the agent of the
 * connection when that is empty. The realm of a resource is the one of that agent with the
 * longest prefix of the resource (201). Requests that name a realm (204) must name that one.
 *   9, 15  isProtected: yes with the realm (203 name, 204 OID, 150 domain, 219 mask, 220 form), or no
 *   1      login: a challenge (4) when the realm asks for a name and password (CRED_BASIC,
 *          CRED_CERT_OR_BASIC, CRED_CERT_OR_FORM, CRED_FORMREQUIRED) and 210 or 211 is missing; no
 *          for a wrong password; else yes with a new session and the rule's response attributes
 *   19     verifyCredentials: the same check, without a session
 *   11, 17 validate: yes when 205 and 209 name a session it opened that is still open, else no
 *   10, 16 authorize: yes with the rule's response attributes when the session is open and the
 *          rule of the realm and action (202) allows its user, else no
 *   5      audit: logs the access and answers yes for an open session, else no
 *   2      logout: closes an open session (yes), else no
 *   21     bootstrap: yes with 250 for the type in 251, or no when the policy has none
 * A session reply carries 205 id, 209 spec, 225 idle and 226 maximum timeout, 153 server time,
 * 154 start and 155 last time (seconds). A session is open while it was used within its idle
 * timeout and started within its maximum timeout. Login and verifyCredentials give a reason in
 * 212 (the stand-in's own numbers, below).
 */
package standin;

import com.ca.siteminder.sdk.agentapi.tli.TliPacket;
import com.talbevel.util.StringEncodingUtil;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import talbevel.siteminder.javaagent.AgentAPI;

class AccessHandlers
{
	static final int LOGIN = 1, LOGOUT = 2, AUDIT = 5, IS_PROTECTED = 9, AUTHORIZE = 10, VALIDATE = 11,
			IS_PROTECTED_DLP = 15, AUTHORIZE_CACHED = 16, VALIDATE_CACHED = 17, VERIFY_CREDENTIALS = 19, BOOTSTRAP = 21;
	/** Reply type of a challenge. */
	static final int CHALLENGE = 4;
	static final int ATTR_DOMAIN = 150, ATTR_NOW = 153, ATTR_START = 154, ATTR_LAST = 155, ATTR_AGENT = 200,
			ATTR_RESOURCE = 201, ATTR_ACTION = 202, ATTR_REALM_NAME = 203, ATTR_REALM_OID = 204, ATTR_SESSION_ID = 205,
			ATTR_SESSION_SPEC = 209, ATTR_USER = 210, ATTR_PASSWORD = 211, ATTR_REASON = 212, ATTR_CREDENTIALS = 219,
			ATTR_FORM = 220, ATTR_IDLE = 225, ATTR_MAX = 226, ATTR_BOOTSTRAP = 250, ATTR_BOOTSTRAP_TYPE = 251;
	/** Reasons in 212: credentials accepted, wrong name or password, name and password missing. */
	static final int REASON_ACCEPTED = 1, REASON_WRONG_CREDENTIALS = 2, REASON_CREDENTIALS_MISSING = 3;
	/** Credential bits for which the stand-in asks for a name and a password. */
	static final int PASSWORD_CREDENTIALS = AgentAPI.CRED_BASIC | AgentAPI.CRED_CERT_OR_BASIC
			| AgentAPI.CRED_CERT_OR_FORM | AgentAPI.CRED_FORMREQUIRED;
	private static final SecureRandom RANDOM = new SecureRandom();

	private static final class Realm
	{
		String name, agent, prefix, oid, domain, form;
		int credentials, idle, max;
	}

	private static final class Session
	{
		final String id = random(16), spec = random(32), user;
		final int idle, max, start;
		volatile int last;

		Session(String user, Realm realm, int now)
		{
			this.user = user;
			idle = realm.idle;
			max = realm.max;
			start = last = now;
		}

		boolean open(int now)
		{
			return now - last < idle && now - start < max;
		}
	}

	private final PolicyServer server;
	private final Properties policy;
	private final List<Realm> realms = new ArrayList<Realm>();
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

	private AccessHandlers(PolicyServer server)
	{
		this.server = server;
		policy = server.policy();
		for (String key : policy.stringPropertyNames())
		{
			if (key.startsWith("realm.") && key.endsWith(".prefix"))
			{
				Realm realm = new Realm();
				realm.name = key.substring("realm.".length(), key.length() - ".prefix".length());
				realm.prefix = policy.getProperty(key);
				realm.agent = setting(realm, "agent", "");
				realm.oid = setting(realm, "oid", realm.name);
				realm.domain = setting(realm, "domain", "");
				realm.form = setting(realm, "form", "");
				realm.credentials = Integer.decode(setting(realm, "credentials", "0"));
				realm.idle = Integer.parseInt(setting(realm, "idle", "3600"));
				realm.max = Integer.parseInt(setting(realm, "max", "7200"));
				realms.add(realm);
			}
		}
	}

	static void register(PolicyServer server)
	{
		AccessHandlers handlers = new AccessHandlers(server);
		server.handle(IS_PROTECTED, handlers::isProtected);
		server.handle(IS_PROTECTED_DLP, handlers::isProtected);
		server.handle(LOGIN, handlers::login);
		server.handle(VERIFY_CREDENTIALS, handlers::verifyCredentials);
		server.handle(VALIDATE, handlers::validate);
		server.handle(VALIDATE_CACHED, handlers::validate);
		server.handle(AUTHORIZE, handlers::authorize);
		server.handle(AUTHORIZE_CACHED, handlers::authorize);
		server.handle(AUDIT, handlers::audit);
		server.handle(LOGOUT, handlers::logout);
		server.handle(BOOTSTRAP, handlers::bootstrap);
	}

	private TliPacket isProtected(String agent, TliPacket request)
	{
		Realm realm = realm(agent, request);
		if (realm == null)
			return no("not protected");
		TliPacket reply = PolicyServer.reply(PolicyServer.YES, ATTR_REALM_NAME, PolicyServer.utf8(realm.name));
		reply.setAttribute(ATTR_REALM_OID, PolicyServer.utf8(realm.oid));
		reply.setAttribute(ATTR_DOMAIN, PolicyServer.utf8(realm.domain));
		reply.setAttribute(ATTR_CREDENTIALS, PolicyServer.utf8(String.valueOf(realm.credentials)));
		reply.setAttribute(ATTR_FORM, PolicyServer.utf8(realm.form));
		return reply;
	}

	private TliPacket login(String agent, TliPacket request)
	{
		Realm realm = namedRealm(agent, request);
		if (realm == null)
			return no("no such realm for this resource");
		TliPacket refusal = checkCredentials(realm, request);
		if (refusal != null)
			return refusal;
		int now = now();
		sessions.values().removeIf(old -> !old.open(now));
		Session session = new Session(PolicyServer.text(request, ATTR_USER), realm, now);
		sessions.put(session.id, session);
		TliPacket reply = sessionReply(session, now);
		reply.setAttribute(ATTR_REASON, PolicyServer.i32(REASON_ACCEPTED));
		return withResponse(reply, realm, PolicyServer.text(request, ATTR_ACTION), session.user);
	}

	private TliPacket verifyCredentials(String agent, TliPacket request)
	{
		Realm realm = namedRealm(agent, request);
		if (realm == null)
			return no("no such realm for this resource");
		TliPacket refusal = checkCredentials(realm, request);
		return refusal != null ? refusal : PolicyServer.reply(PolicyServer.YES, ATTR_REASON, PolicyServer.i32(REASON_ACCEPTED));
	}

	private TliPacket validate(String agent, TliPacket request)
	{
		int now = now();
		Session session = openSession(request, now);
		if (session == null)
			return no("no open session");
		session.last = now;
		return sessionReply(session, now);
	}

	private TliPacket authorize(String agent, TliPacket request)
	{
		int now = now();
		Session session = openSession(request, now);
		Realm realm = namedRealm(agent, request);
		String action = PolicyServer.text(request, ATTR_ACTION);
		if (session == null || realm == null)
			return no("no open session or no such realm for this resource");
		if (!allowed(realm, action, session.user))
			return no(session.user + " may not " + action + " in realm " + realm.name);
		session.last = now;
		return withResponse(sessionReply(session, now), realm, action, session.user);
	}

	private TliPacket audit(String agent, TliPacket request)
	{
		int now = now();
		Session session = openSession(request, now);
		if (session == null)
			return no("no open session");
		server.log("audit: " + session.user + " " + PolicyServer.text(request, ATTR_ACTION) + " "
				+ PolicyServer.text(request, ATTR_RESOURCE) + " in realm " + PolicyServer.text(request, ATTR_REALM_OID));
		return sessionReply(session, now);
	}

	private TliPacket logout(String agent, TliPacket request)
	{
		Session session = openSession(request, now());
		if (session == null || !sessions.remove(session.id, session))
			return no("no open session");
		return PolicyServer.reply(PolicyServer.YES, ATTR_SESSION_ID, PolicyServer.utf8(session.id));
	}

	private TliPacket bootstrap(String agent, TliPacket request)
	{
		byte[] type = PolicyServer.value(request, ATTR_BOOTSTRAP_TYPE);
		AgentAPI.eStoreBootstrapInfoType[] types = AgentAPI.eStoreBootstrapInfoType.values();
		int ordinal = type == null || type.length != 4 ? -1 : ByteBuffer.wrap(type).getInt();
		String info = ordinal < 0 || ordinal >= types.length ? null : policy.getProperty("bootstrap." + types[ordinal].name());
		if (info == null)
			return no("no bootstrap information of type " + ordinal);
		return PolicyServer.reply(PolicyServer.YES, ATTR_BOOTSTRAP, PolicyServer.utf8(info));
	}

	/** Null when the request's name and password are right, else the challenge or refusal. */
	private TliPacket checkCredentials(Realm realm, TliPacket request)
	{
		String user = PolicyServer.text(request, ATTR_USER), password = PolicyServer.text(request, ATTR_PASSWORD);
		if ((realm.credentials & PASSWORD_CREDENTIALS) != 0 && (user == null || user.isEmpty() || password == null))
			return PolicyServer.reply(CHALLENGE, ATTR_REASON, PolicyServer.i32(REASON_CREDENTIALS_MISSING));
		if (user == null || password == null || !password.equals(policy.getProperty("user." + user)))
			return PolicyServer.reply(PolicyServer.NO, ATTR_REASON, PolicyServer.i32(REASON_WRONG_CREDENTIALS));
		return null;
	}

	/** The realm that protects the request's resource for its agent, or null. */
	private Realm realm(String agent, TliPacket request)
	{
		String name = PolicyServer.text(request, ATTR_AGENT), resource = PolicyServer.text(request, ATTR_RESOURCE);
		if (name == null || name.isEmpty())
			name = agent;
		Realm found = null;
		for (Realm realm : realms)
		{
			if (resource != null && realm.agent.equalsIgnoreCase(name) && resource.startsWith(realm.prefix)
					&& (found == null || realm.prefix.length() > found.prefix.length()))
				found = realm;
		}
		return found;
	}

	/** The realm of the resource when the request names it by its OID (204), or null. */
	private Realm namedRealm(String agent, TliPacket request)
	{
		Realm realm = realm(agent, request);
		return realm != null && realm.oid.equals(PolicyServer.text(request, ATTR_REALM_OID)) ? realm : null;
	}

	/** The session named by 205 and 209 when it is still open, or null. */
	private Session openSession(TliPacket request, int now)
	{
		String id = PolicyServer.text(request, ATTR_SESSION_ID);
		Session session = id == null ? null : sessions.get(id);
		return session != null && session.spec.equals(PolicyServer.text(request, ATTR_SESSION_SPEC)) && session.open(now)
				? session : null;
	}

	private boolean allowed(Realm realm, String action, String user)
	{
		String users = policy.getProperty("rule." + realm.name + "." + action, "");
		return Arrays.asList(users.trim().split("\\s*,\\s*")).contains(user);
	}

	private static TliPacket sessionReply(Session session, int now)
	{
		TliPacket reply = PolicyServer.reply(PolicyServer.YES, ATTR_SESSION_ID, PolicyServer.utf8(session.id));
		reply.setAttribute(ATTR_SESSION_SPEC, PolicyServer.utf8(session.spec));
		reply.setAttribute(ATTR_IDLE, PolicyServer.i32(session.idle));
		reply.setAttribute(ATTR_MAX, PolicyServer.i32(session.max));
		reply.setAttribute(ATTR_NOW, PolicyServer.i32(now));
		reply.setAttribute(ATTR_START, PolicyServer.i32(session.start));
		reply.setAttribute(ATTR_LAST, PolicyServer.i32(session.last));
		return reply;
	}

	/** Adds the response attributes of the realm's rule for the action, when it allows the user. */
	private TliPacket withResponse(TliPacket reply, Realm realm, String action, String user)
	{
		if (!allowed(realm, action, user))
			return reply;
		String prefix = "response." + realm.name + "." + action + ".";
		Map<Integer, String> response = new TreeMap<Integer, String>();
		for (String key : policy.stringPropertyNames())
		{
			if (key.startsWith(prefix))
				response.put(Integer.valueOf(key.substring(prefix.length())), policy.getProperty(key));
		}
		for (Map.Entry<Integer, String> attribute : response.entrySet())
			reply.setAttribute(attribute.getKey(), PolicyServer.utf8(attribute.getValue().replace("{user}", user)));
		return reply;
	}

	private String setting(Realm realm, String name, String fallback)
	{
		return policy.getProperty("realm." + realm.name + "." + name, fallback).trim();
	}

	private static TliPacket no(String message)
	{
		return PolicyServer.reply(PolicyServer.NO, PolicyServer.ATTR_STATUS_MESSAGE, PolicyServer.utf8(message));
	}

	private static int now()
	{
		return (int) (System.currentTimeMillis() / 1000);
	}

	private static String random(int bytes)
	{
		byte[] value = new byte[bytes];
		RANDOM.nextBytes(value);
		return StringEncodingUtil.toHexString(value);
	}
}
