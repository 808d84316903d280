/*
 * Wraps one TLI session to a server address and tracks its lifecycle state plus sequence and
 * timestamp values that callers set and read. init or initWithSecret take effect only from
 * STATE_CLOSED: they record the address and credentials, move to STATE_IN_USE and create a
 * TliSession with no transport yet. connect attaches a TCP transport to that session, and
 * handshake runs session setup and, when a configuration file is held, stores any shared secret
 * the server rolled over. read, write and flush pass messages through the session and turn TLI
 * exceptions into integer status codes; release and close tear the session down.
 */
package com.ca.siteminder.sdk.agentapi.connection;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.config.SmConfigException;
import com.ca.siteminder.sdk.agentapi.config.SmConfigFile;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.resources.SmConnectionMessages;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliException;
import com.ca.siteminder.sdk.agentapi.tli.TcpTransport;
import com.ca.siteminder.sdk.agentapi.tli.TliConnection;
import com.ca.siteminder.sdk.agentapi.tli.TliMessage;
import com.ca.siteminder.sdk.agentapi.tli.TliSession;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.ResourceBundle;

/**
 * This class provides functionality for the internal workings of a connection
 * to an SSO server. It also provides implementation of the initialization steps 
 * required when connecting agent to SSO server.
 */
class ServerConnection implements SmAgentApiConstants
{
	/**
	 * Log tag passed to Util.display; it is the text shown in log output, not the Java class name.
	 */
	private static final String CLASS_NAME = "SmServerConnection";

	/*	Connection message resources */
	private static final String                     MESSAGES_CLASSNAME  = SmConnectionMessages.getName();
    /**
     * Loaded once when the class initializes; init uses it for the text of the exception it
     * throws.
     */
    private static	   ResourceBundle              messages = ResourceBundle.getBundle(MESSAGES_CLASSNAME);

    /**
     * Only STATE_CLOSED and STATE_IN_USE are assigned inside this class; the other state values
     * reach the field only through setState.
     */
    static final int STATE_CLOSED = 0;
    static final int STATE_FREE = 1;
    static final int STATE_IN_USE = 2;
    static final int STATE_TIMED_OUT = 3;

    static final int STATE_ABORTING = 4;
    
    /**
     * Null before the first init and after release or close; connect, handshake, read, write and
     * flush dereference it, so they need a prior init.
     */
    private TliConnection tliSession;

    private String deviceName; 
    private String m_sharedSecret;
    
    private int state = STATE_CLOSED;
    private SocketAddress address;
    /**
     * These three are reset to 0 by init and otherwise change only through their setters; this
     * class never reads them itself.
     */
    private long lastActivity;
    private long connectTime;
    private long sequence;
    
    /* Configuration file manager */
    private SmConfigFile configFile;

	/**
	 * Delegates to the four-argument init with a connection timeout of 30000.
	 */
	void init(SocketAddress address, SmConfigFile configFile, int maxBufSize) throws SmAgentApiConnectionException {
		init(address, configFile, maxBufSize, 30000L);
	}
    /**
     * Reads the device name and shared secret from the configuration file using the hostName and
     * sharedSecret attribute keys. Any exception while reading is rethrown as
     * SmAgentApiConnectionException, and the state stays closed.
     */
    void init(SocketAddress address, SmConfigFile configFile, int maxBufSize, long connTimeout) throws SmAgentApiConnectionException {
    	if (Util.isLogEnabled())
			Util.display(5, CLASS_NAME, "init", "Attempt to init connection");

    	// On any state other than closed the call does nothing and throws nothing, so a second
    	// init keeps the first address, credentials and session.
    	if (state == STATE_CLOSED) {
			
			try {
				deviceName = configFile.getAttribute(hostName);
				m_sharedSecret = configFile.getAttribute(sharedSecret);
			}
			catch (Exception e) {
    			if (Util.isLogEnabled())
					Util.display(2, CLASS_NAME, "init", "Unable to get agent name or shared secret");
				// Thrown before the state changes, but deviceName may already hold the new value
				// if only the secret lookup failed.
				throw new SmAgentApiConnectionException(messages.getString("M_INVALID_CONFIG_INFO"), e);
				
			}
			
    		this.address = address;
    		this.configFile = configFile;

    		// Marked in use before any network activity; connect still has to be called to reach
    		// the server.
    		state = STATE_IN_USE;
    		connectTime = 0L;
    		sequence = 0L;
    		lastActivity = 0L;
    		// The session gets the credentials now but no transport; connect supplies one.
    		tliSession = new TliSession(deviceName, m_sharedSecret);
    	}    			
    }
 
    /**
     * Same as init, but the device name and secret come from the caller rather than the
     * configuration file, so nothing here can fail on lookup.
     */
    void initWithSecret(SocketAddress address, SmConfigFile configFile, String deviceName, String sharedSecret, int bufSize) { 
    	initWithSecret(address, configFile, deviceName, sharedSecret, bufSize, 30000L);
    }
    void initWithSecret(SocketAddress address, SmConfigFile configFile, String deviceName, String sharedSecret, int bufSize, long timeout) { 
    	if (Util.isLogEnabled())
			Util.display(5, CLASS_NAME, "init", "Attempt to init connection");

    	if (state == STATE_CLOSED) {
    		this.address = address;
    		this.deviceName = deviceName;
    		this.m_sharedSecret = sharedSecret;
    		this.configFile = configFile;

    		state = STATE_IN_USE;
    		connectTime = 0L;
    		sequence = 0L;
    		lastActivity = 0L;
    		tliSession = new TliSession(this.deviceName, this.m_sharedSecret);
    	}    			
    }
 
    /**
     * Closes the session and returns the state to closed, which is what lets init run again. When
     * the state is already closed it does nothing.
     */
    void release() {
    	
        if (state != STATE_CLOSED) {
            if (tliSession != null) {
            	try {
	            	tliSession.close();
            	} catch (Exception e) { }
            	tliSession = null;
            }
            state = STATE_CLOSED;
        }
        
    }

    /**
     * handshake also calls setSharedSecret, storing the encrypted form of a rolled-over secret.
     */
    String getSharedSecret() { return m_sharedSecret; }
    void setSharedSecret(String secret) { m_sharedSecret = secret; }
    int getState() { return state; }
    void setState(int state) { this.state = state; }
    long getSequence() { return sequence; }
    void setSequence(long sequence) { this.sequence = sequence; }
    long getLastActivity() { return lastActivity; }

	public long getConnectTime() {
		return connectTime;
	}
	public void setConnectTime(long connectTime) {
		this.connectTime = connectTime;
	}
	
    void setLastActivity(long lastActivity) { this.lastActivity = lastActivity; }
    
    /**
     * Returns true only if the transport reports a successful connect; any exception is logged and
     * reported as false, and on false the session's transport is not replaced.
     */
    boolean connect() {
        final String methodName = "connect";

        try {
            boolean result = false;
            TcpTransport transport = TcpTransport.createTransport(address);
            result = transport.connect(address);
            if (result)
            	tliSession.setTransport(transport);
            return result;
        } catch (SmAgentTliException x) {
            if (Util.isLogEnabled()) {
            	Util.display(2, CLASS_NAME, methodName, "Exception binding to transport: " + x);
                x.printStackTrace();
            }
            return false;
        } catch (Exception ex) {
        	if (Util.isLogEnabled()) {
            	Util.display(2, CLASS_NAME, methodName, "Exception calling TCP transport connect: " + ex);
                ex.printStackTrace();
        	}
            return false;
        } 
    }

    /**
     * Returns the result of session setup; if setup throws, the method returns false and skips the
     * rollover check. During rollover only UnsupportedEncodingException is caught, so other
     * exceptions from those steps reach the caller.
     */
    boolean handshake() throws SmCryptoProviderException, SmConfigException {
        final String methodName = "handshake";
        boolean result = false;

        try {
        	result = tliSession.setup();
        } catch (Exception ex) {
            if (Util.isLogEnabled()) {
               	Util.display(2, CLASS_NAME, methodName, "Failed session setup.");
                ex.printStackTrace();
            }
            return false;
        }
        
        // check for shared secret rollover
        if (configFile != null) {
            // The secret time is passed to the configuration file together with the new secret.
            long secretTime = tliSession.getSecretTime();
            byte[] buffer = tliSession.getNewSecret();
            // A null buffer means the server sent no new secret, and nothing is changed.
            if (buffer != null) {
            	try {
                	if (Util.isLogEnabled()) {
               			Util.display(5, CLASS_NAME, methodName, "Updating the shared secret");
                	}
					String sSecret = new String(buffer, "UTF-8");
					// The in-memory secret and the file are updated only when the configuration
					// file accepts the new secret and returns true. The field keeps the value
					// returned by sharedSecret.encrypt, not the plain text.
					if ( configFile.setSharedSecret(sSecret, secretTime) ) {
                    	setSharedSecret(sharedSecret.encrypt(sSecret));
                        if (Util.isLogEnabled()) {
                           	Util.display(5, CLASS_NAME, methodName, 
                           			"Writing to the configuration file: " + configFile.getFilename());
                        }
                    	// Runs after the field was updated, so if the write throws, the in-memory
                    	// secret has already changed.
                    	configFile.write();
                    }
				} 
            	catch (UnsupportedEncodingException e) {
                    if (Util.isLogEnabled()) {
                       	Util.display(2, CLASS_NAME, methodName, "Failed shared secret rollover.");
                        e.printStackTrace();
                    }
                    result = false;
				}
            	finally {
            		// Runs on success and on failure, so the plain secret bytes do not stay in
            		// this array after the method returns.
            		Arrays.fill(buffer, (byte) 0);
            		buffer = null;	
            	}
            }            
        }		
    	return result;
    }

    /**
     * Returns the received message, or null on a TLI exception. status[0] gets 0 on success,
     * otherwise the exception's error code or -1; for example, an exception carrying code 5 gives
     * status[0] = 5. A null or empty status array is not written, and IOException propagates.
     */
    TliMessage read(int[] status) throws IOException {
    	
        final String methodName = "read";
        TliMessage message = null;
        
        int ret = 0;

        try {
        	message = tliSession.receive();
        } catch (SmAgentTliException x) {
        	if (x.isErrorCodeUsed())
        		ret = x.getErrorCode();
        	else 
        		ret = -1;
        	if (Util.isLogEnabled()) {
               	Util.display(2, CLASS_NAME, methodName, "TLI Exception reading the packet with status = " + ret + ": " + x);
        		x.printStackTrace();
        	}
        }
        if (status != null && status.length > 0 ) {
        	status[0] = ret;
        }

        return message;
    }

    /**
     * Same as read(int[]), but the timeout is passed to the session's receive.
     */
    TliMessage read(long timeout, int[] status) throws IOException {
    	
        final String methodName = "read";
        TliMessage message = null;
        
        int ret = 0;

        try {
        	message = tliSession.receive(timeout);
        } catch (SmAgentTliException x) {
        	if (x.isErrorCodeUsed())
        		ret = x.getErrorCode();
        	else 
        		ret = -1;
        	if (Util.isLogEnabled()) {
               	Util.display(2, CLASS_NAME, methodName, "TLI Exception reading the packet with status = " + ret + ": " + x);
        		x.printStackTrace();
        	}
        }
        if (status != null && status.length > 0 ) {
        	status[0] = ret;
        }

        return message;
    }

    /**
     * Returns 0 when the session reports a positive byte count, -1 when it reports 0, and a
     * negative count unchanged. A TLI exception yields its error code or -1; for example, a send
     * of 128 bytes returns 0.
     */
    int write(TliMessage message) throws IOException {
    	
        final String methodName = "write";
    	int ret = 0;
    	
        try {
        	ret = tliSession.send(message);
        } catch (SmAgentTliException x) {
        	if (Util.isLogEnabled()) {
               	Util.display(2, CLASS_NAME, methodName, "Exception reading the packet: " + x);
                x.printStackTrace();
        	}
        	if (x.isErrorCodeUsed())
        		return x.getErrorCode();
        	else 
        		return -1;
        }
        if (ret > 0) {
        	if (Util.isLogEnabled())
               	Util.display(5, CLASS_NAME, methodName, "Successfully wrote total bytes = " + ret);
        	ret = 0;
        } else if (ret == 0) {
        	if (Util.isLogEnabled())
               	Util.display(2, CLASS_NAME, methodName, "Failed to write bytes");
        	ret = -1;
        }
        return ret;
    }
    
    /**
     * Same mapping as write(TliMessage), with the timeout passed to the session's send.
     */
    int write(TliMessage message, long timeout) throws IOException {
    	
        final String methodName = "write";
    	int ret = 0;
    	
        try {
        	ret = tliSession.send(message, timeout);
        } catch (SmAgentTliException x) {
        	if (Util.isLogEnabled()) {
               	Util.display(2, CLASS_NAME, methodName, "Exception reading the packet: " + x);
                x.printStackTrace();
        	}
        	if (x.isErrorCodeUsed())
        		return x.getErrorCode();
        	else 
        		return -1;
        }
        if (ret > 0) {
        	if (Util.isLogEnabled())
               	Util.display(5, CLASS_NAME, methodName, "Successfully wrote total bytes = " + ret);
        	ret = 0;
        } else if (ret == 0) {
        	if (Util.isLogEnabled())
               	Util.display(2, CLASS_NAME, methodName, "Failed to write bytes");
        	ret = -1;
        }
        return ret;
    }
    
    /**
     * Receives one message with timeout -1 and discards it, returning 0 if a message arrived and
     * -1 if null came back. Unlike read, it also catches IOException and returns -1 for it; a TLI
     * exception gives its error code or -1.
     */
    int flush() {
        final String methodName = "flush";
        TliMessage message = null;

        try {
        	message = tliSession.receive(-1);
        	return (message == null ? -1 : 0);
        }
        catch (IOException ex) {
            if (Util.isLogEnabled()) {
               	Util.display(2, CLASS_NAME, methodName, "Failed flushing connection: " + toString() + ": " + ex);
                ex.printStackTrace();
            }
            return -1;
        }
        catch (SmAgentTliException tx) {
            if (Util.isLogEnabled()) {
           		Util.display(2, CLASS_NAME, methodName, "exFailed flushing connection: " + toString() + ": " + tx);
            	tx.printStackTrace();
            }
            if (tx.isErrorCodeUsed()) {
            	if (Util.isLogEnabled()) {
            		Util.display(2, CLASS_NAME, methodName, "geterror " + tx.getErrorCode());
            	}
            	return(tx.getErrorCode());
            }
            else
            	return -1;
        }
    }

    /**
     * Closes and drops the session but leaves the state as it was, so a connection still marked in
     * use ignores init; release also resets the state.
     */
    void close() {
        if (tliSession != null) {
        	try {
        		tliSession.close();
        	} catch (Exception e) { }
            tliSession = null;
        }
    }
    
    @Override
    public String toString() {
        // Only the device name and state are included; flush uses this string in its log messages.
        return "deviceName = " + deviceName + ", state = " + state;
    }
}
