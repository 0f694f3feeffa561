/*
 * Reads the ANDROID_ID secure setting through the context's content resolver. Stateless: each call
 * queries the settings provider again.
 */
package com.talretor.onyxcamera.licensing.device;

import android.content.Context;
import android.provider.Settings;

public class DeviceIdentifier {

    /**
     * @return the device's ANDROID_ID, which identifies it to the licence server
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
