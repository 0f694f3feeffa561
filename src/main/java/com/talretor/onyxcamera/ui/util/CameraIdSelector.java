/*
 * Scans the camera2 ids in the order the manager lists them, and returns the first back-facing one
 * whose hardware level is reported and is not LEGACY, so LEGACY-level cameras are never chosen for
 * camera2 capture.
 */
package com.talretor.onyxcamera.ui.util;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Log;

public class CameraIdSelector {

	private static final String TAG = CameraIdSelector.class.getSimpleName();

	/**
	 * @return the id of the first back-facing camera whose hardware level is not LEGACY, or null
	 */
	public static String select(CameraManager cameraManager) {
		try {
			for (String id : cameraManager.getCameraIdList()) {
				CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
				Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
				Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
				// A camera that reports no facing or no hardware level is skipped.
				if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK && level != null
						&& level != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
					return id;
				}
			}
		} catch (CameraAccessException e) {
			// A failure while listing or reading a camera ends the whole scan, and the method
			// gives null, the same as when no camera matches.
			Log.e(TAG, "Unable to list the cameras", e);
		}
		return null;
	}
}
