package com.miui.radio.content;

import android.content.ContentResolver;
import android.net.Uri;

/***
 * 内容访问地址与查询参数
 */
public abstract class RadioStoreBase {

    /**
     * 内容访问路径
     */
    public static final String AUTHORITY = "com.miui.radio";

    /**
     * 是否应当排除标记为删除的项目。
     *
     * 设置为 bool
     */
    public static final String PARAM_EXCLUDE_DELETE = "exclude_delete";

    /**
     * 根据 Limit 来进行分页，参数值为查询的后移。
     */
    public static final String PARAM_START = "start";

    /**
     * 控制返回结果的范围。
     */
    public static final String PARAM_LIMIT = "limit";

    /**
     * 是否应当去重——对于因不同表连接所产生的重复项。
     */
    public static final String PARAM_DISTINCT = "distinct";

    /**
     * 是否应当聚合——按照指定键来聚合结果。
     */
    public static final String PARAM_GROUPBY = "groupby";

    /**
     * 是否应当按照 MIME_TYPE 来筛选要返回的项目。
     */
    public static final String PARAM_MIME_TYPES = "mime_types";

    /**
     * 是否在执行操作后触发 {@link android.content.ContentObserver#onChange} 事件。 <br />
     * 设置为 bool
     */
    public static final String PARAM_NOTIFY = "should_notify";

    /**
     * {@link #PARAM_MIME_TYPES} 内的属性分割字符串
     */
    public static final String SEPARATOR_PARAM_MIME_TYPE = ",";

    //region: Uri.wrapWith**
    /**
     * 使用 GroupBy 参数来获取数据。
     *
     * @param uri original uri
     * @param groupBy param for groupby
     * @return wrapped uri
     */
    public static Uri wrapWithGroupBy(Uri uri, String groupBy) {
        // appendQueryParameter adds another entry rather than replacing one, so wrapping twice
        // leaves two groupby values.
        return uri.buildUpon()
                .appendQueryParameter(RadioStoreBase.PARAM_GROUPBY, groupBy).build();
    }

    /**
     * 使用指定结果范围来获取数据。
     *
     * @param uri  original uri
     * @param start start param
     * @param limit limit param
     * @return wrapped uri
     */
    public static Uri wrapWithPosition(Uri uri, int start, int limit) {
        // A negative start or limit omits that parameter, so -1 means unset. Example: start 40,
        // limit 20 gives ?start=40&limit=20, while start -1, limit 20 gives only ?limit=20.
        final Uri.Builder builder = uri.buildUpon();
        if (start >= 0) {
            builder.appendQueryParameter(RadioStoreBase.PARAM_START, String.valueOf(start));
        }
        if (limit >= 0) {
            builder.appendQueryParameter(RadioStoreBase.PARAM_LIMIT, String.valueOf(limit));
        }
        return builder.build();
    }

    /**
     * 是否应当排除标记为删除的数据。
     *
     * @param uri     original uri
     * @param exclude component to tell whether we should exclude deleted items
     * @return wrapped uri
     */
    public static Uri wrapWithExclude(Uri uri, boolean exclude) {
        // The value is written as the text "true" or "false".
        return uri.buildUpon().appendQueryParameter(PARAM_EXCLUDE_DELETE,
                String.valueOf(exclude)).build();
    }

    /**
     * 指定应当对哪个字段进行去重。
     *
     * @param uri      original uri
     * @param distinct the distinct param
     * @return wrapped uri
     */
    public static Uri wrapWithDistinct(Uri uri, String distinct) {
        return uri.buildUpon()
                .appendQueryParameter(RadioStoreBase.PARAM_DISTINCT, distinct).build();
    }

    /**
     * 获取数据后是否要进行 ContentObserver 通知。
     *
     * @param uri       original uri
     * @param shouldNotify component to tell whether we should notify
     * @return wrapped uri
     */
    public static Uri wrapWithNotify(Uri uri, boolean shouldNotify) {
        return uri.buildUpon().appendQueryParameter(PARAM_NOTIFY,
                String.valueOf(shouldNotify)).build();
    }

    /**
     * 过滤包含 MIME_TYPE 字段的数据。
     *
     * @param uri     original uri
     * @param mimeTypes the mimetypes to filter, null means to get all items
     * @return wrapped uri
     */
    public static Uri wrapWithMimeType(Uri uri, String[] mimeTypes) {
        // A null or empty array returns the uri unchanged, which means no type filter. Example:
        // {"audio/mp3", "audio/aac"} becomes mime_types=audio/mp3,audio/aac, and a null element is
        // written as "null".
        if (mimeTypes != null && mimeTypes.length != 0) {
            int index = 0;
            StringBuilder sb = new StringBuilder();
            for (String type : mimeTypes) {
                if (index > 0) {
                    sb.append(SEPARATOR_PARAM_MIME_TYPE);
                }
                sb.append(type);
                index++;
            }
            uri = uri.buildUpon().appendQueryParameter(PARAM_MIME_TYPES, sb.toString()).build();
        }
        return uri;
    }
    //endregion

    /**
     * 获取 Uri，用以访问数据。
     *
     * @param tableName 数据表，会被当作路径参数
     * @param segments   参数，要跟在路径后面
     * @return 构建好的 Uri
     */
    protected static Uri getUri(final String tableName, final Object... segments) {
        // appendEncodedPath does no escaping, so tableName and each segment must already be
        // encoded. A '/' inside one adds extra path levels.
        Uri.Builder builder =  new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .appendEncodedPath(tableName);
        if (segments != null) {
            for (Object segment : segments) {
                // Null elements are skipped rather than written as "null".
                if (segment != null) {
                    // Any object is accepted. Its toString() becomes the segment, so numbers need
                    // no conversion.
                    builder.appendEncodedPath(segment.toString());
                }
            }
        }
        return builder.build();
    }

    /**
     *  数据表共用的列。
     */
    public interface BaseColumns {
        /**
         * 类型名称。
         */
        String TYPE = "type";
        /**
         * 名称。
         */
        String NAME = "name";
        /**
         * 服务器中标识此项目的 ID。
         */
        String CP_ID = "cp_id";
        /**
         * 此项目最后一次更新的时间戳。
         */
        String UPDATETIME = "updatetime";
        /**
         *  访问时间
         */
        static final String ACCESS_TIME = "access_time";
    }
}
