package com.norvelia.socket;

/**
 * A text message sent to the socket server; toString() gives the text on the wire (e.g. the
 * "REG`userId`pushToken`sessionKey" registration).
 */
public class SocketMessage {

	private final String message;

	public SocketMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		// Sent exactly as given, so any field separators must already be in the text.
		return message;
	}
}
