package com.hg.util;

import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

/**
 * Receives the charset name reported by the chardet detector through Notify and keeps it in the
 * public charset field.
 */
class CharsetObserver implements nsICharsetDetectionObserver {
	public String charset = null;

	public CharsetObserver() {
	}

	public void Notify(String charset) {
		this.charset = charset;
	}
}
