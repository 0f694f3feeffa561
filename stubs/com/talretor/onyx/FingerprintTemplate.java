/*
 * Stand-in for the fingerprint template of the maker's native fingerprint core, which is not served:
 * it holds the bytes that the core stand-in computed.
 */
package com.talretor.onyx;

/**
 * Wraps template bytes and hands back the same array it was given.
 */
public class FingerprintTemplate {

	private final byte[] mData;

	public FingerprintTemplate(byte[] data) {
		mData = data;
	}

	public byte[] getData() {
		return mData;
	}
}
