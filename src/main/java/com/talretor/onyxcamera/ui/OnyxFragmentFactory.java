/*
 * Picks which OnyxFragment subclass to create. A Camera2Fragment is chosen when the device runs
 * API 23 or later, a camera id can be selected and the device is not flagged as legacy; otherwise
 * a LegacyCameraFragment is chosen. The static block runs once per class load and initialises the
 * native core only if OpenCV loads.
 */
package com.talretor.onyxcamera.ui;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.util.Log;

import com.talretor.onyx.core;
import com.talretor.onyxcamera.camera.compat.legacy.CameraCompat;
import com.talretor.onyxcamera.ui.util.CameraIdSelector;

import org.opencv.android.OpenCVLoader;

@Keep
public class OnyxFragmentFactory {

	private static final String TAG = "OnyxFragmentFactory";

	static {
		if (!OpenCVLoader.initDebug()) {
			Log.d(TAG, "Unable to load OpenCV!");
		} else {
			Log.i(TAG, "OpenCV loaded successfully");
			core.initOnyx();
		}
	}

	public OnyxFragment getOnyxFragment(Activity activity) {
		return getCorrectCameraFragment(activity);
	}



	@NonNull
	private OnyxFragment getCorrectCameraFragment(Context context) {
		OnyxFragment onyxFragment;
		CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
		if(isValidOnyxCamera2(cameraManager) && !CameraCompat.isLegacyDevice()) {
			onyxFragment = new Camera2Fragment();
		} else {
			onyxFragment = new LegacyCameraFragment();
		}
		return onyxFragment;
	}

	private boolean isValidOnyxCamera2(CameraManager cameraManager) {
		// The SDK check runs first, so CameraIdSelector is never consulted below API 23.
		return Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && CameraIdSelector.select(cameraManager) != null;
	}
}
