package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import com.ca.siteminder.sdk.agentapi.config.SmConfigAttrDefinitions;
import com.talbevel.util.Fips140Mode;

import talbevel.siteminder.javaagent.InitDef;
import talbevel.siteminder.javaagent.ServerDef;

/**
 * Test helper: the stand-in policy server in-process on free loopback ports, with the policy of
 * stubs/policy.properties (agent "agent1", secret "secret") or one given in code. Use it in
 * try-with-resources so that it stops.
 */
public final class StandIn implements AutoCloseable
{
	public static final String HOST = "127.0.0.1";

	public final PolicyServer server;

	private StandIn(Properties policy) throws IOException
	{
		policy.setProperty("port.accounting", "0");
		policy.setProperty("port.authentication", "0");
		policy.setProperty("port.authorization", "0");
		server = new PolicyServer(policy).start();
	}

	/** Starts with stubs/policy.properties, plus the given "key=value" lines added or replacing. */
	public static StandIn start(String... lines) throws IOException
	{
		Properties policy = new Properties();
		try (InputStream in = Files.newInputStream(Paths.get("stubs/policy.properties")))
		{
			policy.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		policy.load(new StringReader(String.join("\n", lines)));
		return new StandIn(policy);
	}

	/** The value of a config file's policyserver entry: "127.0.0.1,acct,auth,az". */
	public String policyServer()
	{
		return HOST + "," + server.port(PolicyServer.ACCOUNTING) + "," + server.port(PolicyServer.AUTHENTICATION)
				+ "," + server.port(PolicyServer.AUTHORIZATION);
	}

	/** An InitDef for this agent with one server (2 sockets, timeout 60 s), failover off. */
	public InitDef initDef(String agent, String secret)
	{
		ServerDef server = new ServerDef();
		server.serverIpAddress = HOST;
		server.connectionMin = server.connectionMax = server.connectionStep = 2;
		server.timeout = 60;
		server.accountingPort = this.server.port(PolicyServer.ACCOUNTING);
		server.authenticationPort = this.server.port(PolicyServer.AUTHENTICATION);
		server.authorizationPort = this.server.port(PolicyServer.AUTHORIZATION);
		server.clusterSeq = 1;
		return new InitDef(agent, secret, false, server);
	}

	/**
	 * Writes a config file for this agent (defaultagentname, sharedsecret and a policyserver entry
	 * for this server), followed by the given lines, and returns its path as a string.
	 */
	public String configFile(Path file, String agent, String secret, String... lines) throws IOException
	{
		List<String> all = new ArrayList<String>(Arrays.asList("defaultagentname=\"" + agent + "\"",
				"sharedsecret=\"" + secret + "\"", "policyserver=\"" + policyServer() + "\""));
		all.addAll(Arrays.asList(lines));
		Files.write(file, all, StandardCharsets.UTF_8);
		return file.toString();
	}

	@Override
	public void close()
	{
		server.stop();
	}

	/**
	 * Keeps the process-wide FIPS mode and the shared secret's format, and puts both back on
	 * close, for a test that switches FIPS mode (use it in try-with-resources).
	 */
	public static AutoCloseable keepFipsState()
	{
		Fips140Mode mode = Fips140Mode.getFips140ModeObject();
		int modeBefore = mode.getMode();
		String formatBefore = SmConfigAttrDefinitions.sharedSecret.getFormat();
		return () -> {
			mode.setMode(modeBefore);
			SmConfigAttrDefinitions.sharedSecret.setFormat(formatBefore);
		};
	}
}
