package com.ca.siteminder.sdk.agentapi.connection;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.SmAgentApiException;
import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AgentRequest;
import com.ca.siteminder.sdk.agentapi.config.SmConfigAttribute;
import com.ca.siteminder.sdk.agentapi.config.SmConfigException;
import com.ca.siteminder.sdk.agentapi.config.SmConfigFile;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.resources.SmConnectionMessages;
import com.ca.siteminder.sdk.agentapi.tli.ThreadLocalBuffer;
import com.ca.siteminder.sdk.agentapi.tli.TliMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Timer;

/**
 * General purpose class which implements SMAgentAPI's connection requirements:
 * 1/ Initialize a connection
 * 2/ Maintain the connection and check for updates
 * 3/ Close the connection.
 */
public class SmAgentApiConnection 
implements SmAgentApiConstants
{
    private final static String CLASS_NAME = "SmAgentApiConnection";
    private final static String MESSAGES_CLASSNAME = SmConnectionMessages.getName();

    private static ResourceBundle messages = ResourceBundle.getBundle(MESSAGES_CLASSNAME);
    
    
    // Privileged member data
    
    private static final int  POLL_INTERVAL_SECONDS = 30;
    private ConnectionConfig          initDef = null;
    /**
     * Replaced by the ConnectionConfig's list in initialize. The positions in this list are what
     * currentClusterIndex refers to.
     */
    private List<ServerCluster> clusters = new ArrayList<ServerCluster>();
    private boolean           closed = false;
    private Thread            connectionThread = null;

    private int               currentClusterIndex = -1; // Index of the cluster currently in use; -1 if none
    /**
     * Holds the index selected before the last change; it is only written and logged.
     */
    private int               previousClusterIndex = -1;

    private long              timeout = 0;
    
    private Timer             timer = null;
    
    private Object            lock = new Object();  //lock object used for locking
                                                    //critical portions of code so that
                                                    //all threads do not have access
                                                    
    
    //////////////////////////////////////////////////////////////////////
    // public SmAgentApiConnection static factory methods
    //////////////////////////////////////////////////////////////////////

    /**
     * Factory method to create a new SmAgentApiConnection instance from a
     * configuration file.
     * 
     * @param configFile the configuration file (path) to be used
     * @throws SmAgentApiConnectionException if the configFile is invalid
     * or cannot be found; any connection could not be established to any
     * policy server.
     * @throws SmCryptoProviderException
     * @throws SmConfigException 
     */
    public static SmAgentApiConnection 
    openFromConfigFile (String configFile)  // config file name
    throws SmAgentApiConnectionException,
    SmCryptoProviderException, 
    SmConfigException
    {
        SmAgentApiConnection conn = new SmAgentApiConnection();
        conn.initialize (configFile, null);
        return conn;
    }

    /**
     * Factory method to create a new SmAgentApiConnection instance from
     * a SMInitDef.  

       @param initDef the ConnectionConfig initialization values to be used.
       @throws SmAgentApiConnectionException if the initDef is invalid; any
       connection could not be established to any policy server.
     */
    public static SmAgentApiConnection
    openFromInitDef (ConnectionConfig initDef)     // SmInitDef
        throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException
    {
       SmAgentApiConnection conn = new SmAgentApiConnection();
       conn.initialize (null, initDef);
       return conn;
    }

    protected SmAgentApiConnection()
    {}

    protected void
    initialize (String            configFile,
                ConnectionConfig  initDef)
    throws SmAgentApiConnectionException,
           SmCryptoProviderException,
           SmConfigException
    {
        String methodName = "init";
        // At least one source of configuration is required; an empty path counts as missing. If
        // both are given, initDef is used and configFile is ignored.
        if ((configFile == null || configFile.length() == 0) && initDef == null)
        {
            if (Util.isLogEnabled())
            Util.display (2, CLASS_NAME, methodName, "Null parameters passed");
            throw new SmAgentApiConnectionException (messages.getString("M_INVALID_CONFIG_INFO"));
        }
        
        this.initDef = initDef;
    		   if (this.initDef == null)
    		    {
    		        if (Util.isLogEnabled())
    		            Util.display(5, CLASS_NAME, methodName, "Creating SmInitDef from configFile = " + configFile);
    		        try
    		        {
    		            this.initDef = Util.createSmInitDef (configFile);
    		            
    		            
    		        }
    		        catch (SmAgentApiNotInitializedException agx)
    		        {
    		              if (Util.isLogEnabled())
    		                Util.display(2, CLASS_NAME, methodName, "Invalid configuration properties used to create connections: " + agx);
                      
                      SmAgentApiConnectionException ex = new SmAgentApiConnectionException(-1,messages.getString("M_INVALID_CONFIGURATION_PROPERTIES"),agx);
    		          throw ex;  
    		        }
            
        }
        else
        {
            if (Util.isLogEnabled())
        		Util.display(5, CLASS_NAME, methodName, "Got SmInitDef from args, config file = " + (this.initDef.getConfigFile() == null ? "<none>" : this.initDef.getConfigFile().getFilename()));
        }

        // From here on, the cluster list comes only from the ConnectionConfig, whichever way it
        // was obtained.
        clusters = this.initDef.getClusters();

        if (clusters == null || clusters.size() == 0)
        {
            if (Util.isLogEnabled())
                Util.display(2, CLASS_NAME, methodName, "Found no clusters in SmInitDef");
            throw new SmAgentApiConnectionException(messages.getString("M_INVALID_POLICY_SERVER"));  
        }

        // Enable the first cluster we can.

        ServerCluster cluster = null;
        boolean clustersDisabled = true;
        int failedEnableCount = 0;

        // Only the first cluster that enables becomes state 2. Clusters after it are not touched
        // here; the connection thread later disables the ones in state 1.
        synchronized (lock)
        {
            for (Iterator<ServerCluster> iter = clusters.iterator(); iter.hasNext(); )
            {
                cluster = iter.next();
                if (Util.isLogEnabled())
                    cluster.dumpStatus();

                if (cluster.enable())
                {
                    if (Util.isLogEnabled())
                        Util.display(3, CLASS_NAME, methodName, "Enabled cluster - setting active");              
                    cluster.compareAndSetState (ServerCluster.STATE_DISABLED, ServerCluster.STATE_ACTIVE);
                    clustersDisabled = false;
                    break;
                }
                else
                {
                    if (Util.isLogEnabled())
                        Util.display(3, CLASS_NAME, methodName, "Could not enable cluster - setting inactive");
                    cluster.compareAndSetState (ServerCluster.STATE_DISABLED, ServerCluster.STATE_INACTIVE);
                    // Counts clusters that reached the server but failed enabling. These turn
                    // total failure into SmConfigException with the handshake message, not a
                    // connection exception.
                    if (cluster.getFailedEnableCount() > 0)
                        failedEnableCount += 1;
                }
            }
        }

        // The exception is thrown before the thread is created, so a failed initialize leaves no
        // background thread running.
        if (clustersDisabled)
        {
            if (Util.isLogEnabled())
                Util.display(2, CLASS_NAME, methodName, "Failed to enable any clusters");
            if(failedEnableCount> 0)
            {
              SmConfigException ex = new SmConfigException(messages.getString("M_FAILED_HANDSHAKE")); 
              throw ex;
            }
            else
            {    
            SmAgentApiConnectionException ex = new SmAgentApiConnectionException(messages.getString("M_FAILED_ENABLING_ANY_CLUSTERS")); 
            throw ex;
            }
        }

        // Start the connection monitoring thread.

        connectionThread = new Thread()
        {
            @Override
        	public void run()
            {
                if (Util.isLogEnabled())
                	Util.display (4, CLASS_NAME, "init", "* Connection thread starting");

                runConnectionLoop();

                if (Util.isLogEnabled())
                	Util.display (4, CLASS_NAME, "init", "* Connection thread terminating");
            }
        };

        timer = new Timer();

        connectionThread.start();
    }

    @Override
    protected void
    finalize()
    {
        close();
    }

    /**
     * Allows agents to send request messages to the policy server to which
     * SMAgentAPI is currently connected to, and to receive back response messages.
     *
     * @param request the request SMAgentMessage to be processed.
     * @param rc output indicator of status: 0=success, negative=failure.
     * @return SMAgentMessage the message that is returned from the policy server.
     */
    public TliMessage 
    processRequest (TliMessage request,   // [in] outgoing tli message
                      int[]        rc)        // [in/out] returncode
    {
        String methodName = "processRequest";
        
        ServerCluster cluster;
        TliMessage response = null;
        
        // Callers must pass an array of length at least one; rc[0] carries the status out.
        if (rc == null || rc.length < 1)
        {
            if (Util.isLogEnabled())
                Util.display (2, CLASS_NAME, methodName, "Null result array passed - quitting");
            return null;
        }
        
        // Cleared so that a stale nonzero value from the caller is not mistaken for a failure
        // below.
        rc[0] = 0;
        
        // Retries on the next usable cluster after each failure. The loop ends only on success, on
        // close, or when findCluster has nothing left. Each failed cluster leaves state 2, so the
        // same cluster is not chosen again in this call.
        while (true)
        {
            if (isClosed())
            {
                rc[0] = -1;
                return null;
            }
            
            cluster = findCluster();
            if (cluster == null)
            {
                // A -2 left by the previous cluster attempt is kept. Any other failure, or a first
                // pass with no cluster at all, is reported as -1.
                if (rc[0] != -2)
                    rc[0] = -1;
                if (Util.isLogEnabled())
                    Util.display (2, CLASS_NAME, methodName, "No active cluster found to process connection request; returning " + rc[0]);
                return null;
            }
            
            try
            {
                response = cluster.processRequest (request, rc);
            }
            catch (Throwable ex)
            {
                // Exception processing message - presumably cluster is down.
                rc[0] = -1;
                if (Util.isLogEnabled())
                {
                    Util.display (2, CLASS_NAME, methodName, "Chosen cluster aborted processRequest: " + ex);
                    ex.printStackTrace();
                }
            }
            finally
            {
                if (rc[0] == 0)
                {
                    if (Util.isLogEnabled())
                    	Util.display (5, CLASS_NAME, methodName, "Cluster processRequest returned successfully");
                    break;
                }
                else
                {
                    // Looks like we had an error processing the request.
                    // Check to see if we should disable the cluster...
                    synchronized (lock)
                    {
                        // Demotion happens only if the cluster is still in state 2, because
                        // another request thread or the connection thread may already have moved
                        // it. The index is cleared only when it still points at this cluster, so a
                        // newer choice made meanwhile is kept.
                        if (cluster.compareAndSetState (ServerCluster.STATE_ACTIVE, ServerCluster.STATE_INACTIVE))
                        {
                            if (Util.isLogEnabled())
                            	Util.display (3, CLASS_NAME, methodName, "Chosen cluster did not succeed, set cluster to inactive - result status = " + rc[0]);
                            if (getCurrentClusterIndex() > -1 && clusters.get (getCurrentClusterIndex()) == cluster)
                                resetCurrentClusterIndex();
                        }
                        else
                        {
                            if (Util.isLogEnabled())
                            	Util.display (3, CLASS_NAME, methodName, "Chosen cluster did not succeed, cluster not set to inactive - result status = " + rc[0]);
                        }
                    }
                }
            }
        }

        return response;
    }

  
    protected void
    runConnectionLoop()
    {
        while (!isClosed())
        {
            processClusters();
            try
            {
              // 30 * 1000L is 30000 ms. The long literal keeps the multiplication in long
              // arithmetic.
              Thread.sleep(POLL_INTERVAL_SECONDS*1000L);
            }
            catch (InterruptedException e) //ignore interrupt and continue
            {
            	
            }

        }
    
    }
    
    // This method looks for the first cluster in the list of avaialble clusters
    // that is either ACTIVE or DISABLED.  It selects the first ACTIVE
    // cluster, and only tries to enable a DISABLED cluster if it
    // has no ACTIVE cluster in hand.

    protected ServerCluster
    findCluster()
    {
        String methodName = "findCluster";
        
        ServerCluster chosenCluster = null;
        
        int clusterIndex = getCurrentClusterIndex();
        
        if (Util.isLogEnabled())
        	Util.display (5, CLASS_NAME, methodName, "Looking for cluster index = " + clusterIndex + ", clusters size = " + clusters.size());
        
        // Fast path: the index is read without the lock, then read again under it below.
        // This stops two threads that both saw -1 from each enabling or selecting a cluster.
        if (clusterIndex == -1)
        {
            synchronized (lock)
            {
                int index = 0;

                if (getCurrentClusterIndex() == -1) // Make sure nothing has changed since we locked.
                {
                    // Now lets try to see if one is already active.  If so, choose it.
                    
                    while (index < clusters.size())
                    {
                        ServerCluster thisCluster = clusters.get (index);
                        if (Util.isLogEnabled())
                        	Util.display (4, CLASS_NAME, methodName, "Processing cluster " + index + " status " + thisCluster.getStateName());
                        if (thisCluster.getState() == ServerCluster.STATE_ACTIVE)
                        {
                            chosenCluster = thisCluster;
                            setCurrentClusterIndex (index);
                            if (Util.isLogEnabled())
                            	Util.display (5, CLASS_NAME, methodName, "Found active cluster at index " + index);
                            break;
                        }
                        index += 1;
                    }
                    
                    // Next, if no active ones found, lets see if there are any disabled ones to try enabling...
                    
                    if (chosenCluster == null)
                    {
                    	if (Util.isLogEnabled())
                    		Util.display (5, CLASS_NAME, methodName, "No active clusters found, looking for disabled clusters...");
                        for (index = 0; index < clusters.size(); index++)
                        {
                            ServerCluster thisCluster = clusters.get(index);
                            if (thisCluster.getState() == ServerCluster.STATE_DISABLED)
                            {
                                boolean enabled = false;
                                try
                                {
                                    enabled = thisCluster.enable();
                                }
                                catch (Throwable ex)
                                {}

                                if (enabled)
                                {
                                    chosenCluster = thisCluster;
                                    chosenCluster.compareAndSetState (ServerCluster.STATE_DISABLED, ServerCluster.STATE_ACTIVE);
                                    setCurrentClusterIndex (index);
                                    if (Util.isLogEnabled())
                                    	Util.display (5, CLASS_NAME, methodName, "Enabled cluster at index " + index);
                                    break;
                                }
                                else
                                {
                                    thisCluster.compareAndSetState (ServerCluster.STATE_DISABLED, ServerCluster.STATE_INACTIVE);
                                    if (Util.isLogEnabled())
                                    	Util.display (3, CLASS_NAME, methodName, "Failed to enable cluster at index " + index);
                                }
                            }
                        }
                    }
                }

                clusterIndex = getCurrentClusterIndex();
            }
        }

        // Bounds check covers the -1 sentinel and an index left by another thread between the read
        // and this lookup.
        if (clusterIndex >= 0  &&  clusterIndex < clusters.size())
            chosenCluster = clusters.get (clusterIndex);

        if (chosenCluster == null && Util.isLogEnabled())
        	Util.display (5, CLASS_NAME, methodName, "No active clusters found.");

        return chosenCluster;
    }

    /**
     * Process any changes to the cluster status (as set by activity in processRequest()).
     * Only called by the thread which maintains the connection.
     */
    protected void
    processClusters()
    {   
    	 String methodName = "processClusters";
        
        if (Util.isLogEnabled())
        	Util.display (5, CLASS_NAME, methodName,  "[connThread] Started w/cluster size = " + clusters.size());

        boolean foundActiveCluster = false;
        
        int index=0;
        while (index < clusters.size())
        {       
            ServerCluster cluster = clusters.get (index);
            
            if (Util.isLogEnabled())
            {
            	Util.display (4, CLASS_NAME, methodName,  "[connThread] Processing cluster " + index + " status " + cluster.getStateName());
                cluster.dumpStatus();
            }
            
            // Next, we see what type of cluster we are dealing with and then
            // look to see if we can do different things.
            
            int status;
            
            synchronized (lock)
            {
                status = cluster.getState();
            }
               
            switch (status)
            {
              case ServerCluster.STATE_INACTIVE:
                if (foundActiveCluster)
                {
                    if (Util.isLogEnabled())
                    	Util.display (4, CLASS_NAME, methodName,  "[connThread] Disabling cluster index = " + index);
                    synchronized (lock)
                    {
                        cluster.disable();
                        cluster.compareAndSetState (ServerCluster.STATE_INACTIVE, ServerCluster.STATE_DISABLED);
                    }
                }
                else
                { 
                     try 
                     {
                        if (Util.isLogEnabled())
                        	Util.display (4, CLASS_NAME, methodName,  "[connThread] Reviving cluster index " + index);

                        if (cluster.revive())
                        {
                            if (Util.isLogEnabled())
                            	Util.display (4, CLASS_NAME, methodName,  "[connThread] Success reviving cluster " + index);                                             
                            synchronized (lock)
                            {
                                // Mark the revived cluster active and let findCluster() choose again.
                                if (cluster.compareAndSetState (ServerCluster.STATE_INACTIVE, ServerCluster.STATE_ACTIVE))
                                    resetCurrentClusterIndex();
                            }              
                        }
                        else
                        {
                        	if (Util.isLogEnabled())
                        		Util.display (3, CLASS_NAME, methodName,  "[connThread] Failed reviving cluster " + index);                                             
                        }
                    }
                    catch (SmAgentApiException e) 
                    {
                    	if (Util.isLogEnabled())
                    		Util.display (3, CLASS_NAME, methodName,  "[connThread] Exception reviving cluster " + index + ": " + e);
                    }
                }
                break;
        
            case ServerCluster.STATE_ACTIVE:
               
                try 
                {
                    if (Util.isLogEnabled())
                    	Util.display (4, CLASS_NAME, methodName, "[connThread] Reviving cluster " + index);   
                    
                    if (cluster.revive())
                    {  
                        if (Util.isLogEnabled())
                        	Util.display (4, CLASS_NAME, methodName, "[connThread] Success reviving cluster " + index);               
                    }
                    else
                    {
                    	if (Util.isLogEnabled())
                    		Util.display (3, CLASS_NAME, methodName, "[connThread] Failed reviving cluster " + index);                                              
                        synchronized (lock)
                        {
                            // A failed revive demotes the cluster only if it is still in state 2,
                            // and then clears the index if it still points at this cluster.
                            if (cluster.compareAndSetState (ServerCluster.STATE_ACTIVE, ServerCluster.STATE_INACTIVE)
                                    && getCurrentClusterIndex() > -1 && clusters.get (getCurrentClusterIndex()) == cluster)
                                resetCurrentClusterIndex();
                        }
                    }
                }
                catch (SmAgentApiException e) 
                {
                	if (Util.isLogEnabled())
                		Util.display (3, CLASS_NAME, methodName, "[connThread] Exception reviving cluster " + index + ": " + e);
                }
                break;
            
            case ServerCluster.STATE_DISABLED:
                if (!foundActiveCluster)
                {
                    try 
                    {
                        if (Util.isLogEnabled())
                        	Util.display (4, CLASS_NAME, methodName, "[connThread] Enabling cluster index = " + index);

                        // enable() and the state change happen under one lock, so findCluster
                        // cannot enable the same cluster at the same time.
                        synchronized (lock)
                        {
                            if (cluster.enable())
                            {
                                if (Util.isLogEnabled())
                                	Util.display (5, CLASS_NAME, methodName,"[connThread] Enabling and setting active cluster index = " + index);
                                              
                                cluster.compareAndSetState (ServerCluster.STATE_DISABLED, ServerCluster.STATE_ACTIVE);
                                // Selects this cluster directly. Only clusters before the first
                                // one in state 2 reach this branch.
                                setCurrentClusterIndex (index); // Set the active cluster for connections.
                            }
                            else
                            {
                                if (Util.isLogEnabled())
                                	Util.display (5, CLASS_NAME, methodName,  "[connThread] Failed enabling cluster index = " + index);
                                
                                cluster.compareAndSetState (ServerCluster.STATE_DISABLED, ServerCluster.STATE_INACTIVE);
                            }
                        }
                    }
                    catch (SmAgentApiException e) 
                    {}
                }
                break;
        
            default:
                break;
            }
            
            // This uses the snapshot taken before the switch. The first cluster that was in state
            // 2 marks every later one as surplus even if its own revive failed in this pass.
            // Moving this test above the switch would disable that cluster's successors one pass
            // early.
            if (!foundActiveCluster && status == ServerCluster.STATE_ACTIVE)
                foundActiveCluster = true;
            
            index += 1;
        } 
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * returns boolean indicating whether this connection has been closed.
     *
     * @return boolean returns true if it is closed, false otherwise.
     */
    public boolean isClosed()
    {
        boolean c;
        // Read under the lock so that a close() on another thread is seen here.
        synchronized (lock)
        {
            c = closed;
        }
        return c;
    }

    /**
     * Closes the connection to all policy servers that it may be
     * clustered to.  This call is idempotent.
     */
    public void close()
    {
        String methodName = "close";
        synchronized (lock)
        {
            // Makes close idempotent; a second call, including from finalize, does nothing.
            if (!closed)
            {
            	if (timer != null)
      	          timer.cancel();
      	      
                if (Util.isLogEnabled()) {
                	Util.display (4, CLASS_NAME, methodName, "Closing");
                }

                // closed is set before the interrupt, so the connection thread, woken from its
                // sleep, sees it and leaves its loop.
                closed = true;
                connectionThread.interrupt();

                //And make sure we send the disable message to all the policy servers we can

                for (Iterator<ServerCluster> iter = clusters.iterator(); iter.hasNext(); )
                {
                    ServerCluster cluster = iter.next();
                    if (Util.isLogEnabled()) 
                    	Util.display (5, CLASS_NAME, methodName, "Closing Connection In Uninit- setting disable");
                    cluster.disable();
                    cluster.compareAndSetState (ServerCluster.STATE_ACTIVE, ServerCluster.STATE_DISABLED);
                }
            }
        }
    }

    // A value of -1 means that no cluster is currently selected.

    private int
    getCurrentClusterIndex()
    {
        return currentClusterIndex;
    }

    /**
     * Not synchronized itself. Every caller holds lock, and the fields it writes must only change
     * under that lock.
     */
    private void
    setCurrentClusterIndex (int index)
    {
        String methodName = "setCurrentClusterIndex";
        
        if (Util.isLogEnabled())
        	Util.display (5, CLASS_NAME, methodName, "Started- index = " + index + ", current = " + currentClusterIndex + ", prevous = " + previousClusterIndex);

        if (Util.isLogEnabled())
        	Util.display (5, CLASS_NAME, methodName, "Setting prev index to " + currentClusterIndex + ", current to " + index);
        previousClusterIndex = currentClusterIndex;
        currentClusterIndex = index;
    }

    /**
     * -1 is the "no cluster selected" value that findCluster checks to start a new search.
     */
    private void resetCurrentClusterIndex()
    {
    	String methodName = "resetCurrentClusterIndex";
    	if (Util.isLogEnabled())
        	Util.display (5, CLASS_NAME, methodName, "Started");
        previousClusterIndex = currentClusterIndex;
        setCurrentClusterIndex (-1);
    }

    /**
     * Returns the stored response timeout in milliseconds.
     * @return returns the number of milliseconds for response timeout
     * 
     */
    public long
    getTimeout()
    {
        long to;
        synchronized (lock)
        {
            to = timeout;
        }
        return to;
    }

    /**
    * Sets the stored response timeout in milliseconds.
    *
    * @param ms number of milliseconds for response timeout.
    */
    public void setTimeout (long ms)  // timeout value in msecs.
    {
        // Written under the same lock as getTimeout so that readers on other threads see the new
        // value.
        synchronized (lock)
        {
            timeout = ms;
        }
    }

    /**
     * Equivalent to call configFile.getAttribute(attr); returns null if there
     * is no config file or the lookup fails.
     */
    public String getConfigProperty (SmConfigAttribute attr) // attribute name
    {
        if (getInitDef() == null)
            return null;

        SmConfigFile cf = getInitDef().getConfigFile();
        if (cf == null)
            return null;

        String result = null;
        // Any exception from the lookup is swallowed and reported as null, the same as a missing
        // attribute.
        try
        {
            result = cf.getAttribute (attr);
        }
        catch (Exception e)
        {}

        return result;
    }

    /**
     * Returns the name of the request, or string.empty if it is null
     * request - The agent request, created by agent application
     * @return String 
     */
    public String getNameOrEmpty (AgentRequest request)
    {
        String result = null;
        if (request != null)
            result = request.getName();

        // Never returns null: a null request and a null name both give "".
        if (result == null)  // Use empty string instead of null
            result = "";

        return result;
    }

    /*
     * @return ConnectionConfig The ConnectionConfig used by this connection.
     */
    public ConnectionConfig getInitDef()
    {
        return initDef;
    }
     
    public String getHostName()
    {
    	//check the config file
    	String hostName = getConfigProperty(SmAgentApiConstants.hostName);
    	//if it is not set in the config file, grab it from ConnectionConfig
        if(hostName == null)
        	hostName = getInitDef().getHostName();
        
        return hostName;
    }
    
   
    /*
     * @return SmConfigFile The SmConfigFile object of the ConnectionConfig. 
     */
    public SmConfigFile getConfigFile()
    {
        if (getInitDef() == null)
            return null;

        return getInitDef().getConfigFile();
    }
    
    
    /**
     * Returns the internal maximum buffer size of the connection
     */
    public int getMaxBufferSize()
    {
    	// Result is the smallest of the thread-local maximum and every cluster's maximum. For
    	// example, with a limit of 65536 and clusters of 32768 and 16384, the result is 16384.
    	// Null entries are skipped.
    	int size;
        synchronized (lock)
        {
         size = ThreadLocalBuffer.getMaxBufferSize();
        	
        	for(int i=0; i<clusters.size(); i++)
        	{
        		ServerCluster cluster = clusters.get(i);
        		if(cluster != null)
        		{
      		   	  int cs = cluster.getMaxBufferSize();
        		   if(cs < size)
        			   size = cs;
        		   
        		}
        	}
        	
        }
    	return size;
    }
     
    /**
     * Returns the internal buffer size of the connection, limited by the
     * maximum buffer size of each cluster
     */
    public int getBufferSize()
    {
    	// Starts from the small buffer limit rather than the maximum, then caps it by each
    	// cluster's maximum buffer size in the same way.
    	int size;
        synchronized (lock)
        {
         size = ThreadLocalBuffer.getSmallBufferLimit();
        	
        	for(int i=0; i<clusters.size(); i++)
        	{
        		ServerCluster cluster = clusters.get(i);
        		if(cluster != null)
        		{
        		   int cs = cluster.getMaxBufferSize();
        		   
        		   if(cs < size)
        			   size = cs;
        		   
        		}
        	}
        }
    	return size;
    }

    public Timer getTimer() 
    {
		return timer;
	}
    
}
