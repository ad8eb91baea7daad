package com.cydetia.util;

/**
 * A failed check or a failed run. Callers pass a TestData code (OK_CODE, WARN_CODE, FAIL_CODE);
 * the message is what the report shows.
 */
public class VerificationException extends RuntimeException {

	public VerificationException(int code, String message, String expected, String actual) {
		// getMessage gives this message as passed, for example Expected text "Hello" actual "Hello
		// Ann".
		super(message);
	}

	public VerificationException(int code, String message, Throwable cause) {
		super(message, cause);
	}

	public VerificationException(int code, String message, String sheet, int step) {
		// For example "x in sheet Alpha_steps, step 3".
		super(message + " in sheet " + sheet + ", step " + step);
	}
}
