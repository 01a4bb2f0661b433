package com.hg.util;

/**
 * A path that a file store refuses, such as one that leaves its root.
 */
public class InvalidPathException extends RuntimeException {
	public InvalidPathException(String message) {
		super(message);
	}
}
