/*
 * Stand-in for the smcrypto crypto library (package com.ca.sso.smcrypto), written from this
 * project's calls only. It is not the original library. Choices are listed in SmCryptoFacade.
 */
package com.ca.sso.smcrypto;

/**
 * A stateful cipher engine, made by SmCryptoFacade.getCryptAlgoInstance.
 */
public interface ISmCrypto {

	/**
	 * Sets separate keys for each direction; keyStrength is in bits. When useEncryptionKeyForIV is
	 * true the IVs come from the key material and iv is ignored.
	 */
	void cryptoInit(byte[] encKey, byte[] decKey, byte[] iv, int keyStrength, boolean useEncryptionKeyForIV)
			throws SmCryptoLibException;

	/**
	 * Sets the keys from one block of key material; forClientSide picks the direction of each key.
	 */
	void cryptoInit(byte[] keyingMaterial, boolean forClientSide) throws SmCryptoLibException;

	/** Encrypts the first len bytes, then applies the given base64 method. */
	byte[] encryptBytes(byte[] data, int len, SmCryptoConstants.SmBase64EnocdeMethod method) throws SmCryptoLibException;

	/** Undoes the given base64 method on the first len bytes, then decrypts. */
	byte[] decryptBytes(byte[] data, int len, SmCryptoConstants.SmBase64EnocdeMethod method) throws SmCryptoLibException;

	byte[] encryptBytes(byte[] data) throws SmCryptoLibException;

	byte[] decryptBytes(byte[] data) throws SmCryptoLibException;
}
