/*
 * Stand-in for the policy server, not the product: a small server written from this project's
 * client code, so that the library runs against something on loopback (127.0.0.1 only). It speaks
 * the server side of the TLI protocol (handshake and framing in ServerSession) and answers each
 * request from what the request says and from a plain policy file (java.util.Properties):
 *
 *   port.accounting=44441          ports to listen on (0 = any free port)
 *   port.authentication=44442
 *   port.authorization=44443
 *   agent.<host name>=<secret>     agents it trusts, with their shared secrets in clear
 *
 * Start it with: java -cp target/smagentapi-1.0.jar standin.PolicyServer stubs/policy.properties
 *
 * Requests are answered by handlers kept per request type. Each group of handlers lives in its own
 * class of this package with a static register(PolicyServer) and is registered with one line in
 * the constructor. A request type without a handler gets a failure reply, never an answer.
 */
package standin;

import com.ca.siteminder.sdk.agentapi.TliAttribute;
import com.ca.siteminder.sdk.agentapi.tli.TliPacket;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PolicyServer
{
	/** Answers one request of an agent whose handshake succeeded; the reply goes back on the same socket. */
	public interface Handler
	{
		TliPacket handle(String agent, TliPacket request) throws Exception;
	}

	/** Indexes of the three ports, in the order of the policy server entry of a config file. */
	public static final int ACCOUNTING = 0, AUTHENTICATION = 1, AUTHORIZATION = 2;
	private static final String[] PORT_KEYS = { "port.accounting", "port.authentication", "port.authorization" };
	private static final int[] DEFAULT_PORTS = { 44441, 44442, 44443 };
	private static final String AGENT_PREFIX = "agent.";

	/** Reply types: the client reads 2 as yes/success and 3 as no. */
	public static final int YES = 2, NO = 3;
	/**
	 * Reply type for a request the stand-in cannot answer. No caller accepts type 0 (it is what a
	 * truncated reply decodes to), so each reports an unrecognized response and the job fails. A 3
	 * would be read as an answer by some callers (for request type 9 it means "not protected").
	 */
	public static final int FAILURE = 0;
	/** Attribute id of a status message, which a failure reply carries so its list is not empty. */
	public static final int ATTR_STATUS_MESSAGE = 158;

	/** Request type 140 asks for the largest buffer; the reply gives it in attribute 168. */
	public static final int BUFFER_SIZE_REQUEST = 140, ATTR_BUFFER_SIZE = 168;
	/** The buffer size the stand-in offers, above the client's starting 32272 so that it takes effect. */
	public static final int BUFFER_SIZE = 65536;

	private final Properties policy;
	private final Map<String, String> agents = new ConcurrentHashMap<String, String>();
	/** Hosts marked for shared secret rollover, with their new secret ("" until it is made). */
	private final Map<String, String> rollovers = new ConcurrentHashMap<String, String>();
	private final Map<Integer, Handler> handlers = new ConcurrentHashMap<Integer, Handler>();
	private final ServerSocket[] listeners = new ServerSocket[3];
	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
	private final AtomicInteger sessions = new AtomicInteger();
	private volatile boolean verbose = false;

	public PolicyServer(Properties policy)
	{
		this.policy = policy;
		for (String key : policy.stringPropertyNames())
		{
			if (key.startsWith(AGENT_PREFIX))
				trust(key.substring(AGENT_PREFIX.length()), policy.getProperty(key));
		}
		handle(BUFFER_SIZE_REQUEST, (agent, request) -> reply(YES, ATTR_BUFFER_SIZE, i32(BUFFER_SIZE)));
		AccessHandlers.register(this);
		StoreHandlers.register(this);
		ManagementHandlers.register(this);
		TunnelHandlers.register(this);
	}

	/** Reads a policy file (UTF-8 properties). */
	public static PolicyServer load(String path) throws IOException
	{
		Properties policy = new Properties();
		try (InputStream in = Files.newInputStream(Paths.get(path)))
		{
			policy.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		return new PolicyServer(policy);
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length != 1)
		{
			System.err.println("usage: java -cp <jar> standin.PolicyServer <policy file>");
			System.exit(2);
		}
		PolicyServer server = load(args[0]);
		server.verbose = true;
		server.start();
		System.out.println("Stand-in policy server on 127.0.0.1, ports " + server.port(ACCOUNTING) + ","
				+ server.port(AUTHENTICATION) + "," + server.port(AUTHORIZATION) + " (Ctrl-C stops it)");
		// The listener threads are daemons: wait here until the process is stopped.
		Thread.currentThread().join();
	}

	/** Listens on the three ports of the policy on 127.0.0.1 (port 0 picks a free one). */
	public synchronized PolicyServer start() throws IOException
	{
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		try
		{
			for (int i = 0; i < listeners.length; i++)
			{
				int port = Integer.parseInt(policy.getProperty(PORT_KEYS[i], String.valueOf(DEFAULT_PORTS[i])).trim());
				ServerSocket listener = new ServerSocket();
				listeners[i] = listener;
				listener.bind(new InetSocketAddress(loopback, port));
				daemon("stand-in listener " + listener.getLocalPort(), () -> accept(listener));
			}
		}
		catch (IOException | RuntimeException e)
		{
			stop();
			throw e;
		}
		return this;
	}

	/** Closes the listeners and every open connection. */
	public synchronized void stop()
	{
		for (ServerSocket listener : listeners)
			closeQuietly(listener);
		for (Socket socket : sockets)
			closeQuietly(socket);
	}

	/** The bound port of ACCOUNTING, AUTHENTICATION or AUTHORIZATION, once started. */
	public int port(int which)
	{
		return listeners[which].getLocalPort();
	}

	/** The policy the server was made with; handler groups read their sections from it. */
	public Properties policy()
	{
		return policy;
	}

	/** Trusts an agent (host name, compared in lower case as the client sends it) with a shared secret. */
	public void trust(String host, String secret)
	{
		agents.put(host.toLowerCase(Locale.ROOT), secret);
	}

	/**
	 * Marks a host for shared secret rollover, or clears the mark: while it shakes hands with its old
	 * secret, each handshake hands out the same new one (see newSecret), until retire.
	 */
	void rollover(String host, boolean enabled)
	{
		if (enabled)
			rollovers.put(host.toLowerCase(Locale.ROOT), "");
		else
			rollovers.remove(host.toLowerCase(Locale.ROOT));
	}

	/** The new shared secret of a host marked for rollover, made at the first call; else null. */
	String newSecret(String host)
	{
		String key = host.toLowerCase(Locale.ROOT);
		rollovers.replace(key, "", TunnelHandlers.random(24));
		return rollovers.get(key);
	}

	/** Retires a host's old secret once it shook hands with its new one: only the new one is accepted. */
	void retire(String host, String newSecret)
	{
		String key = host.toLowerCase(Locale.ROOT);
		if (rollovers.remove(key, newSecret))
			agents.put(key, newSecret);
	}

	/** The shared secret of a trusted agent, or null. */
	public String secret(String host)
	{
		return agents.get(host.toLowerCase(Locale.ROOT));
	}

	/** Sets the handler of a request type. */
	public void handle(int requestType, Handler handler)
	{
		handlers.put(requestType, handler);
	}

	/** Connections whose handshake succeeded and that are still open. */
	public int sessions()
	{
		return sessions.get();
	}

	/** Answers a request with its handler, or with a failure reply when there is none or it fails. */
	TliPacket dispatch(String agent, TliPacket request)
	{
		Handler handler = handlers.get(request.getType());
		if (handler == null)
			return failure("no handler for request type " + request.getType());
		try
		{
			TliPacket reply = handler.handle(agent, request);
			return reply != null ? reply : failure("no reply for request type " + request.getType());
		}
		catch (Exception e)
		{
			log("request type " + request.getType() + " failed: " + e);
			return failure("request type " + request.getType() + " failed: " + e);
		}
	}

	// Helpers for handlers

	/** A reply of the given type with one attribute. */
	public static TliPacket reply(int type, int id, byte[] value)
	{
		TliPacket reply = new TliPacket();
		reply.setType(type);
		reply.setAttribute(id, value);
		return reply;
	}

	/** A failure reply (type FAILURE) with a status message. */
	public static TliPacket failure(String message)
	{
		return reply(FAILURE, ATTR_STATUS_MESSAGE, utf8(message));
	}

	/** The value of the first attribute with this id, or null. */
	public static byte[] value(TliPacket packet, int id)
	{
		List<TliAttribute> attributes = packet.getAttributes();
		if (attributes != null)
		{
			for (TliAttribute attribute : attributes)
			{
				if (attribute.getId() == id)
					return attribute.getValue();
			}
		}
		return null;
	}

	/** The value of the first attribute with this id as UTF-8 text, or null. */
	public static String text(TliPacket packet, int id)
	{
		byte[] value = value(packet, id);
		return value != null ? new String(value, StandardCharsets.UTF_8) : null;
	}

	public static byte[] utf8(String text)
	{
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/** A 4-byte big-endian int, as the client reads i32 values. */
	public static byte[] i32(int value)
	{
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	// Connections

	private void accept(ServerSocket listener)
	{
		while (!listener.isClosed())
		{
			try
			{
				Socket socket = listener.accept();
				sockets.add(socket);
				daemon("stand-in connection " + socket.getPort(), () -> serve(socket));
			}
			catch (IOException e)
			{
				// closed by stop(), or a failed accept: the loop condition decides
			}
		}
	}

	/** Runs the handshake, then answers requests in order until the client closes or resets. */
	private void serve(Socket socket)
	{
		boolean counted = false;
		try
		{
			socket.setTcpNoDelay(true);
			ServerSession session = new ServerSession(socket);
			String refusal = session.handshake(this);
			if (refusal != null)
			{
				log("refused " + socket.getRemoteSocketAddress() + ": " + refusal);
				return;
			}
			sessions.incrementAndGet();
			counted = true;
			while (true)
			{
				TliPacket request = session.read();
				if (request == null)
					break;
				session.write(dispatch(session.agent(), request));
			}
		}
		catch (Exception e)
		{
			// A reset or end of stream is how the client closes (it sends no goodbye). Anything
			// else ends this connection only; the client retries on another one.
			if (!(e instanceof IOException))
				log("connection ended: " + e);
		}
		finally
		{
			if (counted)
				sessions.decrementAndGet();
			sockets.remove(socket);
			closeQuietly(socket);
		}
	}

	void log(String message)
	{
		if (verbose)
			System.err.println("[stand-in] " + message);
	}

	private static void daemon(String name, Runnable body)
	{
		Thread thread = new Thread(body, name);
		thread.setDaemon(true);
		thread.start();
	}

	private static void closeQuietly(java.io.Closeable closeable)
	{
		try
		{
			if (closeable != null)
				closeable.close();
		}
		catch (IOException e)
		{
			// already closed
		}
	}
}
