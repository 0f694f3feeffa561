/*
 * Decides what each focus result means for the current capture, and turns each picture into the
 * requested results. Manual capture takes the picture on the first good focus and reports an error
 * otherwise. Auto capture refocuses until the camera is focused and the finger callback agrees,
 * waits the stability threshold on the main thread, and then takes the picture only if focus still
 * holds. onPictureTaken decodes the JPEG and builds results in stages: raw, grey crop, then
 * enhanced with WSQ and template. It stops at the first stage that nothing later needs.
 * startCapture must run before focus results, so the mode and start time are right.
 */
package com.talretor.onyxcamera.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.talretor.onyx.core;
import com.talretor.onyxcamera.callbacks.FingerDetectedCallback;
import com.talretor.onyxcamera.focus.FocusCallback;

/**
 * The capture state of a camera view and its image processor: it runs manual and auto capture from
 * the focus results, and turns a picture into the results whose callbacks are set.
 */
public class OnyxPreviewState implements OnyxPreview, FocusCallback {

	private static final String TAG = OnyxPreviewState.class.getSimpleName();

	private final CameraLayoutController mController;
	/**
	 * Bound to the main looper, so the stability check always runs on the main thread, whatever
	 * thread posted it.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Runs once the stability threshold has passed after a finger was detected: the picture is
	 * taken only if the focus still holds.
	 */
	private final Runnable mStabilityCheck = new Runnable() {
		public void run() {
			// Example: with a 500 ms threshold and a focus at time t, the check runs at t + 500;
			// if the lock was lost in between, the focus loop starts again instead.
			if (mController.isFocused()) {
				mController.takePicture();
			} else {
				mController.focusCamera();
			}
		}
	};
	private CaptureConfiguration mCaptureConfig;
	private OnyxFragment.ErrorCallback mErrorCallback;
	private long mStabilityThreshold;
	private FingerDetectedCallback mFingerDetectedCallback;
	private boolean mAutoCapture;
	/**
	 * Start of the current capture in elapsedRealtime milliseconds; it is the basis of
	 * CaptureMetrics.
	 */
	private long mCaptureStartTime;

	public OnyxPreviewState(CameraLayoutController controller) {
		mController = controller;
	}

	@Override
	public void setCaptureConfig(CaptureConfiguration captureConfig) {
		mCaptureConfig = captureConfig;
	}

	@Override
	public void setErrorCallback(OnyxFragment.ErrorCallback errorCallback) {
		mErrorCallback = errorCallback;
	}

	@Override
	public void setStabilityThreshold(long stabilityThreshold) {
		mStabilityThreshold = stabilityThreshold;
	}

	@Override
	public void setFingerDetectedCallback(FingerDetectedCallback fingerDetectedCallback) {
		mFingerDetectedCallback = fingerDetectedCallback;
	}

	/**
	 * Starts a capture; the controller then asks the camera to focus.
	 */
	void startCapture(boolean autoCapture) {
		// Cancels a stability check still pending from an earlier capture, so it cannot take a
		// picture for this one.
		mHandler.removeCallbacks(mStabilityCheck);
		mAutoCapture = autoCapture;
		mCaptureStartTime = SystemClock.elapsedRealtime();
	}

	@Override
	public void onFocusResult(boolean focused) {
		if (!mAutoCapture) {
			if (focused) {
				mController.takePicture();
			} else {
				reportError(OnyxFragment.ErrorCallback.Error.AUTOFOCUS_FAILURE, "The camera could not focus", null);
			}
		} else if (focused && (mFingerDetectedCallback == null || mFingerDetectedCallback.onFingerDetected())) {
			// A threshold of 0 runs the check on the next pass of the main loop.
			mHandler.postDelayed(mStabilityCheck, mStabilityThreshold);
		} else {
			// A failed focus or a veto refocuses at once, with no limit on retries.
			mController.focusCamera();
		}
	}

	void reportError(OnyxFragment.ErrorCallback.Error error, String message, Exception e) {
		// Logged even when no error callback is set.
		Log.e(TAG, error + ": " + message, e);
		if (mErrorCallback != null) {
			mErrorCallback.onError(error, message, e);
		}
	}

	/**
	 * Turns the JPEG bytes of a picture into the results whose callbacks are set.
	 */
	void onPictureTaken(byte[] jpeg) {
		// decodeByteArray returns null when the bytes are not a decodable image.
		Bitmap raw = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		if (raw == null) {
			reportError(OnyxFragment.ErrorCallback.Error.FINGERPRINT_CAPTURE_FAILURE, "The picture could not be decoded", null);
			return;
		}
		CaptureConfiguration config = mCaptureConfig;
		// Without a configuration, the picture is decoded but no result is delivered and no error
		// is reported.
		if (config == null) {
			return;
		}
		// Example: a start at 10,000 and a decode done at 11,250 give 1,250 ms; every callback of
		// this picture gets this one object.
		CaptureMetrics metrics = new CaptureMetrics(SystemClock.elapsedRealtime() - mCaptureStartTime);
		if (config.getRawBitmapCallback() != null) {
			config.getRawBitmapCallback().onRawBitmapReady(raw, metrics);
		}
		boolean needsEnhanced = config.getEnhancedBitmapCallback() != null || config.getWsqCallback() != null
				|| config.getFingerprintTemplateCallback() != null;
		// The crop and everything after it are skipped when only the raw result is wanted.
		if (config.getProcessedBitmapCallback() == null && !needsEnhanced) {
			return;
		}
		// Computed once and shared by the processed callback and the enhancement.
		Bitmap processed = processBitmap(raw);
		if (config.getProcessedBitmapCallback() != null) {
			config.getProcessedBitmapCallback().onProcessedBitmapReady(processed, metrics);
		}
		if (!needsEnhanced) {
			return;
		}
		// One enhancement feeds the enhanced, WSQ and template results.
		Bitmap enhanced = core.enhance(processed);
		if (config.getEnhancedBitmapCallback() != null) {
			config.getEnhancedBitmapCallback().onEnhancedBitmapReady(enhanced, metrics);
		}
		if (config.getWsqCallback() != null) {
			config.getWsqCallback().onWsqReady(core.toWsq(enhanced), metrics);
		}
		if (config.getFingerprintTemplateCallback() != null) {
			// The template callback gets no metrics.
			config.getFingerprintTemplateCallback().onFingerprintTemplateReady(core.createTemplate(enhanced));
		}
	}

	/**
	 * @return the picture cut to the reticle's area, in grey
	 */
	private Bitmap processBitmap(Bitmap raw) {
		// The area follows the reticle's share: a 4000x3000 picture with share 0.5 gives side
		// 1500, left 1250, top 750.
		Rect area = mController.getReticle().getArea(raw.getWidth(), raw.getHeight());
		int width = area.width();
		int height = area.height();
		// The copy gives a mutable ARGB_8888 bitmap, which setPixels needs; the bitmap from
		// createBitmap may be immutable.
		Bitmap processed = Bitmap.createBitmap(raw, area.left, area.top, width, height).copy(Bitmap.Config.ARGB_8888, true);
		int[] pixels = new int[width * height];
		processed.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			// Integer luma weights over 1000: (200, 100, 50) gives (59,800 + 58,700 + 5,700) /
			// 1000 = 124. White stays at 255, and Color.rgb makes every pixel opaque.
			int grey = (Color.red(pixels[i]) * 299 + Color.green(pixels[i]) * 587 + Color.blue(pixels[i]) * 114) / 1000;
			pixels[i] = Color.rgb(grey, grey, grey);
		}
		processed.setPixels(pixels, 0, width, 0, 0, width, height);
		return processed;
	}
}
