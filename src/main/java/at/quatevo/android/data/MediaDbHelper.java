package at.quatevo.android.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MediaDbHelper extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 119;

    private static final String DATABASE_NAME = "myCloudRadio.db";


    public MediaDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet. _ID as INTEGER PRIMARY KEY aliases the
     * SQLite rowid. An insert without id, type, name, artist or artwork_url fails because those
     * columns are NOT NULL.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Create the table that caches the fetched media entries
        final String SQL_CREATE_MEDIA_TABLE = "CREATE TABLE " + MediaContract.MediaEntry.TABLE_NAME + " (" +
                MediaContract.MediaEntry._ID + " INTEGER UNIQUE PRIMARY KEY,"
                + MediaContract.MediaEntry.COLUMN_ID + " TEXT NOT NULL, "
                + MediaContract.MediaEntry.COLUMN_CATEGORY + " TEXT NOT NULL, "
                + MediaContract.MediaEntry.COLUMN_STREAM_URL + " TEXT NULL, "
                + MediaContract.MediaEntry.COLUMN_PREVIEW_URL + " TEXT NULL, "
                + MediaContract.MediaEntry.COLUMN_NAME + " TEXT NOT NULL, "
                + MediaContract.MediaEntry.COLUMN_ARTIST + " TEXT NOT NULL, "
                + MediaContract.MediaEntry.COLUMN_DESC + " TEXT NULL, "
                + MediaContract.MediaEntry.COLUMN_GENRE + " TEXT NULL, "
                + MediaContract.MediaEntry.COLUMN_BG_IMAGE_URL + " TEXT NOT NULL, "
                + MediaContract.MediaEntry.COLUMN_STUDIO + " TEXT NULL, "
                + MediaContract.MediaEntry.COLUMN_CARD_IMG + " TEXT NULL, "
                + MediaContract.MediaEntry.COLUMN_CONTENT_TYPE + " TEXT NULL, "
                + MediaContract.MediaEntry.COLUMN_PRODUCTION_YEAR + " TEXT NULL, "
                + MediaContract.MediaEntry.COLUMN_DURATION + " TEXT NULL, "
                + MediaContract.MediaEntry.COLUMN_ACTION + " TEXT NULL "
                + " );";

        db.execSQL(SQL_CREATE_MEDIA_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This database is only a cache for online data, so its upgrade policy is
        // to simply to discard the data and start over

        // Note that this only fires if you change the version number for your database.
        // It does NOT depend on the version number for your application.
        db.execSQL("DROP TABLE IF EXISTS " + MediaContract.MediaEntry.TABLE_NAME);
        // Recreating right after the drop keeps the table present; without it every later query
        // would fail on a missing table.
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper's default downgrade throws, so an older build could not open this file;
        // here a downgrade also drops the cache and rebuilds it.
        onUpgrade(db, oldVersion, newVersion);
    }

}
