package com.ca.siteminder.sdk.agentapi.management;

/**
 * Management command codes. Commands that are supported are:
 * <p><ul>
 * <li>{@link #AFFILIATE_KEY_UPDATE Manage Affiliate Key}</li>
 * <li>{@link #AGENT_KEY_UPDATE_NEXT Agent Key Rollover -- Next Key}</li>
 * <li>{@link #AGENT_KEY_UPDATE_LAST Agent Key Rollover -- Last Key}</li>
 * <li>{@link #AGENT_KEY_UPDATE_CURRENT Agent Key Rollover -- Current Key}</li>
 * <li>{@link #AGENT_KEY_UPDATE_PERSISTENT Agent Key Rollover -- Persistent Key}</li>
 * <li>{@link #CACHE_FLUSH_ALL Flush All Agent Cache Globally}</li>
 * <li>{@link #CACHE_FLUSH_ALL_USERS Flush All User Agent Cache Globally}</li>
 * <li>{@link #CACHE_FLUSH_THIS_USER Flush a User from Agent Cache Globally}</li>
 * <li>{@link #CACHE_FLUSH_ALL_REALMS Flush All Agent Realm Cache Globally}</li>
 * <li>{@link #CACHE_FLUSH_THIS_REALM Flush a Realm from Agent Cache Globally}</li>
 * </ul>
 * 
 */
public interface ManagementCommands {
   /** Command to update the affiliate key */
   public final static int AFFILIATE_KEY_UPDATE		                    = 189;
   /** Agent key update command - next key */
   public final static int AGENT_KEY_UPDATE_NEXT                        = 190;
   /** Agent key update command - last key */
   public final static int AGENT_KEY_UPDATE_LAST		                    = 191;
   /** Agent key update command - current key */
   public final static int AGENT_KEY_UPDATE_CURRENT                     = 192;
   /** Agent key update command - persistent key */
   public final static int AGENT_KEY_UPDATE_PERSISTENT                  = 193;
   /** Command to flush all objects from cache */
   public final static int CACHE_FLUSH_ALL							    = 194;
   /** Command to flush all users */
   public final static int CACHE_FLUSH_ALL_USERS					= 195;
   /** Command to flush objects for a specific user */
   public final static int CACHE_FLUSH_THIS_USER			= 196;
   /** Command to flush all realms */
   public final static int CACHE_FLUSH_ALL_REALMS			= 197;
   /** Command to flush a specific realm */
   public final static int CACHE_FLUSH_THIS_REALM		= 198;
}
