package com.hg.util;

import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * An output stream that keeps only the MD5 digest of the bytes written to it, so that content
 * of any length gives a short fingerprint.
 */
public class ByteCollector extends OutputStream {
	private final MessageDigest digest;

	public ByteCollector() {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void write(int b) {
		digest.update((byte) b);
	}

	public void write(byte[] b, int off, int len) {
		digest.update(b, off, len);
	}

	/** The digest of all bytes written so far. */
	public byte[] toByteArray() {
		try {
			return ((MessageDigest) digest.clone()).digest();
		} catch (CloneNotSupportedException e) {
			return digest.digest();
		}
	}
}
