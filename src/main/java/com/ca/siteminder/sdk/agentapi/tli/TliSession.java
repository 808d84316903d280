/*
 * Runs the client side of a TLI handshake over a connected TCP transport, then encrypts and
 * decrypts length-prefixed packets with the provider that the handshake negotiates. setTransport
 * must come first; setup then decrypts the configured shared secret, sends a FIPS or legacy client
 * hello according to Fips140Mode, reads the server hello and uses its minor version to choose
 * establishLegacySession or establishFipsSession. Both of those set cryptoProvider and may capture
 * a server-issued new secret and its time, which getNewSecret and getSecretTime hand out. send and
 * receive refuse to run until cryptoProvider is set. Every I/O path works in the per-thread buffer
 * from bufferHolder, with a 4-byte big-endian length prefix on the wire.
 */
package com.ca.siteminder.sdk.agentapi.tli;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.config.SmConfigAttrDefinitions;
import com.ca.siteminder.sdk.agentapi.config.SmConfigException;
import com.ca.siteminder.sdk.agentapi.crypto.TliRandom;
import com.ca.siteminder.sdk.agentapi.resources.SmTliMessages;
import com.ca.sso.smcrypto.ISmCrypto;
import com.ca.sso.smcrypto.ISmRandom;
import com.ca.sso.smcrypto.SmCryptoConstants;
import com.ca.sso.smcrypto.SmCryptoFacade;
import com.ca.sso.smcrypto.SmCryptoLibException;
import com.talbevel.util.CryptoKeyDerivation;
import com.talbevel.util.Fips140Mode;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.ResourceBundle;

/**
 * Each instance holds state for one connection: the transport, the negotiated provider and any
 * pending new secret. secureRandom and staticFipsSeed are static, so all sessions in the process
 * share them.
 */
public class TliSession implements SmAgentApiConstants, TliConnection
{
	private static final String CLASS_NAME = "SmAgentTliSession";

	// When this environment variable is set, the secure random generator
	// is created once and then reused for every handshake.
	public static final String STATIC_FIPS_SEED_ENV = "CA_SM_USE_STATIC_FIPS_SEED";

    /**
     * Minimum length of the unwrapped FIPS server response. The fixed offsets used in
     * buildFipsClientResponse (85, 93, 101) all lie below it, and the secret-time field starts
     * exactly at 105.
     */
    private static final int HELLO_FIXED_LENGTH = 105;

    private static final int KEY_LENGTH = 16;
    private static final int HELLO_WRAPPED_LENGTH = 18 + SmCryptoFacade.getAESWrapResultSize(98); 

    private static final int NONCE_LENGTH = 16;
    private static final int BLOCK_LENGTH = 16;

	private static final int SECRET_LENGTH = 16;
	public static final int SESSION_KEY_LENGTH = 16;	
	private static final int HELLO_PAYLOAD_LENGTH = 84;
	
	private static final int TIMESTAMP_LENGTH = 8;
	private static final int LENGTH_FIELD_SIZE = 4;

	private static final int HELLO_VERSION_SIZE = 2;
	
	private static final int DIGEST_LENGTH = 32; // SHA256
	
	private static final boolean DEBUG_TRACE = false;
	
	static final int SECRET_ROUNDS = 2;
	static final int IV_LENGTH = 16;

	static final int HALF_BLOCK_LENGTH = 8;
	
	static final byte PROTOCOL_MAJOR = 0x04;
	static final byte MINOR_NON_FIPS = 0x05;
	static final byte MINOR_FIPS = 0x06; 
    static final byte LOW_NIBBLE_MASK = 0x0f;
	static final byte FLAG_HIGH_BIT = (byte) 0x80;
	static final byte FLAG_EXPORT_BIT = 0x40;
	static final byte NO_FLAGS = 0x00;
	static final byte LOW_SEVEN_BITS_MASK = 0x7f;
	
	static final int WRAP_KEY_LENGTH = 16;
	static final int FIPS_NONCE_LENGTH = 24;
	static final int FIPS_PREFIX_LENGTH = 8;

	/**
	 * setup rejects any server hello whose announced body length is below this, before it reads
	 * the body.
	 */
	static final int MIN_HELLO_LENGTH = 94;

	static final int SEED_LENGTH = 8;
	static final int CLIENT_NONCE_LENGTH = 24;

	/**
	 * Timeout passed to both reads of the server hello in setup; send and receive pass the
	 * caller's timeout instead.
	 */
	static final int READ_TIMEOUT_MS = 1000 * 30;
	
	static final int KEY_BITS_FULL = 128; // symmetric crypto uses 128 bit key
	static final int KEY_BITS_RC2 = 128; // key size used for the initial RC2 exchange
	static final int KEY_BITS_EXPORT = 56;

	/** The name of the messages class */
	protected static final String MESSAGES_CLASSNAME = SmTliMessages.getName();
	
	/** The resource bundle for the messages */
	protected static ResourceBundle messageBundle = ResourceBundle.getBundle(TliSession.MESSAGES_CLASSNAME);

	private TcpTransport transport = null;
	private ISmCrypto cryptoProvider = null;
	/**
	 * Working buffer for the current thread. send and receive replace it through set() with a
	 * larger buffer when a packet does not fit, and later calls on that thread reuse the larger
	 * one.
	 */
	private ThreadLocalBuffer bufferHolder;

	private String agentName;
	private String m_sharedSecret;
	/**
	 * Filled by a handshake only when the server delivers a new secret; getNewSecret hands it out
	 * once.
	 */
	private byte[] newSecret;
	/**
	 * Secret time that came with newSecret; -1 means no secret is pending.
	 */
	private long secretTime;
	
	/**
	 * Shared by all sessions. It is rebuilt on every FIPS hello and FIPS response unless
	 * staticFipsSeed is non-null, in which case the first instance created is reused by every
	 * later handshake.
	 */
	protected static ISmRandom secureRandom = null;
	/**
	 * Read once when the class loads; any non-null value switches on reuse of secureRandom.
	 */
	protected static String staticFipsSeed = System.getenv(STATIC_FIPS_SEED_ENV); 

	public TliSession(String agentName, String agentSecret)
	{
		this.agentName = agentName;

        this.m_sharedSecret = agentSecret;      
		// Starts with no pending secret, matching the -1 time that getSecretTime reports until a
		// handshake supplies one.
		newSecret = null;
		secretTime = -1;
		bufferHolder = new ThreadLocalBuffer();

		// in FIPS mode the shared secret uses the AES format
		if(Fips140Mode.getFips140ModeObject().wantFips()) {
			
			try {
				SmConfigAttrDefinitions.sharedSecret.setFormat("{AES}");
			} catch (SmConfigException e) {
				Util.display(2, CLASS_NAME, CLASS_NAME,"Exception - while setting AES_FORMAT for Shared Secret config attribute");
			}			
		
		}
		
	}

	@Override
	public void setTransport(TliChannel aChannel) throws SmAgentTliException {
		// setup, send, receive and close all use transport without a null check, so this must
		// succeed before any of them is called.
		if (!(aChannel instanceof TcpTransport))
		{
			Util.display(2, CLASS_NAME, "bindToTransport", "Unsupported transport");
			throw new SmAgentTliException(-1, messageBundle.getString("M_TRANSPORT_INVALID"));
		}

		TcpTransport trp = (TcpTransport)aChannel;
		// An unconnected TcpTransport is rejected with the same message as a wrong transport type.
		if (!trp.isConnected())
		{
			Util.display(2, CLASS_NAME, "bindToTransport", "Transport not connected");
			throw new SmAgentTliException(-1, messageBundle.getString("M_TRANSPORT_INVALID"));
		}
        
		transport = trp;
	}


	@Override
	@SuppressWarnings("unused")
	public boolean setup() throws IOException, SmAgentTliException  {

		String fname =  "setup";
		Util.display(5, CLASS_NAME, fname, "Initiating TLI handshake");
		
		// encode the string in UTF-8
		byte[] agnEncoded = this.agentName.toLowerCase().getBytes("UTF-8");
		byte[] secretEncoded = null; 


		Exception ex = null;
		try {

			// The stored secret is kept in its configured encrypted form and decrypted again on
			// each setup.
			String sharedSecret = SmConfigAttrDefinitions.sharedSecret.decrypt(m_sharedSecret); 			
			secretEncoded = sharedSecret.getBytes("UTF-8"); 
			
		} catch (Exception e) {
			ex = e;			
		} finally {
			
			// if any exception occurs then bail out 
			if ( null != ex) {
				throw new SmAgentTliException(-1, messageBundle.getString("M_SHARED_SECRET_INVALID"), ex);
			}
			
			if (null == secretEncoded) {
				throw new SmAgentTliException(-1, messageBundle.getString("M_SHARED_SECRET_INVALID"));
			}
		}
		
		Fips140Mode crypt = Fips140Mode.getFips140ModeObject();
		
		// Filled with 8 random bytes by whichever hello is sent. Both session paths later compare
		// the server's echoed nonce against it.
		byte[] clientNonce = new byte[8]; 
		byte[] clientSeed = null;
		
		// The FIPS hello returns the whole hello packet, which becomes the seed for wrap-key
		// derivation. The 16 zero bytes in the legacy branch are passed nowhere.
		if(crypt.wantFips()) {
			clientSeed = sendFipsHello(agnEncoded, secretEncoded, clientNonce);
		} else {
			sendLegacyHello(agnEncoded, secretEncoded, clientNonce);	
			clientSeed = new byte[16];
		}
		
		ByteBuffer inbuf = (ByteBuffer)bufferHolder.initialValue();  
		
		// Get length of Server HELLO packet
		
		int nread = transport.read(inbuf, 4, READ_TIMEOUT_MS);
		// Anything other than exactly 4 bytes, including a timeout or short read, is reported as a
		// hello read error.
		if (nread != 4)
		{
			throw new SmAgentTliException(-2, messageBundle.getString("M_HELLO_READ_ERROR"));
		}
		int helloLength = inbuf.getInt();
		// Example: a body length of 93 is rejected here, while 94 or more goes on to read that
		// many bytes.
		if (helloLength < MIN_HELLO_LENGTH) // if hello length is less than expected length
		{
			throw new SmAgentTliException(-1, messageBundle.getString("M_HELLO_TRUNCATED"));
		}

		nread = transport.read(inbuf, helloLength, READ_TIMEOUT_MS);


		if (nread != helloLength)
		{
			throw new SmAgentTliException(-2, messageBundle.getString("M_HELLO_READ_ERROR"));
		}

		Util.display(5, CLASS_NAME, fname, "Received Server HELLO");

        byte major = inbuf.get();
        // Only major version 0x04 is accepted; the version bytes are the first two bytes of the
        // body.
        if (major != PROTOCOL_MAJOR)
        {
			Util.display(2, CLASS_NAME, fname, "Server HELLO major version invalid");
			throw new SmAgentTliException(-1, messageBundle.getString("M_HELLO_VERSION_INVALID"));
        }

        byte minor = inbuf.get();
        
        // The low nibble selects the protocol: 5 is legacy and 6 is FIPS. The high bits carry
        // flags, so minor 0xC5 gives nibble 5 with both the high-bit and export flags set.
        int encryptedMinor = minor & LOW_NIBBLE_MASK;
		if (encryptedMinor == MINOR_NON_FIPS) {
			// When FIPS-only mode is on, a server answering with the legacy minor version is
			// refused.
			if (crypt.isFipsOnlyMode() ) {
				Util.display(2, CLASS_NAME, fname, "Server HELLO minor version expected to be FIPS");
				throw new SmAgentTliException(-1, messageBundle.getString("M_HELLO_VERSION_INVALID"));				
			}
			
			// Non FIPS Mode
			
			boolean highBit = false; 
			
			if ((minor & FLAG_HIGH_BIT) != 0) {
				highBit = true; 				
			}
			
			// the export flag selects RC2 as the negotiated provider
			boolean exportMode = false; 
			
			if ((minor & FLAG_EXPORT_BIT) != 0) {
				exportMode = true; 				
			}

			byte[] serverIV = new byte[IV_LENGTH];
			inbuf.get(serverIV); // get fills the byte[] automatically now	
			
			
			// The session data is whatever follows the 2 version bytes and the 16-byte IV.
			// Example: a 120-byte body leaves 102 bytes.
			int dtlen = helloLength - (HELLO_VERSION_SIZE + IV_LENGTH);
			byte[] sessionData = new byte[dtlen]; 
			inbuf.get(sessionData); // get fills the byte[] automatically now
			
			// Cleared so the legacy path can reuse this thread's buffer to send its ACK.
			inbuf.clear();
			
			establishLegacySession(sessionData, dtlen, serverIV , secretEncoded, agnEncoded, clientNonce, exportMode, highBit);
			
		} else if( encryptedMinor == MINOR_FIPS) {  
		 	// The buffer is passed positioned just past the two version bytes, and
		 	// establishFipsSession consumes all remaining bytes.
		 	establishFipsSession( inbuf, secretEncoded, agnEncoded, clientNonce, clientSeed);
		} else {
			Util.display(2, CLASS_NAME, fname, "Server HELLO minor version invalid");
			throw new SmAgentTliException(-1, messageBundle.getString("M_HELLO_VERSION_INVALID"));
		}		

		// Runs only after either session path has returned without throwing.
		transport.flush();

		return true;
	}

	/**
	 * Fills clientNonce, builds the hello, writes it with a length prefix, and returns the hello
	 * packet for setup to use as the key-derivation seed.
	 */
	private byte[] sendFipsHello(byte[] agentName, byte[] sharedSecret, byte[] clientNonce) throws SmAgentTliException {
		
		String fname =  "startFipsSession";
		
		try {
			
			// A fresh generator is created per call unless the static-seed environment variable
			// was set and a generator already exists.
			if(null == staticFipsSeed || null == secureRandom ) {
				secureRandom = SmCryptoFacade.getSmRandomInstance(SmCryptoConstants.SmSecureRandomAlgo.SHA512_RANDOM);
			}
			
			secureRandom.nextBytes(clientNonce);
			
		} catch (Exception e) {
			Util.display(2, CLASS_NAME, fname, "random generator error");
			throw new SmAgentTliException(-1, messageBundle.getString("M_HELLO_RANDOMGEN_ERROR"), e);
		}
		
		// call the function that builds the HELLO packet
		byte[] helloPacket = buildFipsHello(sharedSecret , agentName, clientNonce ); 

		ByteBuffer outputBuffer = null;
		int startPosition = -1;
		
		try {
			
			outputBuffer = (ByteBuffer)bufferHolder.initialValue(); 
			// A zero placeholder for the length is written first, so the real value can be patched
			// in at index 0 after the body is known.
			outputBuffer.putInt(0);	

			startPosition = outputBuffer.position();
			outputBuffer.put(helloPacket);

			outputBuffer.flip();
			// After flip, limit minus 4 is the body length. Example: a 49-byte hello gives limit
			// 53 and a prefix of 49.
			outputBuffer.putInt(0, outputBuffer.limit() - startPosition);

			Util.display(5, CLASS_NAME, fname, "Sending FIPS Client HELLO packet");
			// A partial write counts as failure, the same as an IOException.
			if (transport.write(outputBuffer) != outputBuffer.limit()) {
			
				Util.display(5, CLASS_NAME, fname, "Hello Write Error");
				throw new SmAgentTliException(-2, messageBundle.getString("M_HELLO_WRITE_ERROR"));
			}


		} catch (IOException e) {
			
			Util.display(2, CLASS_NAME, fname, "Exception - while sending Client HELLO packet");
			throw new SmAgentTliException(-2, messageBundle.getString("M_HELLO_WRITE_ERROR"));

		}	finally 
		{
			// Zeroes the whole backing array whether the write succeeded or threw, so the hello
			// does not linger in the per-thread buffer.
			if (null != outputBuffer) {
				Arrays.fill(outputBuffer.array(), (byte)0);
				outputBuffer.clear();
			}			
		}	
		
		return helloPacket; 
	}
	
	/**
	 * Layout: 16 random bytes, 2 version bytes, 1 name-length byte, the name, 8 nonce bytes and 16
	 * folded HMAC bytes. Example: a 6-byte name gives 16+2+1+6+8+16 = 49 bytes. It reads
	 * secureRandom, so sendFipsHello must have initialised it first.
	 */
	private byte[] buildFipsHello(byte[] sharedSecret, byte[] agentName, byte[] clientNonce) throws SmAgentTliException {
		
		String fname =  "startFipsSession";
		
		// random prefix + version + name length + name + nonce + folded HMAC
		int helloLength = NONCE_LENGTH + HELLO_VERSION_SIZE + 1 + agentName.length + SEED_LENGTH + KEY_LENGTH; 
		
		byte helloPacket[] = new byte [helloLength];
		int position = 0;
		
		try {
			// Add the Prefix to the Hello Packet
			byte[] prefix = new byte[NONCE_LENGTH];		
			secureRandom.nextBytes( prefix );
			System.arraycopy(prefix, 0 , helloPacket, position, NONCE_LENGTH);
			position += NONCE_LENGTH; 
			
		} catch (Exception e) {
			
			Util.display(5, CLASS_NAME, fname, "random generator error");
			throw new SmAgentTliException(-1, messageBundle.getString("M_HELLO_RANDOMGEN_ERROR"));			
		}		
		
		// Protocol version
		helloPacket[position] = PROTOCOL_MAJOR;
		position++;
		helloPacket[position] = MINOR_FIPS;
		position++;
		
		// Add AgentName Length

		helloPacket[position] = (byte) agentName.length; // Agent Length
		position += 1;

        copyArray(agentName, 0, helloPacket, position, agentName.length);
        position += agentName.length;

        // The MAC covers bytes from 0 up to here (prefix, version, length and name) but not the
        // nonce that follows.
        int macPos = position;

        // 8 bytes Client Nonce
        
        copyArray(clientNonce, 0, helloPacket, position, SEED_LENGTH);
        position += SEED_LENGTH;

        // For SHA-256 this is 16, so macKey has 16 bytes.
        int halfDigestLength = SmCryptoConstants.SmDigestAlgo.SHA256.getDigestLength() / 2;
        byte[] macKey = new byte[halfDigestLength];
        Arrays.fill(macKey, (byte)0);
        byte[] digestHmac = null;
        try {
      			byte[] digest =
      				SmCryptoFacade.getMessageDigest( SmCryptoConstants.SmDigestAlgo.SHA256, sharedSecret);
      			
      			// The MAC key is derived from a SHA-256 digest of the shared secret, which must be
      			// exactly 32 bytes long.
      			if (null == digest || DIGEST_LENGTH != digest.length)
      			{
      				Util.display(5, CLASS_NAME, fname, "crypto key failure - hashing the shared secret");
      				throw new SmAgentTliException(-1, messageBundle.getString("M_HELLO_KEY_ERROR"));
      			}

      			for (int ii = 0; ii < SECRET_ROUNDS; ii++)
      			{
      				macKey[ii] = (byte)(digest[ii] ^ digest[halfDigestLength + ii]);
      			}
      			fillBytes(digest, (byte)0);
      			digest = null;
      			
      			// now use this seed to generate a HMAC
	
      			byte[] toBeHashed = Arrays.copyOfRange(helloPacket, 0 , macPos);
      			digestHmac = SmCryptoFacade.getHMAC(SmCryptoConstants.SmDigestAlgo.HMAC_SHA256, macKey, toBeHashed);
      			
      			Arrays.fill(macKey, (byte)0);
      			
      			// An HMAC shorter than 32 bytes is rejected, after zeroing whatever was returned.
      			if ( null == digestHmac || DIGEST_LENGTH > digestHmac.length) {
					
					// reset the array contents before giving up
					if(null != digestHmac) {
						fillBytes(digestHmac, (byte)0);
						digestHmac = null;
					}
					
					Util.display( 5, CLASS_NAME, fname, "crypto key failure - generating HMAC");	
					throw new SmAgentTliException(-1, messageBundle.getString("M_HELLO_KEY_ERROR"));
      			} 
      			
				int digestLength = digestHmac.length;
				
				// The number of folded bytes is half the HMAC length, capped at 16. A 32-byte
				// HMAC-SHA256 gives 16, which exactly fills the final KEY_LENGTH bytes reserved in
				// helloPacket.
				int wrapKeydigestLength = digestLength / 2;
				if(wrapKeydigestLength > 16) {
					wrapKeydigestLength = 16;
				}
				
				// now fold
				for (int ii = 0; ii < wrapKeydigestLength; ii++)
				{
					// Output byte i is HMAC byte i XOR byte i+16; both inputs are zeroed as they
					// are consumed.
					helloPacket[position++] = (byte)(digestHmac[ii] ^ digestHmac[ii + wrapKeydigestLength]);	
					digestHmac[ii] = 0x00;
					digestHmac[ii + wrapKeydigestLength] = 0x00;
				}
        	
      	} 
          catch (SmCryptoLibException ce)
      	{
          	if (null != macKey)
          	{
          		fillBytes(macKey, (byte)0);
          		macKey = null;
          	}
          	
          	if ( null != digestHmac) {
          		fillBytes(digestHmac, (byte)0);
          		digestHmac = null;
          	}
          	
          	Util.display(5, CLASS_NAME, fname, "crypto key failure - fold the HMAC into the output buffer");
          	
          	throw new SmAgentTliException(-1, messageBundle.getString("M_HELLO_KEY_ERROR"));
      	}
        
        digestHmac = null;
        
        return helloPacket;
	}
	
	@Override
	public TliMessage receive() throws IOException, SmAgentTliException {
		
		return receive(0);  
	}

	/**
	 * Reads a 4-byte length and then that many ciphertext bytes, decrypts them with the negotiated
	 * provider and wraps the plaintext in a TliPacket. It therefore needs a completed setup.
	 */
	@Override
	public TliMessage receive(long timeSeconds) throws IOException, SmAgentTliException {
		
		
		String fname =  "read";
		if (null == cryptoProvider)
		{
			Util.display(2, CLASS_NAME, fname, "No crypto provider set");
			throw new SmAgentTliException(-1, messageBundle.getString("M_NO_CRYPTO_PROVIDER"));
		}

		ByteBuffer inbuf = (ByteBuffer)bufferHolder.initialValue();
		inbuf.clear();
		
		
		int nread = transport.read(inbuf, 4, timeSeconds);
		if (nread != 4)
		{
			if (Util.isLogEnabled())
			{
				Util.display(2, CLASS_NAME, fname,
					"Error reading TLI packet length - instead of 4 got " + nread);
			}
			throw new SmAgentTliException(-2, messageBundle.getString("M_PACKET_READ_ERROR"));
		}

		
		int msgSize = inbuf.getInt();
		if (Util.isLogEnabled())
		{
			Util.display(5, CLASS_NAME, fname, "Expecting to read packet size = " + msgSize);
		}
		// A zero length is refused rather than decrypting an empty packet.
		if (msgSize == 0)
		{
			Util.display(2, CLASS_NAME, fname, "Told to read TLI packet length of 0");
			throw new SmAgentTliException(-1, messageBundle.getString("M_PACKET_READ_ERROR"));
		}

		
		// Grow the per-thread buffer when the packet does not fit (up to the maximum packet size)
		
		if ((inbuf.capacity() < msgSize) && (msgSize <= ThreadLocalBuffer.LARGE_BUFFER_SIZE))
		{
			bufferHolder.set(ByteBuffer.allocate(msgSize));
			inbuf = (ByteBuffer)bufferHolder.get();
			
			Arrays.fill(inbuf.array(), (byte)0);
		}
		
		inbuf.clear();
		
		nread = transport.read(inbuf, msgSize, timeSeconds);
		
		if (nread != msgSize) 
		{
			if (Util.isLogEnabled())
			{
				Util.display(2, CLASS_NAME, fname,
					"Error reading TLI packet. Received " + nread + " bytes instead of " + msgSize);
			}
			throw new SmAgentTliException(-2, messageBundle.getString("M_PACKET_READ_ERROR"));
		}
		
		byte[] dta = null;
		byte[] decrypted = null;

		// The backing array can be larger than the packet, so only the first msgSize bytes are
		// copied out for decryption.
		if (inbuf.hasArray())
		{
			dta = inbuf.array();
		}
		else
		{
			dta = new byte[msgSize];
			System.arraycopy(inbuf.array(), 0, dta, 0, msgSize);
		}

		try
		{
			byte[] packetCopy = Arrays.copyOfRange(dta, 0, msgSize ); 

			decrypted = cryptoProvider.decryptBytes(packetCopy);
			
			// clear the copy of the encrypted packet
			fillBytes(packetCopy, (byte)0);
		}
		catch (Throwable t)
		{
			if (Util.isLogEnabled())
			{
				Util.display(2, CLASS_NAME, fname, "Error decrypting TLI packet: " + t);
			}
			throw new SmAgentTliException(-1, messageBundle.getString("M_PACKET_READ_ERROR"), t);
		}

		// Cleared before the null check so the per-thread buffer is reset on both outcomes.
		inbuf.clear();
		
		if (null == decrypted)
		{
			Util.display(2, CLASS_NAME, fname, "Error decrypting TLI packet: Unknown error");
			throw new SmAgentTliException(-1, messageBundle.getString("M_PACKET_READ_ERROR"));
		}
		
		final TliPacket ret = new TliPacket(ByteBuffer.wrap(decrypted));
		
		return ret; 
	}

	@Override
	public int send(final TliMessage message) throws IOException, SmAgentTliException  {
		return send(message, 0);
		
	}
	
	/**
	 * Encrypts the message's bytes up to its buffer limit and writes them behind a 4-byte length.
	 * It returns the ciphertext length without the prefix: 100 ciphertext bytes give bufLen 104,
	 * and the write must report 104.
	 */
	@Override
	public int send(final TliMessage message, long timeSeconds) throws IOException, SmAgentTliException 
	{
		
		String fname =  "write";
		if (null == cryptoProvider)
		{
			Util.display(2, CLASS_NAME, fname, "No crypto provider set");
			throw new SmAgentTliException(-1, messageBundle.getString("M_NO_CRYPTO_PROVIDER"));
		}
		
		final ByteBuffer message2Write = message.toByteBuffer();
		
		byte[] dta = null;
		// When the buffer has a backing array it is used directly; otherwise the bytes up to limit
		// are copied out, which advances the message buffer's position.
		if(message2Write.hasArray()) {
			dta = message2Write.array(); 
		}
		else {
			dta = new byte[message2Write.limit()];
			message2Write.get(dta, 0, dta.length);			
		}
		
		
		byte[] encryptedBuf = null;
		
		try
		{
			// Copies exactly limit bytes so encryption never sees trailing bytes of a larger
			// backing array.
			byte[] packetCopy = Arrays.copyOfRange(dta, 0, message2Write.limit() ); 

			encryptedBuf = cryptoProvider.encryptBytes(packetCopy);
						
			// clear the copy of the clear text packet
			fillBytes(packetCopy, (byte)0);
		}
		catch (Throwable t)
		{
			if (Util.isLogEnabled())
			{
				Util.display(2, CLASS_NAME, fname, "Error encrypting TLI packet: " + t);
			}
			throw new SmAgentTliException(-1, messageBundle.getString("M_PACKET_ENCRYPT_ERROR"), t);
		}

		if (null == encryptedBuf)
		{
			Util.display(2, CLASS_NAME, fname, "Error encrypting TLI packet: Unknown error");
			throw new SmAgentTliException(-1, messageBundle.getString("M_PACKET_ENCRYPT_ERROR"));
		}
		
		// Allocate a buffer for the packet + 4 bytes of header.
		int bufLen = LENGTH_FIELD_SIZE + encryptedBuf.length;
		ByteBuffer buf = (ByteBuffer)bufferHolder.initialValue();
		// A ciphertext that needs more than LARGE_BUFFER_SIZE including the prefix cannot be sent
		// and throws a write error.
		if (buf.capacity() < bufLen)
		{
			// Does not fit in the existing buffer. See if we can't allocate?
			if (bufLen <= ThreadLocalBuffer.LARGE_BUFFER_SIZE)
			{
				bufferHolder.set(ByteBuffer.allocate(bufLen));
				buf = (ByteBuffer)bufferHolder.get();
			}
			
			if (buf.capacity() < bufLen)
			{
				if (Util.isLogEnabled())
				{
					Util.display(2, CLASS_NAME, fname, "TLI write buffer could not hold " + bufLen + " bytes.");
				}

				throw new SmAgentTliException(-2, messageBundle.getString("M_PACKET_WRITE_ERROR"));
			}
		}
		
		buf.clear();
		// Copy the packet 
		buf.putInt(encryptedBuf.length);
		buf.put(encryptedBuf);
		
		buf.flip();
		// The caller's timeout goes to the transport write; a partial write throws rather than
		// returning a short count.
		int nwritten = transport.write(buf, timeSeconds);
		
		if (nwritten != bufLen)
		{
			if (Util.isLogEnabled())
			{
				Util.display(2, CLASS_NAME, fname, "Failed to write entire packet, #bytes written = " + nwritten);
			}

			throw new SmAgentTliException(-2, messageBundle.getString("M_PACKET_WRITE_ERROR"));
		}

		return encryptedBuf.length;
	}

	@Override
	public void close() throws IOException  {
		// Only disconnects the transport; the negotiated provider and any pending secret stay on
		// the instance.
		transport.disconnect();
	}

	@Override
	public byte[] getNewSecret() 
	{
		// Returns null when no secret is pending, including after an earlier call has already
		// taken it.
		if (newSecret == null)
		{
			return null;
		}
		
		// Hands out a copy and zeroes the internal array. Because secretTime is reset to -1 here
		// too, callers must read getSecretTime before this call.
		final byte[] ret = new byte[newSecret.length];
		System.arraycopy(newSecret, 0, ret, 0, newSecret.length);
		Arrays.fill(newSecret, (byte)0);

		// When the buffer is read out, it is purged.
		secretTime = -1;
		newSecret = null;
		return ret; 
	}

	@Override
	public long getSecretTime()  
	{
		// Holds the value from the latest handshake that carried a secret, or -1 before that and
		// after getNewSecret.
		return secretTime;
	} 

	/**
	 * TLI helper method. Will copy len bytes from src to dest
	 * starting at offset 0 for both buffers.
	 *
	 * @param src byte array to copy from.
	 * @param dest byte array to copy to.
	 * @param len # of bytes to copy.
	 */
	public static final void copyBytes(byte[] src, byte[] dest, int len)
	{			
		System.arraycopy(src, 0, dest, 0, len);
	}

	public static final void copyArray(Object src, int srcPos, Object dest, int destPos, int len)
	{			
		System.arraycopy(src, srcPos, dest, destPos, len);
	}	
	
	/**
	 * Fills the first upTo bytes, clamping upTo to the array length: upTo 20 on a 16-byte array
	 * fills 16 bytes, and zero or a negative value fills none.
	 */
	public static final void fillBytesUpTo(byte[] bytes, byte value, int upTo)
	{
		if (upTo > bytes.length)
		{
			upTo = bytes.length;
		}

		for (int ii = 0; ii < upTo; ii++)
		{
			bytes[ii] = value;
		}
	}

	/**
	 * Overwrites every element; this is how the handshake code zeroes key material.
	 */
	public static final void fillBytes(byte[] bytes, byte value)
	{
		final int maxLen = bytes.length;
		for (int ii = 0; ii < maxLen; ii++)
		{
			bytes[ii] = value;
		}
	}

	/**
	 * Returns false when either array is shorter than len; otherwise it compares the first len
	 * bytes pairwise. A len of 0 returns true.
	 */
	public static boolean prefixMatches(byte[] field, byte[] src, int len)
	{				
		if( (field.length < len) || (src.length < len ) ) {
			return false;	
		}
		
		int offset = 0;
		while( offset < len ) {
			if( field[offset] != src[offset++] ) 
			{
				return false;
			}
		}
		return true;
	}		
	
	/**
	 * Legacy hello layout: MD5 of secret followed by name (16 bytes), major, minor 5, name-length
	 * byte, name, 8-byte nonce. Example: a 6-byte name gives a 33-byte body and 37 bytes on the
	 * wire. setup ignores the return value.
	 */
	public byte[] sendLegacyHello(byte[] agentName, byte[] sharedSecret, byte[] clientNonce) throws SmAgentTliException {
		
		String fname =  "startSession";
		
		byte[] outbuf = null;
		byte[] secretAndName = new byte[sharedSecret.length + agentName.length];
		System.arraycopy(sharedSecret, 0, secretAndName, 0, sharedSecret.length);
		System.arraycopy(agentName, 0, secretAndName, sharedSecret.length, agentName.length);

		byte[] md5sum = null;
    	try
    	{
			md5sum = SmCryptoFacade.getMessageDigest(SmCryptoConstants.SmDigestAlgo.MD5, secretAndName);
    	}
    	catch (Throwable t)
    	{
    		throw new SmAgentTliException(-1, messageBundle.getString("M_HELLO_HASH_ERROR"), t);
    	}
    	if (null == md5sum)
    	{
    		throw new SmAgentTliException(-1, messageBundle.getString("M_HELLO_HASH_ERROR"));
    	}
    	// MD5 must yield exactly 16 bytes; anything else is zeroed and rejected.
    	if (16 != md5sum.length)
    	{
    		Arrays.fill(md5sum, (byte)0);
			throw new SmAgentTliException(-1, messageBundle.getString("M_HELLO_HASH_INVALID"));
		}

		// The nonce array is filled in place, so the caller's array must exist for setup to
		// compare the server echo against it later.
		if (clientNonce == null)
		{
			Util.display(5, CLASS_NAME, fname, "Random Key found to be null");
			throw new SmAgentTliException(-2, messageBundle.getString("M_HELLO_RANDOMGEN_ERROR"));
		}
		// Generate the client nonce
        TliRandom.nextBytes(clientNonce);

		ByteBuffer outputBuffer = (ByteBuffer)bufferHolder.initialValue(); 
		outputBuffer.putInt(0);	
		int startPosition = outputBuffer.position();

		outputBuffer.put(md5sum);
		outputBuffer.put(PROTOCOL_MAJOR);
		outputBuffer.put(MINOR_NON_FIPS);
		
		outputBuffer.put((byte)agentName.length);
		outputBuffer.put(agentName);
		outputBuffer.put(clientNonce);

		outputBuffer.flip();
		// After flip, limit minus 4 is the body length, patched into the placeholder at index 0.
		outputBuffer.putInt(0, outputBuffer.limit() - startPosition);

		Util.display(5, CLASS_NAME, fname, "Sending Client HELLO packet");
		try
		{
			if (transport.write(outputBuffer) != outputBuffer.limit())
			{
				//reset the array contents before giving up
				Arrays.fill(outputBuffer.array(), (byte)0);
				
				//reset the buffer contents as well.
				outputBuffer.clear();
				throw new SmAgentTliException(-2, messageBundle.getString("M_HELLO_WRITE_ERROR"));
			}
		}
		catch (IOException ioe)
		{
			Util.display(5, CLASS_NAME, fname, "Exception - while sending Client HELLO Response");
			throw new SmAgentTliException(-2, messageBundle.getString("M_HELLO_WRITE_ERROR"));
		}
		finally
		{
			//reset the array contents before giving up
			Arrays.fill(md5sum, (byte)0);
			// The finally block zeroes the digest and the per-thread buffer on success, short
			// write or IOException alike.
			Arrays.fill(outputBuffer.array(), (byte)0);
			outputBuffer.clear();
		}

		return outbuf;
	}	
	
	/**
	 * Decrypts the server session data with an RC2 provider keyed from the shared secret and the
	 * server IV, checks the echoed nonce and captures any new secret. It then sets up the
	 * negotiated cipher and sends an encrypted ACK.
	 */
	private boolean establishLegacySession(byte[] sessionData, int dtlen, byte[] serverIV , byte[] sharedSecret, byte[] agentName, byte[] clientNonce, boolean exportMode, boolean highBit) throws SmAgentTliException {
		
		String fname =  "establishSession";
		
		Util.display( 5, CLASS_NAME, fname, "Server HELLO minor version non FIPS");

		
		// The bootstrap key is the shared secret bytes followed by the 16-byte server IV.
		byte[] encryptionKey = new byte[sharedSecret.length + IV_LENGTH];
		System.arraycopy(sharedSecret, 0, encryptionKey, 0, sharedSecret.length);
		System.arraycopy(serverIV, 0, encryptionKey, sharedSecret.length, serverIV.length);

		// Clear the sensitive buffer
		
		Arrays.fill(sharedSecret, (byte)0);
	
		ISmCrypto localCryptoProvider = null; 
		
		Util.display( 5, CLASS_NAME, fname, "Getting RC2 provider");
		try
		{
			localCryptoProvider = SmCryptoFacade.getCryptAlgoInstance(SmCryptoConstants.SmCryptoAlgo.RC2, SmCryptoConstants.SmDigestAlgo.SHA1);
		}
		catch (Throwable t)
		{
			Util.display(2, CLASS_NAME, fname, "Unable to get TLI provider");
			throw new SmAgentTliException(-1, messageBundle.getString("M_NO_CRYPTO_PROVIDER"), t);
		}
		
		if (null == localCryptoProvider)
		{
			Util.display(2, CLASS_NAME, fname, "Unable to get TLI provider");
			throw new SmAgentTliException(-1, messageBundle.getString("M_NO_CRYPTO_PROVIDER"));
		}
		Util.display( 5, CLASS_NAME, fname, "Got RC2 provider");

		byte[] providerIV = new byte[IV_LENGTH / 2];

		// The provider IV is the last 8 bytes of the 16-byte server IV.
		System.arraycopy(serverIV, serverIV.length - providerIV.length, providerIV, 0, providerIV.length);
		Util.display( 5, CLASS_NAME, fname, "Initializing RC2 provider");

		try
		{
			// The same combined key is passed for both directions, with 128 key bits.
			localCryptoProvider.cryptoInit(encryptionKey, encryptionKey, providerIV, KEY_BITS_RC2, false);
		}
		catch (Throwable t)
		{
			if (Util.isLogEnabled())
			{
				Util.display(2, CLASS_NAME, fname, "Unable to get TLI provider: " + t);
			}
			Arrays.fill(encryptionKey, (byte)0);			

			throw new SmAgentTliException(-1, messageBundle.getString("M_NO_CRYPTO_PROVIDER"), t);
		}
		Util.display( 5, CLASS_NAME, fname, "Initialized RC2 provider");

		
		Arrays.fill(encryptionKey, (byte)0);

		byte[] decrypted = null;

		Util.display( 5, CLASS_NAME, fname, "Decrypting Server HELLO");
		try
		{
			decrypted = localCryptoProvider.decryptBytes(sessionData);
		}
		catch (Throwable t)
		{
			if (Util.isLogEnabled())
			{
				Util.display(2, CLASS_NAME, fname, "Unable to decrypt server HELLO: " + t);
			}
			throw new SmAgentTliException(-1, messageBundle.getString("M_HELLO_DECRYPT_ERROR"), t);
		}

		Util.display( 5, CLASS_NAME, fname, "Decrypted Server HELLO");

		if (null == decrypted)
		{
			Util.display(2, CLASS_NAME, fname, "Unable to decrypt server HELLO");
			throw new SmAgentTliException(-1, messageBundle.getString("M_HELLO_DECRYPT_ERROR"));
		}

		ByteBuffer inputBuffer = ByteBuffer.wrap(decrypted);
		Util.display( 5, CLASS_NAME, fname, "Parsing Server HELLO");
		
		// Parse the decrypted data into its components

		byte[] encryptOutIV = new byte[IV_LENGTH + HALF_BLOCK_LENGTH];

		inputBuffer.get(encryptOutIV);

		byte[] decryptOutIV = new byte[IV_LENGTH + HALF_BLOCK_LENGTH];

		inputBuffer.get(decryptOutIV);

		byte[] ctrlIV = new byte[IV_LENGTH / 2];
		
		inputBuffer.get(ctrlIV);

		byte[] cryptoCtrl2 = new byte[IV_LENGTH / 2];
		inputBuffer.get(cryptoCtrl2);

		byte[] nonce = new byte[NONCE_LENGTH / 2];  // client nonce echoed by the server
		inputBuffer.get(nonce);

		// Verify client nonce from server matches client nonce from this side of the connection
		if (!Arrays.equals(clientNonce, nonce)) {
			// clear the decrypted data before giving up
			Arrays.fill(decrypted, (byte)0);
			Util.display(2, CLASS_NAME, fname, "Server HELLO does not authenticate");
			throw new SmAgentTliException(-1, messageBundle.getString("M_HELLO_CNONCE_INVALID"));
		}

		int sessionLen = inputBuffer.getInt();

		if (0 != sessionLen)
		{
			// After the length field the position is 76. With dtlen 102, 26 bytes remain, so a
			// secret length of 22 passes (22+4) and 23 is rejected.
			if (( dtlen - inputBuffer.position()) < sessionLen + 4)
			{
				// clear the decrypted data before giving up
				Arrays.fill(decrypted, (byte)0);
				Util.display(2, CLASS_NAME, fname, "Server HELLO malformed");
				throw new SmAgentTliException(-1, messageBundle.getString("M_HELLO_SECRET_INVALID"));				
			}
	
			// The 4-byte time is read as a signed int and widened to long.
			secretTime = inputBuffer.getInt();
	
			newSecret = new byte[sessionLen];
			inputBuffer.get(newSecret);
		}

		Util.display( 5, CLASS_NAME, fname, "Instantiating negotiated crypto provider");

		// Clear out our own crypto data in the array
		Arrays.fill(decrypted, (byte)0);
		
		decrypted = null;
		encryptionKey = null;
		
		localCryptoProvider = null;
		
		try
		{
			// The export flag selects RC2 with encryptOutIV for both directions; otherwise
			// RC4_SHA1 gets separate encrypt and decrypt keys with 128 bits.
			if (exportMode)
			{
				cryptoProvider = SmCryptoFacade.getCryptAlgoInstance(SmCryptoConstants.SmCryptoAlgo.RC2, null);
			}
			else
			{
				cryptoProvider = SmCryptoFacade.getCryptAlgoInstance(SmCryptoConstants.SmCryptoAlgo.RC4_SHA1, null);
			}
		}
		catch (Throwable t)
		{
			if (Util.isLogEnabled())
			{
				Util.display(2, CLASS_NAME, fname,
					"Unable to instantiate negotiated crypto provider: " + t);
			}
			throw new SmAgentTliException(-1, messageBundle.getString("M_NO_CRYPTO_PROVIDER"), t);
		}
		Util.display( 5, CLASS_NAME, fname, "Initializing negotiated crypto provider");

		try
		{
			if (!exportMode)
			{
				int keyBits = exportMode ? KEY_BITS_EXPORT : KEY_BITS_FULL;
							
				cryptoProvider.cryptoInit(encryptOutIV, decryptOutIV, ctrlIV, keyBits, false);
			}
			else
			{
				cryptoProvider.cryptoInit(encryptOutIV, encryptOutIV, ctrlIV, KEY_BITS_RC2, false);
			}
		}
		catch (Throwable t)
		{
			if (Util.isLogEnabled())
			{
				Util.display(2, CLASS_NAME, fname,
					"Unable to initialize negotiated crypto provider: " + t);
			}
			throw new SmAgentTliException(-1, messageBundle.getString("M_NO_CRYPTO_PROVIDER"), t);
		}
		Util.display( 5, CLASS_NAME, fname, "Generating client ACK");

		//initialize the random number generator here as well
		TliRandom.setSeed(encryptOutIV);
		
		// Send the client ACK
		byte[] encrypted = null;

		// 40 bytes: 2-byte major, 2-byte minor, 4-byte int, 24 random bytes and the 8-byte masked
		// control value.
		byte[] packetACK = new byte[NONCE_LENGTH + SECRET_LENGTH + TIMESTAMP_LENGTH];

		inputBuffer = ByteBuffer.wrap(packetACK);
		// ByteBuffer is big-endian by default

		inputBuffer.putShort(PROTOCOL_MAJOR);
		inputBuffer.putShort(MINOR_NON_FIPS);
		inputBuffer.putInt(1536);

		byte [] random = new byte[CLIENT_NONCE_LENGTH];
		
		TliRandom.nextBytes(random);
		
		inputBuffer.put(random);

		// Mask every other byte of the server value before echoing it back
		for (int ii = 0; ii < cryptoCtrl2.length; ii+=2 )
		{
			cryptoCtrl2[ii] = (byte) (cryptoCtrl2[ii] ^ 0xcc);
		}

		inputBuffer.put(cryptoCtrl2);

		decrypted = null;
		
		try
		{
			// The ACK is encrypted with the newly negotiated provider, not the bootstrap RC2 one.
			encrypted = cryptoProvider.encryptBytes(packetACK);
		}
		catch (Throwable t)
		{
			if (Util.isLogEnabled())
			{
				Util.display(2, CLASS_NAME, fname, "Unable to encrypt client ACK: " + t);
			}
			throw new SmAgentTliException(-1, messageBundle.getString("M_ACK_ENCRYPT_ERROR"), t);
		}

		if (null == encrypted)
		{
			Util.display(2, CLASS_NAME, fname, "Unable to encrypt client ACK: Unknown error");
			throw new SmAgentTliException(-1, messageBundle.getString("M_ACK_ENCRYPT_ERROR"));
		}
		Util.display( 5, CLASS_NAME, fname, "Sending client ACK");
		
		ByteBuffer buf = (ByteBuffer)this.bufferHolder.initialValue();
		buf.clear();
		buf.putInt(encrypted.length);
		buf.put(encrypted);
		buf.flip();
		
		// throws exceptions as well if error occurs
		
		try {
			// The write result is captured first so the buffer and ACK are zeroed before the error
			// is acted on.
			boolean clientAckError = (transport.write(buf) != buf.limit());
			// clean up before return
			Arrays.fill(buf.array(), (byte)0);
			buf.clear();
			
			Arrays.fill(packetACK, (byte)0);
			inputBuffer.clear();
						
			if (clientAckError)
			{
				Util.display(2, CLASS_NAME, fname, "Error sending client ACK");
				throw new SmAgentTliException(-1, messageBundle.getString("M_ACK_WRITE_ERROR"));
			}
		
						
		} catch (IOException ioe) {
			Util.display(5, CLASS_NAME, fname, "Exception - while sending Client HELLO Response");
			return false;
		} 
		
		Util.display( 5, CLASS_NAME, fname, "TLI handshake complete");
		
		return true; 
	}	
	
	/**
	 * Derives a 16-byte wrap key from the shared secret, the client seed and the first 16 bytes of
	 * the server data, and AES-unwraps the rest. It validates the result, installs an AES_TLI
	 * provider keyed by the unwrapped bytes, and returns an encrypted 40-byte response.
	 */
	private byte[] buildFipsClientResponse( byte[] helloHandshakeResponse, int helloHandshakeLength, byte[] sharedSecret, byte[] agentName, byte[] clientNonce, byte[] seed, int seedLength) throws SmAgentTliException {
		
		String fname =  "readFipsHelloResponse";
		
		// Offsets inside the unwrapped server response
		final int SERVER_NONCE_OFFSET = 85;
		final int CLIENT_NONCE_OFFSET = 93;
		final int SESSION_BLOB_OFFSET = 101;
		final int SECRET_TIME_OFFSET = 105;
		int hintsLength = 4;
		
		// The first block of the server response is used to derive the key wrapping key
		byte[] keyWrapPrefix = new byte[WRAP_KEY_LENGTH];
		
		copyArray(helloHandshakeResponse, 0, keyWrapPrefix , 0, keyWrapPrefix.length);
		byte[] keyWrapBytes = CryptoKeyDerivation.deriveKey( CryptoKeyDerivation.KeyPurpose.FOR_TLI_AES, SESSION_KEY_LENGTH , sharedSecret, sharedSecret.length, seed, seedLength, keyWrapPrefix, keyWrapPrefix.length, null, 0);

		// A derived key shorter than 16 bytes is rejected before unwrapping.
		if (SESSION_KEY_LENGTH > keyWrapBytes.length) {
			Util.display(5, CLASS_NAME, fname, "Encryption Key Failure - while getting wrapping key");			
			throw new SmAgentTliException(-1, messageBundle.getString("M_ENCRYPTION_KEY_ERROR"));
		}

		// 
		// unwrap the sequence of bytes extracted from the packet delivered by the server
		//
		
		byte[] unwrapBytes = null;
		
		try {
						
			byte[] extractedPacketResponse = Arrays.copyOfRange(helloHandshakeResponse , BLOCK_LENGTH, helloHandshakeLength);			
			ISmCrypto unwrapCryptoEngine = SmCryptoFacade.getCryptAlgoInstance( SmCryptoConstants.SmCryptoAlgo.AES_FIPS140, null);
			
			unwrapCryptoEngine.cryptoInit( keyWrapBytes, true );
			unwrapBytes = unwrapCryptoEngine.decryptBytes( extractedPacketResponse );
						
			fillBytes(keyWrapBytes, (byte)0);						
			fillBytes(extractedPacketResponse, (byte)0);
			
		} catch( Throwable e ) {
			Util.display( 5, CLASS_NAME, fname, "Key Unwrap Failure");
			throw new SmAgentTliException( -1, messageBundle.getString("M_KEY_UNWRAP_ERROR"));
		}
		
		// Results shorter than 105 bytes cannot hold the fixed fields and are rejected.
		if( null ==  unwrapBytes || unwrapBytes.length < HELLO_FIXED_LENGTH ) {
			Util.display(5, CLASS_NAME, fname, "Key Unwrap Failure");			
			throw new SmAgentTliException(-1, messageBundle.getString("M_KEY_UNWRAP_ERROR"));
		}
		
		// A nonzero first byte means the server refused the session.
		if ( 0 != unwrapBytes[0] )
		{
			Util.display(5, CLASS_NAME, fname, "Unable to initiate session");
			
			if ( unwrapBytes.length > HELLO_FIXED_LENGTH )
			{
				Arrays.fill(unwrapBytes, (byte)0);
			}
			
			throw new SmAgentTliException(-1, messageBundle.getString("M_INIT_SESSION_ERROR"));
		}

		// The secret fields are parsed only when the 4-byte time is present, i.e. at least 109
		// bytes.
		if( unwrapBytes.length >= HELLO_FIXED_LENGTH + hintsLength ) {

			int sessionBlobLength = (unwrapBytes[SESSION_BLOB_OFFSET] << 24)
			+ ((unwrapBytes[SESSION_BLOB_OFFSET + 1] & 0xff) << 16)
			+ ((unwrapBytes[SESSION_BLOB_OFFSET + 2] & 0xff) << 8)
			+ (unwrapBytes[SESSION_BLOB_OFFSET + 3] & 0xff);					
			
			// Requires 109 plus the secret length to fit. Example: 125 unwrapped bytes with length
			// 16 passes (105+4+16 = 125) and takes bytes 109..124.
			if (HELLO_FIXED_LENGTH + hintsLength + sessionBlobLength > unwrapBytes.length)	{
				Arrays.fill(unwrapBytes, (byte)0);
				unwrapBytes = null; 
			
				Util.display(2, CLASS_NAME, fname, "Server HELLO malformed");
				throw new SmAgentTliException(-1, messageBundle.getString("M_HELLO_SECRET_INVALID"));			
			}
						
			// The top byte is masked to 32 bits, so the time is always read as a non-negative
			// value up to 2^32-1.
			secretTime = 	   ((unwrapBytes[SECRET_TIME_OFFSET] << 24) & 0xFFFFFFFFL) 
			   | ((unwrapBytes[SECRET_TIME_OFFSET + 1] & 0xFF) << 16)
			   | (unwrapBytes[SECRET_TIME_OFFSET + 2] & 0xFF) << 8
			   | (unwrapBytes[SECRET_TIME_OFFSET + 3] & 0xFF) ;
			
			newSecret = new byte[sessionBlobLength];
			System.arraycopy(unwrapBytes, SECRET_TIME_OFFSET + hintsLength, newSecret, 0, sessionBlobLength); 	
			
			// Clear the Session Data Blob from the memory
			Arrays.fill(unwrapBytes, SESSION_BLOB_OFFSET, unwrapBytes.length -1, (byte)0);
		}	
		
		// does the Client Nonce echoed by the server match
		byte[] serverNonce = new byte[FIPS_PREFIX_LENGTH ];
		byte[] echoedNonce = new byte[FIPS_PREFIX_LENGTH ];
		
		copyArray(unwrapBytes, SERVER_NONCE_OFFSET, serverNonce, 0, serverNonce.length);
		copyArray(unwrapBytes, CLIENT_NONCE_OFFSET, echoedNonce, 0, echoedNonce.length);
				
		// Only the first 8 bytes of clientNonce are compared with the echoed copy.
		if(! prefixMatches(echoedNonce, clientNonce, echoedNonce.length) ) {
			Util.display(5, CLASS_NAME, fname, "Unable to initiate session");
			throw new SmAgentTliException(-1, messageBundle.getString("M_INIT_SESSION_ERROR"));							
		}		
		
		// Initialise the encryption with the new keys - for the handshake response
		
		try {
	
			cryptoProvider = SmCryptoFacade.getCryptAlgoInstance( SmCryptoConstants.SmCryptoAlgo.AES_TLI, null);			
			int newKeyBits = KEY_BITS_FULL;
			
			if ((helloHandshakeResponse[1] & FLAG_HIGH_BIT) != 0)
			{
				newKeyBits = 40;
			}
			
			// The provider is keyed from the whole unwrapped response, which is zeroed right
			// after.
			cryptoProvider.cryptoInit( unwrapBytes, true ); 
	        fillBytes(unwrapBytes, (byte)0);
			
		} catch(Exception e) 
		{
			Util.display(5, CLASS_NAME, fname,
					"Encryption Key Failure");
				throw new SmAgentTliException(-1, messageBundle.getString("M_ENCRYPTION_KEY_ERROR"));		
		}

		// 40 bytes laid out as in the legacy ACK, with minor version 6 and a 24-byte block from
		// secureRandom.
		byte[] fipsPacketData = new byte[NONCE_LENGTH + SECRET_LENGTH + TIMESTAMP_LENGTH];
		
		ByteBuffer handshakeBuffer = ByteBuffer.wrap(fipsPacketData);
		
		handshakeBuffer.putShort( PROTOCOL_MAJOR );
		handshakeBuffer.putShort( MINOR_FIPS ); // FIPS Mode Minor Version
	 	handshakeBuffer.putInt(1536); 
		
		byte[] randomBlock = new byte[ FIPS_NONCE_LENGTH ];
		
		
		try {
			
			if(null == staticFipsSeed || null == secureRandom ) {
				secureRandom = SmCryptoFacade.getSmRandomInstance(SmCryptoConstants.SmSecureRandomAlgo.SHA512_RANDOM);
			}
			
			secureRandom.nextBytes(randomBlock);
		} catch (Exception e) {
			Util.display(5, CLASS_NAME, fname, "random generator failure");			
			throw new SmAgentTliException(-1, messageBundle.getString("M_HELLO_RANDOMGEN_ERROR"));
		}
			
	 	handshakeBuffer.put(randomBlock);

		// Mask every other byte of the server value before echoing it back
		for (int ii = 0 ; ii < serverNonce.length ; ii+=2)
		{
			serverNonce[ii] = (byte) (serverNonce[ii] ^ 0xcc);
		}

	 	handshakeBuffer.put(serverNonce);
		
		byte[] fipsPacketResponse = null;

		try {
			// Encrypted with the newly installed provider, so the server can check that both sides
			// hold the same keys.
			fipsPacketResponse = cryptoProvider.encryptBytes( fipsPacketData );
		} catch (Throwable t) {
			if (Util.isLogEnabled())
			{
				Util.display(2, CLASS_NAME, fname, "Error encrypting TLI packet: " + t);					
			}
			
			throw new SmAgentTliException(-1, messageBundle.getString("M_PACKET_ENCRYPT_ERROR"), t);
		}
		
		if (null == fipsPacketResponse)
		{
			Util.display(2, CLASS_NAME, fname, "Error encrypting TLI packet: Unknown error");
			throw new SmAgentTliException(-1, messageBundle.getString("M_PACKET_ENCRYPT_ERROR"));
		}

		
		return fipsPacketResponse;
	
	}
	
	/**
	 * Copies every remaining byte of the server hello, builds the client response and writes it
	 * length-prefixed. An IOException returns false, while SmAgentTliException from building or a
	 * short write propagates.
	 */
	private boolean establishFipsSession( ByteBuffer helloHandshakeResponse, byte[] sharedSecret, byte[] agentName, byte[] clientNonce, byte[] clientSeed) throws SmAgentTliException {

		// builds the client response and writes it to the transport
		
		String fname =  "establishFipsSession";
		
		if (clientNonce == null)
		{
			Util.display(5, CLASS_NAME, fname, "Random Key found to be null");
			throw new SmAgentTliException(-2, messageBundle.getString("M_HELLO_RANDOMGEN_ERROR"));
		}
		
		byte[] clientResponse = null;
		// Passed alongside clientSeed, which is the full hello packet returned by sendFipsHello.
		int seedLength = 16;
		
		ByteBuffer outputBuffer = (ByteBuffer)bufferHolder.initialValue();
		
		try {
			
			byte[] responsePacket = new byte[helloHandshakeResponse.remaining()];
			helloHandshakeResponse.get(responsePacket);
			
			clientResponse = buildFipsClientResponse( responsePacket, responsePacket.length, sharedSecret , agentName , clientNonce, clientSeed, seedLength); 
			
			outputBuffer.clear();
			outputBuffer.putInt(clientResponse.length);
			outputBuffer.put(clientResponse);
			outputBuffer.flip();
			
			Util.display( 5, CLASS_NAME, fname, "Sending Client HELLO Response");
			
			if (transport.write(outputBuffer) != outputBuffer.limit())
			{				
				Util.display( 5, CLASS_NAME, fname, "Hello Write Error - Sending Client HELLO Response");
				throw new SmAgentTliException(-2, messageBundle.getString("M_HELLO_WRITE_ERROR"));
			}
			
		}	catch (IOException ioe) {
			
			Util.display( 5, CLASS_NAME, fname, "Exception - while sending Client HELLO Response");
		
			return false;
		} finally {
			
			// Zeroes the per-thread buffer whether the write succeeded, fell short or threw.
			if (null != outputBuffer) {
				//reset the array contents before giving up
				Arrays.fill(outputBuffer.array(), (byte)0);
				outputBuffer.clear();
			}			
		}
		
		return true;
		
	}

}
