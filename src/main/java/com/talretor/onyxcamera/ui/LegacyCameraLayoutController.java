/*
 * Drives the first back camera through android.hardware.Camera. openCamera opens it, reapplies the
 * stored flash mode and starts the preview once a surface exists. focusCamera calls autoFocus
 * while the preview runs, or leaves a request that startPreview replays, and onAutoFocus reports
 * the result to the focus callback. takePicture ends previewing until onPictureTaken restarts it
 * and hands the JPEG on. Camera errors release the camera and are reported.
 */
package com.talretor.onyxcamera.ui;

import android.content.Context;
import android.hardware.Camera;

import java.io.IOException;

/**
 * The camera view on the legacy android.hardware.Camera, for devices without a usable camera2.
 */
public class LegacyCameraLayoutController extends BaseCameraLayoutController implements Camera.AutoFocusCallback, Camera.PictureCallback, Camera.ErrorCallback {

	private Camera mCamera;
	/**
	 * True only between startPreview and stopPreview or takePicture; it gates autoFocus, which is
	 * only valid while a preview runs.
	 */
	private boolean mPreviewing;
	private boolean mFocused;
	private boolean mFocusRequested;

	public LegacyCameraLayoutController(Context context) {
		super(context);
	}

	/**
	 * @return the id of the first back-facing camera, with its info filled in, or -1
	 */
	private static int findBackCamera(Camera.CameraInfo info) {
		// Returns the first back camera by index, so openCamera and getSensorOrientation always
		// agree on the camera.
		for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
			Camera.getCameraInfo(id, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return id;
			}
		}
		return -1;
	}

	@Override
	protected int getSensorOrientation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Looks the camera up again on each call instead of using the opened one; it gives 0 when
		// there is no back camera.
		return findBackCamera(info) < 0 ? 0 : info.orientation;
	}

	@Override
	public void openCamera() {
		int id = findBackCamera(new Camera.CameraInfo());
		if (id < 0) {
			reportError(OnyxFragment.ErrorCallback.Error.CAMERA_FAILURE, "There is no back-facing camera", null);
			return;
		}
		try {
			// Camera.open throws a RuntimeException when the camera is in use or unavailable.
			mCamera = Camera.open(id);
		} catch (RuntimeException e) {
			reportError(OnyxFragment.ErrorCallback.Error.CAMERA_FAILURE, "The camera could not be opened", e);
			return;
		}
		mCamera.setErrorCallback(this);
		// Reapplies a flash mode that was chosen before the camera existed.
		setFlashMode(mFlashMode);
		// Returns early when there is no surface yet; configureSurface starts the preview later.
		startPreview();
	}

	@Override
	public boolean isCameraOpen() {
		return mCamera != null;
	}

	@Override
	public void startPreview() {
		if (mCamera == null || mSurfaceTexture == null) {
			return;
		}
		try {
			mCamera.setPreviewTexture(mSurfaceTexture);
		} catch (IOException e) {
			reportError(OnyxFragment.ErrorCallback.Error.CAMERA_FAILURE, "The preview could not be started", e);
			return;
		}
		// Uses the orientation worked out when the surface arrived.
		mCamera.setDisplayOrientation(mDisplayOrientation);
		mCamera.startPreview();
		mPreviewing = true;
		// Replays a focus that was asked for before the preview ran.
		if (mFocusRequested) {
			mCamera.autoFocus(this);
		}
	}

	@Override
	public void stopPreview() {
		if (mCamera != null) {
			mCamera.stopPreview();
		}
		mPreviewing = false;
		mFocused = false;
	}

	@Override
	public void closeCamera() {
		if (mCamera != null) {
			// stopPreview also clears both flags before the camera is released.
			stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void releaseCamera() {
		closeCamera();
	}

	/**
	 * Asks for a focus, which waits for the preview when it is not running yet.
	 */
	@Override
	public void focusCamera() {
		mFocused = false;
		mFocusRequested = true;
		if (mPreviewing) {
			mCamera.autoFocus(this);
		}
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// The request counts as served whether the focus succeeded or not, and isFocused now
		// reports the result.
		mFocusRequested = false;
		mFocused = success;
		mFocusCallback.onFocusResult(success);
	}

	@Override
	public boolean isFocused() {
		return mFocused;
	}

	@Override
	public void takePicture() {
		// Taking a picture stops the preview, so focus requests only wait from here until
		// onPictureTaken restarts it.
		mPreviewing = false;
		mCamera.takePicture(null, null, this);
	}

	/**
	 * Receives the JPEG picture; taking it stopped the preview, which starts again.
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		// The preview restarts before the picture is processed, so it resumes without waiting for
		// decoding.
		startPreview();
		getOnyxPreviewState().onPictureTaken(data);
	}

	@Override
	public void onError(int error, Camera camera) {
		// Released first, then reported, with the camera's numeric error code in the message.
		releaseCamera();
		reportError(OnyxFragment.ErrorCallback.Error.CAMERA_FAILURE, "The camera failed with error " + error, null);
	}

	/**
	 * @param flashMode one of Camera.Parameters' FLASH_MODE_* values
	 */
	@Override
	public void setFlashMode(String flashMode) {
		mFlashMode = flashMode;
		// A null mode is stored but not applied, so the camera keeps its current mode.
		if (mCamera != null && flashMode != null) {
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setFlashMode(flashMode);
			mCamera.setParameters(parameters);
		}
	}
}
