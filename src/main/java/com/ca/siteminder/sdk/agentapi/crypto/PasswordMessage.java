package com.ca.siteminder.sdk.agentapi.crypto;

import com.ca.siteminder.sdk.agentapi.BufferLimits;
import com.ca.siteminder.sdk.agentapi.resources.SmCryptoMessages;
import com.ca.sso.smcrypto.SmCryptoConstants;
import com.ca.sso.smcrypto.SmCryptoFacade;
import com.ca.sso.smcrypto.SmCryptoLibException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.ResourceBundle;

public class PasswordMessage implements BufferLimits {

    private static final String MESSAGES_CLASSNAME = SmCryptoMessages.getName();
    private static ResourceBundle messages = ResourceBundle.getBundle(MESSAGES_CLASSNAME);

    private static final int MIN_VERSION = 1;
    private static final int INT_SIZE = 4;

    private SmCryptoConstants.SmDigestAlgo digestAlgo = null;

    private int version = MIN_VERSION;
    private int messageId = 0;
    private int m_length = 0;
    private int populatedFieldCount = 0;
    private byte[][] fieldValues = null;

    // Field count and valid message ids are read from the constants of b and c
    private static int fieldCount = 0;
    private static int messageIds[] = null;

    static {
        try {
            Class clazzFields = Class.forName("com.ca.siteminder.sdk.agentapi.crypto.b");
            fieldCount = clazzFields.getFields().length;
        } catch (Throwable t) {
            // Instances fail to construct when no fields were found
            fieldCount = 0;
            t.printStackTrace();
        }

        try {
            Class clazzMsgIds = Class.forName("com.ca.siteminder.sdk.agentapi.crypto.c");
            Field[] fields = clazzMsgIds.getFields();
            messageIds = new int[fields.length];
            for (int i = 0; i < fields.length; i++) {
                messageIds[i] = fields[i].getInt(null);
            }
        } catch (Exception e) {
            messageIds = null;
            e.printStackTrace();
        }
    }

    public PasswordMessage() throws SmPasswordMessageException {
        this("MD5");
    }

    public PasswordMessage(String algoName) throws SmPasswordMessageException {
        if (fieldCount == 0) {
            throw new SmPasswordMessageException(messages.getString("M_PWD_MESSAGE_FIELDS_INIT_ERROR"));
        }
        if (messageIds == null) {
            throw new SmPasswordMessageException(messages.getString("M_PWD_MESSAGE_MSGIDS_INIT_ERROR"));
        }

        if (algoName.equals(SmCryptoConstants.SmDigestAlgo.MD5.getAlgoName()))
            digestAlgo = SmCryptoConstants.SmDigestAlgo.MD5;
        else if (algoName.equals(SmCryptoConstants.SmDigestAlgo.SHA1.getAlgoName()))
            digestAlgo = SmCryptoConstants.SmDigestAlgo.SHA1;
        else if (algoName.equals(SmCryptoConstants.SmDigestAlgo.SHA256.getAlgoName()))
            digestAlgo = SmCryptoConstants.SmDigestAlgo.SHA256;
        else if (algoName.equals(SmCryptoConstants.SmDigestAlgo.SHA512.getAlgoName()))
            digestAlgo = SmCryptoConstants.SmDigestAlgo.SHA512;
        else
            throw new SmPasswordMessageException(messages.getString("M_SMCRYPTO_UNSUPPORTED_PROVIDER"));

        fieldValues = new byte[fieldCount][];
        Arrays.fill(fieldValues, null);
    }

    /**
     * Parse the given message into this object. The digest algorithm used to parse must match the algorithm used create the Base64 string.
     */
    public void parse(String base64EncodedMessage) throws SmPasswordMessageException, NoSuchAlgorithmException,
            SmCryptoProviderException {

        if (base64EncodedMessage == null) {
            throw new SmPasswordMessageException(messages.getString("M_PWD_MESSAGE_TOO_SHORT"));
        }

        try {
            byte[] fullMessage = SmCryptoFacade.base64Decode(SmCryptoConstants.SmBase64EnocdeMethod.BASE64, base64EncodedMessage.getBytes("UTF-8"));

            int digestLength = digestAlgo.getDigestLength();
            byte[] digest = new byte[digestLength];
            byte[] body = new byte[fullMessage.length - digestLength];
            System.arraycopy(fullMessage, 0, digest, 0, digest.length);
            System.arraycopy(fullMessage, digest.length, body, 0, body.length);

            // Load contents excluding the digest into a buffer of exactly that size
            ByteBuffer buffer = ByteBuffer.wrap(body);
            version = buffer.getInt();
            messageId = buffer.getInt();
            m_length = buffer.getInt();
            populatedFieldCount = buffer.getInt();

            checkVersion(version);
            checkMessageId(messageId);
            if (m_length != fullMessage.length) {
                throw new SmPasswordMessageException(messages.getString("M_PWD_MESSAGE_INVALID_LENGTH")
                        + String.valueOf(m_length));
            }
            if (populatedFieldCount < 0) {
                throw new SmPasswordMessageException(messages.getString("M_PWD_MESSAGE_INVALID_FIELDNUM") + String.valueOf(populatedFieldCount));
            }

            // Calculate the digest of the rest of the message and compare it to the digest at the front
            byte[] messageDigest = null;
            try {
                messageDigest = SmCryptoFacade.getMessageDigest(digestAlgo, body);
            } catch (SmCryptoLibException sclex) {
                throw new SmCryptoProviderException(sclex);
            }
            if (!MessageDigest.isEqual(digest, messageDigest)) {
                throw new SmPasswordMessageException(messages.getString("M_PWD_MESSAGE_DIGEST_MISMATCH"));
            }

            // Each field is stored as index, length and value; fields set before this parse are cleared
            Arrays.fill(fieldValues, null);
            for (int i = 0; i < populatedFieldCount; i++) {
                int fieldIndex = buffer.getInt();
                int fieldLength = buffer.getInt();

                checkFieldIndex(fieldIndex);

                if (fieldLength <= 0) {
                    throw new SmPasswordMessageException(messages.getString("M_PWD_MESSAGE_INVALID_FIELD_SIZE")
                            + String.valueOf(fieldLength));
                } else {
                    fieldValues[fieldIndex] = new byte[fieldLength];
                    buffer.get(fieldValues[fieldIndex]);
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new SmPasswordMessageException(e);
        } catch (BufferUnderflowException | NegativeArraySizeException e) {
            throw new SmPasswordMessageException(messages.getString("M_PWD_MESSAGE_TOO_SHORT"), e);
        }
    }

    /**
     * Serialize this message.  The digest algorithm specified at construction time will be used, this algorithm must match the 
     * digest algorithm used when decrypted on the other end.
     */
    public String serialize() throws SmPasswordMessageException, SmCryptoProviderException, NoSuchAlgorithmException {
        checkVersion(version);
        if (populatedFieldCount < 0) {
            throw new SmPasswordMessageException(messages.getString("M_PWD_MESSAGE_INVALID_FIELDNUM") + String.valueOf(populatedFieldCount));
        }
        // Leave space at the beginning for the digest and the 16 byte header
        int digestLength = digestAlgo.getDigestLength();
        m_length = digestLength + 16;

        // Add the size of each populated field together with its index and length
        for (int i = 0; i < fieldCount; i++) {
            byte[] fieldValue = fieldValues[i];
            if (fieldValue != null) {
                m_length += 8 + fieldValue.length;
            }
        }

        // Write the header into the buffer
        ByteBuffer buffer = ByteBuffer.allocate(m_length - digestLength);
        buffer.putInt(version);
        buffer.putInt(messageId);
        buffer.putInt(m_length);
        buffer.putInt(populatedFieldCount);

        // Write each field
        for (int i = 0; i < fieldCount; i++) {
            byte[] fieldValue = fieldValues[i];
            if (fieldValue != null) {
                buffer.putInt(i);
                buffer.putInt(fieldValue.length);
                buffer.put(fieldValue);
            }
        }

        // Generate digest of everything in the message and stick a copy of it at the front
        byte[] bufferArray = buffer.array();
        byte[] fullMessage = new byte[m_length];
        byte[] messageDigest = null;

        try {
            messageDigest = SmCryptoFacade.getMessageDigest(digestAlgo, bufferArray);
        } catch (SmCryptoLibException sclex) {
            throw new SmCryptoProviderException(sclex);
        }
        System.arraycopy(messageDigest, 0, fullMessage, 0, digestLength);
        System.arraycopy(bufferArray, 0, fullMessage, digestLength, m_length - digestLength);
        try {
            return new String(SmCryptoFacade.base64Encode(SmCryptoConstants.SmBase64EnocdeMethod.BASE64, fullMessage), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new SmPasswordMessageException(e);
        }
    }

    /**
     * Reset the contents of all internal values.
     */
    public void reset() {
        version = MIN_VERSION;
        messageId = 0;
        m_length = 0;
        populatedFieldCount = 0;
        fieldValues = new byte[fieldCount][];
        Arrays.fill(fieldValues, null);
    }

    /**
     * Get the message version number.
     */
    public int getVersion() {
        return version;
    }

    /**
     * Set the message version number and perform range checks.
     */
    public void setVersion(int version) throws SmPasswordMessageException {
        checkVersion(version);
        this.version = version;
    }

    /**
     * Get the message identifier code.
     */
    public int getMessageId() {
        return messageId;
    }

    /**
     * Set the message identifier after checking that it is a known one.
     */
    public void setMessageId(int messageId) throws SmPasswordMessageException {
        checkMessageId(messageId);
        this.messageId = messageId;
    }

    /**
     * Returns the number of fields that have been populated.
     */
    public int getPopulatedFieldCount() {
        return populatedFieldCount;
    }

    /**
     * Gets a string field by index.
     */
    public String getStringField(int fieldIndex) throws SmPasswordMessageException {
        checkFieldIndex(fieldIndex);
        if (fieldValues[fieldIndex] == null) {
            return null;
        }
        try {
            return new String(fieldValues[fieldIndex], "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new SmPasswordMessageException(e);
        }
    }

    /**
     * Gets an integer field by index.
     */
    public int getIntField(int fieldIndex) throws SmPasswordMessageException {
        checkFieldIndex(fieldIndex);
        return ByteBuffer.wrap(fieldValues[fieldIndex]).getInt();
    }

    /**
     * Sets a string field by index. If the new value is null, the field will be cleared.
     */
    public void setStringField(int fieldIndex, String newValue) throws SmPasswordMessageException {
        checkFieldIndex(fieldIndex);

        byte[] field = fieldValues[fieldIndex];
        if (field == null && newValue != null) {
            populatedFieldCount++;
        } else if (field != null && newValue == null) {
            populatedFieldCount--;
        }

        if (newValue != null) {
            try {
                fieldValues[fieldIndex] = newValue.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new SmPasswordMessageException(e);
            }
        } else {
            fieldValues[fieldIndex] = null;
        }
    }

    /**
     * Sets an integer field by index. If the field was previously cleared, it will be implicitly re-populated.
     */
    public void setIntField(int fieldIndex, int newValue) throws SmPasswordMessageException {
        checkFieldIndex(fieldIndex);
        if (fieldValues[fieldIndex] == null) {
            populatedFieldCount++;
        }
        // A fresh array, so a string held before of any other length leaves no bytes behind
        fieldValues[fieldIndex] = new byte[INT_SIZE];
        ByteBuffer.wrap(fieldValues[fieldIndex]).putInt(newValue);
    }

    /**
     * Clears a field by index.
     */
    public void clearField(int fieldIndex) throws SmPasswordMessageException {
        setStringField(fieldIndex, null);
    }

    private void checkVersion(int version) throws SmPasswordMessageException {
        if ((version > MIN_VERSION) || (version <= 0)) {
            throw new SmPasswordMessageException(messages.getString("M_PWD_MESSAGE_INVALID_VERSION")
                    + String.valueOf(version));
        }
    }

    private void checkMessageId(int msgId) throws SmPasswordMessageException {
        if (messageIds == null) {
            throw new SmPasswordMessageException(messages.getString("M_PWD_MESSAGE_INVALID_MSGID") + String.valueOf(msgId));
        }

        for (int i = 0; i < messageIds.length; i++)
            if (messageIds[i] == msgId) {
                return;
            }

        throw new SmPasswordMessageException(messages.getString("M_PWD_MESSAGE_INVALID_MSGID") + String.valueOf(msgId));
    }

    private void checkFieldIndex(int index) throws SmPasswordMessageException {
        if (index < 0 || index >= fieldCount) {
            throw new SmPasswordMessageException(messages.getString("M_PWD_MESSAGE_INVALID_FIELD")
                    + String.valueOf(index));
        }
    }
}
