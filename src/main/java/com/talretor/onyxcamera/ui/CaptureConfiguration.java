/*
 * Holds five optional result callbacks, which OnyxPreviewState reads through the getters each time
 * a picture arrives, so a change takes effect on the next picture. The enhanced, WSQ and template
 * results share one enhancement step, and all three depend on the processed bitmap.
 */
package com.talretor.onyxcamera.ui;

import android.support.annotation.Keep;

/**
 * The result callbacks of a capture. Only the results whose callback is set are computed.
 */
@Keep
public class CaptureConfiguration {

	/**
	 * Receives the grey crop of the reticle area.
	 */
	private OnyxFragment.ProcessedBitmapCallback mProcessedBitmapCallback;
	/**
	 * Receives the full decoded JPEG, before any cropping.
	 */
	private OnyxFragment.RawBitmapCallback mRawBitmapCallback;
	/**
	 * Receives the WSQ made from the enhanced bitmap.
	 */
	private OnyxFragment.WsqCallback mWsqCallback;
	private OnyxFragment.EnhancedBitmapCallback mEnhancedBitmapCallback;
	/**
	 * Unlike the others, it receives no CaptureMetrics.
	 */
	private OnyxFragment.FingerprintTemplateCallback mFingerprintTemplateCallback;

	public OnyxFragment.ProcessedBitmapCallback getProcessedBitmapCallback() {
		return mProcessedBitmapCallback;
	}

	public void setProcessedBitmapCallback(OnyxFragment.ProcessedBitmapCallback processedBitmapCallback) {
		mProcessedBitmapCallback = processedBitmapCallback;
	}

	public OnyxFragment.RawBitmapCallback getRawBitmapCallback() {
		return mRawBitmapCallback;
	}

	public void setRawBitmapCallback(OnyxFragment.RawBitmapCallback rawBitmapCallback) {
		mRawBitmapCallback = rawBitmapCallback;
	}

	public OnyxFragment.WsqCallback getWsqCallback() {
		return mWsqCallback;
	}

	public void setWsqCallback(OnyxFragment.WsqCallback wsqCallback) {
		mWsqCallback = wsqCallback;
	}

	public OnyxFragment.EnhancedBitmapCallback getEnhancedBitmapCallback() {
		return mEnhancedBitmapCallback;
	}

	public void setEnhancedBitmapCallback(OnyxFragment.EnhancedBitmapCallback enhancedBitmapCallback) {
		mEnhancedBitmapCallback = enhancedBitmapCallback;
	}

	public OnyxFragment.FingerprintTemplateCallback getFingerprintTemplateCallback() {
		return mFingerprintTemplateCallback;
	}

	public void setFingerprintTemplateCallback(OnyxFragment.FingerprintTemplateCallback fingerprintTemplateCallback) {
		mFingerprintTemplateCallback = fingerprintTemplateCallback;
	}
}
