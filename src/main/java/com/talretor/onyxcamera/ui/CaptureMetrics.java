/*
 * An immutable value object with the one timing that OnyxPreviewState measures and passes along
 * with bitmap and WSQ results.
 */
package com.talretor.onyxcamera.ui;

import android.support.annotation.Keep;

/**
 * What the capture path measured for one capture.
 */
@Keep
public class CaptureMetrics {

	/**
	 * Measured with elapsedRealtime, so it is not affected by wall-clock changes.
	 */
	private final long mCaptureTime;

	public CaptureMetrics(long captureTime) {
		mCaptureTime = captureTime;
	}

	/**
	 * @return the milliseconds from the start of the capture until its picture was decoded
	 */
	public long getCaptureTime() {
		return mCaptureTime;
	}
}
