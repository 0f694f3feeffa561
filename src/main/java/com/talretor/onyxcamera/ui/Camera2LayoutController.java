/*
 * Drives a camera2 back camera in callback steps on one Handler. openCamera picks a non-LEGACY
 * back camera, onOpened starts the preview, and once the session is configured, a repeating
 * AUTO-focus preview request runs with the chosen flash mode. A focus is a single capture with the
 * AF trigger set to START. The capture callback follows the AF state of every frame and reports
 * the first locked state after that trigger. takePicture sends a still request to a JPEG
 * ImageReader, whose listener hands the bytes to OnyxPreviewState. A focus asked for before the
 * session exists is kept as a flag and triggered once the session is configured.
 */
package com.talretor.onyxcamera.ui;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import com.talretor.onyxcamera.ui.util.CameraIdSelector;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * The camera view on android.hardware.camera2: a repeating preview request with auto focus, an AF
 * trigger to focus, and a JPEG ImageReader for the picture.
 */
public class Camera2LayoutController extends BaseCameraLayoutController {

	private final CameraManager mCameraManager;
	/** Runs the camera's callbacks on the thread that built the controller. */
	private final Handler mHandler = new Handler();
	/**
	 * Set in openCamera; while it is null, the sensor orientation falls back to 0.
	 */
	private CameraCharacteristics mCharacteristics;
	private CameraDevice mCameraDevice;
	private CameraCaptureSession mSession;
	private CaptureRequest.Builder mPreviewRequestBuilder;
	private ImageReader mImageReader;
	/**
	 * Follows the latest frame, so it turns false as soon as a frame is no longer FOCUSED_LOCKED.
	 */
	private boolean mFocused;
	/**
	 * A focus asked for before the session existed; onConfigured replays it.
	 */
	private boolean mFocusRequested;
	/**
	 * Set by the frame that carried the START trigger and cleared when its result is reported, so
	 * each trigger yields exactly one focus result.
	 */
	private boolean mFocusTriggered;

	private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
		@Override
		public void onOpened(CameraDevice camera) {
			mCameraDevice = camera;
			startPreview();
		}

		@Override
		public void onDisconnected(CameraDevice camera) {
			// The lost device is stored so that releaseCamera's closeCamera closes it and clears
			// the field.
			mCameraDevice = camera;
			releaseCamera();
			// The camera is released before the error goes out, so the error callback sees it
			// closed.
			reportError(OnyxFragment.ErrorCallback.Error.CAMERA_FAILURE, "The camera was lost", null);
		}

		@Override
		public void onError(CameraDevice camera, int error) {
			// Every device error is handled as a disconnect; the error code is not passed on.
			onDisconnected(camera);
		}
	};

	/**
	 * Follows the AF state of every frame; the first locked state after a trigger is the focus result.
	 */
	private final CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
		@Override
		public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
			Integer state = result.get(CaptureResult.CONTROL_AF_STATE);
			// Only FOCUSED_LOCKED counts; scanning or passive states give false. Repeating preview
			// frames update this as well.
			mFocused = state != null && state == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
			// Only the single capture built in triggerFocus carries START, because the builder is
			// reset to IDLE right after that capture is built.
			if (Integer.valueOf(CameraMetadata.CONTROL_AF_TRIGGER_START).equals(request.get(CaptureRequest.CONTROL_AF_TRIGGER))) {
				mFocusTriggered = true;
			}
			// Example: the trigger frame reports ACTIVE_SCAN, so the flag is set and nothing is
			// reported; a later FOCUSED_LOCKED frame reports true, and a NOT_FOCUSED_LOCKED frame
			// reports false.
			if (mFocusTriggered && (mFocused || (state != null && state == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED))) {
				mFocusTriggered = false;
				mFocusCallback.onFocusResult(mFocused);
			}
		}
	};

	private final ImageReader.OnImageAvailableListener mImageListener = new ImageReader.OnImageAvailableListener() {
		@Override
		public void onImageAvailable(ImageReader reader) {
			// The reader holds at most two images, and acquireLatestImage drops any older one that
			// is still queued.
			Image image = reader.acquireLatestImage();
			ByteBuffer buffer = image.getPlanes()[0].getBuffer();
			byte[] jpeg = new byte[buffer.remaining()];
			buffer.get(jpeg);
			// Closed right after the copy so the reader can reuse its slot for the next picture.
			image.close();
			// Runs on mHandler's thread, so the decoding and processing happen there too.
			getOnyxPreviewState().onPictureTaken(jpeg);
		}
	};

	public Camera2LayoutController(Context context) {
		super(context);
		mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
	}

	@Override
	protected int getSensorOrientation() {
		Integer orientation = mCharacteristics == null ? null : mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
		return orientation == null ? 0 : orientation;
	}

	@Override
	public void openCamera() {
		// Null also covers devices whose back cameras are only LEGACY level; they get this error.
		String cameraId = CameraIdSelector.select(mCameraManager);
		if (cameraId == null) {
			reportError(OnyxFragment.ErrorCallback.Error.CAMERA_FAILURE, "There is no usable back-facing camera", null);
			return;
		}
		try {
			// Read before the open so that the orientation and picture sizes are known when
			// onOpened starts the preview.
			mCharacteristics = mCameraManager.getCameraCharacteristics(cameraId);
			// Returns at once; the device arrives later in mStateCallback.onOpened.
			mCameraManager.openCamera(cameraId, mStateCallback, mHandler);
		} catch (CameraAccessException | SecurityException e) {
			reportError(OnyxFragment.ErrorCallback.Error.CAMERA_FAILURE, "The camera could not be opened", e);
		}
	}

	@Override
	public boolean isCameraOpen() {
		// False while an open is still under way, and true only after onOpened.
		return mCameraDevice != null;
	}

	/**
	 * @return the largest JPEG size of the camera, or the surface's size when it lists none
	 */
	private Size getPictureSize() {
		StreamConfigurationMap map = mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
		if (map == null) {
			return new Size(mSurfaceWidth, mSurfaceHeight);
		}
		return Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new Comparator<Size>() {
			@Override
			public int compare(Size a, Size b) {
				// Areas are compared as longs so that large sizes cannot overflow; for example,
				// 4000x3000 = 12,000,000 beats 3840x2160 = 8,294,400.
				return Long.compare((long) a.getWidth() * a.getHeight(), (long) b.getWidth() * b.getHeight());
			}
		});
	}

	@Override
	public void startPreview() {
		// Called from both onOpened and configureSurface; whichever of the camera and the surface
		// comes second starts the preview.
		if (mCameraDevice == null || mSurfaceTexture == null) {
			return;
		}
		Size size = getPictureSize();
		mImageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 2);
		mImageReader.setOnImageAvailableListener(mImageListener, mHandler);
		Surface surface = new Surface(mSurfaceTexture);
		try {
			mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			mPreviewRequestBuilder.addTarget(surface);
			// AUTO mode scans only when triggered, so focus holds still between requests.
			mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
			// A capture can only target surfaces given to its session, so the JPEG reader is
			// listed here along with the preview.
			mCameraDevice.createCaptureSession(Arrays.asList(surface, mImageReader.getSurface()), new CameraCaptureSession.StateCallback() {
				@Override
				public void onConfigured(CameraCaptureSession session) {
					mSession = session;
					updatePreview();
					// Replays a focus that was asked for while the session was still being set up.
					if (mFocusRequested) {
						triggerFocus();
					}
				}

				@Override
				public void onConfigureFailed(CameraCaptureSession session) {
					reportError(OnyxFragment.ErrorCallback.Error.CAMERA_FAILURE, "The preview could not be configured", null);
				}
			}, mHandler);
		} catch (CameraAccessException e) {
			reportError(OnyxFragment.ErrorCallback.Error.CAMERA_FAILURE, "The preview could not be started", e);
		}
	}

	/**
	 * Sets the repeating preview request again, with the current flash mode.
	 */
	private void updatePreview() {
		// The flash is written into the shared builder, so later focus triggers carry it too.
		applyFlashMode(mPreviewRequestBuilder);
		try {
			// Each call replaces the previous repeating request.
			mSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mCaptureCallback, mHandler);
		} catch (CameraAccessException e) {
			reportError(OnyxFragment.ErrorCallback.Error.CAMERA_FAILURE, "The preview could not be updated", e);
		}
	}

	@Override
	public void stopPreview() {
		try {
			if (mSession != null) {
				mSession.stopRepeating();
			}
		} catch (CameraAccessException e) {
			reportError(OnyxFragment.ErrorCallback.Error.CAMERA_FAILURE, "The preview could not be stopped", e);
		}
		// Cleared because no more frames will update it after the stop.
		mFocused = false;
	}

	@Override
	public void closeCamera() {
		if (mSession != null) {
			// The session is closed before its device.
			mSession.close();
			mSession = null;
		}
		if (mCameraDevice != null) {
			mCameraDevice.close();
			mCameraDevice = null;
		}
		mFocused = false;
	}

	@Override
	public void releaseCamera() {
		closeCamera();
		if (mImageReader != null) {
			mImageReader.close();
			mImageReader = null;
		}
	}

	/**
	 * Asks for a focus, which waits for the capture session when it is not configured yet.
	 */
	@Override
	public void focusCamera() {
		// Stays false until a frame after this request reports a lock.
		mFocused = false;
		mFocusRequested = true;
		// Without a session, mFocusRequested waits for onConfigured.
		if (mSession != null) {
			triggerFocus();
		}
	}

	private void triggerFocus() {
		mFocusRequested = false;
		// START is set for this one build only; without the reset below, every later repeating
		// request built from the builder would trigger a new scan.
		mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
		try {
			mSession.capture(mPreviewRequestBuilder.build(), mCaptureCallback, mHandler);
		} catch (CameraAccessException e) {
			reportError(OnyxFragment.ErrorCallback.Error.AUTOFOCUS_FAILURE, "The focus could not be started", e);
		}
		// build() has already taken a snapshot, so resetting after the capture does not change the
		// queued request.
		mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
	}

	@Override
	public boolean isFocused() {
		return mFocused;
	}

	@Override
	public void takePicture() {
		try {
			// A separate still builder without the AF trigger, aimed only at the JPEG reader.
			CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			builder.addTarget(mImageReader.getSurface());
			// The flash is applied here too, so the still matches the preview's torch setting.
			applyFlashMode(builder);
			// No capture callback: the picture arrives through mImageListener.
			mSession.capture(builder.build(), null, mHandler);
		} catch (CameraAccessException e) {
			reportError(OnyxFragment.ErrorCallback.Error.FINGERPRINT_CAPTURE_FAILURE, "The picture could not be taken", e);
		}
	}

	/**
	 * @param flashMode one of Camera.Parameters' FLASH_MODE_* values: "torch" and "on" light the
	 *                  torch, the others turn it off
	 */
	@Override
	public void setFlashMode(String flashMode) {
		mFlashMode = flashMode;
		if (mSession != null) {
			updatePreview();
		}
	}

	private void applyFlashMode(CaptureRequest.Builder builder) {
		// "torch" and "on" light the torch; null, "off" and every other value turn it off.
		boolean torch = Camera.Parameters.FLASH_MODE_TORCH.equals(mFlashMode) || Camera.Parameters.FLASH_MODE_ON.equals(mFlashMode);
		builder.set(CaptureRequest.FLASH_MODE, torch ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);
	}
}
