/*
 * Connection handler that reads the whole response body as a string through StreamUtil and stores
 * it for getBody.
 */
package com.hg.util;

import java.io.IOException;
import java.net.HttpURLConnection;

class ResponseBodyReader implements ConnectionHandler {
	private String body;

	public String getBody() {
		return body;
	}

	public void handle(HttpURLConnection conn) throws IOException {
		body = StreamUtil.readString(conn.getInputStream());
	}

}
