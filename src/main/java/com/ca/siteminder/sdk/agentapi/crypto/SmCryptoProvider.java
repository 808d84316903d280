/*
 * Wraps an ISmCrypto engine, chosen by provider name, to encrypt and decrypt byte arrays, and
 * offers static digest and Base64 helpers that need no engine. The constructor maps the provider
 * string to a SmCryptoAlgo and builds the engine through SmCryptoFacade with the given digest
 * algorithm. The init overloads reject key strengths below MINIMAL_KEY_STRENGTH and pass key
 * material to the engine's cryptoInit, and encrypt and decrypt run the engine. The base64Encoding
 * flag fixes whether encrypt and decrypt ask the engine for Base64 output or input. Library
 * exceptions become SmCryptoProviderException, except in digest, which throws
 * NoSuchAlgorithmException.
 */
package com.ca.siteminder.sdk.agentapi.crypto;

import com.ca.siteminder.sdk.agentapi.AgentApiLog;
import com.ca.siteminder.sdk.agentapi.BufferLimits;
import com.ca.siteminder.sdk.agentapi.resources.SmCryptoMessages;
import com.ca.sso.smcrypto.ISmCrypto;
import com.ca.sso.smcrypto.SmCryptoConstants;
import com.ca.sso.smcrypto.SmCryptoConstants.SmBase64EnocdeMethod;
import com.ca.sso.smcrypto.SmCryptoConstants.SmCryptoAlgo;
import com.ca.sso.smcrypto.SmCryptoConstants.SmDigestAlgo;
import com.ca.sso.smcrypto.SmCryptoFacade;
import com.ca.sso.smcrypto.SmCryptoLibException;
import com.ca.sso.smcrypto.util.Utils;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.ResourceBundle;

/**
 * Provides cryptography methods to the JTLI library: encryption and decryption
 * through a configurable crypto engine, message digests and Base64 encoding.
 */
public class SmCryptoProvider implements BufferLimits
{
	/**
	 * Log tag passed to AgentApiLog.display.
	 */
	private static final String CLASS_NAME = "SmCryptoProvider";
	
	/**
	 * Default key size.
	 */
	public static final int KEY_SIZE = SmCryptoConstants.DEFAULT_KEY_SIZE;
	/**
	 * Size of a session key.
	 */
	public static final int SESSION_KEY_SIZE = 48;
	/**
	 * The minimal accepted key strength.
	 */
	public static final int MINIMAL_KEY_STRENGTH = 56;
	public static final int DEFAULT_KEY_STRENGTH = SmCryptoConstants.DEFAULT_KEY_STRENGTH;
	
    /* Crypto message resources */
	protected static final String MESSAGES_CLASSNAME = SmCryptoMessages.getName();
    /**
     * Supplies the text of the exceptions thrown for an unsupported provider or a key strength
     * that is too low.
     */
    protected static ResourceBundle messages = ResourceBundle.getBundle(MESSAGES_CLASSNAME);
	
	/**
	 * Non-null on any constructed instance, because the constructor either assigns it or throws.
	 */
	private ISmCrypto engine = null;
	/**
	 * Assigned only in the constructor, so every encrypt and decrypt call on one instance uses the
	 * same encoding.
	 */
	private SmBase64EnocdeMethod base64Method = SmBase64EnocdeMethod.NO_ENCODE;
    	
	/**
	 * Returns null rather than throwing when the provider name is null or empty, so callers must
	 * check the result; getInstance("", alg, false) gives null.
	 */
	public static SmCryptoProvider getInstance(String provider, String digestAlg, boolean base64Encoding) throws SmCryptoProviderException {
		
		if ((null == provider) || (0 == provider.length())) {
			return null;
		}
		
		return new SmCryptoProvider(provider, digestAlg, base64Encoding);
	}
	
    /**
     * The digest name is converted before the provider is checked. Provider names must match
     * exactly, case included; for example "aes-tli" reaches the unsupported-provider exception.
     */
    SmCryptoProvider(String provider, String digestAlg, boolean base64Encoding) throws SmCryptoProviderException {

		try {
			SmDigestAlgo digestEnum = Utils.getDigestAlgoFromString(digestAlg);
	
			if ("RC2".equals(provider)) {
				engine = SmCryptoFacade.getCryptAlgoInstance(SmCryptoAlgo.RC2, digestEnum);
			} else if("RC2/SHA".equals(provider)){
				engine = SmCryptoFacade.getCryptAlgoInstance(SmCryptoAlgo.RC2_SHA1, digestEnum);
			} else if("RC2/HmacSHA1".equals(provider)){
				engine = SmCryptoFacade.getCryptAlgoInstance(SmCryptoAlgo.RC2_HMAC_SHA1, digestEnum);
			} else if("RC4/SHA".equals(provider)){
				engine = SmCryptoFacade.getCryptAlgoInstance(SmCryptoAlgo.RC4_SHA1, digestEnum);
			} else if("DES3".equals(provider)){
				engine = SmCryptoFacade.getCryptAlgoInstance(SmCryptoAlgo.DES3, digestEnum);
			} else  if("AES-TLI".equals(provider)){
				engine = SmCryptoFacade.getCryptAlgoInstance(SmCryptoAlgo.AES_TLI, digestEnum);
			} else {
				// The message is the bundle text immediately followed by the rejected provider
				// name.
				throw new SmCryptoProviderException( messages.getString("M_SMCRYPTO_UNSUPPORTED_PROVIDER") + provider );
			}
		} catch (SmCryptoLibException e) {
			throw new SmCryptoProviderException(e);
		}
		// With false the field keeps NO_ENCODE.
		if ( base64Encoding ) {
			base64Method = SmBase64EnocdeMethod.BASE64;
		}
		
	}

    /**
     * The four key-based overloads differ only in whether each key arrives as raw bytes or as a
     * Key, which is turned into bytes with getEncoded. The strength check runs before the engine
     * is touched; a strength of 40 throws with text ending in 40.
     */
    public void init(byte[] encryptionKey, byte[] decryptionKey,
			byte[] initialVector, int keyStrength, boolean useEncryptionKeyForIV) throws SmCryptoProviderException {
   	
		AgentApiLog.display(5, CLASS_NAME, "init", "Init crypt params");
          
		if (keyStrength < SmCryptoProvider.MINIMAL_KEY_STRENGTH) {
			throw new SmCryptoProviderException(messages.getString("M_SMCRYPTO_INVALID_KEY_STRENGTH") + String.valueOf(keyStrength));
		}		
		try {
			engine.cryptoInit(encryptionKey, decryptionKey, initialVector, keyStrength, useEncryptionKeyForIV);
		} catch (SmCryptoLibException e) {
			throw new SmCryptoProviderException(e);
		}		
        AgentApiLog.display(5, CLASS_NAME, "init", "Init complete");
	}

    /**
     * Same as the byte-array overload, with the encryption key taken from
     * encryptionKey.getEncoded().
     */
    public void init(Key encryptionKey, byte[] decryptionKey,
			byte[] initialVector, int keyStrength, boolean useEncryptionKeyForIV) throws SmCryptoProviderException {
   	
		AgentApiLog.display(5, CLASS_NAME, "init", "Init crypt params");
          
		if (keyStrength < SmCryptoProvider.MINIMAL_KEY_STRENGTH) {
			throw new SmCryptoProviderException(messages.getString("M_SMCRYPTO_INVALID_KEY_STRENGTH") + String.valueOf(keyStrength));
		}		
		try {
			engine.cryptoInit(encryptionKey.getEncoded(), decryptionKey, initialVector, keyStrength, useEncryptionKeyForIV);
		} catch (SmCryptoLibException e) {
			throw new SmCryptoProviderException(e);
		}		
        AgentApiLog.display(5, CLASS_NAME, "init", "Init complete");
	}

    /**
     * Same as the byte-array overload, with the decryption key taken from
     * decryptionKey.getEncoded().
     */
    public void init(byte[] encryptionKey, Key decryptionKey,
			byte[] initialVector, int keyStrength, boolean useEncryptionKeyForIV) throws SmCryptoProviderException {
   	
		AgentApiLog.display(5, CLASS_NAME, "init", "Init crypt params");
          
		if (keyStrength < SmCryptoProvider.MINIMAL_KEY_STRENGTH) {
			throw new SmCryptoProviderException(messages.getString("M_SMCRYPTO_INVALID_KEY_STRENGTH") + String.valueOf(keyStrength));
		}		
		try {
			engine.cryptoInit(encryptionKey, decryptionKey.getEncoded(), initialVector, keyStrength, useEncryptionKeyForIV);
		} catch (SmCryptoLibException e) {
			throw new SmCryptoProviderException(e);
		}		
        AgentApiLog.display(5, CLASS_NAME, "init", "Init complete");
	}
    
    /**
     * Both keys are converted with getEncoded before reaching the engine.
     */
    public void init(Key encryptionKey, Key decryptionKey,
			byte[] initialVector, int keyStrength, boolean useEncryptionKeyForIV) throws SmCryptoProviderException {
   	
		AgentApiLog.display(5, CLASS_NAME, "init", "Init crypt params");
          
		if (keyStrength < SmCryptoProvider.MINIMAL_KEY_STRENGTH) {
			throw new SmCryptoProviderException(messages.getString("M_SMCRYPTO_INVALID_KEY_STRENGTH") + String.valueOf(keyStrength));
		}		
		try {
			engine.cryptoInit(encryptionKey.getEncoded(), decryptionKey.getEncoded(), initialVector, keyStrength, useEncryptionKeyForIV);
		} catch (SmCryptoLibException e) {
			throw new SmCryptoProviderException(e);
		}		
        AgentApiLog.display(5, CLASS_NAME, "init", "Init complete");
	}

    /**
     * keyStrength is only checked here and is not passed to the engine, which receives the keying
     * material with the client-side flag fixed to true.
     */
    public void init(byte[] keyingMaterial, int keyStrength) throws SmCryptoProviderException {
   	
		AgentApiLog.display(5, CLASS_NAME, "init", "Init crypt params");
        //Check if keyStrength is valid      
		if (keyStrength < SmCryptoProvider.MINIMAL_KEY_STRENGTH) {
			throw new SmCryptoProviderException(messages.getString("M_SMCRYPTO_INVALID_KEY_STRENGTH") + String.valueOf(keyStrength));
		}		
		try {
			engine.cryptoInit(keyingMaterial, true); 
		} catch (SmCryptoLibException e) {
			throw new SmCryptoProviderException(e);
		}		
        AgentApiLog.display(5, CLASS_NAME, "init", "Init complete");
	}

    /**
     * Same as init(byte[], int), but the caller chooses the client-side flag.
     */
    public void init(byte[] keyingMaterial, int keyStrength, boolean forClientSide) throws SmCryptoProviderException {
    	
		AgentApiLog.display(5, CLASS_NAME, "init", "Init crypt params");
        //Check if keyStrength is valid      
		if (keyStrength < SmCryptoProvider.MINIMAL_KEY_STRENGTH) {
			throw new SmCryptoProviderException(messages.getString("M_SMCRYPTO_INVALID_KEY_STRENGTH") + String.valueOf(keyStrength));
		}		
		try {
			engine.cryptoInit(keyingMaterial, forClientSide); 
		} catch (SmCryptoLibException e) {
			throw new SmCryptoProviderException(e);
		}		
        AgentApiLog.display(5, CLASS_NAME, "init", "Init complete");
	}

    /**
     * Encrypts the whole array; a null argument fails on the length read before the engine is
     * called.
     */
    public byte[] encrypt(byte[] clearText) throws SmCryptoProviderException {
        return encrypt(clearText, clearText.length);
    }
    
    /**
     * The engine processes the first length bytes and applies the encoding chosen at construction.
     */
    public byte[] encrypt(byte[] clearText, int length) throws SmCryptoProviderException {
 
        byte[] encrypted = null;
        
        final String methodName = "encrypt";
        if (AgentApiLog.isLogEnabled())
        	AgentApiLog.display(5, CLASS_NAME, methodName, "Using crypto provider = " + getClass().getName() + ", on input length = " + length);

	    try {
			encrypted = engine.encryptBytes(clearText, length, base64Method);
		} catch (SmCryptoLibException e) {
			throw new SmCryptoProviderException(e);
		}
        return encrypted;
    }
    
    /**
     * Decrypts the whole array; a null argument fails on the length read.
     */
    public byte[] decrypt(byte[] cipherText) throws SmCryptoProviderException {
        return decrypt(cipherText, cipherText.length);
    }

    /**
     * With BASE64 chosen at construction, the engine receives Base64 input, matching what encrypt
     * produced.
     */
    public byte[] decrypt(byte[] cipherText, int length) throws SmCryptoProviderException {
    	
    	byte[]  decrypted = null;
        
        final String methodName = "decrypt";
        if (AgentApiLog.isLogEnabled())
        	AgentApiLog.display(5, CLASS_NAME, methodName, "Using crypto provider = " + getClass().getName() + ", on input length = " + length);
        
	    try {
			decrypted = engine.decryptBytes(cipherText, length, base64Method);
		} catch (SmCryptoLibException e) {
			throw new SmCryptoProviderException(e);
		}

        return decrypted;
    }
    

    /**
     * Static and independent of any engine. A library failure is logged and rethrown as
     * NoSuchAlgorithmException naming the algorithm, with the library exception as its cause.
     */
    public static byte[] digest(byte[] message, String algorithm) throws NoSuchAlgorithmException{
		byte[] ret = null;
		
		try {
			ret = SmCryptoFacade.getMessageDigest(Utils.getDigestAlgoFromString(algorithm), message);
		} catch (SmCryptoLibException e) { 
			AgentApiLog.display(2, CLASS_NAME, "digest", "Failed to generate digest using " + algorithm + " algorithm");
			throw new NoSuchAlgorithmException(algorithm, e);
		}
		
		return ret;		
    }
    
    public static byte[] base64encode(byte[] plainText) throws SmCryptoProviderException {
    	return base64encode(plainText, plainText.length);
    }
    
    /**
     * Always uses BASE64, whatever an instance was built with. Arrays.copyOfRange pads with zero
     * bytes when length exceeds the array and throws IllegalArgumentException for a negative
     * length.
     */
    public static byte[] base64encode(byte[] plainText, int length) throws SmCryptoProviderException {
    	return SmCryptoFacade.base64Encode(SmBase64EnocdeMethod.BASE64, Arrays.copyOfRange(plainText, 0, length));
    }
    
    public static byte[] base64decode(byte[] encoded) throws SmCryptoProviderException {
    	return base64decode(encoded, encoded.length);	
    }
    
    /**
     * Same copy rules as base64encode: only the first length bytes are decoded.
     */
    public static byte[] base64decode(byte[] encoded, int length) throws SmCryptoProviderException {
    	return SmCryptoFacade.base64Decode(SmBase64EnocdeMethod.BASE64, Arrays.copyOfRange(encoded, 0, length));
    }

}
