package com.briletec.server;

/**
 * The body of an answer, as read from the network or from the cache.
 */
public class ResponseInfo {
	private final byte[] body;

	public ResponseInfo(byte[] body) {
		this.body = body;
	}

	public byte[] getBody() {
		return body;
	}
}
