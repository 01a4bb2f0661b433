package com.report.doc;

/**
 * Told by ServerClient when it connects to a server and when it disconnects.
 */
public interface DocListener {
	void onConnect(ServerClient client);

	void onDisconnect(ServerClient client);
}
