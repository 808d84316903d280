/*
 * Supplies English text for error keys covering the client HELLO and ACK exchange, key handling,
 * session start, and reading, writing and encrypting TLI packets. Callers pass the name from
 * getName to ResourceBundle.getBundle and fetch each message by key with getString.
 */
package com.ca.siteminder.sdk.agentapi.resources;

import java.util.ListResourceBundle;

public class SmTliMessages extends ListResourceBundle
{   
	/**
	 * Each row holds one key and its text, and ListResourceBundle builds its lookup from this
	 * array through getContents, so keys should stay non-null and unique.
	 */
	static final Object[][] contents = {
        {"M_NO_CRYPTO_PROVIDER","Unable to get crypto provider."},
        {"M_TRANSPORT_INVALID","Invalid/Unsupported network transport."},
        {"M_SHARED_SECRET_INVALID","Shared secret invalid."},
        {"M_HELLO_HASH_ERROR","Error hashing client HELLO."},
        {"M_HELLO_WRITE_ERROR","Error writing client HELLO."},
        {"M_HELLO_HASH_INVALID","Client HELLO hash invalid."},
        {"M_HELLO_READ_ERROR","Error reading server HELLO."},
        {"M_HELLO_TRUNCATED","Server HELLO truncated or too short."},
        {"M_HELLO_VERSION_INVALID","Server HELLO version incorrect."},
        {"M_HELLO_DECRYPT_ERROR","Error decrypting server HELLO."},
        {"M_HELLO_CNONCE_INVALID","Server HELLO stale or invalid."},
        {"M_HELLO_SECRET_INVALID","Shared secret update invalid."},
        {"M_HELLO_RANDOMGEN_ERROR","random generator failure."},
        {"M_HELLO_KEY_ERROR","crypto key failure."},
        {"M_ACK_ENCRYPT_ERROR","Error encrypting client ACK."},
        {"M_ACK_WRITE_ERROR","Error writing client ACK."},
        {"M_ENCRYPTION_KEY_ERROR","Encryption Key Failure."},
        {"M_KEY_UNWRAP_ERROR","Key Unwrap Failure."},
        {"M_INIT_SESSION_ERROR","Unable to initiate session."},
        {"M_PACKET_ALLOC_ERROR","Error allocating TLI packet."},
        {"M_PACKET_READ_ERROR","Error reading TLI packet."},
        {"M_PACKET_DECRYPT_ERROR","Error decrypting TLI packet."},
        {"M_PACKET_ENCRYPT_ERROR","Error encrypting TLI packet."},
        {"M_PACKET_WRITE_ERROR","Error writing TLI packet."}
	};

	@Override
	public Object[][] getContents()
	{
		return contents;
	}
	
	public static String getName( )
	{
		// This must match the class's fully qualified name, because ResourceBundle.getBundle loads
		// the bundle class by that base name.
		return "com.ca.siteminder.sdk.agentapi.resources.SmTliMessages";
	}
	
}
