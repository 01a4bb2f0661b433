package com.hg.util;

import java.net.HttpURLConnection;

/**
 * Reads the response of an HTTP connection once the request is sent.
 */
public interface ConnectionHandler {
	void handle(HttpURLConnection conn) throws Exception;
}
