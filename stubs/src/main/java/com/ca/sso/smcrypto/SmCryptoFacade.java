/*
 * Stand-in for the smcrypto crypto library (package com.ca.sso.smcrypto), written from this
 * project's calls only. It is not the original library.
 *
 * All work is done by JCE. Where no caller fixes a choice, this one set is used; a peer (such as
 * a test policy server) built on this same library only has to swap the keys:
 * - Digests and HMAC: MessageDigest / Mac under the names of SmDigestAlgo. Base64: the basic
 *   java.util.Base64 codec, one line, strict decoding (bad input throws).
 * - Key from material (five-argument cryptoInit): the material, or its digest when
 *   getCryptAlgoInstance got a digest, cut to keyStrength/8 bytes (all of it if shorter).
 *   DES3 repeats that key to 24 bytes (K1 K2 K1 for a 16-byte key).
 * - IV: the first block-size bytes of the iv argument or, with useEncryptionKeyForIV, the first
 *   block-size bytes of SHA-1 of each direction's own key material.
 * - RC2, RC2_SHA1, RC2_HMAC_SHA1: RC2/CBC/PKCS5Padding, effective key bits = keyStrength.
 *   DES3: DESede/CBC/PKCS5Padding. Block ciphers start again from the IV on every call: no
 *   chaining between packets.
 * - RC4_SHA1: ARCFOUR, one key stream per direction running on across calls; no IV.
 * - RC2_SHA1 and RC4_SHA1 put SHA-1(plaintext) in front of the plaintext before encrypting;
 *   RC2_HMAC_SHA1 puts HmacSHA1(plaintext) there, keyed with that direction's cipher key.
 *   Decrypting checks those 20 bytes and fails with "Digest mismatch".
 * - AES_FIPS140: AES key wrap with padding (RFC 5649, AES/KWP/NoPadding); cryptoInit(key, either)
 *   uses the whole key in both directions.
 * - AES_TLI: cryptoInit(P, forClientSide) with P the unwrapped server hello: client-to-server key
 *   P[1..17), server-to-client key P[17..33), their IVs P[33..49) and P[49..65). The client side
 *   (true) encrypts with the client-to-server key and IV and decrypts with the other pair; the
 *   server side (false) the other way round. AES/CBC/PKCS5Padding, from the IV on every call.
 * - Two-argument cryptoInit of the other ciphers: cryptoInit(m, m, null, DEFAULT_KEY_STRENGTH, true).
 * - The three-argument encryptBytes/decryptBytes take the first len bytes and apply base64 after
 *   encrypting and before decrypting.
 * - getSmRandomInstance: the platform's default SecureRandom.
 */
package com.ca.sso.smcrypto;

import com.ca.sso.smcrypto.SmCryptoConstants.SmBase64EnocdeMethod;
import com.ca.sso.smcrypto.SmCryptoConstants.SmCryptoAlgo;
import com.ca.sso.smcrypto.SmCryptoConstants.SmDigestAlgo;
import com.ca.sso.smcrypto.SmCryptoConstants.SmSecureRandomAlgo;
import com.ca.sso.smcrypto.util.DataItem;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Entry points of the crypto stand-in.
 */
public final class SmCryptoFacade {

	private static final int TAG_LENGTH = 20;

	private SmCryptoFacade() {
	}

	/**
	 * Returns a new cipher engine. keyDigest, if given, hashes the key material into the key.
	 */
	public static ISmCrypto getCryptAlgoInstance(SmCryptoAlgo algo, SmDigestAlgo keyDigest) throws SmCryptoLibException {
		if (algo == null || keyDigest == SmDigestAlgo.HMAC_SHA256) {
			throw new SmCryptoLibException("Invalid key algorithm: " + algo + "/" + keyDigest);
		}
		return new Engine(algo, keyDigest);
	}

	public static byte[] getMessageDigest(SmDigestAlgo algo, byte[] data) throws SmCryptoLibException {
		if (algo == null) {
			throw new SmCryptoLibException("No digest algorithm");
		}
		try {
			return MessageDigest.getInstance(algo.getAlgoName()).digest(data);
		} catch (GeneralSecurityException e) {
			throw new SmCryptoLibException("Digest failed: " + algo, e);
		}
	}

	public static byte[] getHMAC(SmDigestAlgo algo, byte[] key, byte[] data) throws SmCryptoLibException {
		try {
			Mac mac = Mac.getInstance(algo.getAlgoName());
			mac.init(new SecretKeySpec(key, algo.getAlgoName()));
			return mac.doFinal(data);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new SmCryptoLibException("HMAC failed: " + algo, e);
		}
	}

	public static byte[] base64Encode(SmBase64EnocdeMethod method, byte[] data) {
		return method == SmBase64EnocdeMethod.BASE64 ? Base64.getEncoder().encode(data) : data;
	}

	/** @throws IllegalArgumentException if data is not valid base64 */
	public static byte[] base64Decode(SmBase64EnocdeMethod method, byte[] data) {
		return method == SmBase64EnocdeMethod.BASE64 ? Base64.getDecoder().decode(data) : data;
	}

	/** Length of the AES key wrap (with padding) of n bytes. */
	public static int getAESWrapResultSize(int n) {
		return 8 + Math.max(8, (n + 7) / 8 * 8);
	}

	public static ISmRandom getSmRandomInstance(SmSecureRandomAlgo algo) {
		return new SecureRandom()::nextBytes;
	}

	public static ISmDigest getSmDigestInstance(final SmDigestAlgo algo) {
		return (items, out, outOffset) -> {
			try {
				MessageDigest md = MessageDigest.getInstance(algo.getAlgoName());
				for (DataItem item : items) {
					if (item != null) {
						md.update(item.getData(), item.getOffset(), item.getLength());
					}
				}
				return md.digest(out, outOffset, md.getDigestLength());
			} catch (GeneralSecurityException e) {
				return -1;
			}
		};
	}

	/**
	 * One cipher engine: a cipher per direction, set by cryptoInit.
	 */
	private static final class Engine implements ISmCrypto {

		private final SmCryptoAlgo algo;
		private final SmDigestAlgo keyDigest;
		private final String transformation;
		private final String keyAlgo;
		private final int blockSize; // IV length, 0 when the cipher takes none
		private Cipher encCipher, decCipher;
		private byte[] encKey, decKey;

		Engine(SmCryptoAlgo algo, SmDigestAlgo keyDigest) {
			this.algo = algo;
			this.keyDigest = keyDigest;
			switch (algo) {
			case RC4_SHA1:
				transformation = "ARCFOUR"; keyAlgo = "ARCFOUR"; blockSize = 0;
				break;
			case DES3:
				transformation = "DESede/CBC/PKCS5Padding"; keyAlgo = "DESede"; blockSize = 8;
				break;
			case AES_TLI:
				transformation = "AES/CBC/PKCS5Padding"; keyAlgo = "AES"; blockSize = 16;
				break;
			case AES_FIPS140:
				transformation = "AES/KWP/NoPadding"; keyAlgo = "AES"; blockSize = 0;
				break;
			default:
				transformation = "RC2/CBC/PKCS5Padding"; keyAlgo = "RC2"; blockSize = 8;
			}
		}

		@Override
		public synchronized void cryptoInit(byte[] encMaterial, byte[] decMaterial, byte[] iv, int keyStrength,
				boolean useEncryptionKeyForIV) throws SmCryptoLibException {
			checkMaterial(encMaterial);
			checkMaterial(decMaterial);
			setKeys(cipherKey(encMaterial, keyStrength), cipherKey(decMaterial, keyStrength),
					useEncryptionKeyForIV ? ivFromKey(encMaterial) : iv,
					useEncryptionKeyForIV ? ivFromKey(decMaterial) : iv, keyStrength);
		}

		@Override
		public synchronized void cryptoInit(byte[] material, boolean forClientSide) throws SmCryptoLibException {
			checkMaterial(material);
			if (algo == SmCryptoAlgo.AES_TLI) {
				if (material.length < 65) {
					throw new SmCryptoLibException("Key material too short: " + material.length);
				}
				int enc = forClientSide ? 1 : 17;
				int dec = forClientSide ? 17 : 1;
				setKeys(Arrays.copyOfRange(material, enc, enc + 16), Arrays.copyOfRange(material, dec, dec + 16),
						Arrays.copyOfRange(material, enc + 32, enc + 48), Arrays.copyOfRange(material, dec + 32, dec + 48), 128);
			} else if (algo == SmCryptoAlgo.AES_FIPS140) {
				setKeys(material.clone(), material.clone(), null, null, material.length * 8);
			} else {
				cryptoInit(material, material, null, SmCryptoConstants.DEFAULT_KEY_STRENGTH, true);
			}
		}

		@Override
		public byte[] encryptBytes(byte[] data, int len, SmBase64EnocdeMethod method) throws SmCryptoLibException {
			return base64Encode(method, encryptBytes(Arrays.copyOfRange(data, 0, len)));
		}

		@Override
		public byte[] decryptBytes(byte[] data, int len, SmBase64EnocdeMethod method) throws SmCryptoLibException {
			byte[] cipherText;
			try {
				cipherText = base64Decode(method, Arrays.copyOfRange(data, 0, len));
			} catch (IllegalArgumentException e) {
				throw new SmCryptoLibException("Invalid base64 data", e);
			}
			return decryptBytes(cipherText);
		}

		@Override
		public synchronized byte[] encryptBytes(byte[] data) throws SmCryptoLibException {
			if (encCipher == null) {
				throw new SmCryptoLibException("Not initialized");
			}
			byte[] input = data;
			if (tagged()) {
				input = Arrays.copyOf(tag(encKey, data), TAG_LENGTH + data.length);
				System.arraycopy(data, 0, input, TAG_LENGTH, data.length);
			}
			try {
				return algo == SmCryptoAlgo.RC4_SHA1 ? encCipher.update(input) : encCipher.doFinal(input);
			} catch (GeneralSecurityException e) {
				throw new SmCryptoLibException("Encryption failed", e);
			}
		}

		@Override
		public synchronized byte[] decryptBytes(byte[] data) throws SmCryptoLibException {
			if (decCipher == null) {
				throw new SmCryptoLibException("Not initialized");
			}
			byte[] output;
			try {
				output = algo == SmCryptoAlgo.RC4_SHA1 ? decCipher.update(data) : decCipher.doFinal(data);
			} catch (GeneralSecurityException e) {
				throw new SmCryptoLibException("Decryption failed", e);
			}
			if (!tagged()) {
				return output;
			}
			if (output == null || output.length < TAG_LENGTH) {
				throw new SmCryptoLibException("Digest mismatch");
			}
			byte[] plain = Arrays.copyOfRange(output, TAG_LENGTH, output.length);
			if (!MessageDigest.isEqual(Arrays.copyOf(output, TAG_LENGTH), tag(decKey, plain))) {
				throw new SmCryptoLibException("Digest mismatch");
			}
			return plain;
		}

		private boolean tagged() {
			return algo == SmCryptoAlgo.RC2_SHA1 || algo == SmCryptoAlgo.RC4_SHA1 || algo == SmCryptoAlgo.RC2_HMAC_SHA1;
		}

		/** The 20-byte integrity tag put before the plaintext. */
		private byte[] tag(byte[] key, byte[] plain) throws SmCryptoLibException {
			if (algo != SmCryptoAlgo.RC2_HMAC_SHA1) {
				return getMessageDigest(SmDigestAlgo.SHA1, plain);
			}
			try {
				Mac mac = Mac.getInstance("HmacSHA1");
				mac.init(new SecretKeySpec(key, "HmacSHA1"));
				return mac.doFinal(plain);
			} catch (GeneralSecurityException e) {
				throw new SmCryptoLibException("HMAC failed", e);
			}
		}

		private byte[] cipherKey(byte[] material, int keyStrength) throws SmCryptoLibException {
			byte[] key = keyDigest == null ? material : getMessageDigest(keyDigest, material);
			key = Arrays.copyOf(key, Math.min(key.length, keyStrength / 8));
			if (key.length == 0) {
				throw new SmCryptoLibException("Invalid key strength: " + keyStrength);
			}
			if (algo == SmCryptoAlgo.DES3) {
				byte[] desKey = new byte[24];
				for (int i = 0; i < desKey.length; i++) {
					desKey[i] = key[i % key.length];
				}
				key = desKey;
			}
			return key;
		}

		private byte[] ivFromKey(byte[] material) throws SmCryptoLibException {
			return blockSize == 0 ? null : Arrays.copyOf(getMessageDigest(SmDigestAlgo.SHA1, material), blockSize);
		}

		private void setKeys(byte[] encKey, byte[] decKey, byte[] encIv, byte[] decIv, int keyStrength) throws SmCryptoLibException {
			this.encKey = encKey;
			this.decKey = decKey;
			encCipher = cipher(Cipher.ENCRYPT_MODE, encKey, encIv, keyStrength);
			decCipher = cipher(Cipher.DECRYPT_MODE, decKey, decIv, keyStrength);
		}

		private Cipher cipher(int mode, byte[] key, byte[] iv, int keyStrength) throws SmCryptoLibException {
			if (blockSize > 0 && (iv == null || iv.length < blockSize)) {
				throw new SmCryptoLibException("Invalid init vector");
			}
			AlgorithmParameterSpec params = blockSize == 0 ? null
					: keyAlgo.equals("RC2") ? new RC2ParameterSpec(keyStrength, iv, 0) : new IvParameterSpec(iv, 0, blockSize);
			try {
				Cipher cipher = Cipher.getInstance(transformation);
				cipher.init(mode, new SecretKeySpec(key, keyAlgo), params);
				return cipher;
			} catch (GeneralSecurityException e) {
				throw new SmCryptoLibException("Invalid key for " + algo, e);
			}
		}

		private static void checkMaterial(byte[] material) throws SmCryptoLibException {
			if (material == null || material.length == 0) {
				throw new SmCryptoLibException("No key material");
			}
		}
	}
}
