/*
 * Serves a single SQLite license table through a content provider and starts license checks
 * against a remote server. A status query reads the stored usage count. It sends that count with
 * the license key, device id and activation flag in an asynchronous GET, and returns no cursor.
 * LicenseResponseHandler handles the reply and writes it back through the three-argument insert.
 * That insert updates the row matching the key, or inserts one when none matches, and update and
 * delete notify observers of the URI they changed. The database and context must be set, either in
 * onCreate or by the Context constructor, before any other call.
 */
package com.talretor.onyxcamera.licensing.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.talretor.android.framework.rest.FileHandlerFactory;
import com.talretor.android.framework.rest.RESTfulContentProvider;
import com.talretor.android.framework.rest.ResponseHandler;
import com.talretor.onyxcamera.licensing.License;
import com.talretor.onyxcamera.licensing.device.DeviceIdentifier;

public class LicenseContentProvider extends RESTfulContentProvider {


    /**
     * Codes returned by uriMatcher: query handles the two query codes, getType the dir and item
     * codes, insert only the update code, and update the update and item codes.
     */
    private static final int QUERY_LICENSE_DETAILS = 0x1;
    private static final int DIR_LICENSE = 0x2;
    private static final int ITEM_LICENSE = 0x3;
    private static final int QUERY_LICENSE_STATUS = 0x4;
    private static final int UPDATE_LICENSE_DETAILS = 0x5;
    /**
     * The query parameter names of the validation URL
     */
    public static final String[] queryParamNames = new String[]{"key", "udid", "use_count", "onyx_init"};
    /**
     * The system property that holds the licence server's scheme, host and port
     */
    public static final String LICENSE_SERVER_PROPERTY = "com.talretor.onyxcamera.license.server";
    /**
     * Built with -1 (UriMatcher.NO_MATCH), so any unregistered URI matches -1 and falls to each
     * switch's default branch, which throws.
     */
    private static UriMatcher uriMatcher = new UriMatcher(-1);

    /**
     * Passed to SQLiteOpenHelper; raising it triggers onUpgrade, which drops the table and all its
     * rows.
     */
    static int databaseVersion = 1;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;
    private Context context;
    private License license;

    static
    {
        uriMatcher.addURI(LicenseContract.AUTHORITY, "query_license_details", QUERY_LICENSE_DETAILS);
        // The dir and item paths are full MIME-style strings; in the item path the trailing # is
        // the row id, which update reads back as path segment 2.
        uriMatcher.addURI(LicenseContract.AUTHORITY, "vnd.android.cursor.dir/vnd.dft.onyx.licensing.license", DIR_LICENSE);
        uriMatcher.addURI(LicenseContract.AUTHORITY, "vnd.android.cursor.item/vnd.dft.onyx.licensing.license/#", ITEM_LICENSE);
        uriMatcher.addURI(LicenseContract.AUTHORITY, "query_license_status", QUERY_LICENSE_STATUS);
        uriMatcher.addURI(LicenseContract.AUTHORITY, "update_license_details", UPDATE_LICENSE_DETAILS);

    }

    /**
     * Used by the platform; context, license and the database are set only later, in onCreate.
     */
    public LicenseContentProvider()
    {
        super(new FileHandlerFactory("/Android/data/com.talretor.onyxcamera.licensing.provider.licenseapi/file_cache"));
    }

    /**
     * Opens the database at once, so this instance works without the platform calling onCreate.
     */
    public LicenseContentProvider(Context context)
    {
        super(new FileHandlerFactory("/Android/data/com.talretor.onyxcamera.licensing.provider.licenseapi/file_cache"));
        this.context = context;
        this.license = License.getInstance(this.context);

        this.openDatabase();
    }

    private static class DatabaseHelper extends SQLiteOpenHelper
    {

        private DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, databaseVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db);
        }

        private void createTable(SQLiteDatabase db)
        {
            // Columns are referenced by these literal names throughout the provider and the
            // response handler, so renaming one means changing every matching string.
            db.execSQL("CREATE TABLE license_table_name (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "license_key_name TEXT," +
                    "license_status_name INTEGER," +
                    "usage_count_name INTEGER," +
                    "usage_threshold_name INTEGER" +
                    ");"
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
            // Upgrading discards every stored license row rather than migrating it.
            db.execSQL("DROP TABLE IF EXISTS license_table_name");
            createTable(db);
        }

    }

    @Override
    public boolean onCreate() {
        context = getContext();
        license = License.getInstance(context);
        openDatabase();

        return true;
    }

    private void openDatabase()
    {
        // getWritableDatabase creates the file and calls the helper's onCreate on first use, on
        // the calling thread.
        dbHelper = new DatabaseHelper(context, "onyx_License.db", null);
        database = dbHelper.getWritableDatabase();
        database.execSQL("PRAGMA foreign_keys = ON;");

        // Replaces the factory that the constructor gave the superclass with a new one built for
        // the same cache path.
        mFileHandlerFactory = new FileHandlerFactory("/Android/data/com.talretor.onyxcamera.licensing.provider.licenseapi/file_cache");

    }


    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder)
    {
        Cursor cursor = null;

        // Perform the query.
        switch (uriMatcher.match(uri)) {
            case QUERY_LICENSE_STATUS:
            {
                // Stays 0 when no row matches, so a first check reports a use count of 0.
                int currentUseCount = 0;
                // Use the SQLiteQueryBuilder to query the tables.
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

                // Set the table.
                builder.setTables("license_table_name");

                // Perform the query; this cursor is closed and not returned.
                Cursor statusCursor = builder.query(
                        database,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );

                // Only the first row's usage count is used, even when the selection matches
                // several rows.
                if(statusCursor.getCount() != 0 && statusCursor.moveToFirst())
                {
                    currentUseCount = statusCursor.getInt(
                            statusCursor.getColumnIndex("usage_count_name"));
                }

                statusCursor.close();

                String key = license.getLicenseKey();
                String udid = DeviceIdentifier.getDeviceId(context);
                // The server is told this is an initialization request whenever the local license
                // is not active.
                String onyxInit = (!license.isActive()) ? "true" : "false";

                // Ask the licensing server to validate the license
                requestValidation(key, udid, Integer.toString(currentUseCount), onyxInit);

                // Inform the cursor on any changes to the base table.
                statusCursor.setNotificationUri(context.getContentResolver(), uri);
                // No cursor is assigned in this case, so the caller gets null; the server's reply
                // is stored later by LicenseResponseHandler through insert, which notifies
                // observers.
                break;
            }

            case QUERY_LICENSE_DETAILS:
            {
                // Use the SQLiteQueryBuilder to query the tables.
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

                // Set the table.
                builder.setTables("license_table_name");

                // Perform the query.
                cursor = builder.query(
                        database,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );

                // Inform the cursor on any changes to the base table.
                cursor.setNotificationUri(context.getContentResolver(), uri);
                break;
            }
            default:
                // Also reached for the dir, item and update URIs, which query does not serve.
                throw new IllegalArgumentException("unsupported uri: " + uri);

        }
        return cursor;
    }

    /**
     * Sends an asynchronous validation request for the license to the licensing server.
     *
     */
    public void requestValidation(String KEY, String UDID, String CURRENT_USAGE_COUNT, String ONYX_INIT)
    {
        // Key, device id and count joined with no separators and passed to asyncGetRequest as the
        // request tag; key K1, udid U9 and count 3 give K1U93.
        String TAG_digest = KEY + UDID + CURRENT_USAGE_COUNT;
        // The server's scheme, host and port come from the system property, with a built-in
        // default when the property is unset.
        String TAG_source = System.getProperty(LICENSE_SERVER_PROPERTY, "https://license-server.example")
                + "/api/v1/validate?";
        // The count is parsed back to an int here, so a non-numeric CURRENT_USAGE_COUNT throws
        // NumberFormatException before any request is sent.
        TAG_source += LicenseContentProvider.buildValidationQuery(KEY,
                UDID, Integer.valueOf(CURRENT_USAGE_COUNT), ONYX_INIT);

        asyncGetRequest(context, TAG_digest, TAG_source);

    }

    public static String buildValidationQuery(
            String KEY, String UDID, int CURRENT_USAGE_COUNT, String ONYX_INIT)
    {
        // Parameters follow the order of queryParamNames; K1, U9, 3 and "true" yield
        // key=K1&udid=U9&use_count=3&onyx_init=true.
        String query = "";
        query += queryParamNames[0] + "=" + KEY + "&";
        query += queryParamNames[1] + "=" + UDID + "&";
        query += queryParamNames[2] + "=" + CURRENT_USAGE_COUNT + "&";
        query += queryParamNames[3] + "=" + ONYX_INIT;

        return query;
    }

    @Override
    protected ResponseHandler newResponseHandler(String url) {
        // Each response goes to a LicenseResponseHandler, which writes the parsed result back
        // through this provider.
        return new LicenseResponseHandler(this, url);
    }

    @Override
    public String getType(Uri uri) {
        String contentType;

        // Only the dir and item URIs have a type; the query and update URIs throw here.
        switch (uriMatcher.match(uri)) {
            case DIR_LICENSE:
                contentType = "vnd.android.cursor.dir/vnd.dft.onyx.licensing.license";
                break;
            case ITEM_LICENSE:
                contentType = "vnd.android.cursor.item/vnd.dft.onyx.licensing.license";
                break;
            default:
                throw new IllegalArgumentException("Unknown content type: " + uri);
        }

        return contentType;
    }

    /**
     * Fills defaults only for the dir URI; for any other URI, including the update URI used by
     * insert, the values pass through unchanged.
     */
    private void applyDefaults(Uri uri, ContentValues values) {
        switch (uriMatcher.match(uri)) {
            case DIR_LICENSE:
                if (!values.containsKey("license_key_name")) {
                    values.put("license_key_name", license.getLicenseKey());
                }
                if (!values.containsKey("usage_count_name")) {
                    values.put("usage_count_name", 0);
                }
                if (!values.containsKey("usage_threshold_name")) {
                    values.put("usage_threshold_name", 0);
                }
                break;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues, SQLiteDatabase db) {

        // Fill in default column values
        applyDefaults(uri, initialValues);

        // Read after the defaults step, so a key supplied by the caller selects the row to update;
        // without one, the device's udid is used as the key.
        String license_key = (String) initialValues.get("license_key_name");
        Uri result;
        switch (uriMatcher.match(uri)) {
            case UPDATE_LICENSE_DETAILS: {
                // Updates first and inserts only when no row has that key, so repeated validations
                // keep one row per key.
                if (update(LicenseContract.LicenseUris.updateLicenseUri, initialValues,
                        "license_key_name = ?",
                        new String[]{(license_key != null)
                                ? license_key
                                : license.getUdid()}) == 0) {

                    // Inserts through the db argument, while the update above goes through
                    // dbHelper's database.
                    long rowId = db.insert("license_table_name", null, initialValues);

                    // SQLiteDatabase.insert returns -1 on failure, which throws; any other
                    // negative id leaves the switch and ends at the unknown-URI throw below.
                    if (0 > rowId) {
                        if (-1 == rowId) {
                            throw new IllegalStateException("could not insert or update content values: " + initialValues);
                        }
                        break;
                    }

                    result = ContentUris.withAppendedId(LicenseContract.LicenseUris.updateLicenseUri, rowId);
                    Log.d("LicenseContentProvider", "Inserting-----------------------------. Content values are: " + initialValues.keySet());


                    // notify any listeners that the license table has changed
                    if (context != null) {
                        // Both the stored context and getContext are notified when non-null, so
                        // the same change may be sent twice.
                        context.getContentResolver().notifyChange(result, null);
                    }
                    if (getContext() != null) {
                        getContext().getContentResolver().notifyChange(result, null);
                    }


                } else {
                    // An update that hit a row returns the update URI with id 0, not the row's
                    // real id.
                    result = ContentUris.withAppendedId(LicenseContract.LicenseUris.updateLicenseUri, 0);
                }

                return result;
            }
        }

        throw new IllegalArgumentException("Unknown URI " + uri);


    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        int result;
        int match = uriMatcher.match(uri);
        // Only the dir URI deletes; a null selection s removes every row.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (match) {
            case DIR_LICENSE:
                result = db.delete("license_table_name",
                        s,
                        strings
                );
                // Needs this.context, so onCreate or the Context constructor must have run first.
                this.context.getContentResolver().notifyChange(uri, null);

                break;
            default:
                throw new IllegalArgumentException("Unknown device element: " + uri);
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {

        Uri result;

        switch (uriMatcher.match(uri))
        {
            case UPDATE_LICENSE_DETAILS:

                // Works on a copy so the caller's ContentValues are not modified; null becomes an
                // empty set.
                ContentValues values = (initialValues != null) ?
                        new ContentValues(initialValues) : new ContentValues();

                result = this.insert(uri, values, this.getDatabase());

                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return result;

    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {

        int rowsUpdated;
        SQLiteDatabase db;

        db = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri))
        {
            case UPDATE_LICENSE_DETAILS:
                {

                // CONFLICT_IGNORE skips a row whose update would break a constraint instead of
                // failing the whole statement.
                rowsUpdated = db.updateWithOnConflict(
                        "license_table_name", values, selection, selectionArgs,
                        SQLiteDatabase.CONFLICT_IGNORE);
                break;
            }
            case ITEM_LICENSE: {
                // row id is the last path segment
                String id = (String) uri.getPathSegments().get(2);

                // A URI ending in /7 with selection "usage_count_name > ?" and args ["2"] gives
                // the where clause _id=? AND (usage_count_name > ?) with args ["7","2"].
                rowsUpdated = db.updateWithOnConflict(
                        "license_table_name", values,
                        "_id=?"
                                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
                        prependArg(id, selectionArgs), SQLiteDatabase.CONFLICT_IGNORE);

                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified even when no row changed.
        this.context.getContentResolver().notifyChange(uri, null);

        return rowsUpdated;
    }

    /**
     * Builds the argument array for an id-prefixed where clause; a null rest yields just [first].
     */
    private static String[] prependArg(String first, String[] rest) {
        if (rest == null) {
            return new String[]{first};
        }
        String[] args = new String[rest.length + 1];
        args[0] = first;
        System.arraycopy(rest, 0, args, 1, rest.length);
        return args;
    }

}
