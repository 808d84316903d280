/*
 * Runs SmRegHost as a command-line program in a child JVM against StandIn's registration service,
 * then checks its exit code, its printed messages and the host config file it writes. Each test
 * starts the tool through smRegHost, which fills the exitCode and output fields. It then reads the
 * written file, asks the server which secret it holds for the host, and connects as that host with
 * AgentAPI or AgentApiCore to show the file works. The cases cover online registration,
 * shared-secret rollover, three failures, and offline registration with its backup file and its
 * refusal of rollover.
 */
package com.ca.siteminder.sdk.agentapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ca.siteminder.sdk.agentapi.config.SmConfigAttrDefinitions;
import com.ca.siteminder.sdk.agentapi.config.SmConfigException;

import standin.PolicyServer;
import standin.StandIn;
import talbevel.siteminder.javaagent.AgentAPI;
import talbevel.siteminder.javaagent.InitDef;
import talbevel.siteminder.javaagent.RealmDef;
import talbevel.siteminder.javaagent.ResourceContextDef;

/**
 * SmRegHost as a user runs it, in a child JVM (it ends with System.exit), against the stand-in's
 * registration service: administrator admin/adminpass and host configuration object myhco from
 * stubs/policy.properties.
 */
class SmRegHostTest
{
	@TempDir
	Path dir;

	/**
	 * Set by each smRegHost call and read by the assertions after it; the next call overwrites
	 * both.
	 */
	private int exitCode;
	private String output;

	/** Runs SmRegHost with these arguments; sets exitCode and output (stdout and stderr). */
	private void smRegHost(String... args) throws Exception
	{
		// The child uses the running JVM's java binary and class path, so it loads the same
		// classes as the test.
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), SmRegHost.class.getName()));
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout leaves one stream, which is drained to its end before
		// waitFor, so the child cannot block on a full pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = process.getInputStream())
		{
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				bytes.write(buffer, 0, n);
		}
		exitCode = process.waitFor();
		output = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	void onlineRegistrationWritesFileThatConnectsAsTheNewHost() throws Exception
	{
		try (StandIn standIn = StandIn.start())
		{
			// The tool is pointed at the authentication port, and the written file must list that
			// same port three times on its policyserver line.
			int port = standIn.server.port(PolicyServer.AUTHENTICATION);
			Path file = dir.resolve("SmHost.conf");
			smRegHost("-i", "127.0.0.1:" + port, "-u", "admin", "-p", "adminpass", "-hn", "myhost", "-hc", "myhco",
					"-f", file.toString());
			assertEquals(0, exitCode, output);
			assertTrue(output.contains("Registration is successful."), output);
			String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
			// Each check begins with a newline, so it matches a setting at the start of a line
			// rather than text inside another value; the secret must carry the {RC2} prefix.
			assertTrue(text.contains("\nhostname=\"myhost\"") && text.contains("\nhostconfigobject=\"myhco\"")
					&& text.contains("\nsharedsecret=\"{RC2}"), text);
			assertTrue(text.matches("(?s).*\npolicyserver=\"[^\",]+," + port + "," + port + "," + port + "\".*"), text);
			// A non-null secret shows the server recorded myhost.
			assertNotNull(standIn.server.secret("myhost"));

			// getConfig reads the file and fetches myhco from the server
			InitDef def = new InitDef();
			AgentAPI api = new AgentAPI();
			// getConfig reads the file into def, with null as its second argument, and init then
			// connects using def.
			assertEquals(AgentAPI.SUCCESS, api.getConfig(def, null, file.toString()));
			assertEquals("myhost", def.getHostName());
			assertEquals(AgentAPI.SUCCESS, api.init(def));
			// an answer needs a handshake as myhost with the secret the server gave
			assertEquals(AgentAPI.NO, api.isProtected("127.0.0.1",
					new ResourceContextDef("myhost", "", "/unprotected/index.html", "GET"), new RealmDef()));
			// unInit runs inside the try, so the agent disconnects before StandIn closes.
			api.unInit();
		}
	}

	/** -rs: the host's next handshakes hand out a new secret, which the agent writes to its file. */
	@Test
	void rolloverWritesNewSecretThatRetiresTheOld() throws Exception
	{
		try (StandIn standIn = StandIn.start())
		{
			String address = "127.0.0.1:" + standIn.server.port(PolicyServer.AUTHENTICATION);
			// file is registered with -rs and plainFile without it. before keeps file's first
			// contents so the old secret can be shown refused at the end.
			Path file = dir.resolve("SmHost.conf"), plainFile = dir.resolve("plain.conf"), before = dir.resolve("before.conf");
			smRegHost("-i", address, "-u", "admin", "-p", "adminpass", "-hn", "rollhost", "-hc", "myhco", "-rs",
					"-f", file.toString());
			assertEquals(0, exitCode, output);
			smRegHost("-i", address, "-u", "admin", "-p", "adminpass", "-hn", "plainhost", "-hc", "myhco",
					"-f", plainFile.toString());
			assertEquals(0, exitCode, output);
			Files.copy(file, before);
			byte[] plainBytes = Files.readAllBytes(plainFile);
			// the file keeps a new secret only with a later time than the registration's
			Thread.sleep(1100);

			// Connecting once with each file lets the rollover host receive and write its new
			// secret, while the plain host's file must stay byte for byte the same.
			for (Path hostFile : Arrays.asList(file, plainFile))
			{
				InitDef def = new InitDef();
				AgentAPI api = new AgentAPI();
				assertEquals(AgentAPI.SUCCESS, api.getConfig(def, null, hostFile.toString()));
				assertEquals(AgentAPI.SUCCESS, api.init(def));
				api.unInit();
			}
			assertTrue(Arrays.equals(plainBytes, Files.readAllBytes(plainFile)));
			String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
			String old = new String(Files.readAllBytes(before), StandardCharsets.UTF_8);
			assertNotEquals(setting(old, "sharedsecret"), setting(text, "sharedsecret"));
			assertNotEquals(setting(old, "sharedsecrettime"), setting(text, "sharedsecrettime"));
			// The new secret is decrypted through the sharedSecret attribute so it can be compared
			// with the secret the server now holds for rollhost.
			String secret = SmConfigAttrDefinitions.sharedSecret.decrypt(setting(text, "sharedsecret"));

			AgentApiCore second = AgentApiCore.Factory.create();
			second.init(file.toString());
			assertTrue(second.isConnected());
			second.close();
			assertEquals(secret, standIn.server.secret("rollhost"));
			// The copy from before the rollover holds the retired secret, so init from it throws
			// SmConfigException.
			assertThrows(SmConfigException.class, () -> AgentApiCore.Factory.create().init(before.toString()));
		}
	}

	/**
	 * Returns the quoted value of the first name="..." found at the start of a line, failing the
	 * test with the whole text when there is none. The pattern assumes the value holds no double
	 * quote.
	 */
	private static String setting(String text, String name)
	{
		Matcher matcher = Pattern.compile("\n" + name + "=\"([^\"]*)\"").matcher(text);
		assertTrue(matcher.find(), text);
		return matcher.group(1);
	}

	@Test
	void wrongPasswordUnknownHostConfigObjectOrNoArgumentsFail() throws Exception
	{
		try (StandIn standIn = StandIn.start())
		{
			Path file = dir.resolve("SmHost.conf");
			String address = "127.0.0.1:" + standIn.server.port(PolicyServer.AUTHENTICATION);
			// A wrong administrator password exits non-zero and prints three messages, from the
			// login failure up to the overall failure.
			smRegHost("-i", address, "-u", "admin", "-p", "wrong", "-hn", "myhost", "-hc", "myhco", "-f", file.toString());
			assertNotEquals(0, exitCode);
			assertTrue(output.contains("Invalid administrator name or password.")
					&& output.contains("Unable to login as an administrator.") && output.contains("Registration has failed."), output);

			// An unknown host configuration object, nohco, also fails; no file is written and the
			// server holds no secret for myhost.
			smRegHost("-i", address, "-u", "admin", "-p", "adminpass", "-hn", "myhost", "-hc", "nohco", "-f", file.toString());
			assertNotEquals(0, exitCode);
			assertTrue(output.contains("Failed to register a host config object."), output);
			assertFalse(Files.exists(file));
			assertEquals(null, standIn.server.secret("myhost"));
		}
		// Runs after StandIn is closed, since a run with no arguments needs no server and must
		// print usage and exit non-zero.
		smRegHost();
		assertNotEquals(0, exitCode);
		assertTrue(output.startsWith("Usage:"), output);
	}

	@Test
	void offlineWritesFileBacksUpTheOldOneAndRefusesRollover() throws Exception
	{
		// The start setting gives the server the secret offsecret for offhost, the same value
		// passed with -sh below, so the offline file can connect.
		try (StandIn standIn = StandIn.start("agent.offhost=offsecret"))
		{
			String file = dir.resolve("off.conf").toString();
			String[] args = { "-i", "127.0.0.1:" + standIn.server.port(PolicyServer.AUTHENTICATION),
					"-hn", "offhost", "-hc", "myhco", "-sh", "offsecret", "-f", file };
			smRegHost(args);
			assertEquals(0, exitCode, output);
			byte[] first = Files.readAllBytes(dir.resolve("off.conf"));
			// A second run over the existing file still succeeds and saves the first file's bytes
			// as off.conf.bk.
			smRegHost(args);
			assertEquals(0, exitCode, output);
			assertTrue(output.contains("Registration is successful."), output);
			assertTrue(Arrays.equals(first, Files.readAllBytes(dir.resolve("off.conf.bk"))));

			// the written secret opens a connection as offhost (init(file) leaves the HCO alone)
			AgentApiCore api = AgentApiCore.Factory.create();
			api.init(file);
			assertTrue(api.isConnected());
			api.close();

			// With -rs, offline registration is refused and no file is written; this run passes an
			// address without a port.
			smRegHost("-i", "127.0.0.1", "-hn", "offhost", "-hc", "myhco", "-sh", "offsecret", "-rs",
					"-f", dir.resolve("rs.conf").toString());
			assertNotEquals(0, exitCode);
			assertTrue(output.contains("Shared secret rollover cannot be enabled during offline registration."), output);
			assertFalse(Files.exists(dir.resolve("rs.conf")));
		}
	}
}
