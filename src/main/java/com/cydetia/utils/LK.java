package com.cydetia.utils;

import java.io.Serializable;
import java.security.PrivateKey;

/**
 * The licence record that TestRunner reads from rptrxtx.so.
 */
public class LK implements Serializable {
	private PrivateKey pk;
	private byte[] keyData;
	private String eMsg;

	public PrivateKey getPK() {
		return pk;
	}

	/**
	 * Returns the stored array itself, so a caller's changes reach this record.
	 */
	public byte[] getKeyData() {
		return keyData;
	}

	public String geteMsg() {
		return eMsg;
	}
}
