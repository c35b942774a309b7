/*
 * Stand-in for the device's telephony APN provider, which Robolectric lacks: the carriers table
 * (query, insert, query of an inserted row) and the preferred APN per subscription
 * (carriers/preferapn[/subId/N], update and query), on an in-memory SQLite database.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.List;

public class ApnProviderStandIn extends ContentProvider {
    private SQLiteDatabase db;

    public static ApnProviderStandIn install() {
        return Robolectric.setupContentProvider(ApnProviderStandIn.class, "telephony");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY, name TEXT, apn TEXT, numeric TEXT, mcc TEXT, mnc TEXT, type TEXT)");
        db.execSQL("CREATE TABLE preferapn (subId INTEGER PRIMARY KEY, apn_id INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 1) {
            return db.query("carriers", projection, selection, selectionArgs, null, null, sortOrder);
        }
        if (!"preferapn".equals(path.get(1))) {
            return db.query("carriers", projection, "_id = ?", new String[]{path.get(1)}, null, null, null);
        }
        return db.rawQuery("SELECT carriers.* FROM carriers JOIN preferapn ON carriers._id = preferapn.apn_id WHERE subId = ?",
                new String[]{String.valueOf(subId(path))});
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("carriers", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = new ContentValues(values);
        row.put("subId", subId(uri.getPathSegments()));
        return db.insertWithOnConflict("preferapn", null, row, SQLiteDatabase.CONFLICT_REPLACE) < 0 ? 0 : 1;
    }

    // "preferapn/subId/N" names subscription N; the plain "preferapn" is kept under -1.
    private static int subId(List<String> path) {
        return path.size() == 4 ? Integer.parseInt(path.get(3)) : -1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // This stub deletes nothing and reports 0 rows for any URI, unlike the device's telephony
        // provider, which removes the matching rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
