/*
 * Stand-in for the smcrypto crypto library (package com.ca.sso.smcrypto), written from this
 * project's calls only. It is not the original library. Choices are listed in SmCryptoFacade.
 */
package com.ca.sso.smcrypto;

/**
 * Constants and algorithm names used by the crypto stand-in.
 */
public final class SmCryptoConstants {

	/** Length in bytes of a default key (the config key is six ints). */
	public static final int DEFAULT_KEY_SIZE = 24;

	/** Default key strength in bits. */
	public static final int DEFAULT_KEY_STRENGTH = 128;

	private SmCryptoConstants() {
	}

	/** Digests and MACs, with their JCA names and output lengths in bytes. */
	public enum SmDigestAlgo {
		MD5("MD5", 16), SHA1("SHA-1", 20), SHA256("SHA-256", 32), SHA512("SHA-512", 64), HMAC_SHA256("HmacSHA256", 32);

		private final String algoName;
		private final int digestLength;

		SmDigestAlgo(String algoName, int digestLength) {
			this.algoName = algoName;
			this.digestLength = digestLength;
		}

		public String getAlgoName() {
			return algoName;
		}

		public int getDigestLength() {
			return digestLength;
		}
	}

	/** Ciphers; see SmCryptoFacade for what each one does. */
	public enum SmCryptoAlgo {
		RC2, RC2_SHA1, RC2_HMAC_SHA1, RC4_SHA1, DES3, AES_TLI, AES_FIPS140
	}

	/** Whether ciphertext is base64 encoded (the name keeps the library's spelling). */
	public enum SmBase64EnocdeMethod {
		NO_ENCODE, BASE64
	}

	/** Secure random generators. */
	public enum SmSecureRandomAlgo {
		SHA512_RANDOM
	}
}
