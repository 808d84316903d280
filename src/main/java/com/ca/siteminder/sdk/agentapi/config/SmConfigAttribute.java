package com.ca.siteminder.sdk.agentapi.config;

import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.resources.SmConfigMessages;
import com.ca.sso.smcrypto.ISmCrypto;
import com.ca.sso.smcrypto.SmCryptoConstants;
import com.ca.sso.smcrypto.SmCryptoFacade;
import com.ca.sso.smcrypto.SmCryptoLibException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * This class encapsulates details of a configuration attribute. It is mainly
 * related to the attribute encryption/decryption methods. The instances are being cached,
 * so that they can be reused.
 * If the attribute contains an encrypted value, the format will indicate which crypto algorithm to use.
 * If the attribute contains a clear value, the format would probably be null.
 * Encrypted values carry their format as a prefix, for example {RC2}ydkcmzZdkcm.
 */
public class SmConfigAttribute implements SmConfigAttrDefinitions, SmConfigAttrFormats {

	private static final String CLASS_NAME = "SmConfigAttribute";
	private static final String MESSAGES_CLASSNAME = SmConfigMessages.getName();
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(MESSAGES_CLASSNAME);

	private String m_name;
	private String format; //encryption format, e.g {AES}
	private boolean encrypted;

	//key material used for encryption/decryption
	private static byte[] keyBytes = buildKeyBytes();

   //note that Map is NOT synchronized, so if multiple threads need to work on it,
   //it should be created in synchronized way.
   private static Map instancesByName = new HashMap();

    private static String[] supportedFormats;


	static {
        try {
		    supportedFormats = allFormats;

            //ensure that static init in the config defs is called
            Class.forName(SmConfigAttrDefinitions.class.getName());

        } catch (Exception e) {
			if (Util.isLogEnabled()) {
				Util.display(2, CLASS_NAME, "static", "Unable to initialize encryption formats");
				e.printStackTrace();
			}
        }
	}



	SmConfigAttribute(String name, String format) {
		this(name, format, false); //by default not encrypted
	}

	SmConfigAttribute(String name, String format, boolean encrypted) {
		if (name != null) {
			m_name = name.toLowerCase();
		}
		
		this.format = format;
        this.encrypted = encrypted;
        instancesByName.put(m_name, this); //cache it
	}

	public static SmConfigAttribute findByName(String name) {
		if (name == null) {
			return null;
		}

		name = name.toLowerCase();

		return (SmConfigAttribute) instancesByName.get(name);
	}


	public static SmConfigAttribute getOrCreate(String name, String format) throws SmConfigException {
		SmConfigAttribute smConfigAttribute = findByName(name);
		if (smConfigAttribute == null) {
			smConfigAttribute = new SmConfigAttribute(name, format);
		}
		smConfigAttribute.setFormat(format);
		return smConfigAttribute;
	}

	public String getName() {
		return m_name;
	}
	
	public String getFormat() {
		return format;
	}

	public void setFormat(String newFormat) throws SmConfigException {
		if (newFormat != null) { //if null, there is no crypt format
			//determine if format is supported
			boolean formatSupported = false;
			if (supportedFormats != null) {
				for (int i = 0; i < supportedFormats.length; i++) {
					if (newFormat.equals(supportedFormats[i])) {
						formatSupported = true;
						break;
					}
				}
			}
			
			if (!formatSupported) {
				if (Util.isLogEnabled()) {
					Util.display(2, CLASS_NAME, "setFormat", "Attempt to set unsupported format = " + newFormat);
				}
				throw new SmConfigException(resourceBundle.getString("M_NOT_SUPPORTED_FORMAT") + newFormat);
			}
		}
		format = newFormat;
	}


    /**
     * Encrypt the input string if there is an encryption method. If there is no encryption specified (format == null), return
     * the input string (clear).
     *
     * @param clearValue a clear indirect value which is being set through this config attribute
     * @return A mime encoded encrypted string. Returns null if input is null.
     * @throws SmCryptoProviderException if the crypto library fails
     */   
	@SuppressWarnings("unused")
	public String encrypt(String clearValue) throws SmCryptoProviderException, SmConfigException {		
		final String methodName = "encrypt";
		if (clearValue == null) {
			return null;
		}
		
		try {
            if (format == null) {
                return clearValue;
            }

            //RC2
            if (format.equals(rc2Format)) {
	            try {
	            	ISmCrypto smRC2 = SmCryptoFacade.getCryptAlgoInstance(SmCryptoConstants.SmCryptoAlgo.RC2_SHA1, null);
	            	
	                smRC2.cryptoInit(keyBytes,keyBytes, null, SmCryptoConstants.DEFAULT_KEY_STRENGTH, true); //default strength
	                byte[] dataBytes = clearValue.getBytes("UTF-8");
	                String base64EncValue = new String(smRC2.encryptBytes(dataBytes, dataBytes.length, SmCryptoConstants.SmBase64EnocdeMethod.BASE64), "UTF-8");                	             	
	               

	                return rc2Format + base64EncValue;

	            } catch (SmCryptoLibException ex) {
	                throw new SmCryptoProviderException(ex);
	            }               	                

            } else if (format.equals(aesFormat)) {
                //AES
	            try {
	            	ISmCrypto smAESCryptEng = SmCryptoFacade.getCryptAlgoInstance(SmCryptoConstants.SmCryptoAlgo.AES_FIPS140, null);
	            	
	            	smAESCryptEng.cryptoInit(keyBytes, true);
	              
	                byte[] dataBytes = clearValue.getBytes("UTF-8");
	                String base64EncValue = new String(smAESCryptEng.encryptBytes(dataBytes, dataBytes.length, SmCryptoConstants.SmBase64EnocdeMethod.BASE64), "UTF-8");                	            
	             
	                //clear out clear data
	                java.util.Arrays.fill(dataBytes, (byte)0);

	                return aesFormat + base64EncValue;

	            } catch (SmCryptoLibException ex) {
	                throw new SmCryptoProviderException(ex);
	            }               	                

            } else if (format.equals(des3Format)){            	
            	//Encryption is not supported for DES3.
            	Util.display(2, CLASS_NAME, methodName, "Attempt to encrypt with unsupported format DES3");
			throw new SmConfigException(resourceBundle.getString("M_NOT_SUPPORTED_DES3"));				            		
            } else {
                // Badly configured security
            	if (Util.isLogEnabled()) {
				Util.display(2, CLASS_NAME, methodName, "Attempt to encrypt with unknown format " + format);
    			}
            	throw new SmConfigException(resourceBundle.getString("M_NOT_SUPPORTED_FORMAT") + format);
            }
		} catch (UnsupportedEncodingException uex) {
            if (Util.isLogEnabled()) {
				Util.display(2, CLASS_NAME, methodName, uex.getMessage());
			}
            throw new SmConfigException(uex);
		}
	}




    /**
     * Decrypt the input string according to its format prefix. Values without a known prefix are returned as they are.
     *
     * @param encryptedValue the value to decrypt, possibly prefixed with its format
     * @return the clear value, or null if input is null
     */
	public String decrypt(String encryptedValue) throws SmCryptoProviderException, SmConfigException {
		final String methodName = "decrypt";
		if (Util.isLogEnabled()) {
			Util.display(5, CLASS_NAME, methodName, "Attempting to decrypt input");
		}

		if (encryptedValue == null) {
			return null;
		}

		try {
			if (encryptedValue.startsWith(rc2Format)) {
				//recover the mime encoded cypher text
				String cypherTextB64 = encryptedValue.substring(rc2Format.length());


	            try {
	            	ISmCrypto smRC2 = SmCryptoFacade.getCryptAlgoInstance(SmCryptoConstants.SmCryptoAlgo.RC2_SHA1, null);
	            	
	                smRC2.cryptoInit(keyBytes,keyBytes, null, SmCryptoConstants.DEFAULT_KEY_STRENGTH, true); //default strength
	                byte[] dataBytes = cypherTextB64.getBytes("UTF-8");
	                String clearValue = new String(smRC2.decryptBytes(dataBytes, dataBytes.length, SmCryptoConstants.SmBase64EnocdeMethod.BASE64), "UTF-8");

	                return clearValue;

	            } catch (SmCryptoLibException ex) {
	                throw new SmCryptoProviderException(ex);
	            }               


            } else if (encryptedValue.startsWith(aesFormat)) {

            	//recover the mime encoded cypher text
				String cypherTextB64 = encryptedValue.substring(aesFormat.length());


	            try {
	            	ISmCrypto smAESCryptEng = SmCryptoFacade.getCryptAlgoInstance(SmCryptoConstants.SmCryptoAlgo.AES_FIPS140, null);
	            	
	            	smAESCryptEng.cryptoInit(keyBytes, true);
	              
	                byte[] dataBytes = cypherTextB64.getBytes("UTF-8");
	                String clearValue = new String(smAESCryptEng.decryptBytes(dataBytes, dataBytes.length, SmCryptoConstants.SmBase64EnocdeMethod.BASE64), "UTF-8");

	                //clear out the input bytes
	                java.util.Arrays.fill(dataBytes, (byte)0);

                	return clearValue;

	            } catch (SmCryptoLibException ex) {
	                throw new SmCryptoProviderException(ex);
	            }               

			} else if (encryptedValue.startsWith(des3Format)) {
			//Decryption is not supported for DES3.
			Util.display(2, CLASS_NAME, methodName, "Attempt to decrypt unsupported DES3");
		    throw new SmConfigException(resourceBundle.getString("M_NOT_SUPPORTED_DES3"));
			
			} else {
				return encryptedValue; //is not encrypted
			}

		} catch (UnsupportedEncodingException uex) {
			if (Util.isLogEnabled()) {
				Util.display(2, CLASS_NAME, methodName, "Unsupported encoding: " + uex);
			}
			throw new SmConfigException(uex);
		}

	}

    /*
     * builds the key used for encryption/decryption.
     * @return a byte array representing the key
     */
    private static byte[] buildKeyBytes() {
        final ByteBuffer keyHolder = ByteBuffer.allocate(SmCryptoConstants.DEFAULT_KEY_SIZE);
        keyHolder.order(java.nio.ByteOrder.nativeOrder());
        keyHolder.putInt(0x00000001);
        keyHolder.putInt(0x00000002);
        keyHolder.putInt(0x00000003);
        keyHolder.putInt(0x00000004);
        keyHolder.putInt(0x00000005);
        keyHolder.putInt(0x00000006);
        return keyHolder.array();
    }


	/**
	* return instance's representation
	* */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("*");
		sb.append("name:");
		sb.append(m_name);
		sb.append(", format:");
		sb.append(format);
		sb.append("*");		

		return sb.toString();
	}
	
	
	public boolean isEncrypted() {
		return encrypted;
	}
	

}
