/*
 * Holds one process-wide map of remote parameters, keyed by the strings of ConfigKey, which
 * readers such as CameraCompat consult each time they need a value.
 */
package com.talretor.onyxcamera.firebase;

import java.util.HashMap;
import java.util.Map;

/**
 * Remotely configured parameters, filled by the host app under the keys of ConfigKey.
 */
public class RemoteConfig {

	/**
	 * Static and mutable, so any later change is seen by the next read; the values are untyped
	 * Objects, so each reader must check the type it expects.
	 */
	public static Map<String, Object> parameters = new HashMap<>();

	public enum ConfigKey {
		/** A Float that the reticle scale is multiplied by. */
		RETICLE_SCALE_MULTIPLIER("reticle_scale_multiplier"),
		/** A Boolean: true when the device must use the legacy camera. */
		LEGACY_DEVICE("legacy_device");

		private final String key;

		ConfigKey(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}
}
