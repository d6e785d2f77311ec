/*
 * Callback pair for reporting either a plain message or an error message as text.
 */
package com.jalratix.swipe.i;

public interface MessageInterface {

	public void sendMessage(String message);
	
	public void sendError(String message);
	
}
