/*
 * Encrypts and decrypts strings with a key held in a native library, and adds a text prefix to
 * each encrypted value. The static initializer loads "smutilities" once and reads two keys and a
 * FIPS flag from it. The FIPS flag chooses the algorithm and the prefix for every instance: AES
 * with "{AES}" when it is set, RC2 with "{RC2}" otherwise. Each call decrypts the built-in default
 * key with the native key the instance selects. It then uses that result to encrypt or decrypt the
 * value.
 */
package com.ca.siteminder.sdk.agentapi.crypto;

import com.ca.sso.smcrypto.ISmCrypto;
import com.ca.sso.smcrypto.SmCryptoConstants;
import com.ca.sso.smcrypto.SmCryptoFacade;
import com.ca.sso.smcrypto.SmCryptoLibException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class SmServerCrypto {

    /**
     * The prefix marks a value as already encrypted, and only the prefix that matches the current
     * FIPS mode is recognised.
     */
    final String RC2_PREFIX = "{RC2}";
    final String AES_PREFIX = "{AES}";

    /**
     * Static state is set once in the static initializer and shared by every instance.
     */
    private static boolean initFailed = false;
    private static byte[] defaultKey = buildDefaultKey();
    private static byte[] encryptionKey = null;
    private static byte[] keyStoreEncryptionKey = null;
    private static boolean fipsMode = false;

    /**
     * When true, the instance uses the key-store key in place of the general encryption key.
     */
    private boolean keyStore = false;

    static {
        // If any step throws, including a missing library, initFailed stays true and both public
        // entry points return null.
        try {
            System.loadLibrary("smutilities");
            encryptionKey = getEncryptionKeyNative(false);
            keyStoreEncryptionKey = getEncryptionKeyNative(true);
            fipsMode = getFIPSMode();
        } catch (Throwable t) {
            // Encryption and decryption return null when initialization failed
            initFailed = true;
        }
    }
    
    public SmServerCrypto( boolean aKeyStore )
    {
        keyStore = aKeyStore;
    }
    
    public String encryptString(byte[] text) throws SmCryptoProviderException, UnsupportedEncodingException {
    	if (initFailed || text == null) {
    		return null;
    	}
    	
        String prefix = fipsMode ? AES_PREFIX : RC2_PREFIX;
        String textString = new String( text, "UTF-8" );
        // Prefixed input is returned unchanged, so encrypting an already encrypted value twice
        // does not wrap it again.
        if( textString.startsWith( prefix ) )
        {
            return textString;
        }
        
        // Use the key to decrypt the default key so the key can be used to encrypt the value
        byte[] key = decryptBytes( defaultKey, selectEncryptionKey() );
        byte[] encrypted = encryptBytes( key, text );
        
        // The engine output is Base64 text, so decoding it as UTF-8 gives the plain characters
        // that follow the prefix.
        String ret = prefix + new String( encrypted, "UTF-8" );
        
        // Only the working arrays are zeroed; the returned string keeps the encrypted text.
        Arrays.fill( encrypted, (byte)0 );
        Arrays.fill( key, (byte)0 );
        return ret;
    }
    
    byte[] encryptBytes( byte[] key, byte[] clear ) throws SmCryptoProviderException, UnsupportedEncodingException 
    {
        byte[] encrypted = null;
        try
        {
            if( !fipsMode )
            {
                // RC2 is used when FIPS mode is off
                ISmCrypto engine = SmCryptoFacade.getCryptAlgoInstance(SmCryptoConstants.SmCryptoAlgo.RC2_SHA1, null);
                engine.cryptoInit(key, key, null, SmCryptoConstants.DEFAULT_KEY_STRENGTH, true);
                encrypted = engine.encryptBytes(clear, clear.length, SmCryptoConstants.SmBase64EnocdeMethod.BASE64 );
            }
            else
            {
                // With FIPS mode on, the AES engine is set up from the key alone.
                ISmCrypto engine = SmCryptoFacade.getCryptAlgoInstance(SmCryptoConstants.SmCryptoAlgo.AES_FIPS140, null);
                engine.cryptoInit( key, true );
                encrypted = engine.encryptBytes(clear, clear.length, SmCryptoConstants.SmBase64EnocdeMethod.BASE64 );
            }
        }
        catch( SmCryptoLibException sclex )
        {
            throw new SmCryptoProviderException( sclex );
        }
        return encrypted;
    }
    
    public byte[] decrypt( String encrypted ) throws SmCryptoProviderException, UnsupportedEncodingException 
    {
        if (initFailed || encrypted == null) {
            return null;
        }

        String prefix = fipsMode ? AES_PREFIX : RC2_PREFIX;        
        // Values without the expected prefix pass through as their UTF-8 bytes, so stored clear
        // text is still readable.
        if( !encrypted.startsWith( prefix ) ) {
            return encrypted.getBytes( "UTF-8" );
        }
        
        // The prefix is removed before decryption because only the Base64 body was produced by the
        // engine.
        byte[] encryptedBytes = encrypted.substring( prefix.length() ).getBytes( "UTF-8" );
        byte[] key = decryptBytes( defaultKey, selectEncryptionKey() );
        byte[] clear = decryptBytes( key, encryptedBytes );
        
        // The derived key is wiped, but the returned clear bytes belong to the caller.
        Arrays.fill( key, (byte)0 );
        return clear;
    }
    
    public byte[] decryptBytes( byte[] key, byte[] encrypted ) throws SmCryptoProviderException, UnsupportedEncodingException 
    {
        byte[] decrypted = null;
        try
        {
            if( !fipsMode ) 
            { 
                // RC2 is used when FIPS mode is off
                ISmCrypto engine = SmCryptoFacade.getCryptAlgoInstance(SmCryptoConstants.SmCryptoAlgo.RC2_SHA1, null);
                engine.cryptoInit(key, key, null, SmCryptoConstants.DEFAULT_KEY_STRENGTH, true);
                decrypted = engine.decryptBytes(encrypted, encrypted.length, SmCryptoConstants.SmBase64EnocdeMethod.BASE64);
            }
            else
            {
                ISmCrypto engine = SmCryptoFacade.getCryptAlgoInstance(SmCryptoConstants.SmCryptoAlgo.AES_FIPS140, null);
                engine.cryptoInit( key, true );
                decrypted = engine.decryptBytes(encrypted, encrypted.length, SmCryptoConstants.SmBase64EnocdeMethod.BASE64);
            }
        }
        catch( SmCryptoLibException sclex )
        {
            throw new SmCryptoProviderException( sclex );    
        }
        return decrypted;
    }

    /**
     * These calls need the "smutilities" library loaded first, and the static initializer is the
     * only code that calls them.
     */
    native static byte []getEncryptionKeyNative( boolean isKeyStore );
    native static boolean getFIPSMode( );

    /**
     * Builds a fixed 16-byte value in big-endian order. It is never used directly; it is decrypted
     * with the selected native key to get the working key.
     */
    private static byte[] buildDefaultKey()
    {
        ByteBuffer buff = ByteBuffer.allocate(16);
        buff.order(ByteOrder.BIG_ENDIAN);
        buff.putInt( 1255072322 );
        buff.putInt( 861109358 );
        buff.putInt( 317994786 );
        buff.putInt( -1207138008 );
        return buff.array();
    }

    private byte[] selectEncryptionKey() 
    {
        return keyStore ? keyStoreEncryptionKey : encryptionKey;        
    }
}
