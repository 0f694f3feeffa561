/*
 * Publishes the authority and the three content URIs that clients use to read license details,
 * start a status check and write license details; their paths must match those registered in
 * LicenseContentProvider's matcher.
 */
package com.talretor.onyxcamera.licensing.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class LicenseContract {

    /**
     * The authority for the {@link LicenseContentProvider}
     */
    public static final String AUTHORITY = "com.talretor.onyxcamera.licensing.provider.LicenseAPI";

    /**
     * Content URIs for license requests.
     */
    public static final class LicenseUris implements BaseColumns {

        public static final Uri licenseDetailsUri = Uri.parse("content://" + AUTHORITY + "/query_license_details");

        public static final Uri licenseStatusUri = Uri.parse("content://" + AUTHORITY + "/query_license_status");

        public static final Uri updateLicenseUri = Uri.parse("content://" + AUTHORITY + "/update_license_details");

    }
}
