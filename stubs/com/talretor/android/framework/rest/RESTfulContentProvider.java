/*
 * Part of the stand-in for the maker's REST framework, which is not served: written from the
 * licensing provider's calls.
 */
package com.talretor.android.framework.rest;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A ContentProvider whose data comes from a REST server: a GET runs on a background thread and its
 * response goes to the handler that the subclass gives for its URL.
 */
public abstract class RESTfulContentProvider extends ContentProvider {

    private static final String TAG = RESTfulContentProvider.class.getSimpleName();

    protected FileHandlerFactory mFileHandlerFactory;
    private final Set<String> mRequestsInProgress = Collections.synchronizedSet(new HashSet<String>());

    public RESTfulContentProvider(FileHandlerFactory fileHandlerFactory) {
        mFileHandlerFactory = fileHandlerFactory;
    }

    public abstract SQLiteDatabase getDatabase();

    public abstract Uri insert(Uri uri, ContentValues values, SQLiteDatabase db);

    protected abstract ResponseHandler newResponseHandler(String url);

    /**
     * Starts a GET of the URL on a background thread, unless one with the same digest is running.
     */
    public void asyncGetRequest(Context context, final String digest, final String url) {
        if (!mRequestsInProgress.add(digest)) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                HttpClient client = new DefaultHttpClient();
                try {
                    HttpResponse response = client.execute(new HttpGet(url));
                    newResponseHandler(url).handleResponse(response, Uri.parse(url));
                } catch (IOException e) {
                    Log.e(TAG, "The request to " + url + " failed", e);
                } finally {
                    client.getConnectionManager().shutdown();
                    mRequestsInProgress.remove(digest);
                }
            }
        }).start();
    }
}
