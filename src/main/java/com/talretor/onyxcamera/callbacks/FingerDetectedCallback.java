/*
 * Lets the host app confirm or veto an auto capture once OnyxPreviewState has a focused finger.
 */
package com.talretor.onyxcamera.callbacks;

import android.support.annotation.Keep;

@Keep
public interface FingerDetectedCallback {

	/**
	 * Told that a finger is in focus during auto capture.
	 * @return whether auto capture goes on to take the picture
	 */
	boolean onFingerDetected();
}
