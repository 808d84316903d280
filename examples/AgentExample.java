/*
 * Runs one agent session against a policy server and prints each call's return code. It reads the
 * connection settings from a config file, initializes, asks whether a resource is protected, logs
 * in a fixed user, authorizes the same resource, logs out and uninitializes. The realm filled by
 * isProtected and the session filled by login are passed into the later calls, so the calls must
 * run in this order.
 */
import java.nio.charset.StandardCharsets;

import talbevel.siteminder.javaagent.AgentAPI;
import talbevel.siteminder.javaagent.Attribute;
import talbevel.siteminder.javaagent.AttributeList;
import talbevel.siteminder.javaagent.InitDef;
import talbevel.siteminder.javaagent.RealmDef;
import talbevel.siteminder.javaagent.ResourceContextDef;
import talbevel.siteminder.javaagent.SessionDef;
import talbevel.siteminder.javaagent.UserCredentials;

/**
 * What an agent does with AgentAPI: reads its configuration, connects, asks whether a resource is
 * protected, logs a user in, authorizes the request, logs out and disconnects.
 *
 * java -cp target/smagentapi-1.0.jar examples/AgentExample.java examples/agent.conf
 */
public class AgentExample {

	public static void main(String[] args) {
		// The first command-line argument names the config file; without one the default path is
		// used.
		String config = args.length > 0 ? args[0] : "examples/agent.conf";
		AgentAPI api = new AgentAPI();
		InitDef initDef = new InitDef();
		int rc = api.getConfig(initDef, null, config);
		System.out.println("getConfig: " + rc);
		// Only a failed getConfig stops the run; the return codes of the later calls are printed
		// but not checked.
		if (rc != AgentAPI.SUCCESS)
			return;	// no connection settings, e.g. the file's shared secret was refused
		System.out.println("init: " + api.init(initDef));

		ResourceContextDef resource = new ResourceContextDef("agent1", "www", "/protected/index.html", "GET");
		RealmDef realm = new RealmDef();
		System.out.println("isProtected: " + api.isProtected("127.0.0.1", resource, realm));
		System.out.println("  realm: " + realm.name + ", oid " + realm.oid + ", credentials " + realm.credentials);

		SessionDef session = new SessionDef();
		AttributeList attributes = new AttributeList();
		rc = api.login("127.0.0.1", resource, realm, new UserCredentials("alice", "alicepw"), session, attributes);
		System.out.println("login: " + rc);
		System.out.println("  session: " + session.id + ", idle timeout " + session.idleTimeout + ", max timeout " + session.maxTimeout);
		print(attributes);

		// A new, empty list means the attributes printed next come only from authorize and not
		// from login.
		attributes = new AttributeList();
		System.out.println("authorize: " + api.authorize("127.0.0.1", null, resource, realm, session, attributes));
		print(attributes);

		System.out.println("logout: " + api.logout("127.0.0.1", session));
		System.out.println("unInit: " + api.unInit());
	}

	private static void print(AttributeList attributes) {
		for (int i = 0; i < attributes.getAttributeCount(); i++) {
			Attribute attribute = attributes.getAttributeAt(i);
			// Attribute values are raw bytes, decoded as UTF-8 only for printing.
			System.out.println("  attribute " + attribute.id + ": " + new String(attribute.value, StandardCharsets.UTF_8));
		}
	}
}
