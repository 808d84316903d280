/*
 * Stand-in for the smcrypto crypto library (package com.ca.sso.smcrypto), written from this
 * project's calls only. It is not the original library.
 */
package com.ca.sso.smcrypto;

/**
 * Thrown when a crypto operation of the stand-in fails.
 */
public class SmCryptoLibException extends Exception {

	private static final long serialVersionUID = 1L;

	public SmCryptoLibException(String message) {
		super(message);
	}

	public SmCryptoLibException(String message, Throwable cause) {
		super(message, cause);
	}
}
