/*
 * Part of the stand-in policy server (see PolicyServer), not the product: handlers for the
 * tunnel requests (host registration).
 *
 * A tunnel request (type 8) names a service by library (attribute 161) and function (162) and
 * carries its data in 164. The one service here is host registration, library "smtransactems2",
 * function "SmExecuteCommand", as SmRegHost calls it. Its data are lines "<key=value>", with the
 * command's parameters nested in "<params=...>" (SmRegHost.formatSetting). Its answer is a yes
 * reply whose 164 holds "<status=16>" (success, the only status the client knows) or
 * "<status=0>" (refused), then "<key=value>" lines. From the policy file:
 *
 *   registration.admin.<user>=<password>         administrators who may log in
 *   object.<name>.policyserver=...               a host configuration object a host may name
 *
 * "login" checks the administrator and answers a fresh session spec in <message=...>.
 * "smregisterhost" needs that spec and a known host configuration object; it trusts the host with
 * a fresh random shared secret and answers <name=...> and <secret=...>. A host that is already
 * trusted is refused unless the request asks to overwrite it (new secret) or to fetch its secret.
 * A host given a new secret with <rolloverenabled=true> (SmRegHost -rs) is marked for shared secret
 * rollover: its next handshakes hand it another new secret (PolicyServer.rollover).
 * A refusal carries its reason in <message=...>, which SmRegHost prints. Any other library or
 * function gets a failure reply.
 */
package standin;

import com.ca.siteminder.sdk.agentapi.tli.TliPacket;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class TunnelHandlers
{
	static final int TUNNEL = 8, ATTR_LIBRARY = 161, ATTR_FUNCTION = 162, ATTR_DATA = 164;
	static final String LIBRARY = "smtransactems2", FUNCTION = "SmExecuteCommand";
	static final String ADMIN_PREFIX = "registration.admin.";
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	private final PolicyServer server;
	/** Session specs handed out by login, with the administrator each belongs to. */
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();

	private TunnelHandlers(PolicyServer server)
	{
		this.server = server;
	}

	static void register(PolicyServer server)
	{
		server.handle(TUNNEL, new TunnelHandlers(server)::tunnel);
	}

	private TliPacket tunnel(String agent, TliPacket request)
	{
		String library = PolicyServer.text(request, ATTR_LIBRARY), function = PolicyServer.text(request, ATTR_FUNCTION);
		String data = PolicyServer.text(request, ATTR_DATA);
		if (!LIBRARY.equals(library) || !FUNCTION.equals(function) || data == null)
			return PolicyServer.failure("no tunnel service " + library + "/" + function);
		Map<String, String> command = parse(data);
		String answer;
		if ("login".equals(command.get("command")))
			answer = login(command);
		else if ("smregisterhost".equals(command.get("command")))
			answer = registerHost(command);
		else
			answer = refused("Unknown command " + command.get("command") + ".");
		return PolicyServer.reply(PolicyServer.YES, ATTR_DATA, PolicyServer.utf8(answer));
	}

	private String login(Map<String, String> command)
	{
		String user = command.get("user");
		String password = user == null ? null : server.policy().getProperty(ADMIN_PREFIX + user);
		if (password == null || !password.equals(command.get("password")))
			return refused("Invalid administrator name or password.");
		String spec = random(32);
		sessions.put(spec, user);
		return "<status=16>\n<message=" + spec + ">\n";
	}

	private String registerHost(Map<String, String> command)
	{
		String admin = sessions.get(String.valueOf(command.get("sessionspec")));
		String name = command.get("name"), hco = command.get("hostconfobj");
		if (admin == null)
			return refused("Not logged in as an administrator.");
		if (name == null || name.isEmpty())
			return refused("No host name.");
		if (hco == null || hco.isEmpty() || server.policy().getProperty("object." + hco + ".policyserver") == null)
			return refused("Unknown host configuration object " + hco + ".");
		String secret = server.secret(name);
		boolean fetch = "true".equals(command.get("fetch"));
		if (secret != null && !fetch && !"true".equals(command.get("overwritehost")))
			return refused("Host " + name + " is already registered.");
		if (secret == null || !fetch)
		{
			secret = random(24);
			server.trust(name, secret);
			server.rollover(name, "true".equals(command.get("rolloverenabled")));
		}
		server.log(admin + " registered host " + name + " with " + hco);
		return "<status=16>\n<name=" + name + ">\n<secret=" + secret + ">\n";
	}

	private static String refused(String message)
	{
		return "<status=0>\n<message=" + message + ">\n";
	}

	/**
	 * Reads "<key=value>" lines into one map, the nested "<params=" block included (its lines
	 * "<params=<user=U>" and ">" frame the parameters). As the client reads it, the value runs to
	 * the last character, which is taken to be '>'.
	 */
	private static Map<String, String> parse(String data)
	{
		Map<String, String> settings = new HashMap<String, String>();
		for (String line : data.split("\n"))
		{
			if (line.startsWith("<params="))
				line = line.substring("<params=".length());
			int equals = line.indexOf('=');
			if (line.startsWith("<") && line.endsWith(">") && equals > 1)
				settings.put(line.substring(1, equals), line.substring(equals + 1, line.length() - 1));
		}
		return settings;
	}

	static String random(int length)
	{
		StringBuilder text = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			text.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
		return text.toString();
	}
}
