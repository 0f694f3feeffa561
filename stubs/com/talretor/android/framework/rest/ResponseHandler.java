/*
 * Part of the stand-in for the maker's REST framework, which is not served: written from the
 * licensing provider's calls.
 */
package com.talretor.android.framework.rest;

import android.net.Uri;

import org.apache.http.HttpResponse;

import java.io.IOException;

public interface ResponseHandler {

    void handleResponse(HttpResponse response, Uri uri) throws IOException;
}
