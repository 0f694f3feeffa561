/*
 * Setter-only interface through which capture settings reach OnyxPreviewState, which reads each
 * value later, when a focus result, error or picture arrives.
 */
package com.talretor.onyxcamera.ui;

import com.talretor.onyxcamera.callbacks.FingerDetectedCallback;

/**
 * The capture settings that OnyxFragment hands to the camera view.
 */
public interface OnyxPreview {

	void setCaptureConfig(CaptureConfiguration captureConfig);

	void setErrorCallback(OnyxFragment.ErrorCallback errorCallback);

	/**
	 * In milliseconds, since it is used as a postDelayed delay.
	 */
	void setStabilityThreshold(long stabilityThreshold);

	void setFingerDetectedCallback(FingerDetectedCallback fingerDetectedCallback);
}
