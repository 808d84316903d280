/*
 * Stand-in for the smcrypto crypto library (package com.ca.sso.smcrypto), written from this
 * project's calls only. It is not the original library.
 */
package com.ca.sso.smcrypto;

/**
 * A thread-safe secure random generator.
 */
public interface ISmRandom {

	void nextBytes(byte[] bytes);
}
