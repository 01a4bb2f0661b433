package com.hg.util;

import java.io.IOException;

/**
 * Thrown when a stream gives more bytes than its limit.
 */
public class StreamLimitException extends IOException {
	public StreamLimitException(long limit) {
		super("Stream exceeds the limit of " + limit + " bytes");
	}
}
