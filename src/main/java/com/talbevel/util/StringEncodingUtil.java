package com.talbevel.util;

import com.ca.sso.smcrypto.SmCryptoConstants;
import com.ca.sso.smcrypto.SmCryptoFacade;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Random;

/**
 * 
 * Utility to provide common functionally for string and byte manipulation like DN value escaping and unescaping.
 */
public class StringEncodingUtil {

	/**
	 * Hash code of the local host address; only its absolute value goes into the unique ids.
	 */
	private static long hostSeed;
	private static Random random;
	private final static String UTF8_ENCODING = "UTF-8";

	// Take the hash code of the local host address once, falling back to a
	// fixed value when it cannot be resolved, and create the random generator.
	static {
		try {
			hostSeed = InetAddress.getLocalHost().hashCode();
		}
		catch (Exception noHost) {
			// A fixed value keeps the seed defined when the local host cannot be resolved.
			hostSeed = 127001L;
		}
		// One generator is shared by all callers of createUniqueId.
		random = new SecureRandom();
	}

	/**
	 * Returns a string containing the call stack for the specified execption.
	 * @param t The exception containing the stack to convert.
	 * @return String containing the call stack.
	 */
	public static String stackTraceToString (Throwable t)
	{
		StringWriter writer = new StringWriter();
		// The trace is written into the StringWriter, so the returned text holds the full stack.
		t.printStackTrace(new PrintWriter(writer));
		writer.flush();
		return writer.toString();
	}

	/**
	 * Converts a byte array into a hex string.
	 * @param b The byte array to convert.
	 * @return A string in hex format.
	 */
	public static String toHexString (byte[] b)
	{
		if (b == null) { return null; }
		int bLen = b.length;

		// Two hex characters per byte, so the final length is known up front.
		StringBuffer strBuf = new StringBuffer (bLen << 1);
		String strHex;

		for (int i = 0; i < bLen; i++)
		{

			// Masking with 255 turns the signed byte into 0..255, so -1 gives "ff" rather than
			// "ffffffff".
			strHex = Integer.toHexString (255 & b[i]);

			// Single digit values are padded to keep two characters per byte; 10 gives "a",
			// written as "0a".
			if (strHex.length() == 1)
				strHex = ("0" + strHex);

			strBuf.append (strHex);

		}

		return strBuf.toString();
	}

	/**
	 * A null array is ignored; the array is overwritten in place with zeros.
	 */
	public static void clearBytes (byte[] data){
		if (null != data){
			for (int i=0; i<data.length; i++){
				data[i]=0;
			}
		}
	}

	/**
	 * A null array is ignored; the array is overwritten in place with zeros.
	 */
	public static void clearChars (char[] data){
		if (null != data){
			for (int i=0; i<data.length; i++){
				data[i]=0;
			}
		}
	}


	/**
	 * Create a unique id from two random numbers, the host seed and the
	 * current time, written in hex with an "SM" prefix.
	 *
	 * @return the unique id.
	 */
	public static String createUniqueId() {
	    StringBuffer buffer = new StringBuffer();
	    // All four parts are non-negative, so the buffer holds only decimal digits and always
	    // parses as a BigInteger.
	    buffer.append(Math.round(random.nextDouble() * Long.MAX_VALUE));
	    buffer.append(Math.abs(hostSeed));
	    buffer.append(System.currentTimeMillis());
	    buffer.append(Math.round(random.nextDouble() * Integer.MAX_VALUE));
	    // The parts are joined without separators and written in hex; for example digits
	    // "1234567890" give "SM499602d2".
	    return "SM" + new BigInteger(buffer.toString()).toString(16);
	}

	/**
	 * Replaces every "+00:00" UTC offset in the string with "Z".
	 *
	 * If a '.' stands four characters before the offset (a three digit
	 * fraction of seconds), the fraction is removed together with the offset.
	 * @param strDate The date string to convert.
	 * @return The converted string, or the input if it has no "+00:00".
	 */
	public static String replaceUtcOffsetWithZ(String strDate){
		String utcOffset = "+00:00";
		int index = strDate.indexOf(utcOffset);
		if (index == -1)
			return strDate;
		StringBuilder sb = new StringBuilder(strDate.length());
		char[] chars = strDate.toCharArray();
		int srcIndex = 0;

		while(index != -1){

			int end = index;
			// A '.' four characters back marks a three digit fraction, as in "12:30:45.123+00:00",
			// which becomes "12:30:45Z".
			int decimal = index - 4;
			if(strDate.charAt(decimal) == '.'){
				end = decimal;
			}
			sb.append(chars, srcIndex, end - srcIndex);
			sb.append('Z');
			// The next search starts after the replaced offset, so each "+00:00" is handled once.
			srcIndex = index + utcOffset.length();
			index = strDate.indexOf(utcOffset, srcIndex);
		}
		// Copy whatever follows the last offset.
		sb.append(chars, srcIndex, strDate.length() - srcIndex);
		return sb.toString();
	}

    /**
     * Trim the string to start with a '<' and end with a '>'
     *
     * @param xml The string to trim.
     * @return The trimmed string.
     */
    public static String trimToAngleBrackets(String xml)
    {
    	String trimmedXml = xml;

    	// Look for the first '<'
    	int i = trimmedXml.indexOf("<");
    	// Without a '<' the start of the string is kept.
    	if (i!= -1)
    		trimmedXml = trimmedXml.substring(i);

    	// Look for the last '>'
    	i = trimmedXml.lastIndexOf(">");
    	// The search runs on the already trimmed string, so a '>' found lies after the first '<';
    	// "  <a/> x" gives "<a/>".
    	if (i!=-1)
    		trimmedXml = trimmedXml.substring(0, i+1);

    	return trimmedXml;
    }

    /**
     * Given a DN attribute value return the value escaped if necessary.
     * <p>
     * The behavior of this method for various special cases:
     * <ul>
     * <li>empty values return an empty value</li>
     * <li>null values return an empty value</li>
     * <li>characters 0x00-0x1F are written as a backslash followed by the decimal values of c / 16 and c % 16</li>
     * <li>the characters " + , ; &lt; &gt; \ are escaped with a backslash</li>
     * <li>trailing spaces are escaped as \20</li>
     * <li>a leading '#' is escaped with a backslash</li>
     * <li>if escaping fails the value is returned unchanged</li>
     * </ul>
     *
     * @param dnValueUnescaped The DN attribute value to escape.
     * @return The escaped value.
     */
    public static String escapeDnValue(String dnValueUnescaped)
    {
    	// An empty or null value is returned as an empty string
    	String dnValue = (dnValueUnescaped != null) ? dnValueUnescaped : "";
        if (dnValue.equals(""))
            return "";
        try
        {
            StringBuffer sb = new StringBuffer();

            // The escaped string which will get modified and returned to
            // the caller
            String sValueEscaped;

            // iterate through the characters of the string to locate
            // any which need special handling

            StringReader in = new StringReader(dnValue);
            int c;
            char ch;    // the character to inspect

            while ((c = in.read()) > -1)
            {
                ch = (char) c;
                // Control characters become a backslash and two hex digits, so 9 is written
                // as "\09" and 31 as "\1F".
                if (0 <= c && c <= 31)  // unprintable character
                {
                    sb.append('\\');
                    sb.append(c / 16).append(Integer.toHexString(c % 16).toUpperCase());
                }
                else
                {
                    // Only these special characters get a plain backslash; all others, including
                    // '#', are copied here.
                    switch (ch)
                    {
                        case ';':   // ASCII  59, 3B
                        case '<':   // ASCII  60, 3C
                        case '>':   // ASCII  62, 3E
                        case ',':   // ASCII  44, 2C
                        case '+':   // ASCII  43, 2B
                        case '\"':  // ASCII  34, 22
                        case '\\':  // ASCII  92, 5C
                            sb.append('\\');
                            sb.append(ch);
                            break;

                        default:
                            sb.append(ch);
                            break;
                    }
                }
            }

            // escape the trailing spaces
            sValueEscaped = sb.toString();
            // After the first pass no characters below space remain, so trim only strips spaces.
            String sTrimmed = sValueEscaped.trim();
            int iStringLen = sValueEscaped.length();
            int iTrimmedLen = sTrimmed.length();
            // iFirstIndex is the end of the non-space content; an all-space value gives the full
            // length and is not escaped further.
            int iFirstIndex = (iTrimmedLen != 0)
                ? iTrimmedLen + sValueEscaped.indexOf(sTrimmed)
                : iStringLen;
            int iFinalIndex = iFirstIndex;
            sb = new StringBuffer();
            // Entered only when trailing spaces exist; "ab  " has content ending at 2 of length 4.
            if (iStringLen > iFinalIndex)
            {
                char[] chars = sValueEscaped.toCharArray();
                int lastClosing = iFirstIndex;

                // walk back over the trailing spaces; a space preceded by an
                // escaped backslash takes that backslash pair into the range
                iFinalIndex = iStringLen - 1;
                for (int i = iFinalIndex; i >= 0; i--)
                {
                    char chEscaped = chars[i];
                    if (chEscaped != ' ')
                        break;
                    lastClosing = i;
                    if ((chars[i - 1]) == '\\')
                    {
                        if ((chars[i - 2]) != '\\')
                            break;
                        lastClosing = i - 2;
                        i-=2;
                    }
                }
                iFinalIndex = lastClosing;

                //  copy the value, escaping the spaces from the start of the
                //  trailing range onwards
                for (int i = 0; i < iStringLen; i++)
                {
                    char chEscaped = chars[i];
                    // Characters before the trailing range are copied unchanged.
                    if (i < iFinalIndex)
                    {
                        sb.append(chEscaped);
                        continue;
                    }
                    if (chEscaped != '\\')
                    {
                        // A space in the trailing range becomes \20, so "ab  " ends up as
                        // "ab\20\20".
                        if (chEscaped == ' ')
                            sb.append("\\20");
                        else
                            sb.append(chEscaped);
                    }
                    else
                    {
                        if (i + 1 < iStringLen)
                        {
                            char chNext = chars[i + 1];
                            if (chNext == '\\')
                            {
                                if (i + 2 < iStringLen)
                                {
                                    char chNextAfter = chars[i + 2];
                                    if (chNextAfter == ' ')
                                    {
                                        sb.append(chEscaped).append(chNext).append("\\20");
                                        i += 2;
                                    }
                                    else
                                    {
                                        sb.append(chEscaped).append(chNext);
                                    }
                                }
                                else
                                {
                                    sb.append(chEscaped).append(chNext);
                                }
                                continue;
                            }
                        }
                        sb.append(chEscaped);
                    }
                }
                sValueEscaped = sb.toString();
            }
            dnValue = sValueEscaped;
        }
        catch (Throwable someIO)
        {
            // dnValue is only reassigned after both passes succeed, so a failure returns the input
            // unchanged.
            return dnValue;
        }

        // prevent '#' not followed by an octet on first char of value.
        if (dnValue.startsWith("#")) {
        	// Checked after escaping, since the first pass never escapes '#' and the trailing pass
        	// never changes the start.
        	dnValue = '\\' + dnValue;
        }

        return dnValue;
    }

    /**
     * This method will unescape a DN value that has been escaped using the above
     * escapeDNValue method.<BR>
     * @param dnValue The value of the DN that we need to unescape.
     * @return The unescaped value of the DN.
     */
    public static String unescapeDnValue(String dnValue) {
        // Null and empty values both give an empty string.
        if (dnValue == null || dnValue.equals(""))
            return "";
        try {
            StringBuffer sb = new StringBuffer();
            StringReader in = new StringReader(dnValue);
            int c = 0;
            final int zero = (int)'0';
            final int backslash = (int)'\\';
            final int nine = 57;        //(int)'9';
            final int upperA = 65;      //(int)'A';
            final int lowerA = 97;      //(int)'a';

            // an escaped '#' is only unescaped when it is the first character
            boolean onFirstChar = true;
            int  next;
            char nextChar;
            int  hexDigit;
            char hexChar;
            while ((c = in.read()) > -1) {
                switch (c) {
                    case backslash:
                        // A backslash at the very end of the value is consumed and nothing is
                        // written for it.
                        if ((next=in.read()) > -1) {
                            switch (nextChar = (char)next) {
                                case '\"':
                                case '+':
                                case ',':
                                case ';':
                                case '\\':
                                case '<':
                                case '>':
                                    sb.append(nextChar);
                                    break;
                                case '#':
                                    if (onFirstChar)
                                        sb.append(nextChar);
                                    else
                                        sb.append((char)c).append(nextChar);
                                    break;
                                case '1': // escaped byte : might be \0F or \1F
                                case '0':
                                    if ((hexDigit=in.read()) > -1) {
                                        hexChar=(char)hexDigit;
                                        // Only 0-9, A-F and a-f count as hex digits; with a
                                        // leading '0', "\0A" gives the character 10.
                                        if (((hexChar>=zero) && (hexChar<=nine)) ||
                                            ((hexChar>=upperA) && (hexChar<=(upperA+5))) ||
                                            ((hexChar>=lowerA) && (hexChar<=(lowerA+5)))) {
                                            // convert the hex digit to its value
                                            if ((hexChar>=zero) && (hexChar<=nine))
                                                hexDigit -= zero;
                                            if ((hexChar>=upperA) && (hexChar<=upperA+5))
                                                hexDigit -= upperA-10;
                                            if ((hexChar>=lowerA) && (hexChar<=lowerA+5))
                                                hexDigit -= lowerA-10;
                                            int value = ((next - zero)*16);
                                            sb.append((char)(value + hexDigit));
                                            break;
                                        }
                                    }
                                    // no hex digit follows, write out the escape and the character read after it
                                    sb.append((char)c).append(nextChar);
                                    if (hexDigit > -1)
                                        sb.append((char)hexDigit);
                                    break;
                                // "\20" gives a space; any other character after "\2" is written
                                // back together with the escape.
                                case '2':
                                    if ((hexDigit=in.read()) > -1) {
                                        switch (hexChar = (char)hexDigit) {
                                            case '0':
                                                sb.append(" ");
                                                break;
                                            default:
                                                // write out the escape and continue
                                                sb.append((char)c).append(nextChar).append(hexChar);
                                                break;
                                        }
                                    }
                                    break;
                                // Unknown escapes are kept as written, backslash included.
                                default:
                                    // write out the escape and continue
                                    sb.append((char)c).append(nextChar);
                                    break;
                            }
                        }
                        break;
                    default:
                        sb.append((char)c);
                        break;
               }
               // Cleared after the first character or escape sequence, so a later "\#" keeps its
               // backslash.
               onFirstChar = false;
            }
            dnValue = sb.toString();
        } catch (Throwable ignored) {
        }
        // On failure dnValue was never reassigned, so the input is returned unchanged.
        return dnValue;
    }

    /**
     * Each pair of hex digits gives one byte, so "0aff" gives 0x0A and 0xFF; with an odd length
     * the last digit is ignored and a non-hex digit throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hex)
    {
		byte[] bytes = new byte[hex.length()/2];
		byte high;
		byte low;

		for ( int i=0;i<hex.length()/2;i++ )
		{
			high = Byte.parseByte(hex.substring(i*2,(i*2)+1),16);
			low = Byte.parseByte(hex.substring((2*i)+1,(2*i)+2),16);
			// Each digit is 0..15, so the high nibble shifted by 4 and or-ed with the low one fits
			// in one byte.
			bytes[i] = (byte) ( low | (high<<4) );
		}

		return bytes;
    }

    /**
	 * Given a search string this routine finds the substring which
	 * is bounded by a prefix and a postfix.
	 *
	 * If a substring is found, then it is returned back, else an
	 * empty string is returned.
	 *
	 * If no prefix is given, the substring starts at the start offset.
	 *
	 * If no postfix is given or it cannot be found, the substring
	 * ends at the end of the target string.
	 *
	 * @param targetString Target string to be searched.
	 * @param prefix The prefix of the substring being extracted
	 * @param postfix The suffix of the substring being extracted
	 * @param startOfSearch The offset to start looking for things
	 * @return The substring found, or an empty string.
	 */
	public static String substringBetween (	final String targetString,
											final String prefix,
											final String postfix,
											int startOfSearch)
	{

		String retString = "";

		// Do some reasonable boundary checking
		if (targetString == null || startOfSearch >= targetString.length())
			return retString;


		int startPrefix = -1;	// start of prefix (if found)

		// if a prefix is present, then look for it in the target string,
		// otherwise the substring starts at the start offset
		if (prefix != null && prefix.length() > 0)
		{
			startPrefix = targetString.indexOf(prefix, startOfSearch);
			if (startPrefix < 0)
				return retString;
		}
		else
			startPrefix = startOfSearch;

		// For target "a=[x]", prefix "[" and postfix "]" from 0, the prefix is at 2, so the
		// substring starts at 3 and ends at 4, giving "x".
		int substringStart = startPrefix + ((prefix != null) ? prefix.length() : 0);
		if (substringStart < startOfSearch || substringStart >= targetString.length())
			return retString;

		int	substringEnd = -1;		// start of suffix

		// if a postfix is provided, look for it in the target string
		// after the start of the substring
		if (postfix != null && postfix.length() != 0)
		{
			// The postfix is searched only after the prefix, so an earlier postfix is never used.
			substringEnd = targetString.indexOf(postfix, substringStart);

			// if the postfix wasn't found, then the substring
			// is the rest of the entire string
			if (substringEnd < 0)
				substringEnd = targetString.length();
		}
		else
			substringEnd = targetString.length();

		// only a non-empty range gives a substring
		if (substringEnd > substringStart)
			retString = targetString.substring(substringStart, substringEnd);

		return retString;
	}

	/**
	 * Given a string returns true if the string contains any of
	 * the specified characters, after optionally base64 decoding and
	 * URL decoding (three times) the passed string.
	 * Returns true as well if decoding fails.
	 *
	 * @param unsafe The characters to look for.
	 * @param rawInput The string to check.
	 * @param isBase64Encoded Whether the string is base64 encoded.
	 * @param isEncoded Whether the string is URL encoded.
	 * @return true if any of the characters is found or decoding fails.
	 */
	public static boolean containsAnyOf(char[] unsafe,
			String rawInput,
			boolean isBase64Encoded,
			boolean isEncoded)	{

		boolean rc = false;
		// if there is no input or the unsafe value isn't set, then
		// they can't be present
		if (rawInput != null
				&& rawInput.length() != 0
				&& unsafe != null
				&& unsafe.length > 0)	{

			String decoded = rawInput;
			try{
				// if needed decode
				if (isBase64Encoded){
					byte[] base64Decode = SmCryptoFacade.base64Decode(SmCryptoConstants.SmBase64EnocdeMethod.BASE64, decoded.getBytes(UTF8_ENCODING));
					// The decoded text is trimmed before the search.
					decoded = new String(base64Decode, UTF8_ENCODING).trim();
				}
				if (isEncoded) {
					// Three passes undo nested encoding: "%25253C" becomes "%253C", then "%3C",
					// then "<".
					for (int i=0; i<3; i++) {
						decoded = URLDecoder.decode(decoded, UTF8_ENCODING);
					}
				}
			}
			catch(Exception ex){
				// Input that cannot be decoded is reported as containing the characters.
				return true;
			}


			for (int i=0; i < unsafe.length; i++){
				if (decoded.indexOf(unsafe[i]) != -1)
					return true;
			}
        }
		return rc;
	}

}
