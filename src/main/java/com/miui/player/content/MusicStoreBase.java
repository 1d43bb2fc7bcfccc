/*
 * Builds content URIs for the player's provider under its public and private authorities and adds
 * query parameters that describe a request. getUri joins a table name and path segments into a
 * content URI, and each table class uses it to define its base URI and item URIs. The static
 * wrapWith* helpers each return a new URI with one parameter added, so they can be chained.
 * getSources reads back the source list that wrapWithSource writes, using the JSON form from
 * Sources.Union.
 */
package com.miui.player.content;

import android.content.ContentResolver;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;
import java.util.regex.Pattern;

public abstract class MusicStoreBase {
    public static final String AUTHORITY = "com.miui.player";
    public static final String AUTHORITY_PRIVATE = "com.miui.player.private";
    
    public static final String COLUMN_SOURCE = "source";
    public static final String PARAM_SOURCE = "source";
    public static final String PARAM_MIME_TYPES = "mime_types";
    public static final String PARAM_EXCLUDE_DELETE = "exclude_delete";
    public static final String PARAM_START = "start";
    public static final String PARAM_LIMIT = "limit";
    public static final String PARAM_DISTINCT = "distinct";
    public static final String PARAM_NOTIFY = "should_notify";
    public static final String PARAM_GROUPBY = "groupby";

    
    public static final String SEPARATOR_PARAM_MIME_TYPE = ",";
    
    public interface BaseColumns {
        String _ID = "_id";
    }
    
    /**
     * A missing source parameter gives an empty list. Malformed JSON keeps whatever entries were
     * parsed before the error.
     */
    public static List<Integer> getSources(Uri uri) {
        String values = uri.getQueryParameter(PARAM_SOURCE);
        Sources.Union source = values != null ? Sources.Union.fromString(values) : new Sources.Union();
        return source.getAll();
    }

    /**
     * A null array leaves the URI unchanged. Otherwise the IDs are written as a JSON array, so ids
     * 1 and 3 become source=[1,3] (URL-encoded by appendQueryParameter). An empty varargs call
     * still adds "[]".
     */
    public static Uri wrapWithSource(Uri uri, int... ids) {
        if (ids != null) {
            String source = new Sources.Union().appendAll(ids).toString();
            uri = uri.buildUpon().appendQueryParameter(PARAM_SOURCE, source).build();
        }
        return uri;
    }

    public static Uri wrapWithGroupBy(Uri uri, String groupby) {
        return uri.buildUpon().appendQueryParameter(PARAM_GROUPBY, groupby).build();
    }

    /**
     * A negative start or limit is left out, so wrapWithPosition(uri, 0, -1) adds only start=0.
     */
    public static Uri wrapWithPosition(Uri uri, int start, int limit) {
        Uri.Builder builder = uri.buildUpon();
        if (start >= 0) {
            builder.appendQueryParameter(PARAM_START, String.valueOf(start));}
        if (limit >= 0) {
            builder.appendQueryParameter(PARAM_LIMIT, String.valueOf(limit));}
        return builder.build();
    }
    
    /**
     * The boolean is written as the text "true" or "false".
     */
    public static Uri wrapWithExclude(Uri uri, boolean excludeDelete) {
        return uri.buildUpon()
                .appendQueryParameter(PARAM_EXCLUDE_DELETE, String.valueOf(excludeDelete)).build();
    }
    
    public static Uri wrapWithDistinct(Uri uri, String distinct) {
        return uri.buildUpon().appendQueryParameter(PARAM_DISTINCT, distinct).build();
    }
    
    public static Uri wrapWithNotify(Uri uri, boolean shouldNotify) {
        return uri.buildUpon().appendQueryParameter(PARAM_NOTIFY, String.valueOf(shouldNotify))
                .build();
    }
    
    public static Uri wrapWithMimeType(Uri uri, String[] mimeTypes) {
        if (mimeTypes != null && mimeTypes.length != 0) {
            StringBuilder sb = new StringBuilder();
            int i = 0;
            for (String s : mimeTypes) {
                if (i > 0) {
                    sb.append(SEPARATOR_PARAM_MIME_TYPE);
                }
                sb.append(s);
                i++;
            }

            String types = sb.toString();

            uri = uri.buildUpon().appendQueryParameter(PARAM_MIME_TYPES, types).build();
        }
        return uri;
    }
    
    protected static Uri getUri(String matcherName, boolean publicAuthority, Object... params) {
        String authority = null;
        if (publicAuthority) {
            authority = AUTHORITY;
        } else {
            authority = AUTHORITY_PRIVATE;
        }
        Uri.Builder builder = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                .appendEncodedPath(matcherName);

        if (params != null) {
            for (Object param : params) {
                // Each parameter's toString() is appended as an already-encoded segment, so
                // reserved characters in it are not escaped.
                builder.appendEncodedPath(param.toString());

            }
        }

        return builder.build();
    }
    
    public static abstract class Audios {
        public static final String TABLE_NAME = "audios";
        
        public interface Columns extends BaseColumns {
            String TITLE = "title";
            String DATA = "_data";
            String ARTIST = "artist";
            String ALBUM_ID = "album_id";
            String ALBUM = "album";
            String TITLE_SORT_KEY = "title_sort_key";
            String ALBUM_SORT_KEY = "album_sort_key";
            String ARTIST_SORT_KEY = "artist_sort_key";
            String DURATION = "duration";
            String ARTIST_ID = "artist_id";
            String AUDIO_ID = "audio_id";
            String ALBUM_NO = "track";
            String DATE_ADDED = "date_added";
            String ALBUM_ART = "album_art";
            String GLOBAL_ID = "global_id";
            String LYRIC_URL = "lyric_url";
            String BITRATES = "bitrates";
            String SOURCE = "source";
        }
        
        /**
         * Both URIs are built once when the class loads; the private one uses AUTHORITY_PRIVATE.
         */
        public static final Uri URI = getUri(TABLE_NAME, true);
        public static final Uri URI_PRIVATE = getUri(TABLE_NAME, false);
        
        public static final Uri getItemUri(int source, String id, boolean publicAuthority) {
            Uri uri = MusicStoreBase.getUri(TABLE_NAME, publicAuthority, id);
            
            // The source parameter is added only when source is not INVALID_ID (0), so callers can
            // pass 0 to leave it out.
            if (source != Sources.INVALID_ID) {
                uri = MusicStoreBase.wrapWithSource(uri, source);
            }
            
            return uri;
        }
    }
    
    public static abstract class MusicClause {
        public static final String TABLE_NAME = "music_clause";

        public interface Columns extends BaseColumns {
            public static final String CLAUSE_URL_START = "clause_url_start";
            public static final String CLAUSE_URL_END = "clause_url_end";
            public static final String NEED_ALERT = "need_alert";
            public static final String CLAUSE_TITLE = "clause_title";
            public static final String CLAUSE_CONTENT = "clause_content";
            public static final String CLAUSE_URL = "clause_url";
        }
        /**
         * This table uses only the public authority.
         */
        public static final Uri URI = getUri(TABLE_NAME, true);
        public static final String KEY_AGREE_FOREVER = "key_agree_forever";
    }
    public static abstract class ScannedAudios {
        public static final String TABLE_NAME = "scanned_audios";
        
        public interface Columns extends BaseColumns {
            String TITLE = "title";
            String ARTIST = "artist";
            String ARTIST_ID = "artist_id";
            String ALBUM = "album";
            String ALBUM_ID = "album_id";
            String ALBUM_NO = "track";
            String DATA = "_data";
            String DURATION = "duration";
            String SIZE= "_size";
            String DATE_ADDED = "date_added";
            String DATE_MODIFIED = "date_modified";
        }
        
        /**
         * Scanned audios, like folders, are addressed only through the private authority.
         */
        public static final Uri URI = getUri(TABLE_NAME, false);
        
        public static final Uri getItemUri(String id) {
            return MusicStoreBase.getUri(TABLE_NAME, false, id);
        }
    }
    
    public static abstract class Search {
        public static final String TABLE_NAME = "search";
        
        public interface Columns extends BaseColumns {
            String SOURCE = "source";
            String GROUP_ID = "group_id";
            String GROUP_URL = "group_url";
            String GROUP_URL_LARGE = "group_url_large";
            String TITLE = "title";
            String ARTIST = "artist";
            String ALBUM = "album";
            String MIME_TYPE = "mime_type";
            String AUDIO_ID = "audio_id";
            String BITRATES = "bitrates";
            String SUBTITLE = "sub_title";
            String GROUP_INTRODUCE = "group_introduce";
        }
        
        public static final String MIME_TYPE_AUDIO = "audio/*";
        public static final String MIME_TYPE_ALBUM = "album/*";
        public static final String MIME_TYPE_ARTIST = "artist/*";
        
        public static final Uri URI = getUri(TABLE_NAME, true);
        
        /**
         * Throws for a null or empty query. Otherwise the query becomes a path segment under the
         * search table without encoding.
         */
        public static final Uri getMemberUri(String query) {
            if (TextUtils.isEmpty(query)) {
                throw new miui.reflect.IllegalArgumentException("Keywords are empty");
            }
            return getUri(TABLE_NAME, true, query);
        }
        
        /**
         * A null source returns false. The pattern is compiled again on each call, and find()
         * accepts a match anywhere in the text, so "a" matches "cat".
         */
        public static boolean isMatch(String source,String pattern) {
            if (source == null){
                return false;
            } else{
                return Pattern.compile(pattern).matcher(source).find();
            }
        }

    }
    
    public static abstract class Folders {
        public static final String TABLE_NAME = "folders";

        public interface Columns extends BaseColumns {
            String DATA = "_data";
            String DATE_MODIFIED = "date_modified";
        }
        
        public static final Uri URI = getUri(TABLE_NAME, false);
        
        /**
         * The folder path is used as a path segment without encoding.
         */
        public static final Uri getItemUri(String data) {
            return MusicStoreBase.getUri(TABLE_NAME, false, data);
        }
    }

}
