/*
 * Sends this agent's instance details to the server over an existing connection and schedules the
 * next send on the connection's timer. Each run first fills in the shared AgentConfig: it resolves
 * a GUID and, when that config names an ID file, keeps the GUID there as GUID="..." lines, then
 * records host name, local IP addresses and OS name. It then packs the config's values into a
 * TliPacket and sends it. After validateResponse accepts the reply, the interval attribute is
 * stored back on the config and the remaining attributes are returned. Because run hands the same
 * AgentConfig to a fresh task each time, values set in one run carry into the next.
 */
package com.ca.siteminder.sdk.agentapi.management;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnection;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;
import com.ca.siteminder.sdk.agentapi.resources.SmManagementMessages;
import com.ca.siteminder.sdk.agentapi.tli.TliPacket;
import com.ca.siteminder.sdk.agentapi.TliAttribute;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TimerTask;

/**
 * Implements the Agent Instance Information process task.
 *
 */
public class AgentInstanceTask extends TimerTask implements SmAgentApiConstants {

    /**
     * Label passed as the class name to every Util.display call here, independent of the Java
     * class name.
     */
    private static final String CLASS_NAME = "SmAgentInstance";

    private static final String MESSAGES_CLASSNAME = SmManagementMessages.getName();
    /**
     * Loaded once when the class initialises; its M_ keys supply the messages for every exception
     * thrown below.
     */
    private static ResourceBundle
            messageBundle = ResourceBundle.getBundle(MESSAGES_CLASSNAME);
    /**
     * Wraps the GUID written to the ID file and is stripped again when read, so a written GUID
     * reads back unchanged.
     */
    private static final String quoteChar = "\"";

    private SmAgentApiConnection connection = null;
    /**
     * Shared with every task that run schedules, so the agent name, host data and interval set
     * here persist across runs.
     */
    private AgentConfig instanceDef = null;

    /**
     * Neither argument is checked here; processInstanceInfo rejects a null or closed connection
     * and a null config before doing any work.
     */
    public AgentInstanceTask(SmAgentApiConnection connection, AgentConfig instanceDef) {
       this.connection = connection;
       this.instanceDef = instanceDef;
    }

    /**
     * Builds a GUID of the form ip-rand-time-rand-millis+rand. Here ip is the local address in 32
     * hex digits, time is the current epoch milliseconds integer-divided by 65534, millis is the
     * formatted millisecond field, and each rand is a zero-padded number from 0 to 9999. For
     * example, random values 42, 7 and 815 give the parts "0042", "0007" and "0815".
     */
    String generateGuid() {
        String ipPart = null;
        try {
            InetAddress ia = InetAddress.getLocalHost();
            byte[] ipAddress = ia.getAddress();
            StringBuffer ipAddressStrBuff = new StringBuffer();
            for (int i=0; i < ipAddress.length; i++) {
                // Masking with 0xFF turns the signed byte into 0..255, so byte -64 becomes "c0"
                // rather than a negative value.
                String byteStr = Integer.toHexString(0xFF & ipAddress[i]);
                // Single-digit values get a leading zero, e.g. 10 gives "a" and then "0a", so each
                // byte takes exactly two hex digits.
                if (byteStr.length() < 2) {
                    byteStr = "0" + byteStr;
                }
                ipAddressStrBuff.append(byteStr);
            }
            // A 4-byte address gives 8 hex digits, which are left-padded with 24 zeros to 32; a
            // 16-byte address gives exactly 32 and is left as is.
            ipPart = padToLength(ipAddressStrBuff, 32);
        } catch(UnknownHostException e) {
            // do nothing here - ipPart will be left null
        }

        Calendar cal = Calendar.getInstance();
        long currentTime = cal.getTimeInMillis();
        long firstPart = currentTime / 65534;

        // The SSSS pattern prints the millisecond-of-second field padded to four digits, e.g. 7 ms
        // gives "0007".
        SimpleDateFormat s = new SimpleDateFormat("SSSS");
        String secondPart = s.format(cal.getTime());

        Random generator = new Random();
        String thirdPart = padToLength(new StringBuffer(String.valueOf(generator.nextInt(10000))), 4);
        String fourthPart = padToLength(new StringBuffer(String.valueOf(generator.nextInt(10000))), 4);
        String fifthPart = padToLength(new StringBuffer(String.valueOf(generator.nextInt(10000))), 4);

        String guid = ipPart + "-" + thirdPart + "-" + String.valueOf(firstPart) +
                "-" + fourthPart + "-" + secondPart + fifthPart;
        return guid;
    }

    /**
     * Left-pads with '0' characters up to totalLength and cuts longer input to its first
     * totalLength characters. For example, "42" with length 4 gives "0042", and "123456" with
     * length 4 gives "1234".
     */
    private String padToLength(StringBuffer setOfBytes, int totalLength) {
        StringBuffer paddedBytes = new StringBuffer();

        if (setOfBytes.length() < totalLength) {
            // The bound reads setOfBytes, which the loop does not change, so exactly totalLength
            // minus its length zeros are added.
            for (int i=0; i < totalLength - setOfBytes.length(); i++) {
                paddedBytes.append(0);
            }
        }
        paddedBytes.append(setOfBytes);
        String readyBytes = "";
        if (paddedBytes.length() > totalLength) {
            readyBytes = paddedBytes.substring(0, totalLength);
        } else {
            readyBytes = paddedBytes.toString();
        }
        return readyBytes;
    }

    /**
     * With a blank or null paramGuid, the first value accepted from the file becomes the agent
     * name and the method returns true. Each later accepted GUID line replaces that name, so the
     * last one wins. With a paramGuid, it returns true only if some GUID line matches it, ignoring
     * case. An unreadable file returns false without reading. A missing file triggers generation
     * and writing of a new GUID, but only when no paramGuid is given.
     */
    private boolean readGuidFromConfig(String paramGuid) {
        final String methodName = "readGUIDFromConfig";

        File config = new File(instanceDef.getAgentIdFile());
        String fileName = config.getAbsolutePath();

        BufferedReader in = null;
        FileReader fr = null;
        boolean isGUIDDefinedinConfg = false;

        if (config.exists()) {
            if (!config.canRead()) {
                if (Util.isLogEnabled()) {
                    Util.display(5, CLASS_NAME, methodName, "Config file must be readable: " + fileName);
                }
                return isGUIDDefinedinConfg;
            }

            try {
                fr = new FileReader(config);
                in = new BufferedReader(fr);

                String line = null;
                while ((line = in.readLine()) != null) {
                    // Any line whose trimmed text starts with GUID is examined, so a key such as
                    // GUIDX also matches.
                    if (line.trim().startsWith("GUID")) {
                        // Keeps the last token after splitting on '=': "GUID=abc" yields "abc",
                        // while "GUID" and "GUID=" both yield the single token "GUID". That case
                        // is rejected as a missing value below.
                        StringTokenizer st = new StringTokenizer(line, "=");
                        String guid = null;
                        while (st.hasMoreTokens()) {
                            guid = st.nextToken();
                        }
                        // With no paramGuid, values of 50 characters or fewer, counted before the
                        // quotes are removed, are treated as absent.
                        if ((guid == null) || (guid != null && guid.trim().equals("")) ||
                                (guid != null && guid.trim().equalsIgnoreCase("GUID")) ||
                                (guid != null && guid.length() <= 50 && (paramGuid == null || paramGuid.trim().equals("")))) {
                            //Missing Guid Value
                        } else {
                            // Quotes are removed only when both ends carry one and before any
                            // trim, so a value with spaces outside its quotes keeps them.
                            if (guid.startsWith(quoteChar) == true && guid.endsWith(quoteChar) == true) {
                                guid = guid.substring(quoteChar.length(), guid.length() - quoteChar.length());
                            }
                            if (paramGuid == null || paramGuid.trim().equals("")) {
                                instanceDef.setAgentName(guid.trim());
                                isGUIDDefinedinConfg = true;
                            } else {
                                if (paramGuid.equalsIgnoreCase(guid.trim())) {
                                    isGUIDDefinedinConfg = true;
                                } else {
                                    //Invalid nonunique GUID
                                }
                            }
                        }
                    }
                }
            } catch (IOException ioe) {
                // An I/O error is only logged, and the method returns whatever result the lines
                // read so far produced.
                Util.display(2, CLASS_NAME, methodName, "Error in processing file: " + ioe);
            } finally {
                try {
                    if (null != in) {
                        in.close();
                    }
                    if (null != fr) {
                        fr.close();
                    }
                } catch (IOException ioe) {
                    // Ignore
                }
            }
        } else {// if (config.exists())
            // No file yet: the generated GUID is appended, which creates the file, and the agent
            // name is set by writeGuidToConfig.
            if (paramGuid == null || paramGuid.trim().equals("")) {
                String generatedGUID = generateGuid();
                boolean isGUIDAdded = writeGuidToConfig(generatedGUID);
                if (isGUIDAdded) {
                    isGUIDDefinedinConfg = true;
                    if (Util.isLogEnabled()) {
                        Util.display(5, CLASS_NAME, methodName,
                                "Added GUID in config file: " + instanceDef.getAgentName());
                    }
                } else {
                    isGUIDDefinedinConfg = false;
                    if (Util.isLogEnabled()) {
                        Util.display(5, CLASS_NAME, methodName,
                                "Unable to add GUID in config file: " + instanceDef.getAgentName());
                    }
                }
            } else {// if (paramGuid == null || paramGuid.trim().equals(""))
                // A given GUID with no file yields false, which makes populateInstanceInfo write
                // that GUID itself.
                isGUIDDefinedinConfg = false;
            }
        }
        return isGUIDDefinedinConfg;
    }

    /**
     * Opens the file in append mode, which creates it if absent, and starts with a newline so the
     * entry lands on its own line. The agent name is set only after the flush succeeds, so a
     * failed write leaves the name unchanged.
     */
    private boolean writeGuidToConfig(String generatedGUID) {
        final String methodName = "writeGUIDIntoConfig";

        BufferedWriter out = null;
        FileWriter fw = null;
        boolean success = false;

        try {
            File outFile = new File(instanceDef.getAgentIdFile());
            fw = new FileWriter(outFile, true);
            out = new BufferedWriter(fw);

            out.newLine();
            out.write("GUID=" + quoteChar + generatedGUID + quoteChar);
            out.flush();
            instanceDef.setAgentName(generatedGUID);
            success = true;
        } catch (IOException ioe) {
            Util.display(2, CLASS_NAME, methodName, "Error in processing file: " + ioe);
        } finally {
            try {
                if (null != out) {
                    out.close();
                }
                if (null != fw) {
                    fw.close();
                }
            } catch (IOException ioe) {
                // Ignore
            }
        }
        return success;
    }

    private void populateInstanceInfo() {
        final String mName = "PopulateAgentInstanceInfo";

        // Both getters are trimmed here, so AgentConfig must return non-null agent name and ID
        // file values.
        if (instanceDef.getAgentName().trim().equals("") && (!instanceDef.getAgentIdFile().trim().equals(""))) {
            // With the file missing, readGuidFromConfig already tries one generated GUID; if that
            // write fails, the block below generates and tries a second one.
            boolean isGUIDDefinedinConfg = readGuidFromConfig(null);

            if (!isGUIDDefinedinConfg) {
                if (Util.isLogEnabled()) {
                    Util.display(5, CLASS_NAME, mName, "GUID is not present in the config file");
                }
                String generatedGUID = generateGuid();
                boolean isGUIDAdded = writeGuidToConfig(generatedGUID);

                if (isGUIDAdded) {
                    if (Util.isLogEnabled()) {
                        Util.display(5, CLASS_NAME, mName,
                                "Added GUID in config file: " + instanceDef.getAgentName());
                    }
                } else {
                    if (Util.isLogEnabled()) {
                        Util.display(5, CLASS_NAME, mName,
                                "Unable to add GUID in config file: " + instanceDef.getAgentName());
                    }
                }
            } else {
                if (Util.isLogEnabled()) {
                    Util.display(5, CLASS_NAME, mName,
                            "Retrieve GUID from config file: " + instanceDef.getAgentName());
                }
            }
        } else if ((!instanceDef.getAgentName().trim().equals("")) && (!instanceDef.getAgentIdFile().trim().equals(""))) {
            String instanceDefGUID = instanceDef.getAgentName();

            boolean isGUIDDefinedinConfg = readGuidFromConfig(instanceDefGUID);

            if (!isGUIDDefinedinConfg) {
                if (Util.isLogEnabled()) {
                    Util.display(5, CLASS_NAME, mName, "GUID is not present in the config file");
                }
                boolean isGUIDAdded = writeGuidToConfig(instanceDefGUID);

                if (isGUIDAdded) {
                    if (Util.isLogEnabled()) {
                        Util.display(5, CLASS_NAME, mName,
                                "Added GUID in config file: " + instanceDef.getAgentName());
                    }
                } else {
                    if (Util.isLogEnabled()) {
                        Util.display(5, CLASS_NAME, mName,
                                "Unable to add GUID in config file: " + instanceDef.getAgentName());
                    }
                }
            }
        }

        // On lookup failure the "unknown" default is never stored, so the config keeps any host
        // name and addresses from an earlier run.
        String hostname = "unknown";
        try {
            hostname = InetAddress.getLocalHost().getHostName();
            InetAddress[] ipAddresses = InetAddress.getAllByName(hostname);
            
            String addInfo = "";
            for (int i = 0; i < ipAddresses.length; i++) {
                addInfo = addInfo + ipAddresses[i].getHostAddress() + ",";
            }
            
            instanceDef.setHostName(hostname);
            // The substring drops the trailing comma, so two addresses A and B give "A,B".
            instanceDef.setAgentInstance(addInfo.substring(0, (addInfo.length() - 1)));
        } catch (UnknownHostException e) {
            if (Util.isLogEnabled()) {
                Util.display(2, CLASS_NAME, mName, "Unable to get the hostname: " + e);
            }
        }
        
        String osTypeStr = System.getProperty("os.name");
        instanceDef.setAgentProductOStype(osTypeStr);
        
    }

    /**
     * Checks the connection and config, refreshes the config through populateInstanceInfo, then
     * builds and sends one request packet. After validateResponse passes, the reply's interval
     * attribute is stored on the config and not returned, while every other non-null attribute
     * goes into the ManagementResponse.
     */
    ManagementResponse processInstanceInfo() throws SmAgentApiManagementException,
                                                    SmAgentApiConnectionException,
                                                    SmAgentApiNotInitializedException {
        final String method = "processAgentInstanceInfo";

        if ((connection == null) || (connection.isClosed())) {
            Util.display(2, CLASS_NAME, method, "Connection is null or closed");
            throw new SmAgentApiNotInitializedException(-3, 
                                                        messageBundle.getString("M_UNINITIALIZED_CONNECTION"));
        }

        if (this.instanceDef == null) {
            Util.display(2, CLASS_NAME, method, "Missing AgentInstanceDef/Data");
            throw new SmAgentApiManagementException(-4,
                                                    messageBundle.getString("M_INVALID_AGENT_INSTANCE"));
        } else {
            populateInstanceInfo();
        }

        TliPacket request = new TliPacket();
        request.setType(7);
        try {
            // Only the agent name and ID file are optional. Every other getter is called with
            // getBytes unconditionally, so each must be non-null by this point.
            if (this.instanceDef.getAgentName() != null && !this.instanceDef.getAgentName().trim().equals("")) {
                if (Util.isLogEnabled()) {
                    Util.display(5, CLASS_NAME, method,
                            "Adding GUID = " + this.instanceDef.getAgentName());
                }
                request.setAttribute(169, this.instanceDef.getAgentName().getBytes("UTF-8"));
            }

            if (Util.isLogEnabled()) {
                Util.display(5, CLASS_NAME, method,
                        "Adding Agent Product Type = " + this.instanceDef.getAgentProductType());
            }
            request.setAttribute(170, this.instanceDef.getAgentProductType().getBytes("UTF-8"));

            if (Util.isLogEnabled()) {
                Util.display(5, CLASS_NAME, method,
                        "Adding Agent Product Version = " + this.instanceDef.getAgentProductVersion());
            }
            request.setAttribute(171, this.instanceDef.getAgentProductVersion().getBytes("UTF-8"));

            if (Util.isLogEnabled()) {
                Util.display(5, CLASS_NAME, method,
                        "Adding Agent Product Sub Type = " + this.instanceDef.getAgentProductSubtype());
            }
            request.setAttribute(174, this.instanceDef.getAgentProductSubtype().getBytes("UTF-8"));

            if (this.instanceDef.getAgentIdFile() != null && !this.instanceDef.getAgentIdFile().trim().equals("")) {
                if (Util.isLogEnabled()) {
                    Util.display(5, CLASS_NAME, method,
                            "Adding Agent ID File Data = " + this.instanceDef.getAgentIdFile());
                }
                request.setAttribute(173, this.instanceDef.getAgentIdFile().getBytes("UTF-8"));
            }

            if (Util.isLogEnabled()) {
                Util.display(5, CLASS_NAME, method,
                        "Adding Agent Config Object Name = " + this.instanceDef.getACOName());
            }
            request.setAttribute(175, this.instanceDef.getACOName().getBytes("UTF-8"));

            if (Util.isLogEnabled()) {
                Util.display(5, CLASS_NAME, method,
                        "Adding Host Config Object Name = " + this.instanceDef.getHCOName());
            }
            request.setAttribute(176, this.instanceDef.getHCOName().getBytes("UTF-8"));

            if (Util.isLogEnabled()) {
                Util.display(5, CLASS_NAME, method,
                        "Adding Host Name = " + this.instanceDef.getHostName());
            }
            request.setAttribute(177, this.instanceDef.getHostName().getBytes("UTF-8"));

            if (Util.isLogEnabled()) {
                Util.display(5, CLASS_NAME, method,
                        "Adding the Operating System Type = " + this.instanceDef.getAgentProductOStype());
            }
            request.setAttribute(179, this.instanceDef.getAgentProductOStype().getBytes("UTF-8"));

            if (Util.isLogEnabled()) {
                Util.display(5, CLASS_NAME, method,
                        "Adding the FIPS Mode = " + this.instanceDef.getFIPSMode());
            }
            request.setAttribute(181, this.instanceDef.getFIPSMode().getBytes("UTF-8"));

            if (Util.isLogEnabled()) {
                Util.display(5, CLASS_NAME, method,
                        "Adding the System IP Addresses = " + this.instanceDef.getAgentInstance());
            }
            request.setAttribute(182, this.instanceDef.getAgentInstance().getBytes("UTF-8"));

            if (Util.isLogEnabled()) {
                Util.display(5, CLASS_NAME, method,
                        "Adding the management command = " + 4);
            }
            // The command is sent as the UTF-8 text "4", not as a binary integer.
            request.setAttribute(148,
                    String.valueOf(4).getBytes("UTF-8"));

        } catch (UnsupportedEncodingException e) {
            if (Util.isLogEnabled()) {
                Util.display(2, CLASS_NAME, method, "Unsupported encoding creating TLI packet: " + e);
            }
            throw new SmAgentApiManagementException(e);
        }

        // One-element array through which processRequest reports its status; validateResponse
        // reads status[0].
        int[] status = new int[1];
        TliPacket response = (TliPacket) this.connection.processRequest(request, status);

        validateResponse(status, response);

        List attributes = response.getAttributes();
        if (attributes == null) {
            Util.display(2, CLASS_NAME, method, "No response attributes to process");
            throw new SmAgentApiManagementException(-1,
                                               messageBundle.getString("M_INVALID_LIST_ATTRIBUTES"));
        }

        List responseAttributes = new ArrayList();
        Iterator iterator = attributes.iterator();
        while (iterator.hasNext()) {
            TliAttribute attr = (TliAttribute) iterator.next();
            if (attr == null) {
                Util.display(4, CLASS_NAME, method, "Ignoring null attribute from the PS");
                continue;
            }
            if (Util.isLogEnabled()) {
                Util.display(4, CLASS_NAME, method,
                        "Received response attribute id = " + attr.getId());
            }
            // attribute 172 carries the interval until the next run, in seconds
            if (attr.getId() == 172) {
                String time = null;
                try {
                    time = new String(attr.getValue(), "UTF-8");
                    
                    // A blank value or one that parses to zero falls back to 24. Any other value
                    // is parsed as a long, so "3600" stores 3600, and non-numeric text throws
                    // NumberFormatException.
                    if (time != null && time.trim().equals("")) {
                        instanceDef.setTimeStamp(24L);
                    } else if (Integer.parseInt(time) == 0) {
                        instanceDef.setTimeStamp(24L);
                    } else {
                        instanceDef.setTimeStamp(Long.parseLong(time));
                    }
                } catch (UnsupportedEncodingException e) {
                    Util.display(2, CLASS_NAME, method,
                            "Unsupported encoding parsing attribute value");
                    throw new SmAgentApiManagementException(e);
                }
            } else {
                responseAttributes.add(attr);
            }
        }
        // Type 3 passes validateResponse but still yields success false; only type 2 counts as
        // success.
        boolean success = false;
        if (response.getType() == 2) {
            success = true;
        }
        return new ManagementResponse(success, responseAttributes);
    }

    /**
     * Failures are only logged, so the next run is scheduled either way. Its delay comes from the
     * interval last stored on the shared config, multiplied by AgentConfig.MILLIS_PER_SECOND.
     */
    @Override
    public void run() {
        // Send the instance information, then schedule the next run
        try {
            processInstanceInfo();
        } catch (SmAgentApiManagementException smApiManagementException) {
            Util.display(2, CLASS_NAME, "setAgentInstanceInfo", smApiManagementException.getMessage());
        } catch (SmAgentApiConnectionException smApiConnectionException) {
            Util.display(2, CLASS_NAME, "setAgentInstanceInfo", smApiConnectionException.getMessage());
        } catch (SmAgentApiNotInitializedException smApiNotiInitializedException) {
            Util.display(2, CLASS_NAME, "setAgentInstanceInfo", smApiNotiInitializedException.getMessage());
        }

        long processTimeInSec = instanceDef.getTimeStamp();
        // A fresh task is created because java.util.Timer refuses to schedule a TimerTask that has
        // already been scheduled.
        connection.getTimer().schedule(new AgentInstanceTask(connection, instanceDef), processTimeInSec * AgentConfig.MILLIS_PER_SECOND);
    }

    /**
     * Checks run in order. A non-zero status throws with that status as the code. Otherwise a null
     * response throws with -1, and a response whose type is neither 2 nor 3 also throws with -1.
     */
    static void validateResponse(int[] status, TliPacket response) throws SmAgentApiManagementException {
        final String method = "validateResponse";
        String msg = "";
        if (status[0] != 0) {
            msg = messageBundle.getString("M_FAILED_REQUEST");
            Util.display(2, CLASS_NAME, method, "Did not receive SUCCESS from request");
            throw new SmAgentApiManagementException(status[0], msg);
        } else if (response == null) {
            msg = messageBundle.getString("M_INVALID_RESPONSE");
            Util.display(2, CLASS_NAME, method, "Null response from request");
            throw new SmAgentApiManagementException(-1,
                                               msg);
        }
        int responseType = response.getType();
        if (responseType == 3 || responseType == 2) {
        } else {
            msg = messageBundle.getString("M_UNRECOGNIZED_RESPONSE");
            if (Util.isLogEnabled()) {
                Util.display(2, CLASS_NAME, method,
                        "Unrecognized response code from request: " + responseType);
            }
            throw new SmAgentApiManagementException(-1,
                                               msg);
        }
    }
}
