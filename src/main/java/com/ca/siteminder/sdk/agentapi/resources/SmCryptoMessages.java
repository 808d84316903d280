/*
 * Supplies English texts for cryptographic failures and for errors met while reading or writing
 * password messages, as a ListResourceBundle keyed by the names in the table below.
 */
package com.ca.siteminder.sdk.agentapi.resources;

import java.util.ListResourceBundle;

public class SmCryptoMessages extends ListResourceBundle {

    /**
     * Returns this class's fully qualified name as a literal, which must match the class's actual
     * package and name for ResourceBundle.getBundle to find it.
     */
    public static String getName() {
        return "com.ca.siteminder.sdk.agentapi.resources.SmCryptoMessages";
    }

    @Override
    public Object[][] getContents() {
        return messageTable;
    }

    /**
     * M_SMCRYPTO_DIGEST_MISMATCH and M_PWD_MESSAGE_DIGEST_MISMATCH share the text "Digest
     * mismatch.", so only the key tells which check failed; texts ending in ": ", such as the
     * provider, version or field code ones, expect the offending value appended.
     */
    static final Object[][] messageTable = {
            {"M_SMCRYPTO_UNSUPPORTED_PROVIDER", "Unsupported SmCrypto provider: "},
            {"M_SMCRYPTO_DIGEST_MISMATCH", "Digest mismatch."},
            {"M_SMCRYPTO_INVALID_ENCRYPTION_KEY", "Invalid encryption key."},
            {"M_SMCRYPTO_INVALID_DECRYPTION_KEY", "Invalid decryption key."},
            {"M_SMCRYPTO_INVALID_KEY_ALGORITHM", "The key algorithm doesn't match: "},
            {"M_SMCRYPTO_INVALID_INIT_VECTOR", "Invalid init vector: "},
            {"M_SMCRYPTO_INVALID_KEY_STRENGTH", "The key strength is too low: "},
            {"M_SMCRYPTO_INVALID_INPUT", "Invalid input."},
            {"M_INIT_SESSION_ERROR", "Unable to initiate session."},
            {"M_PWD_MESSAGE_TOO_SHORT", "The password message is too short."},
            {"M_PWD_MESSAGE_DIGEST_MISMATCH", "Digest mismatch."},
            {"M_PWD_MESSAGE_INVALID_VERSION", "Invalid version: "},
            {"M_PWD_MESSAGE_INVALID_MSGID", "Invalid password message ID: "},
            {"M_PWD_MESSAGE_INVALID_LENGTH", "Invalid message length: "},
            {"M_PWD_MESSAGE_INVALID_FIELDNUM", "Invalid number of password fields: "},
            {"M_PWD_MESSAGE_INVALID_FIELD", "Invalid field code: "},
            {"M_PWD_MESSAGE_INVALID_FIELD_SIZE", "Invalid field size: "},
            {"M_PWD_MESSAGE_INTEGER_READ_ERROR", "Error reading an integer from a byte array."},
            {"M_PWD_MESSAGE_INTEGER_WRITE_ERROR", "Error writing an integer to a byte array."},
            {"M_PWD_MESSAGE_FIELDS_INIT_ERROR", "Error initializing password fields."},
            {"M_PWD_MESSAGE_MSGIDS_INIT_ERROR", "Error initializing password message IDs."}
    };
}
