/*
 * Keeps one process-wide FIPS 140 mode value in a single eagerly created instance, reached through
 * getFips140ModeObject because the constructor is private. Every accessor and the setter lock that
 * instance, so a mode set on one thread is seen by later calls on other threads.
 */
package com.talbevel.util;

/**
 * Represents the FIPS140 compliance mode this process is running in.
 */
public class Fips140Mode {

   public static final int FIPS140_UNSET   = 0;
   public static final int FIPS140_COMPAT  = 1;
   public static final int FIPS140_MIGRATE = 2;
   public static final int FIPS140_ONLY    = 3;
   public static final int FIPS140_O_MD5   = 4;

   private int mode = FIPS140_UNSET;

   private static Fips140Mode instance = new Fips140Mode();

   public static Fips140Mode getFips140ModeObject() {
      return instance;
   }

   synchronized public boolean isUnset() {
      return (mode == FIPS140_UNSET);
   }

   synchronized public boolean wantFips() {
      return ((mode == FIPS140_MIGRATE) || (mode == FIPS140_ONLY));
   }

   synchronized public boolean allowsAny() {
      return ((mode == FIPS140_COMPAT) || (mode == FIPS140_MIGRATE));
   }

   synchronized public boolean isCompatMode() {
      return (mode == FIPS140_COMPAT);
   }

   synchronized public boolean isMigrateMode() {
      return (mode == FIPS140_MIGRATE);
   }

   synchronized public boolean isFipsOnlyMode() {
       return (mode == FIPS140_ONLY);
   }

   /**
    * Stores any int unchecked; a value other than 0 to 3, including FIPS140_O_MD5, makes every
    * boolean query return false.
    */
   synchronized public void setMode( int newMode ) {
      mode = newMode;
   }

   synchronized public int getMode() {
      return mode;
   }

   private Fips140Mode() {
   }
}
