package com.talbevel.util;

import com.ca.sso.smcrypto.ISmDigest;
import com.ca.sso.smcrypto.SmCryptoConstants;
import com.ca.sso.smcrypto.SmCryptoFacade;
import com.ca.sso.smcrypto.util.DataItem;
import com.ca.sso.smcrypto.util.Utils;

import java.util.Arrays;

/**
 * Class CryptoKeyDerivation derives symmetric key material in counter mode:
 * a four-byte counter, the base key, a two-byte purpose code and up to three
 * optional extra inputs are digested with SHA-256, once per output block.
 *
 * <p>The key sizes are given in bytes.</p>
 */
public class CryptoKeyDerivation {

   /**
    * Fixes the length of session keys for all keyed operations
    */
   public static final int SESSION_KEY_SIZE = 48;

   /**
    * Each purpose code goes into the digest, so one base key yields unrelated keys for different
    * purposes. The name is used only by toString and is not digested. Changing a code changes
    * every key derived for that purpose.
    */
   public static class KeyPurpose  {
      private final String m_name;
      private final int code;
      private KeyPurpose(final String name, final int code) {
         m_name=name;
         this.code=code;
      }
      public int getCode() {
         return code;
      }
      @Override
      public String toString() {
         return m_name;
      }
      /**
       * Codes run from 0x0000 to 0x000E with no repeats. A new purpose needs an unused code, or it
       * derives the same keys as the purpose that already has it.
       */
      public static final KeyPurpose ANY           = new KeyPurpose("any",           0x0000);
      public static final KeyPurpose COPY          = new KeyPurpose("copy",          0x0001);
      public static final KeyPurpose LEGACY_MD5    = new KeyPurpose("legacy_MD5",    0x0002);
      public static final KeyPurpose LEGACY_SHA1   = new KeyPurpose("legacy_SHA1",   0x0003);
      public static final KeyPurpose GENERAL       = new KeyPurpose("general",       0x0004);
      public static final KeyPurpose AGENT_API     = new KeyPurpose("AgentAPI",      0x0005);
      public static final KeyPurpose AGENT_HOST_KEY= new KeyPurpose("AgentHostKey",  0x0006);
      public static final KeyPurpose AGENT_KEYS    = new KeyPurpose("AgentKeys",     0x0007);
      public static final KeyPurpose EXPANSION     = new KeyPurpose("expansion",     0x0008);
      public static final KeyPurpose FRAMEWORK_AGENT=new KeyPurpose("FrameworkAgent",0X0009);
      public static final KeyPurpose KEY_STORE     = new KeyPurpose("KeyStore",      0X000A);
      public static final KeyPurpose POLICY_STORE  = new KeyPurpose("PolicyStore",   0X000B);
      public static final KeyPurpose FOR_TEA       = new KeyPurpose("forTEA",        0X000C);
      public static final KeyPurpose FOR_TLI_AES   = new KeyPurpose("for TliAes",    0X000D);
      public static final KeyPurpose XPS_EXPORT    = new KeyPurpose("XpsExport",     0X000E);
   }

   /**
    * Function deriveKey
    *
    * implement key derivation function, with the following calling sequence.
    *
    * @param   purpose One member of the KeyPurpose enumeration
    * @param   keyOutputSize the number of desired bytes of key material
    * @param   baseKey the starting key material
    * @param   baseKeySize the number of relevant bytes in baseKey
    * @param   info1 (optional) information usable in the KDF
    * @param   info1Size (optional) number of bytes of info1
    * @param   info2 (optional) information usable in the KDF
    * @param   info2Size (optional) number of bytes of info2
    * @param   info3 (optional) information usable in the KDF
    * @param   info3Size (optional) number of bytes of info3
    * @return  the derived key, or an empty array on failure
    */
   public static byte[] deriveKey(final KeyPurpose purpose,
                                  final int keyOutputSize,
                                  final byte[] baseKey,
                                  final int baseKeySize,
                                  final byte[] info1,
                                  final int info1Size,
                                  final byte[] info2,
                                  final int info2Size,
                                  final byte[] info3,
                                  final int info3Size
                                 ) {
      // sanity checks
      if ( keyOutputSize <= 0 ||
           baseKeySize <= 0 ||
           null == baseKey || baseKey.length < baseKeySize ||
           ( KeyPurpose.FOR_TLI_AES == purpose && baseKeySize < 4 ) ) {
         // Every failure returns an empty array, never null. FOR_TLI_AES also requires at least 4
         // base-key bytes.
         return new byte[ 0 ];
      }
      // setting up
      byte[] key = new byte[ keyOutputSize ];
      byte[] partialKey = null;
      try {
         // Seven slots hold the counter, base key, purpose code and up to three info items; slots
         // for skipped infos stay null.
         DataItem[] inputData = new DataItem[7];

         int inputIx = 0;
         // the four counter bytes, shared with inputData[0]
         int counterCount = 1;
         byte[] counterBytes = new byte[] { 0x00, 0x00, 0x00, 0x00 };
         // The counter is big-endian: round 1 gives 00 00 00 01.
         counterBytes[0] = (byte) ( ( counterCount >>> 24 ) & 0xFF );
         counterBytes[1] = (byte) ( ( counterCount >>> 16 ) & 0xFF );
         counterBytes[2] = (byte) ( ( counterCount >>> 8 ) & 0xFF );
         counterBytes[3] = (byte) ( counterCount & 0xFF );
         inputData[inputIx++] = new DataItem(counterBytes, 0, counterBytes.length );

         inputData[inputIx++] = new DataItem( baseKey, 0, baseKeySize );
         // but a couple of bytes to encode the purpose code
         byte[] codeBytes = new byte[ 0x0002 ];
         // The purpose code is written low byte first: FOR_TLI_AES (0x000D) gives 0D 00.
         codeBytes[ 0 ] = (byte) ( purpose.getCode() & 0xFF );
         codeBytes[ 1 ] = (byte) ( ( purpose.getCode() >>> 8 ) & 0xFF );
         inputData[ inputIx++ ] = new DataItem( codeBytes, 0, codeBytes.length );

         // ignore undersized blocks of info material
         if ( null != info1 && 0 < info1Size && info1.length >= info1Size ) {
            inputData[ inputIx++ ] = new DataItem( info1, 0, info1Size );
         }
         if ( null != info2 && 0 < info2Size && info2.length >= info2Size ) {
            inputData[ inputIx++ ] = new DataItem( info2, 0, info2Size );
         }
         if ( null != info3 && 0 < info3Size && info3.length >= info3Size ) {
            inputData[ inputIx++ ] = new DataItem( info3, 0, info3Size );
         }
         // calculate size metrics and prepare to generate the key
         int digestSize = SmCryptoConstants.SmDigestAlgo.SHA256.getDigestLength();
         // SHA-256 gives 32 bytes. A 70-byte key needs 2 full rounds plus 6 bytes; 48
         // (SESSION_KEY_SIZE) needs one round plus 16; 16 needs no full round.
         int iterations = keyOutputSize / digestSize;   // number of rounds of H digesting
         int finalChunkSize = keyOutputSize - ( digestSize * iterations );

         int invokeCount = 0;
         int keyOffset = 0;
         ISmDigest smDigester = SmCryptoFacade.getSmDigestInstance( SmCryptoConstants.SmDigestAlgo.SHA256 );
         while ( invokeCount < iterations ) {
            // Each round digests the whole input list directly into key at keyOffset.
            int diglen = smDigester.getMultiDigest( inputData, key, keyOffset );
            // A non-positive length means the digest failed; the partly filled key is zeroized
            // before returning.
            if ( diglen <= 0 ) {
               Utils.zeroizeSensitiveData( key );
               key = null;
               return new byte[ 0 ];
            }
            keyOffset += diglen;
            // increment the counter bytes held by inputData[0]
            counterCount++;
            counterBytes[0] = (byte) ( ( counterCount >>> 24 ) & 0xFF );
            counterBytes[1] = (byte) ( ( counterCount >>> 16 ) & 0xFF );
            counterBytes[2] = (byte) ( ( counterCount >>> 8 ) & 0xFF );
            counterBytes[3] = (byte) ( counterCount & 0xFF );
            ++invokeCount;
         }
         // the remaining bytes come from one more digest, truncated
         if ( finalChunkSize > 0 ) {
            partialKey = new byte[ digestSize ];
            int diglen = smDigester.getMultiDigest( inputData, partialKey, 0 );
            // finalChunkSize is 1 to 31 here, so a full 32-byte digest always passes; only its
            // first finalChunkSize bytes are kept.
            if ( diglen > finalChunkSize  ) {
               System.arraycopy( partialKey, 0, key, keyOffset, finalChunkSize );
            }
            else {
               // fail by zeroizing the partially-provisioned key.
               Utils.zeroizeSensitiveData( key );
               key = new byte[ 0 ];
            }
            // The spare digest bytes are zeroized whether or not they were used.
            Utils.zeroizeSensitiveData( partialKey );
            partialKey = null;
         }
      }
      // any failure yields an empty key
      catch ( Throwable t ) {
         // Catches Throwable so that no error escapes; whatever was already written to key is
         // zeroized first.
         Utils.zeroizeSensitiveData( key );
         Utils.zeroizeSensitiveData( partialKey );
         key = new byte[ 0 ];
      }
      return key;
   }

   /**
    * Function deriveKey
    *
    * implement the simplest case for the key derivation function
    *
    * @param   purpose One member of the KeyPurpose enumeration
    * @param   keyOutputSize the number of desired bytes of key material
    * @param   baseKey the starting key material
    * @param   baseKeySize the number of relevant bytes in baseKey
    */
   public static byte[] deriveKey(final KeyPurpose purpose,
                                  final int keyOutputSize,
                                  final byte[] baseKey,
                                  final int baseKeySize
                                 ) {
      // Same as the full form with every info item absent.
      return deriveKey( purpose, keyOutputSize, baseKey, baseKeySize, null, 0, null, 0, null, 0 );
   }

   /**
    * Writes the hex form of item to standard output.
    */
   private static void printLabeledHex( final String label, final byte[] item ) {
      System.out.println( label + " had " + Utils.toHexString( item ) );
   }
   
   /**
    * Method runSelfTest
    *
    * Implements self-diagnostic test method
    *
    */
   public static void runSelfTest() {
      // Checks three fixed vectors and prints a pass or mismatch line for each. Any change to the
      // input order, the counter or purpose encoding, or the digest breaks all three. Exceptions
      // are printed, not rethrown.
      try {
         // basic case
         byte [] secretBytes =
            new byte [] { 0x73, 0x65, 0x63, 0x72, 0x65, 0x74, 0x20, 0x73, 0x65, 0x65, 0x64 };
         // A 10-byte key needs no full round, only one digest truncated to 10 bytes.
         byte[] expectedBasicKey =  // 10-byte key
            new byte [] { -0x3F, 0x3C, -0x5E, 0x6B, -0x42, 0x3F, -0x2A, -0x15, 0x2D, 0x37 };
         byte[] derivedKey = deriveKey( KeyPurpose.EXPANSION,
                                        expectedBasicKey.length,
                                        secretBytes, secretBytes.length );
         if ( null == derivedKey ) {
            System.out.println( "  could not derive basic key." );
         }
         else if ( ! Arrays.equals( expectedBasicKey, derivedKey ) ) {
            System.out.println( "  basic key derivation result not as expected:" );
            printLabeledHex( "basic key", derivedKey );
            printLabeledHex( " expected", expectedBasicKey );
         }
         else {
            System.out.println( "  basic key derivation test passed." );
         }
         // long key test case.
         byte[] info_1 =
            new byte[] { 0x63, 0x6F, 0x6E, 0x74, 0x72, 0x69, 0x62, 0x41 };
         byte[] info_2 =
            new byte[] { 0x63, 0x6F, 0x6E, 0x74, 0x72, 0x69, 0x62, 0x42 };
         byte[] info_3 =
            new byte[] { 0x6F, 0x74, 0x68, 0x65, 0x72 };
         // A 70-byte key with all three info items: two full rounds and 6 bytes of a third.
         byte[] expectedBigKey =   // 70-byte key
            new byte[] { 0x07, -0x15, 0x02, 0x44, 0x4F, -0x24, 0x33, 0x7B, -0x30, 0x21,
                         0x26, 0x7F, 0x47, -0x23, 0x56, -0x4E, -0x35, -0x23, 0x3D, 0x33,
                         -0x1A, 0x47, 0x36, 0x7C, -0x67, -0x6D, 0x3D, 0x3D, -0x44, -0x1D,
                         -0x7A, 0x48, 0x72, 0x0B, -0x7C, -0x61, -0x4A, -0x2A, -0x69, 0x2E,
                         0x06, -0x33, 0x14, 0x53, 0x6D, 0x62, -0x11, 0x1F, 0x5A, 0x1E,
                         0x28, -0x72, 0x78, 0x4C, 0x2C, 0x22, -0x5C, -0x0D, 0x7C, 0x10,
                         -0x57, 0x4E, 0x77, -0x14, 0x64, 0x4B, 0x63, 0x15, 0x17, -0x79
                       };
         derivedKey = deriveKey( KeyPurpose.FOR_TLI_AES,
                                 expectedBigKey.length,
                                 secretBytes, secretBytes.length,
                                 info_1, info_1.length, info_2, info_2.length, info_3, info_3.length
                               );
         if ( null == derivedKey ) {
            System.out.println( "  could not derive long key." );
         }
         else if ( ! Arrays.equals( expectedBigKey, derivedKey ) ) {
            System.out.println( "  long key derivation result not as expected:" );
            printLabeledHex( "long key", derivedKey );
            printLabeledHex( "expected", expectedBigKey );
         }
         else {
            System.out.println( "  long key derivation test passed." );
         }

         byte[] interopSecretBytes =
            new byte[] { 0x00, 0x48, 0x21, 0x73, 0x3F, 0x41, 0x5A, 0x3A };
         byte[] firstInteropIV = new byte[] { -0x0F, -0x6F, -0x41, 0x17, 0x11, 0x7B, 0x39, -0x71,
                                              0x3B, 0x2A, 0x3B, 0x54, -0x4C, 0x67, 0x4B, -0x28 };
         byte[] secondInteropIV = new byte[] { -0x03, -0x5F, -0x45, 0x54, 0x49, 0x70, -0x5A, 0x6C,
                                               -0x24, -0x12, 0x1D, -0x34, 0x4C, -0x80, -0x67, 0x4F };
         // A 16-byte key with two info items and info3 absent.
         byte[] expectedInteropKey =  // 16-byte key
            new byte[] { 0x37, -0x42, 0x76, 0x01, 0x65, 0x38, -0x7B, 0x00, -0x36, 0x6B, 0x3C, -0x3B, 0x4E, -0x7F, 0x44, -0x18 };
         // test against an interoperability example
         derivedKey = deriveKey( KeyPurpose.FOR_TLI_AES,
                                 expectedInteropKey.length,
                                 interopSecretBytes, interopSecretBytes.length,
                                 firstInteropIV, firstInteropIV.length, secondInteropIV, secondInteropIV.length, null,  0
                               );
         if ( null == derivedKey ) {
            System.out.println( "  could not derive interop key." );
         }
         else if ( ! Arrays.equals( expectedInteropKey, derivedKey ) ) {
            System.out.println( "  interop key derivation result not as expected:" );
            printLabeledHex( "interop key", derivedKey );
            printLabeledHex( " expected", expectedInteropKey );
         }
         else {
            System.out.println( "  interop key derivation test passed." );
         }

      }
      catch ( Throwable t ) {
         t.printStackTrace();
      }
   }
}
