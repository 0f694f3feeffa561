/*
 * Part of the stand-in for the maker's REST framework, which is not served: written from the
 * licensing provider's calls.
 */
package com.talretor.android.framework.rest;

import android.net.Uri;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * Reads a JSON response body into mJSONResponse, then lets the subclass delete what is outdated.
 */
public abstract class JSONHandler implements ResponseHandler {

    protected String mJSONResponse;

    public JSONHandler(RESTfulContentProvider provider, String fileName) {
    }

    @Override
    public void handleResponse(HttpResponse response, Uri uri) throws IOException {
        mJSONResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
        deleteOld();
    }

    public abstract void deleteOld();
}
