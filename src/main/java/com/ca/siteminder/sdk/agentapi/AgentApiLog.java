package com.ca.siteminder.sdk.agentapi;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * This class provides methods for logging information, warnings, and errors
 * to the console. Nothing is written unless debugging is enabled.
 */
public class AgentApiLog implements BufferLimits{
    /**
     * This value is used as given and does not match the name of this class.
     */
    public final static String CLASS_NAME = "UtilLog";

    /**
     * One formatter is shared by every write call, which uses it while holding its lock, since
     * SimpleDateFormat is not thread-safe. Its pattern gives hours, minutes, seconds and
     * milliseconds, for example 14:03:07.042.
     */
    protected final static SimpleDateFormat dateFormat =
    new SimpleDateFormat("HH:mm:ss.SSS");
    /**
     * System property used to switch on debugging
     */
    public final static String DEBUG_ENABLE_PROPERTY =
        "com.ca.siteminder.sdk.agentapi.enableDebug";

    /**
     *  Most severe fatal condition
     */
    public final static int LOG_LEVEL_FATAL    = 1;
    /**
     * Critical or non-fatal error conditions:
     */
    public final static int LOG_LEVEL_ERROR    = 2;
    /**
     * Suspect conditions such as deprecation
     */
    public final static int LOG_LEVEL_WARNING  = 3;
    /**
     * Interesting runtime events (default logging or startup level)
     */
    public final static int LOG_LEVEL_INFO     = 4;
    /**
     * Detailed info useful for debugging
     */
    public final static int LOG_LEVEL_TRACE    = 5;

    public final static String FATAL_LOG_KEY   = "SMFATAL: ";
    public final static String WARNING_LOG_KEY = "SMWARNING: ";
    public final static String ERROR_LOG_KEY   = "SMERROR: ";
    public final static String INFO_LOG_KEY    = "SMINFO: ";
    public final static String TRACE_LOG_KEY   = "SMTRACE: ";

    public final static String LOG_PARTS_SEPARATOR = ", ";
    
    /**
     * This is read once, when the class loads. It is true only if the system property equals
     * "true", ignoring case, so setting the property later has no effect.
     */
    protected static boolean debugEnabled = 
            Boolean.getBoolean(DEBUG_ENABLE_PROPERTY);
    /**
     * SM AgentAPI build properties file, stored in classpath
     */
    protected static final String buildPropertiesPath = 
        "/smagentapibuild.properties";
    /**
     * This string contains all build properties in the format
     * &lt;key&gt;=&lt;value&gt;
     */
    protected static String buildInfo = null;

    static {
        // load AgentApi build properties
        InputStream inp = AgentApiLog.class.getResourceAsStream(
                buildPropertiesPath);
        // The exception is thrown from the static initializer. A missing build properties file
        // therefore makes class initialization fail, and the class cannot be used.
        if(inp==null) {
            throw new MissingResourceException(
                    "Can't find resource with name "+buildPropertiesPath,
                    buildPropertiesPath,"");
        }
        Properties props = new Properties();
        try {
            props.load(inp);
        } catch (IOException uioex) {
            // A read failure also stops class initialization. The IOException is not attached as
            // the cause.
            throw new MissingResourceException(
                    "Can't load resource with name "+buildPropertiesPath,
                    buildPropertiesPath,"");
        } finally {
            try {
                inp.close();
            } catch (IOException ioe) {
                // Ignore
            }
        }
        // Properties keys come back in hash order, so the order of the pairs in buildInfo is not
        // fixed.
        Enumeration en = props.keys();
        StringBuffer buff = new StringBuffer();
        while(en.hasMoreElements()) {
            String key = (String)en.nextElement();
            String val = props.getProperty(key);
            buff.append(key+"="+val);
            // The separator goes only between pairs. Keys a=1 and b=2 give "a=1, b=2", and an
            // empty file gives an empty string.
            if(en.hasMoreElements()) {
                buff.append(LOG_PARTS_SEPARATOR);
            }
        }
        buildInfo = buff.toString();
        // print AgentApi version info
        if(debugEnabled) {
            // This runs once per class load, and only when debugging was enabled at load time.
            displayInfo(buildInfo);
        }
    }

        /**
         * The output line is "className, method, message". A severity outside 1 to 5 prints
         * nothing.
         */
        public static void display(int severity, String className,
                                   String method, String message) {
            // Returning here skips building the message when debugging is off.
            if(!debugEnabled) return;

        StringBuffer buf = new StringBuffer();
        buf.append(className);
        buf.append(LOG_PARTS_SEPARATOR);
        buf.append(method);
        buf.append(LOG_PARTS_SEPARATOR);
        buf.append(message);
        String fullMsg = buf.toString();

        switch(severity) {
            case LOG_LEVEL_FATAL :
                displayFatal(fullMsg);
                break;
            case LOG_LEVEL_ERROR :
                displayError(fullMsg);
                break;
            case LOG_LEVEL_WARNING :
                displayWarning(fullMsg);
                break;
            case LOG_LEVEL_INFO :
                displayInfo(fullMsg);
                break;
            case LOG_LEVEL_TRACE :
                displayTrace(fullMsg);
                break;
        }

    }

    /**
     * Formats and displays an error message.
     */
    public static void displayError(String message) {
        // Error, warning and fatal messages go to standard error. Info and trace messages go to
        // standard output.
        writeError(ERROR_LOG_KEY, message);
    }

    /**
     * Formats and displays warning message.
     */
    public static void displayWarning(String message) {
        writeError(WARNING_LOG_KEY, message);
    }

    /**
     * Formats and displays fatal error message.
     */
    public static void displayFatal(String message) {
        writeError(FATAL_LOG_KEY, message);
    }

    /**
     * Formats and displays information message.
     */
    public static void displayInfo(String message) {
        writeInfo(INFO_LOG_KEY, message);
    }

    /**
     * Formats and displays trace message.
     */
    public static void displayTrace(String message) {
        writeInfo(TRACE_LOG_KEY, message);
    }

    public static boolean isLogEnabled() {
            return debugEnabled;
    }

    protected static void writeError(String keyword, String message) {
        Date d = new Date(System.currentTimeMillis());
        if(debugEnabled) {
            // A line reads like "14:03:07.042 [main] SMERROR: text". The thread name is included
            // so interleaved output can be told apart.
            System.err.println(formatTime(d)+" ["+
                    Thread.currentThread().getName()+"] "+keyword+message);
        }
    }

    protected static void writeInfo(String keyword, String message) {
        Date d = new Date(System.currentTimeMillis());
        if(debugEnabled) {
        // This has the same format as writeError, but the line goes to standard output.
        System.out.println(formatTime(d)+" ["+
                Thread.currentThread().getName()+"] "+keyword+message);
        }
    }

    private static String formatTime(Date d) {
        synchronized (dateFormat) {
            return dateFormat.format(d);
        }
    }

}
