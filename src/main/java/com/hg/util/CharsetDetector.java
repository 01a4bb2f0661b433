package com.hg.util;

import java.io.IOException;
import java.io.InputStream;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsPSMDetector;

/**
 * Guesses the charset of text bytes with jchardet.
 */
public class CharsetDetector {
	/** The charset name; plain ASCII or an unknown coding gives "UTF-8", never null. */
	public static String detect(InputStream in) throws IOException {
		nsDetector det = new nsDetector(nsPSMDetector.ALL);
		CharsetObserver observer = new CharsetObserver();
		det.Init(observer);
		byte[] buf = new byte[4096];
		boolean ascii = true;
		boolean done = false;
		int len;
		while ((len = in.read(buf)) != -1) {
			if (ascii)
				ascii = det.isAscii(buf, len);
			if (!ascii && !done)
				done = det.DoIt(buf, len, false);
		}
		det.DataEnd();
		if (ascii)
			return "UTF-8";
		if (observer.charset != null)
			return observer.charset;
		String[] probable = det.getProbableCharsets();
		if (probable != null && probable.length > 0 && !probable[0].equals("nomatch"))
			return probable[0];
		return "UTF-8";
	}
}
