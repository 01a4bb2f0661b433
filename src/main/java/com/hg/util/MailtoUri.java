/*
 * Parses mailto text once in the constructor and keeps recipients, subject and body, whose getters
 * accept fallback values.
 */
package com.hg.util;

/**
 * Splits the part of a mailto: link after the scheme into recipients, subject and body.
 */
public class MailtoUri {
    private String recipients;
    private String subject;
    private String body;

    public MailtoUri(String q) {
    	// A '?' at index 0 fails n > 0, so the whole text becomes the recipients. cc and bcc
    	// values are appended after a comma without URL decoding, so "a?cc=b" gives "a,b"; subject
    	// and body are decoded.
    	int n = q.indexOf('?');
    	if (n > 0) {
        	recipients = q.substring(0, n);
            String[] p = q.substring(n + 1).split("&");
            for (int i = 0; i < p.length; i++) {
            	if (p[i].startsWith("cc=")) {
            		recipients += "," + p[i].substring(3);
            	}
            	else if (p[i].startsWith("bcc=")) {
            		recipients += "," + p[i].substring(4);
            	}
            	else if (p[i].startsWith("subject=")) {
            		subject = TextUtils.urlDecode(p[i].substring(8));
            	}
            	else if (p[i].startsWith("body=")) {
            		body = TextUtils.urlDecode(p[i].substring(5));
            	}
            }
    	}
    	else {
    		recipients = q;
    	}
    }
    public String getRecipients() {
    	return recipients;
    }
    /**
     * The argument is returned only when no subject parameter was parsed.
     */
    public String getSubject(String subject) {
    	return (this.subject != null) ? this.subject : subject;
    }
    public String getBody(String body) {
    	return (this.body != null) ? this.body : body;
    }
}
