package com.ca.siteminder.sdk.agentapi.config;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.resources.SmConfigMessages;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Represents a parsed local configuration file. Allows you to read/write/modify parameters
 * defined within the file. The file is formatted as name="value" pairs with optional comments
 * (lines starting with #) and blank lines.
 * 
 * The class provides shareable instances of SmConfigFile using getInstance methods and basic CRUD methods for
 * attributes, comments and blank lines. The instance keeps configuration data in memory with the ability to 
 * write the entire content to the file using an exclusive lock or to read the content from 
 * the configuration file using a shared (read) lock.
 *
 * <p>
 * Values are encrypted and decrypted through the {@link SmConfigAttribute} they belong to. When parsing,
 * a value starting with a known encryption prefix marks the attribute with that format.
 *
 * @see com.ca.siteminder.sdk.agentapi.config.SmConfigAttribute
 */
public class SmConfigFile implements SmAgentApiConstants
{
	// For logging
	private static final String CLASS_NAME = "SmConfigFile";

	private static final String MESSAGES_CLASSNAME = SmConfigMessages.getName();

	/**
	 * Loaded when the class initializes; if the bundle is missing the class fails to load and no
	 * instance can be obtained.
	 */
	private static ResourceBundle messages = ResourceBundle.getBundle(MESSAGES_CLASSNAME);

	private static final String equalsSign = "=";

	private static final String commentPrefix = "#";

	private static final String quote = "\"";
		
	/**
	 * Keys are SmConfigAttribute or Integer. An attribute maps to a String, or to a List of
	 * Strings when isEncrypted() is true. An Integer key holds a comment or blank line. Insertion
	 * order is the line order serialize writes.
	 */
	private Map attributes = Collections.synchronizedMap(new LinkedHashMap());

	/**
	 * The Integer key the next comment or blank line takes. It never falls below the entry count
	 * and only grows until removeAll, so a removed attribute never lets a new line reuse a key.
	 */
	private int nextLineKey;

	/**
	 * Keyed by absolute path and never emptied, so each instance lives as long as the JVM.
	 */
	private static Hashtable instances = new Hashtable();

	private FileChannel channel;

	private String filename;

	/**
	 * Finds an existing or creates a new instance of the SmConfigFile for specified filename.
	 * Only a single instance is created for a single absolute filename within one JVM lifetime.
	 * Since the absolute path is used as a key, symbolic links or other path variations
	 * of the same file will result in separate instances. A new instance is only created
	 * for a file that exists and is readable.
	 *
	 * @param filename Name of the file to be maintained by this SmConfigFile instance.
	 * @return The instance matching supplied filename or a newly created instance.
	 * @throws com.ca.siteminder.sdk.agentapi.config.SmConfigException if the supplied file
	 * doesn't exist or isn't readable.
	 */
	public static SmConfigFile getInstance(String filename)
		throws SmConfigException
	{
		return getInstanceChecked(filename, false);
	}
	
	/**
	 * Same as {@link #getInstance(String)}, but skips the file validation when inPrivateMode is true.
	 */
	public static SmConfigFile getInstanceChecked(String filename, boolean inPrivateMode)
			throws SmConfigException
		{
			final String methodName = "getInstance";
			// A null filename yields null rather than an exception, so callers must check the
			// result.
			if (filename == null) {
				return null;
			}
			File file = new File(filename);
			String absoluteFileName = file.getAbsolutePath();
			SmConfigFile instance;

			if (Util.isLogEnabled()) {
				Util.display(5, CLASS_NAME, methodName,
						"Obtaining SmConfigFile instance for file: "
								+ absoluteFileName);
			}

			// Lookup and creation share one lock, so concurrent callers for the same path get the
			// same instance.
			synchronized (instances) {
				instance = (SmConfigFile) instances.get(absoluteFileName);
				if (instance == null) {
					// No existence check here; a missing file surfaces only at read(), while
					// write() creates it.
					if (inPrivateMode) {
						if (Util.isLogEnabled()) {
							Util.display(
									4,
									CLASS_NAME,
									methodName,
									"Creating new SmConfigFile for file: "
											+ absoluteFileName);
						}
					} else {
						// Checked only on first creation; later calls return the cached instance
						// even if the file has since gone.
						validateConfigFile(file, absoluteFileName);
					}
					instance = new SmConfigFile(absoluteFileName);
					instances.put(absoluteFileName, instance);
				} else {
					if (Util.isLogEnabled()) {
						Util.display(5, CLASS_NAME, methodName,
								"Retrieved existing SmConfigFile for file: "
										+ absoluteFileName);
					}
				}
			}
			return instance;
		}

	/**
	 * Available only through the static instance method.
	 */
	protected SmConfigFile(String filename)
	{
		this.filename = filename;
	}

	/**
	 * Reads the entire content from the file and stores the values internally to this object.
	 * Nothing is read if any entries are already stored in memory.
	 *
	 * @throws com.ca.siteminder.sdk.agentapi.config.SmConfigException if the file cannot be 
	 * found or there are issues reading the file.
	 */
	public synchronized void read()
		throws SmConfigException
	{
		final String methodName = "read";

		// Any entry, even a hand-added comment, makes this a no-op; call removeAll() first to
		// reload from disk.
		if (attributes.size() != 0) {
			Util.display(4, CLASS_NAME, methodName, "Skipping read since attributes already read");
			return;
		}

		// Read the entire content
		ByteBuffer buffer = null;
		try {
			// Mode "r" never creates the file, so a missing file ends here as a wrapped
			// FileNotFoundException.
			openChannel("r");
		} catch (FileNotFoundException e) {
			throw new SmConfigException(e);
		}

		if (channel == null) {
			if (Util.isLogEnabled()) {
				Util.display(3, CLASS_NAME, methodName, "Failed to open a channel to configFile = " + getFilename());
			}
			throw new SmConfigException(messages.getString("M_FAILURE_OPEN_CHANNEL") + getFilename());
		}

		FileLock lock = null;
		// Get a lock, read
		try {
			// get a shared read lock
			lock = channel.lock(0, Long.MAX_VALUE, true);
			if (lock == null) {
				if (Util.isLogEnabled()) {
					Util.display(3, CLASS_NAME, methodName, "Retrieved null shared read lock to configFile = " + getFilename());
				}
				throw new SmConfigException(messages.getString("M_FAILURE_LOCK_SHARED") + getFilename());
			}
			// Sized to the file length while the lock is held, e.g. a 512-byte file gives a
			// 512-byte buffer.
			buffer = ByteBuffer.allocate((int) channel.size());
			channel.read(buffer);

		} catch (IOException ioe) {
			if (Util.isLogEnabled()) {
				Util.display(2, CLASS_NAME, methodName, "Failed to open a channel to configFile = " + getFilename());
				ioe.printStackTrace();
			}
			throw new SmConfigException(ioe);
		} finally {
			// The lock is released before the channel closes; an exception thrown here replaces
			// one already leaving the try block.
			try {
				if (lock != null) {
					lock.release();
				}
				close();
			} catch (IOException ioe1) {
				if (Util.isLogEnabled()) {
					ioe1.printStackTrace();
				}
				throw new SmConfigException(ioe1);
			}
		}
		// Parsing runs on the in-memory copy after the lock and channel are gone; UTF-8 matches
		// the encoding write() uses.
		if (buffer != null) {
			try {
				parse(new String(buffer.array(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new SmConfigException(e);
			}
		}
	}

	/**
	 * Writes the entire content of the attributes stored internally to this object to 
	 * the file.
	 *
	 * @throws com.ca.siteminder.sdk.agentapi.config.SmConfigException if the file cannot be found
	 * exclusively locked or issues while writing attributes and comments.
	 */
	public synchronized void write()
		throws SmConfigException
	{
		byte[] bytes;
		try {
			// Serializing before opening the file means an invalid entry aborts the write without
			// touching the file.
			// Under the map's lock, so a concurrent set or remove can't break serialize's iteration.
			synchronized (attributes) {
				bytes = serialize().getBytes("UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			throw new SmConfigException(e);
		}
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		try {
			// Mode "rws" creates the file if missing and pushes each write, content and metadata,
			// to storage before returning.
			openChannel("rws");
		} catch (FileNotFoundException e) {
			throw new SmConfigException(e);
		}

		if (channel == null) {
			throw new SmConfigException(messages.getString("M_FAILURE_OPEN_CHANNEL") + getFilename());
		}

		FileLock lock = null;
		// Get a lock, write
		try {
			// get an exclusive lock
			lock = channel.lock(0, Long.MAX_VALUE, false);
			if (lock == null) {
				throw new SmConfigException(messages.getString("M_FAILURE_LOCK_EXCLUSIVE") + getFilename());
			}
			// Writing from position 0 and truncating to the written count drops the tail of longer
			// old content. For example, 80 new bytes over a 120-byte file leave an 80-byte file.
			int writeSize = channel.write(buffer, 0);
			channel.truncate(writeSize);

		} catch (IOException ioe) {
			if (Util.isLogEnabled()) {
				ioe.printStackTrace();
			}
			throw new SmConfigException(ioe);
		} finally {
			try {
				if (lock != null) {
					lock.release();
				}
				close();
			} catch (IOException ioe1) {
				if (Util.isLogEnabled()) {
					ioe1.printStackTrace();
				}
				throw new SmConfigException(ioe1);
			}
		}
	}

	/**
	 * Closes the file channel if it is open.
	 *
	 * @throws com.ca.siteminder.sdk.agentapi.config.SmConfigException if closing of the file results in an error.
	 */
	public synchronized void close()
		throws SmConfigException
	{
		try {
			if (channel != null) {
				channel.close();
				// Resetting to null lets openChannel open a fresh channel, in the mode the next
				// read or write needs.
				channel = null;
			}
		} catch (IOException ioe) {
			throw new SmConfigException(ioe);
		}
	}

	public String getFilename()
	{
		return filename;
	}

	/**
	 * Removes all entries - attributes, comments and blank lines from memory.
	 */
	public void removeAll()
	{
		attributes.clear();
		nextLineKey = 0;
	}

	/**
	 * Retrieves a single String value of the attribute defined by SmConfigAttribute from memory.
	 * This method will fail with the SmConfigException when supplied with the SmConfigAttribute
	 * that has been defined as isEncrypted(true).
	 *
	 * @param attribute The method will retrieve latest value defined for attribute.
	 * @return Retrieved attribute value.
	 * @throws com.ca.siteminder.sdk.agentapi.config.SmConfigException if the supplied
	 * attribute has been defined as isEncrypted(true).
	 */
	public String getAttribute(SmConfigAttribute attribute)
		throws SmCryptoProviderException, SmConfigException
	{
		if (attribute == null) {
			return null;
		}
		// Such attributes are stored as Lists, so the String cast below would fail. The value
		// returned is the stored form, not decrypted.
		if (attribute.isEncrypted()) {
			throw new SmConfigException(messages.getString("M_NOT_SINGLEVALUE"));
		} else {
			return (String) attributes.get(attribute);
		}
	}

	/**
	 * Retrieves a single String decrypted value of the attribute defined by SmConfigAttribute
	 * from memory.
	 * This method will fail with the SmConfigException when supplied with the SmConfigAttribute
	 * that has been defined as isEncrypted(true).
	 *
	 * @param attribute The method will retrieve latest value defined for attribute.
	 * @return Retrieved attribute value.
	 * @throws com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException if an
	 * error occurred in the attempt to decrypt attribute value.
	 * @throws com.ca.siteminder.sdk.agentapi.config.SmConfigException if the supplied
	 * attribute has been defined as isEncrypted(true).
	 */
	public String getDecryptedAttribute(SmConfigAttribute attribute)
		throws SmCryptoProviderException, SmConfigException
	{
		if (attribute == null) {
			return null;
		}
		// getAttribute has already rejected attributes with isEncrypted() true, so decrypt gets
		// one stored value, or null when none is stored.
		return attribute.decrypt(getAttribute(attribute));
	}

	/**
	 * Retrieves a List representation of the attribute defined by the SmConfigAttribute
	 * containing the decrypted values (or an empty list) stored with the same attribute name.
	 * This method will fail with the SmConfigException when supplied with the SmConfigAttribute that
	 * has been defined as isEncrypted(false).
	 *
	 * @param attribute The method will retrieve latest value defined for attribute.
	 * @return A list of String values matched by attribute name.
	 * @throws com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException if an
	 * error occurred in the attempt to decrypt the attribute values.
	 * @throws com.ca.siteminder.sdk.agentapi.config.SmConfigException if the supplied
	 * attribute has been defined as isEncrypted(false).
	 */
	public List getMultiValueAttribute(SmConfigAttribute attribute)
		throws SmCryptoProviderException, SmConfigException
	{
		if (attribute == null) {
			return new ArrayList();
		}
		if (!attribute.isEncrypted()) {
			throw new SmConfigException(messages.getString("M_NOT_MULTIVALUE"));
		} else {
			// The returned list is a new decrypted copy; changing it does not alter what is
			// stored.
			List list = (List) attributes.get(attribute);
			if (list == null || list.size() == 0) {
				return new ArrayList();
			} else {
				// Only presizes the list to about 1.35 times its size, e.g. 4 values give capacity
				// 6.
				List workList = new ArrayList((int) Math.ceil(list.size() * 1.35));
				for (int i = 0; i < list.size(); i++) {
					workList.add(attribute.decrypt((String) list.get(i)));
				}
				return workList;
			}
		}
	}

	/**
	 * Sets the value of the attribute defined by SmConfigAttribute.
	 * This method will fail with the SmConfigException when supplied with the SmConfigAttribute that
	 * has been defined as isEncrypted(true).
	 *
	 * @param attribute The method will set new value for attribute.
	 * @param value The String representation of the value to be stored.
	 * @throws com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException if an
	 * error occurred in the attempt to encrypt attribute value.
	 * @throws com.ca.siteminder.sdk.agentapi.config.SmConfigException if the supplied
	 * attribute has been defined as isEncrypted(true).
	 */
	public void setAttribute(SmConfigAttribute attribute, String value)
		throws SmCryptoProviderException, SmConfigException
	{
		if (attribute == null) {
			return;
		}
		if (attribute.isEncrypted()) {
			throw new SmConfigException(messages.getString("M_NOT_SINGLEVALUE"));
		} else {
			// Stored in the form encrypt returns. getAttribute hands back that form, and
			// getDecryptedAttribute reverses it.
			String encryptedValue = attribute.encrypt(value);
			attributes.put(attribute, encryptedValue);
		}
	}

	/**
	 * This methods replaces the entire list of values of the attribute defined by SmConfigAttribute
	 * with new values represented by the supplied list.
	 * This method will fail with the SmConfigException when supplied with the SmConfigAttribute that
	 * has been defined as isEncrypted(false).
	 *
	 * @param attribute The method will set the new value List for attribute.
	 * @param values The list of String representations of the values to be stored. Supplying the
	 * null value clears the entire list of previously set values.
	 * @throws com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException if an
	 * error occurred in the attempt to encrypt an attribute value.
	 * @throws com.ca.siteminder.sdk.agentapi.config.SmConfigException if the supplied
	 * attribute has been defined as isEncrypted(false).
	 */
	public void setMultiValueAttribute(SmConfigAttribute attribute, List values)
		throws SmCryptoProviderException, SmConfigException
	{
		if (attribute == null) {
			return;
		}
		if (!attribute.isEncrypted()) {
			throw new SmConfigException(messages.getString("M_NOT_MULTIVALUE"));
		} else {
			if (values == null) {
				// A null list stores an empty List rather than removing the attribute, so
				// serialize still writes a name="" line.
				attributes.put(attribute, new ArrayList());
				return;
			}
			List workList = new ArrayList((int) Math.ceil(values.size() * 1.35));
			for (int i = 0; i < values.size(); i++) {
				workList.add(attribute.encrypt((String) values.get(i)));
			}
			attributes.put(attribute, workList);
		}
	}

	/**
	 * Removes previously stored single or multi-value attribute from memory. For a multi-value
	 * attribute, the entire set of its values is removed.
	 * 
	 * @param attribute The attribute to remove.
	 */
	public void removeAttribute(SmConfigAttribute attribute)
	{
		attributes.remove(attribute);
	}

	/**
	 * Retrieves all defined attributes with their values.
	 *
	 * @return A Map of all defined SmConfigAttribute instances to their values, single values
	 * as String objects and multiple values as List objects.
	 * @throws com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException if an
	 * error occured in the attempt to decrypt one or more attribute values.
	 * @throws com.ca.siteminder.sdk.agentapi.config.SmConfigException if an attribute value cannot be retrieved.
	 */
	public Map getAllAttributes()
		throws SmCryptoProviderException, SmConfigException
	{
		// Comments and blank lines are skipped. Multi-values come back decrypted, single values in
		// stored form. A HashMap does not keep file order.
		Map workMap = new HashMap();
		// A copy taken under the map's lock, so a concurrent set or remove can't break the iteration.
		Set keys;
		synchronized (attributes) {
			keys = new LinkedHashSet(attributes.keySet());
		}
		if (keys != null) {
			Object key;
			Object entryValue;
			for (Iterator it = keys.iterator(); it.hasNext();) {
				key = it.next();
				if (key instanceof SmConfigAttribute) {
					SmConfigAttribute attribute = (SmConfigAttribute) key;
					if (!attribute.isEncrypted()) {
						entryValue = getAttribute(attribute);
					} else {
						entryValue = getMultiValueAttribute(attribute);
					}
					workMap.put(key, entryValue);
					if (Util.isLogEnabled()) {
						Util.display(5, CLASS_NAME, "getAllAttributes", "Adding to all attributes name = " + attribute.getName() + ", value = " + entryValue);
					}
				}
			}
		}
		return workMap;
	}

	/**
	 * Returns the total number of entries stored in memory.
	 *
	 * @return The count of all attributes, comments and blank lines stored in memory. A multi-value
	 * attribute counts as a single entry.
	 */
	public int getEntryCount()
	{
		return attributes.size();
	}

	/**
	 * Adds a comment to this file. Any comments are serialized into file in the order in
	 * which you added them. The method puts a # prefix on the comment string if it doesn't already start with one.
	 *
	 * @param comment Comment to be appended after the existing entries.
	 */
	public void addComment(String comment)
	{
		if (comment == null) {
			return;
		}

		if (!comment.startsWith(commentPrefix)) {
			comment = commentPrefix + comment;
		}
		// Integer keys count entries, not lines. A multi-value attribute spread over three lines
		// is one entry, so a comment's key can be lower than its line number.
		attributes.put(takeLineKey(), comment);
	}

	/**
	 * Adds a blank line to this file. Any blank lines are serialized into file in the order in which you added them.
	 */
	public void addBlankLine()
	{
		attributes.put(takeLineKey(), "");
	}

	private Integer takeLineKey()
	{
		nextLineKey = Math.max(nextLineKey, attributes.size());
		return new Integer(nextLineKey++);
	}

	/**
	 * This method can be used to alter the content of the comment or blank line stored at the specified
	 * zero-based index. A leading "#" will be automatically added if not already appearing at the start of the line.
	 * 
	 * @param aLine The new String content of the line.
	 * @param index The index of the line whose content will be updated.
	 *
	 * @return false if there is no comment or blank line at the index, true otherwise.
	 */
	public boolean updateLine(String aLine, int index)
	{
		if (index < 0 || aLine == null) {
			return false;
		}

		// Only Integer keys are looked up, so attribute entries can never be changed here.
		Object line = attributes.get(new Integer(index));
		if (line == null) {
			return false;
		}

		// Updating a blank line with "" stores "#", turning it into a comment.
		if (!aLine.startsWith(commentPrefix)) {
			aLine = commentPrefix + aLine;
		}
		attributes.put(new Integer(index), aLine);
		return true;
	}

	/**
	 * This method can be used to set the value of sharedSecret and timestamp. The method
	 * sets the values if either is not yet stored, or if the secret differs and the timestamp
	 * is greater than the current timestamp.
	 *
	 * @param secretValue Rendered secret value ready for encryption.
	 * @param ts The timestamp as long.
	 * @return true if the value and timestamp were updated, false otherwise.
	 * @throws com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException if an
	 * error occurred in the attempt to encrypt attribute value.
	 * @throws com.ca.siteminder.sdk.agentapi.config.SmConfigException if the shared secret
	 * attributes cannot be read or set.
	 */
	public boolean setSharedSecret(String secretValue, long ts)
		throws SmCryptoProviderException, SmConfigException
	{
		if (secretValue == null) {
			return false;
		}
		// Collections.synchronizedMap locks on the map itself, so holding it keeps other threads'
		// map calls out between reading and replacing the two values.
		synchronized (attributes) {
			String storedSecret = getAttribute(SmConfigAttrDefinitions.sharedSecret);
			String storedTimeText = getAttribute(SmConfigAttrDefinitions.sharedSecretTime);
			long storedTime = 0L;
			if (storedTimeText != null) {
				try {
					storedTime = Long.parseLong(storedTimeText);
				} catch (NumberFormatException nfe) {
					storedTime = 0L;
				}
			}

			// Only set the value if there is new timestamp for the secret.
			if (storedSecret == null || storedTimeText == null || ((!storedSecret.equals(secretValue)) && ts > storedTime)) {
				setAttribute(SmConfigAttrDefinitions.sharedSecret, secretValue);
				setAttribute(SmConfigAttrDefinitions.sharedSecretTime, String.valueOf(ts));
				return true;
			} else {
				return false;
			}
		}
	}

	@Override
	protected void finalize()
		throws SmConfigException
	{
		// Instances in the static map stay reachable, so this runs only for instances never stored
		// there.
		close();
	}

	/**
	 * Opens (or reopens if previously closed) the FileChannel instance for the perusal of
	 * other methods in this class.
	 *
	 * @param mode The mode the channel should be opened in.
	 * @throws FileNotFoundException if the file specified by the filename doesn't exist.
	 */
	private void openChannel(String mode) throws FileNotFoundException
	{
		// The mode applies only when a new channel is opened; an open channel is reused whatever
		// mode it has.
		if (channel == null || !channel.isOpen()) {
			channel = new RandomAccessFile(getFilename(), mode).getChannel();
		}
	}

	private void parse(String contents)
		throws SmConfigException
	{
		final String methodName = "parse";
		// LINE_SEPARATOR is taken as a regular expression. split drops trailing empty strings, so
		// blank lines at the end are lost, while an empty file yields one blank-line entry.
		String[] lines = contents.split(LINE_SEPARATOR);

		for (int i = 0; i < lines.length; i++) {
			// Trimming strips surrounding whitespace from names, values and comments alike.
			String line = lines[i].trim();
			if (line.length() == 0) {
				addBlankLine();
			} else if (line.startsWith(commentPrefix)) {
				addComment(line);
			} else {
				int equalsIndex = line.indexOf(equalsSign);
				// Index 0 means an empty name and -1 means no equals sign. Either aborts the read,
				// leaving entries parsed so far in memory.
				if (equalsIndex <= 0) {
					if (Util.isLogEnabled()) {
						Util.display(2, CLASS_NAME, methodName, "Malformed line no name=value pair: " + line);
					}
					throw new SmConfigException(messages.getString("M_MALFORMED_LINE_EMPTY_NAME") + line);
				} else {
					// Splitting at the first equals sign lets values contain one, e.g. a="x=y"
					// gives x=y.
					String name = line.substring(0, equalsIndex).trim();
					String value = line.substring(equalsIndex + equalsSign.length()).trim();
					if (value == null || value.length() < 2 * quote.length() || !(value.startsWith(quote) && value.endsWith(quote))) {
						if (Util.isLogEnabled()) {
							Util.display(2, CLASS_NAME, methodName, "Malformed line quoted value: " + line);
						}
						throw new SmConfigException(messages.getString("M_MALFORMED_LINE_NO_QUOTES") + line);
					}

					// Remove the surrounding quotes
					value = value.substring(quote.length(), value.length() - quote.length());

					// if it starts with an encryption scheme, then remember it.
					String format = null;
					// Only the RC2 and DES3 prefixes set a format here; the prefix stays in the
					// stored value.
					if (value.startsWith(SmConfigAttrFormats.rc2Format)) {
						format = SmConfigAttrFormats.rc2Format;
					} else if (value.startsWith(SmConfigAttrFormats.des3Format)) {
						format = SmConfigAttrFormats.des3Format;
					}

					SmConfigAttribute attribute = SmConfigAttribute.getOrCreate(name, format);

					if (Util.isLogEnabled()) {
						Util.display(5, CLASS_NAME, methodName, "Adding attribute name = " + attribute.getName() + ", value = " + value);
					}
					if (!attribute.isEncrypted()) {
						// A repeated single-value name overwrites the earlier value but keeps its
						// first position.
						attributes.put(attribute, value);
					} else {
						// define a multi-value attribute list
						List workList = (List) attributes.get(attribute);
						if (workList == null) {
							workList = new ArrayList(2);
						}
						workList.add(value);
						// Values of a repeated multi-value name accumulate in file order. Putting
						// the same key again keeps its first position.
						attributes.put(attribute, workList);
					}
				}
			}
		}
		if (Util.isLogEnabled()) {
			Util.display(5, CLASS_NAME, methodName, "Parsed total lines = " + lines.length);
		}
	}

	private String serialize()
		throws SmConfigException
	{
		StringBuffer workBuffer = new StringBuffer();
		Set entries = attributes.entrySet();
		for (Iterator it = entries.iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			Object key = entry.getKey();
			// Follows insertion order, so all values of a multi-value attribute are written
			// together at its first position even if spread out in the file.
			if (key instanceof SmConfigAttribute) {
				SmConfigAttribute attribute = (SmConfigAttribute) key;
				if (!attribute.isEncrypted()) {
					// this should be a String
					appendAttribute(workBuffer, attribute.getName(), (String) entry.getValue());
				} else {
					// this should be a list of Strings
					List values = (List) entry.getValue();
					// Keeps the attribute in the file; the next read turns this line into a list
					// holding one empty string.
					if (values.size() == 0) {
						appendAttribute(workBuffer, attribute.getName(), "");
					} else {
						for (int i = 0; i < values.size(); i++) {
							appendAttribute(workBuffer, attribute.getName(), (String) values.get(i));
						}
					}
				}
			} else if (key instanceof Integer) {
				// Comments and blank lines are written exactly as stored.
				workBuffer.append((String) entry.getValue());
				workBuffer.append(LINE_SEPARATOR);
			} else {
				// Any other key type aborts serialization before the file is opened.
				throw new SmConfigException(messages.getString("M_INVALID_ATTRIBUTE"));
			}
		}
		return workBuffer.toString();
	}

	private void appendAttribute(StringBuffer workBuffer, String name, String value)
	{
		workBuffer.append(name);
		workBuffer.append(equalsSign);
		workBuffer.append(quote);
		// Written without escaping, so a value containing the line separator splits into separate
		// lines on the next read.
		workBuffer.append(value);
		workBuffer.append(quote);
		workBuffer.append(LINE_SEPARATOR);
	}

	/**
	 * Validates that the config file exists and is readable. If the config file isn't
	 * readable or doesn't exist then an SmConfigException is thrown.
	 * @param configFile the file to check
	 * @param absoluteFileName the absolute filename of the config file.  
	 * @throws SmConfigException if the file doesn't exist or isn't readable.
	 */
	private static void validateConfigFile(File configFile, String absoluteFileName)
			throws SmConfigException
	{
		final String methodName = "validateConfigFile";

		// Only existence and readability are checked; whether write() can open the file for
		// writing is not.
		if (!configFile.exists()) {
			if (Util.isLogEnabled()) {
				Util.display(2, CLASS_NAME, methodName, "File does not exist: " + absoluteFileName);
			}
			throw new SmConfigException("Could not find config file: " + absoluteFileName);
		}
		if (!configFile.canRead()) {
			if (Util.isLogEnabled()) {
				Util.display(2, CLASS_NAME, methodName, "Config file must be readable: " + absoluteFileName);
			}
			throw new SmConfigException("Config file must be readable: " + absoluteFileName);
		}
		if (Util.isLogEnabled()) {
			Util.display(5, CLASS_NAME, methodName, "Found readable config file: " + absoluteFileName);
		}
	}
}
