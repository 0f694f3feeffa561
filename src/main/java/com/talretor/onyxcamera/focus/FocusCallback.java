/*
 * Carries one boolean per focus attempt: true when the camera locked its focus.
 */
package com.talretor.onyxcamera.focus;

/**
 * Receives the result of each focus that a CameraLayoutController was asked for.
 */
public interface FocusCallback {

	void onFocusResult(boolean focused);
}
