/*
 * Reads the legacy-device flag from RemoteConfig's shared parameter map, so the choice of camera
 * API can be made at run time.
 */
package com.talretor.onyxcamera.camera.compat.legacy;

import com.talretor.onyxcamera.firebase.RemoteConfig;

public class CameraCompat {

	/**
	 * @return true when RemoteConfig flags this device as one that must use the legacy camera
	 */
	public static boolean isLegacyDevice() {
		// A missing key, a null value or a value that is not a Boolean all count as false.
		return Boolean.TRUE.equals(RemoteConfig.parameters.get(RemoteConfig.ConfigKey.LEGACY_DEVICE.getKey()));
	}
}
