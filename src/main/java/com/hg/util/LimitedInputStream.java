/*
 * Wraps a stream and counts the bytes taken by read and skip. It throws StreamLimitException once
 * the running total would pass the limit. mark and reset save and restore that total together with
 * the stream position.
 */
package com.hg.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LimitedInputStream extends FilterInputStream {
	private long limit = 0;
	private long count;

	private long markedCount = 0;

	public LimitedInputStream(InputStream in, long limit) {
		super(in);

		this.limit = limit;
	}

	public int read() throws IOException {
		int b = super.read();
		if(b!=-1){
			countBytes(1);
		}
		return b;
	}

	private void countBytes(long n) throws IOException {
		// A limit of zero or less turns the check off, and the count is left unchanged when the
		// limit is hit; for example, with limit 10 and count 8, a 4-byte read throws.
		if (limit > 0 && count + n > limit) {
			throw new StreamLimitException(limit);
		}
		count += n;
	}
	
	public int read(byte b[], int off, int len) throws IOException{
		int read = super.read(b,off,len);
		if(read!=-1){
			countBytes(read);
		}
		return read;
	}

	public long skip(long n) throws IOException {
		long skipped = super.skip(n);
		countBytes(skipped);
		return skipped;
	}

	public void mark(int readLimit) {
		super.mark(readLimit);

		markedCount = count;
	}

	public void reset() throws IOException {
		in.reset();
		// Rewinding the count together with the stream keeps bytes that are read again from being
		// counted twice.
		count = markedCount;
	}
}
