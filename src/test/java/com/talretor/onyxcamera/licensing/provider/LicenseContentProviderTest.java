/*
 * Checks the licence content provider only through a Robolectric ContentResolver. A status query
 * must fetch the licence server's answer in the background and store it as one details row, and an
 * unreachable server must store nothing. Details rows must be inserted once per key, updated
 * through an item URI and deleted through the dir URI, and getType must know only those two paths.
 * setUp gives every test the device id "device-1" and licence key "key-1"; tearDown clears the
 * server-address property and stops any server a test started. A status query returns before its
 * request ends, so the network tests wait for a notification or a log entry before reading rows.
 */
package com.talretor.onyxcamera.licensing.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;
import com.talretor.licenseserver.LicenseServer;
import com.talretor.onyxcamera.licensing.License;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LicenseContentProviderTest {

    /**
     * The path after the authority is the same string that getType returns for the dir, and a
     * delete through it with no selection removes every details row.
     */
    private static final Uri DIR_URI = Uri.parse("content://" + LicenseContract.AUTHORITY
            + "/vnd.android.cursor.dir/vnd.dft.onyx.licensing.license");

    private ContentResolver resolver;
    private HttpServer server;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The provider is expected to store this id, not the licence key, in license_key_name
        // (checked in the first test).
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "device-1");
        // Set on the shared License instance rather than on the provider, which reads it when it
        // builds the status request.
        License.getInstance(RuntimeEnvironment.getApplication()).setLicenseKey("key-1");
    }

    @After
    public void tearDown() {
        // Cleared after every test so that a later test cannot reach the port of an earlier test's
        // server.
        System.clearProperty(LicenseContentProvider.LICENSE_SERVER_PROPERTY);
        // Null in tests that never start a server; stop(0) stops at once without waiting for open
        // exchanges.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * All details rows with no projection, selection or order; callers close the cursor with
     * try-with-resources.
     */
    private Cursor details() {
        return resolver.query(LicenseContract.LicenseUris.licenseDetailsUri, null, null, null, null);
    }

    /**
     * A details row holding only key and status; every column name ends in "_name".
     */
    private static ContentValues values(String key, int status) {
        ContentValues values = new ContentValues();
        values.put("license_key_name", key);
        values.put("license_status_name", status);
        return values;
    }

    @Test
    public void statusQueryStoresTheServersAnswerForTheDevice() throws Exception {
        // Port 0 lets the system choose a free port, read back below; 25 is the interval the
        // server puts in its answer, expected later as usage_threshold_name.
        server = LicenseServer.start(0, 25);
        System.setProperty(LicenseContentProvider.LICENSE_SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        final CountDownLatch stored = new CountDownLatch(1);
        // With notifyForDescendants true, item URIs under updateLicenseUri also reach onChange;
        // with a null handler onChange runs on the notifying thread, so the latch can count down
        // from the provider's background request while the test thread blocks in await.
        resolver.registerContentObserver(LicenseContract.LicenseUris.updateLicenseUri, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // The item URI of the inserted row, after the update that found none.
                if (!LicenseContract.LicenseUris.updateLicenseUri.equals(uri)) {
                    stored.countDown();
                }
            }
        });

        // Only starts the request; the row is written later on another thread, hence the latch.
        resolver.query(LicenseContract.LicenseUris.licenseStatusUri, null, null, null, null);
        // await returns false after 10 seconds, so a request that never stores anything fails the
        // test instead of hanging it.
        assertTrue(stored.await(10, TimeUnit.SECONDS));
        try (Cursor cursor = details()) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("device-1", cursor.getString(cursor.getColumnIndex("license_key_name")));
            // The server's status string is stored as an int, the ordinal of the matching
            // License.LicenseStatus constant.
            assertEquals(License.LicenseStatus.INVALID.ordinal(), cursor.getInt(cursor.getColumnIndex("license_status_name")));
            // The stand-in gives the interval only to a query holding key, udid, use_count and onyx_init.
            assertEquals(25, cursor.getInt(cursor.getColumnIndex("usage_threshold_name")));
        }
    }

    @Test
    public void aServerThatCannotBeReachedStoresNothing() throws Exception {
        // A port that was free a moment ago and now has no listener, so the connection is refused
        // and no answer arrives.
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        System.setProperty(LicenseContentProvider.LICENSE_SERVER_PROPERTY, "http://127.0.0.1:" + port);
        resolver.query(LicenseContract.LicenseUris.licenseStatusUri, null, null, null, null);
        long deadline = System.currentTimeMillis() + 10000;
        // No notification comes on failure, so the test polls Robolectric's captured log every 20
        // ms for an entry under this tag, failing after 10 seconds.
        while (ShadowLog.getLogsForTag("RESTfulContentProvider").isEmpty()) {
            if (System.currentTimeMillis() > deadline) {
                fail("the failed request was not reported");
            }
            Thread.sleep(20);
        }
        try (Cursor cursor = details()) {
            // The failed request must leave the table empty.
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void detailsAreInsertedOnceThenUpdatedThroughTheItemUriAndDeletedThroughTheDirUri() {
        // Both inserts use key "key-1": the second changes the existing row instead of adding one,
        // so there is one row and its status is 3, the later value.
        resolver.insert(LicenseContract.LicenseUris.updateLicenseUri, values("key-1", 1));
        resolver.insert(LicenseContract.LicenseUris.updateLicenseUri, values("key-1", 3));
        long id;
        try (Cursor cursor = details()) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(3, cursor.getInt(cursor.getColumnIndex("license_status_name")));
            // The row id, needed to build the item URI below.
            id = cursor.getLong(cursor.getColumnIndex("_id"));
        }

        // The item path with the id appended, for example
        // ".../vnd.android.cursor.item/vnd.dft.onyx.licensing.license/1" when the id is 1.
        Uri item = ContentUris.withAppendedId(Uri.parse("content://" + LicenseContract.AUTHORITY
                + "/vnd.android.cursor.item/vnd.dft.onyx.licensing.license"), id);
        ContentValues usage = new ContentValues();
        usage.put("usage_count_name", 7);
        // An update through the item URI touches just that row and returns the count 1.
        assertEquals(1, resolver.update(item, usage, null, null));
        try (Cursor cursor = details()) {
            cursor.moveToFirst();
            assertEquals(7, cursor.getInt(cursor.getColumnIndex("usage_count_name")));
        }

        // With no selection, the dir URI deletes every row; here there is exactly one.
        assertEquals(1, resolver.delete(DIR_URI, null, null));
        try (Cursor cursor = details()) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void typesAreKnownForTheDirAndItemUrisOnly() {
        assertEquals("vnd.android.cursor.dir/vnd.dft.onyx.licensing.license", resolver.getType(DIR_URI));
        // Any id after the item path gives the item type; no row with id 4 has to exist.
        assertEquals("vnd.android.cursor.item/vnd.dft.onyx.licensing.license", resolver.getType(
                Uri.parse("content://" + LicenseContract.AUTHORITY + "/vnd.android.cursor.item/vnd.dft.onyx.licensing.license/4")));
        try {
            // An unknown path throws IllegalArgumentException, so fail runs only if getType
            // returns.
            resolver.getType(Uri.parse("content://" + LicenseContract.AUTHORITY + "/unknown"));
            fail("an unknown URI has no type");
        } catch (IllegalArgumentException expected) {
        }
    }
}
