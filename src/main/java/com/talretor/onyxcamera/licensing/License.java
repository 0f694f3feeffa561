/*
 * Keeps one process-wide licence record: callers set the issued key and the active flag, and the
 * device id is read from the system settings on demand. getInstance builds the single instance
 * lazily, and every later call returns it and ignores its context argument.
 */
package com.talretor.onyxcamera.licensing;

import android.content.Context;

import com.talretor.onyxcamera.licensing.device.DeviceIdentifier;

/**
 * The licence of this process: the key that the host was issued, whether it is active, and the
 * device it is used on.
 */
public class License {

    public enum LicenseStatus {
        DEFAULT,
        VALID,
        INVALID,
        EXPIRED
    }

    private static License instance;

    private final Context context;
    private String licenseKey;
    private boolean active;

    private License(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that threads racing on the first call still end up sharing one instance.
     */
    public static synchronized License getInstance(Context context) {
        if (instance == null) {
            // Holds the application context, so the long-lived singleton does not keep the
            // caller's activity alive.
            instance = new License(context.getApplicationContext());
        }
        return instance;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    /**
     * Gives the licence the key that the host app was issued.
     */
    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Read fresh on every call and never cached here.
     */
    public String getUdid() {
        return DeviceIdentifier.getDeviceId(context);
    }
}
