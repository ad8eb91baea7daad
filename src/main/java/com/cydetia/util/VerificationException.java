package com.cydetia.util;

/**
 * A failed check or a failed run, with the TestData code (OK_CODE, WARN_CODE, FAIL_CODE) that
 * tells its kind.
 */
public class VerificationException extends RuntimeException {
	private final int code;

	public VerificationException(int code, String message, String expected, String actual) {
		super(message);
		this.code = code;
	}

	public VerificationException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public VerificationException(int code, String message, String sheet, int step) {
		super(message + " in sheet " + sheet + ", step " + step);
		this.code = code;
	}
}
