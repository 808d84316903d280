/*
 * Static wrapper over SecureRandom that keeps one generator per thread in a ThreadLocal. A
 * thread's generator is created on its first call. Every method delegates to the calling thread's
 * generator, so threads never share one. Seeding changes only the caller's generator.
 */
package com.ca.siteminder.sdk.agentapi.crypto;

import java.security.SecureRandom;

public class TliRandom {

    /**
     * The raw ThreadLocal holds Object, which is why getSecureRandom casts.
     */
    private static ThreadLocal randomSourceHolder = new ThreadLocal() {

        @Override
        protected Object initialValue() {
            return new SecureRandom();
        }
    };

    private TliRandom() {
        // private constructor
    }

    static SecureRandom getSecureRandom() {
        return (SecureRandom) randomSourceHolder.get();
    }

    public static void nextBytes(final byte[] bytearray) {
        getSecureRandom().nextBytes(bytearray);
    }

    public static int nextInt() {
        return getSecureRandom().nextInt();
    }

    /**
     * n must be positive, or SecureRandom throws IllegalArgumentException.
     */
    public static int nextInt(final int n) {
        return getSecureRandom().nextInt(n);
    }

    public static long nextLong() {
        return getSecureRandom().nextLong();
    }

    public static boolean nextBoolean() {
        return getSecureRandom().nextBoolean();
    }

    public static float nextFloat() {
        return getSecureRandom().nextFloat();
    }

    public static double nextDouble() {
        return getSecureRandom().nextDouble();
    }

    public static double nextGaussian() {
        return getSecureRandom().nextGaussian();
    }

    public static byte[] generateSeed(final int numBytes) {
        return getSecureRandom().generateSeed(numBytes);
    }

    /**
     * On SecureRandom, setSeed adds to the existing seed rather than replacing it, so the output
     * cannot be repeated from a known seed.
     */
    public static void setSeed(final byte[] seed) {
        getSecureRandom().setSeed(seed);
    }

    public static void setSeed(final long seed) {
        getSecureRandom().setSeed(seed);
    }
}
