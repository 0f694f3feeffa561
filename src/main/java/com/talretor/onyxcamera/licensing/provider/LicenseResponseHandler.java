/*
 * Turns the licensing server's JSON reply into a row in the license table. After the parent JSON
 * handler processes the HTTP response, the stored JSON text is parsed for the request status, the
 * license status and the cycle interval. These values go through the provider's three-argument
 * insert on the update URI, keyed by the device udid. Missing JSON fields fall back to an invalid
 * status and a threshold of 0 rather than stopping the write.
 */
package com.talretor.onyxcamera.licensing.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.talretor.android.framework.rest.JSONHandler;
import com.talretor.android.framework.rest.RESTfulContentProvider;
import com.talretor.onyxcamera.licensing.License;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseResponseHandler extends JSONHandler {
    private final static String logTag = LicenseResponseHandler.class.getSimpleName();

    private RESTfulContentProvider provider;

    public LicenseResponseHandler(RESTfulContentProvider provider, String file_name) {
        super(provider, file_name);
        this.provider = provider;

    }

    @Override
    public void handleResponse(HttpResponse response, Uri uri)  {

        Log.d(logTag, "LicenseHandler.handleResponse()");

        try {
            // Parent handling runs first and storeLicenseResponse then reads mJSONResponse; an
            // IOException is only logged, and nothing is stored.
            super.handleResponse(response, uri);
            storeLicenseResponse();

        } catch (IOException e) {
            Log.e(logTag, "I/O Exception parsing http response.");
            e.printStackTrace();

        }
    }

    @Override
    public void deleteOld()
    {
        // Does nothing, so no stored data is removed when a response arrives.
        return;
    }

    private void storeLicenseResponse()
    {
        Context context = this.provider.getContext();

        ContentValues values = new ContentValues();
        JSONObject data;
        String license_status = null;
        String request_status;
        int threshold = 0;
        JSONObject cycle;

        try
        {
            // Without a JSON body nothing is written.
            if(this.mJSONResponse != null)
            {
                JSONObject licenseResponse = new JSONObject(this.mJSONResponse);

                try
                {
                    request_status = licenseResponse.getString("request_status");
                    // Any status containing 200, such as "200 OK", marks the license active and
                    // resets the usage count; otherwise the count column is left out of the
                    // values.
                    if(request_status.contains("200"))
                    {
                        License.getInstance(context).setActive(true);
                        values.put("usage_count_name", 0);
                    }

                    // A missing field throws into the inner catch and leaves the later values at
                    // their defaults; the row is still written below.
                    data = licenseResponse.getJSONObject("data");

                    license_status = data.getString("license_status");
                    cycle = data.getJSONObject("cycle");
                    threshold = cycle.getInt("interval");

                } catch (JSONException e){
                    Log.e(logTag, "JSON Exception parsing JSON Object.");
                    e.printStackTrace();
                }

                SQLiteDatabase db = this.provider.getDatabase();

                // The udid, not the license key, fills the key column, so the insert's update step
                // matches the row by device.
                values.put("license_key_name",
                        License.getInstance(context).getUdid());
                values.put("license_status_name",
                        parseStatus(license_status));

                values.put("usage_threshold_name",
                        threshold);

                // A reply with request_status "200", license_status "valid" and cycle interval 30
                // writes usage count 0, VALID's ordinal and threshold 30.
                this.provider.insert(LicenseContract.LicenseUris.updateLicenseUri, values, db);
                values.clear();
            }
        }
        catch (JSONException e){

            Log.e(logTag, "JSON Exception parsing JSON Object.");
            e.printStackTrace();
        }

    }

    private int parseStatus(String status_code)
    {
        // Null or unknown text maps to INVALID. Matching compares against each constant's
        // toString, ignoring case. The stored values are ordinals, so their meaning depends on the
        // declaration order of the enum.
        int status = License.LicenseStatus.INVALID.ordinal();

        if(status_code != null)
        {
            if (License.LicenseStatus.DEFAULT.toString().equalsIgnoreCase(status_code))
            {
                status = License.LicenseStatus.DEFAULT.ordinal();
            }
            else if (License.LicenseStatus.VALID.toString().equalsIgnoreCase(status_code))
            {
                status = License.LicenseStatus.VALID.ordinal();
            }
            else if (License.LicenseStatus.INVALID.toString().equalsIgnoreCase(status_code))
            {
                status = License.LicenseStatus.INVALID.ordinal();
            }
            else if (License.LicenseStatus.EXPIRED.toString().equalsIgnoreCase(status_code))
            {
                status = License.LicenseStatus.EXPIRED.ordinal();
            }
        }
        return status;
    }

}
