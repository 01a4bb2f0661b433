/*
 * Callback that receives one text message per call to onMessage.
 */
package com.hg.util;

public interface MessageListener {

	public void onMessage(String message);
}
