/*
 * Part of the stand-in for the policy server (see PolicyServer), not the product: the server side
 * of one TLI connection, written from the client side in tli/TliSession and tli/TliPacket. It runs
 * the handshake (legacy hello, minor 5, and FIPS hello, minor 6) on the smcrypto stand-in with the
 * client's keys swapped, handing a host marked for rollover its new shared secret, then reads requests and writes replies as frames of a 4-byte length and
 * the ciphertext. Requests come in the short attribute form that TliPacket.toByteBuffer writes and
 * replies go out in the long form that the TliPacket(ByteBuffer) constructor reads; neither
 * direction has a reader or writer in TliPacket, so the two layouts are coded here, around the
 * project's TliPacket and TliAttribute.
 */
package standin;

import com.ca.siteminder.sdk.agentapi.TliAttribute;
import com.ca.siteminder.sdk.agentapi.tli.TliPacket;
import com.ca.sso.smcrypto.ISmCrypto;
import com.ca.sso.smcrypto.SmCryptoConstants.SmCryptoAlgo;
import com.ca.sso.smcrypto.SmCryptoConstants.SmDigestAlgo;
import com.ca.sso.smcrypto.SmCryptoFacade;
import com.talbevel.util.CryptoKeyDerivation;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

final class ServerSession
{
	private static final int HEADER_LENGTH = 20, OID_LENGTH = 64, VERSION = 1280;
	private static final int HELLO_READ_TIMEOUT_MS = 30000;
	/** The largest frame the client accepts, and so the largest this side reads. */
	private static final int MAX_FRAME = 134217744;
	private static final int KEY_BITS = 128;
	/** The ACK starts with short 4, short minor and int 1536; its last 8 bytes echo the server value. */
	private static final int ACK_LENGTH = 40;

	private static final SecureRandom RANDOM = new SecureRandom();

	private final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;
	private ISmCrypto cipher;
	private String agent;

	ServerSession(Socket socket) throws IOException
	{
		this.socket = socket;
		this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		this.out = new DataOutputStream(socket.getOutputStream());
	}

	/** The agent name the client gave in its hello (lower case). */
	String agent()
	{
		return agent;
	}

	/**
	 * Reads the client hello, checks the agent and its proof of the shared secret, sends the server
	 * hello and checks the client's ACK. Returns null on success, else why the agent was refused
	 * (the caller then closes the socket, which the client reports as a failed handshake).
	 */
	String handshake(PolicyServer server) throws Exception
	{
		socket.setSoTimeout(HELLO_READ_TIMEOUT_MS);
		byte[] hello = readFrame(1024);
		// MD5 or random prefix (16), major 4, minor, name length, name, client nonce (8)
		if (hello.length < 27 || hello[16] != 4)
			return "malformed hello";
		int minor = hello[17];
		int n = hello[18] & 0xff;
		int macPos = 19 + n;
		if (hello.length < macPos + 8 || (minor == 6 && hello.length < macPos + 24))
			return "malformed hello";
		agent = new String(hello, 19, n, StandardCharsets.UTF_8);
		String secretText = server.secret(agent);
		if (secretText == null)
			return "unknown agent " + agent;
		if (minor != 5 && minor != 6)
			return "agent " + agent + ": unknown hello version 4." + minor;
		byte[] secret = secretText.getBytes(StandardCharsets.UTF_8);
		// a host marked for rollover gets its new secret while it proves the old one; proving the
		// new one retires the old
		String newSecret = server.newSecret(agent);
		if (newSecret != null && proves(hello, minor, macPos, newSecret.getBytes(StandardCharsets.UTF_8)))
		{
			server.retire(agent, newSecret);
			secret = newSecret.getBytes(StandardCharsets.UTF_8);
			newSecret = null;
		}
		else if (!proves(hello, minor, macPos, secret))
			return "agent " + agent + ": wrong shared secret";
		byte[] clientNonce = Arrays.copyOfRange(hello, macPos, macPos + 8);
		String refusal = minor == 5 ? legacy(secret, clientNonce, newSecret) : fips(hello, secret, clientNonce, newSecret);
		socket.setSoTimeout(0);	// idle connections stay open as long as the client keeps them
		return refusal == null ? null : "agent " + agent + ": " + refusal;
	}

	/**
	 * Whether the hello proves the secret. Legacy (minor 5): its prefix is MD5(secret + name). FIPS
	 * (minor 6): an HMAC-SHA256 under a key from SHA-256(secret); TliSession folds only
	 * SECRET_ROUNDS = 2 bytes into that 16-byte key and leaves the nonce out of the MAC, and this
	 * side computes the same.
	 */
	private static boolean proves(byte[] hello, int minor, int macPos, byte[] secret) throws Exception
	{
		if (minor == 5)
		{
			byte[] proof = SmCryptoFacade.getMessageDigest(SmDigestAlgo.MD5, concat(secret, Arrays.copyOfRange(hello, 19, macPos)));
			return MessageDigest.isEqual(proof, Arrays.copyOf(hello, 16));
		}
		byte[] digest = SmCryptoFacade.getMessageDigest(SmDigestAlgo.SHA256, secret);
		byte[] macKey = new byte[16];
		for (int i = 0; i < 2; i++)
			macKey[i] = (byte) (digest[i] ^ digest[16 + i]);
		byte[] hmac = SmCryptoFacade.getHMAC(SmDigestAlgo.HMAC_SHA256, macKey, Arrays.copyOf(hello, macPos));
		byte[] mac = new byte[16];
		for (int i = 0; i < 16; i++)
			mac[i] = (byte) (hmac[i] ^ hmac[i + 16]);
		return MessageDigest.isEqual(mac, Arrays.copyOfRange(hello, macPos + 8, macPos + 24));
	}

	/** Legacy hello: RC2 carries the session keys; RC4 follows. */
	private String legacy(byte[] secret, byte[] clientNonce, String newSecret) throws Exception
	{
		byte[] serverIV = random(16);
		byte[] clientOut = random(24), clientIn = random(24), sessionIV = random(8), challenge = random(8);
		byte[] keys = concat(clientOut, clientIn, sessionIV, challenge, clientNonce, rollover(newSecret));
		byte[] helloKey = concat(secret, serverIV);
		ISmCrypto rc2 = SmCryptoFacade.getCryptAlgoInstance(SmCryptoAlgo.RC2, SmDigestAlgo.SHA1);
		rc2.cryptoInit(helloKey, helloKey, Arrays.copyOfRange(serverIV, 8, 16), KEY_BITS, false);
		writeFrame(concat(new byte[] { 4, 5 }, serverIV, rc2.encryptBytes(keys)));

		cipher = SmCryptoFacade.getCryptAlgoInstance(SmCryptoAlgo.RC4_SHA1, null);
		cipher.cryptoInit(clientIn, clientOut, sessionIV, KEY_BITS, false);
		return checkAck(5, challenge);
	}

	/**
	 * FIPS hello: the session keys travel AES-key-wrapped under a key derived from the secret and
	 * both random prefixes; AES_TLI (forClientSide false) follows.
	 */
	private String fips(byte[] hello, byte[] secret, byte[] clientNonce, String newSecret) throws Exception
	{
		byte[] prefix = random(16);
		byte[] wrapKey = CryptoKeyDerivation.deriveKey(CryptoKeyDerivation.KeyPurpose.FOR_TLI_AES, 16,
				secret, secret.length, hello, 16, prefix, 16, null, 0);
		// status 0, key material (84), server nonce (8), client nonce (8), then from 101 the rollover blob
		byte[] serverNonce = random(8);
		byte[] payload = concat(new byte[1], random(84), serverNonce, clientNonce, rollover(newSecret));
		ISmCrypto wrap = SmCryptoFacade.getCryptAlgoInstance(SmCryptoAlgo.AES_FIPS140, null);
		wrap.cryptoInit(wrapKey, false);
		writeFrame(concat(new byte[] { 4, 6 }, prefix, wrap.encryptBytes(payload)));
		// the client zeroes the blob, all but the last byte, before it takes the session keys
		Arrays.fill(payload, 101, payload.length - 1, (byte) 0);

		cipher = SmCryptoFacade.getCryptAlgoInstance(SmCryptoAlgo.AES_TLI, null);
		cipher.cryptoInit(payload, false);
		return checkAck(6, serverNonce);
	}

	/** The client's first message on the session cipher: version words, 1536, random, masked echo. */
	private String checkAck(int minor, byte[] echo) throws Exception
	{
		byte[] ack = cipher.decryptBytes(readFrame(1024));
		byte[] head = ByteBuffer.allocate(8).putShort((short) 4).putShort((short) minor).putInt(1536).array();
		if (ack == null || ack.length != ACK_LENGTH || !Arrays.equals(head, Arrays.copyOf(ack, 8)))
			return "malformed ACK";
		for (int i = 0; i < echo.length; i++)
		{
			// the client masks every other byte, starting with the first
			if (ack[ACK_LENGTH - echo.length + i] != (byte) (echo[i] ^ (i % 2 == 0 ? 0xcc : 0)))
				return "ACK does not echo the server value";
		}
		return null;
	}

	/** The next request, or null when the client closed the connection at a frame boundary. */
	TliPacket read() throws Exception
	{
		byte[] frame;
		try
		{
			frame = readFrame(MAX_FRAME);
		}
		catch (EOFException e)
		{
			return null;
		}
		return decodeRequest(cipher.decryptBytes(frame));
	}

	void write(TliPacket reply) throws Exception
	{
		writeFrame(cipher.encryptBytes(encodeReply(reply)));
	}

	/** Header (type, version, size, count), then per attribute: int id, int length, value. */
	static TliPacket decodeRequest(byte[] plain) throws IOException
	{
		TliPacket request = new TliPacket();
		if (plain.length < HEADER_LENGTH)
			return request;	// type 0: no handler answers it
		ByteBuffer buffer = ByteBuffer.wrap(plain);
		request.setType(buffer.get(0) & 0xff);
		request.setVersion(buffer.getInt(4));
		int size = Math.min(buffer.getInt(8), plain.length);
		int count = buffer.getInt(12);
		buffer.position(HEADER_LENGTH);
		for (int i = 0; i < count && buffer.position() + 8 <= size; i++)
		{
			int id = buffer.getInt();
			int length = buffer.getInt();
			if (length < 0 || length > size - buffer.position())
				throw new IOException("malformed request attribute " + id);
			byte[] value = new byte[length];
			buffer.get(value);
			request.addAttribute(new TliAttribute(id, value));
		}
		return request;
	}

	/**
	 * Header (type, version, size, count), then per attribute: int id, int format (the TliAttribute
	 * type; a two-argument TliAttribute has -1 there, sent as 0), int status (its flags), the OID
	 * as UTF-8 padded with zeros to 64 bytes, int length, value.
	 */
	static byte[] encodeReply(TliPacket reply)
	{
		List<TliAttribute> attributes = reply.getAttributes();
		int size = HEADER_LENGTH;
		if (attributes != null)
		{
			for (TliAttribute attribute : attributes)
				size += 16 + OID_LENGTH + attribute.getValue().length;
		}
		ByteBuffer buffer = ByteBuffer.allocate(size);
		buffer.put((byte) reply.getType()).put(new byte[3]).putInt(VERSION).putInt(size).putInt(reply.getLength()).putInt(0);
		if (attributes != null)
		{
			for (TliAttribute attribute : attributes)
			{
				byte[] oid = attribute.getOid() == null ? new byte[0] : attribute.getOid().getBytes(StandardCharsets.UTF_8);
				if (oid.length > OID_LENGTH)
					throw new IllegalArgumentException("OID longer than 64 bytes: " + attribute.getOid());
				buffer.putInt(attribute.getId()).putInt(Math.max(attribute.getType(), 0)).putInt(attribute.getFlags());
				buffer.put(Arrays.copyOf(oid, OID_LENGTH));
				buffer.putInt(attribute.getValue().length).put(attribute.getValue());
			}
		}
		return buffer.array();
	}

	private byte[] readFrame(int max) throws IOException
	{
		int length = in.readInt();
		if (length <= 0 || length > max)
			throw new IOException("bad frame length " + length);
		byte[] frame = new byte[length];
		in.readFully(frame);
		return frame;
	}

	private void writeFrame(byte[] body) throws IOException
	{
		out.write(ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array());
		out.flush();
	}

	/**
	 * How both server hellos end: the length of a new shared secret (0 for none), then for one its
	 * time (now, in seconds) and its bytes.
	 */
	private static byte[] rollover(String newSecret)
	{
		if (newSecret == null)
			return new byte[4];
		byte[] blob = newSecret.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(8 + blob.length).putInt(blob.length)
				.putInt((int) (System.currentTimeMillis() / 1000)).put(blob).array();
	}

	private static byte[] random(int length)
	{
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	private static byte[] concat(byte[]... parts)
	{
		int length = 0;
		for (byte[] part : parts)
			length += part.length;
		ByteBuffer buffer = ByteBuffer.allocate(length);
		for (byte[] part : parts)
			buffer.put(part);
		return buffer.array();
	}
}
