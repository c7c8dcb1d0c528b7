package at.quatevo.android.data;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public final class MediaContract {

    // The "Content authority" is a name for the entire content provider, similar to the
    // relationship between a domain name and its website.  A convenient string to use for the
    // content authority is the package name for the app, which is guaranteed to be unique on the
    // device.
    public static final String CONTENT_AUTHORITY = "at.quatevo.android";

    // Use CONTENT_AUTHORITY to create the base of all URI's which apps will use to contact
    // the content provider.
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    // Possible paths (appended to base content URI for possible URI's)
    // For instance, content://at.quatevo.android/media/ is a valid path for
    // looking at media data.
    public static final String PATH_MEDIA = "media";

      /* Inner class that defines the table contents of the media table */
    public static final class MediaEntry implements BaseColumns {

        public static final String TABLE_NAME = "media";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_MEDIA).build();

        /**
         * Directory MIME type, e.g. "vnd.android.cursor.dir/at.quatevo.android.media".
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "." + PATH_MEDIA;

        /**
         * A text id column, separate from the integer _ID row key that BaseColumns supplies.
         */
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_CATEGORY = "type";
        /**
         * Several columns take SearchManager suggestion column names, so a cursor over this table
         * already carries the names a search suggestion provider returns.
         */
        public static final String COLUMN_NAME = SearchManager.SUGGEST_COLUMN_TEXT_1;
        public static final String COLUMN_ARTIST = SearchManager.SUGGEST_COLUMN_TEXT_2;
        public static final String COLUMN_DESC = "description";
        public static final String COLUMN_GENRE = "genre";
        public static final String COLUMN_BG_IMAGE_URL = "artwork_url";
        public static final String COLUMN_CARD_IMG = SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE;
        public static final String COLUMN_CONTENT_TYPE = SearchManager.SUGGEST_COLUMN_CONTENT_TYPE;
        public static final String COLUMN_PRODUCTION_YEAR = SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR;
        public static final String COLUMN_DURATION = SearchManager.SUGGEST_COLUMN_DURATION;
        public static final String COLUMN_PREVIEW_URL = "preview_url";
        public static final String COLUMN_STREAM_URL = "stream_url";
        public static final String COLUMN_ACTION = SearchManager.SUGGEST_COLUMN_INTENT_ACTION;
        public static final String COLUMN_STUDIO = "studio";

        public static Uri buildMediaUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }
}
