/*
 * Declares the camera lifecycle, preview, capture, focus and flash operations that OnyxFragment
 * drives; OnyxFragment casts its controller to FrameLayout, so an implementation used there must
 * also be one.
 */
package com.talretor.onyxcamera.ui;

import android.graphics.SurfaceTexture;

import com.talretor.onyxcamera.focus.FocusCallback;
import com.talretor.onyxcamera.ui.reticles.Reticle;

public interface CameraLayoutController {

	void openCamera();

	void configureSurface(SurfaceTexture surfaceTexture, int width, int height, int displayOrientation);

	void setImageProcessor(FocusCallback focusCallback);

	void reportError(OnyxFragment.ErrorCallback.Error error, String message, Exception e);

	/**
	 * OnyxFragment calls this on every resume with its one-shot auto-capture flag and its error
	 * callback.
	 */
	void resumeCapture(boolean startAutoCapture, OnyxFragment.ErrorCallback callback);

	void closeCamera();

	boolean isCameraOpen();

	void startPreview();

	void startAutoCapture();

	void startManualCapture();

	void stopPreview();

	int getDisplayOrientation();

	OnyxPreviewState getOnyxPreviewState();

	Reticle getReticle();

	void releaseCamera();

	void takePicture();

	void focusCamera();

	boolean isFocused();

	void setFlashMode(String flashMode);

}
