/*
 * Builds a FrameLayout with a full-size TextureView and ties its surface events to the camera's
 * life. When the surface arrives, its size and display rotation are recorded and the preview
 * starts if the camera is already open; when the surface is destroyed, the camera is released.
 * Both capture starts reset the shared OnyxPreviewState and then ask the subclass to focus. That
 * state object is installed as the focus callback, so every focus result a subclass reports
 * reaches it. Subclasses supply opening, preview, focus, picture and release, and this class only
 * sets the order of those calls.
 */
package com.talretor.onyxcamera.ui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.talretor.onyxcamera.focus.FocusCallback;
import com.talretor.onyxcamera.ui.reticles.ReticleStyle;

/**
 * What both camera controllers share: the FrameLayout holding the TextureView that the preview is
 * shown on, the reticle, the OnyxPreviewState that processes focus results and pictures, and the
 * start of a capture.
 */
public abstract class BaseCameraLayoutController extends FrameLayout implements CameraLayoutController, TextureView.SurfaceTextureListener {

	private final ReticleStyle mReticle;
	private final OnyxPreviewState mOnyxPreviewState;
	protected FocusCallback mFocusCallback;
	protected SurfaceTexture mSurfaceTexture;
	protected int mSurfaceWidth;
	protected int mSurfaceHeight;
	protected int mDisplayOrientation;
	protected String mFlashMode;

	protected BaseCameraLayoutController(Context context) {
		super(context);
		mReticle = new ReticleStyle(context);
		TextureView textureView = new TextureView(context);
		// Registering the controller as listener is what drives configureSurface and the camera
		// release below.
		textureView.setSurfaceTextureListener(this);
		addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mOnyxPreviewState = new OnyxPreviewState(this);
		// The preview state is the default focus callback, so focus results reach it from the
		// first focus onward; a later setImageProcessor call replaces it.
		setImageProcessor(mOnyxPreviewState);
	}

	/**
	 * @return the clockwise rotation of the camera's sensor, in degrees
	 */
	protected abstract int getSensorOrientation();

	@Override
	public void configureSurface(SurfaceTexture surfaceTexture, int width, int height, int displayOrientation) {
		mSurfaceTexture = surfaceTexture;
		mSurfaceWidth = width;
		mSurfaceHeight = height;
		mDisplayOrientation = displayOrientation;
		// When the camera opens after the surface, the subclass starts the preview from its own
		// open path instead; the preview start returns early until both camera and surface exist.
		if (isCameraOpen()) {
			startPreview();
		}
	}

	@Override
	public void setImageProcessor(FocusCallback focusCallback) {
		mFocusCallback = focusCallback;
	}

	@Override
	public void reportError(OnyxFragment.ErrorCallback.Error error, String message, Exception e) {
		mOnyxPreviewState.reportError(error, message, e);
	}

	@Override
	public void resumeCapture(boolean startAutoCapture, OnyxFragment.ErrorCallback callback) {
		// The error callback is set before opening, so a failure to open is already reported to
		// it.
		mOnyxPreviewState.setErrorCallback(callback);
		if (!isCameraOpen()) {
			openCamera();
		}
		if (startAutoCapture) {
			startAutoCapture();
		}
	}

	@Override
	public void startAutoCapture() {
		mOnyxPreviewState.startCapture(true);
		focusCamera();
	}

	@Override
	public void startManualCapture() {
		mOnyxPreviewState.startCapture(false);
		focusCamera();
	}

	/**
	 * @return the rotation that shows the back camera's picture upright on the display
	 */
	@Override
	public int getDisplayOrientation() {
		int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		// getRotation gives quarter turns from 0 to 3. Adding 360 keeps the value non-negative
		// before the modulo. Example: sensor 90 and rotation 1 give (90 - 90 + 360) % 360 = 0;
		// rotation 3 gives (90 - 270 + 360) % 360 = 180.
		return (getSensorOrientation() - rotation * 90 + 360) % 360;
	}

	@Override
	public OnyxPreviewState getOnyxPreviewState() {
		return mOnyxPreviewState;
	}

	@Override
	public ReticleStyle getReticle() {
		return mReticle;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// The orientation is worked out only here; size changes are ignored, so a rotation that
		// keeps the surface does not update it.
		configureSurface(surface, width, height, getDisplayOrientation());
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Cleared before the release, so no later preview start uses the dying texture.
		mSurfaceTexture = null;
		releaseCamera();
		// Returning true lets the TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}
}
