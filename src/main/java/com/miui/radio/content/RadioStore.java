/*
 * Defines where the provider's channel, program and download tables live and what their columns
 * are called. Every URI is built with the base class's getUri, which puts the table name first and
 * then any non-null segments. Each table class gives three URIs: the bare table, an item
 * (table/id) and a member (table/id/table). The channel and program column sets inherit the shared
 * base columns, and the download column set does not. SearchInfo describes a search entry that can
 * be encoded as a type and a key.
 */
package com.miui.radio.content;

import android.net.Uri;

/***
 * 配置 SQL 表
 */
public abstract class RadioStore extends RadioStoreBase {

    /**
     * 去掉路径前缀(即'/')
     *
     * @param uri the Uri
     * @return the path format
     */
    public static String getPathFormat(Uri uri) {
        // Drops only the first character of the path, which is the leading '/'. An item URI with
        // path "/channel/42" therefore gives "channel/42".
        return uri.getPath().substring(1);
    }

    /**
     * 频道表的 Uri 与 Columns
     */
    public abstract static class Channel {
        public static final String TABLE_NAME = "channel";
        /**
         * Table-level URI whose path is just "channel", with no segments after it.
         */
        public static final Uri URI = getUri(TABLE_NAME);

        public static final Uri getMemberUri(String channelId) {
            // Path is channel/<id>/channel, so an id of "7" gives "channel/7/channel". getUri
            // skips null segments, so a null id gives "channel/channel". Segments are appended
            // without encoding, so the id must already be URI-safe.
            return getUri(TABLE_NAME, channelId, TABLE_NAME);
        }

        public static final Uri getItemUri(String id) {
            // Path is channel/<id>; a null id gives back the same path as the table URI.
            return getUri(TABLE_NAME, id);
        }

        /**
         * Also brings in the shared columns type, name, cp_id, updatetime and access_time from the
         * base interface.
         */
        public interface Columns extends RadioStoreBase.BaseColumns {
            String CATNAME = "catname";
            String FREQUENCY = "frequency";
            String LATEST = "latest";                      //此节目的最新的录播信息
            String DESCRIPT = "descript";
            String BROADCASTERS = "broadcasters";
            String PROGRAMSCNT = "programsCnt";
            String AUDIENCE = "audience";                     //人气值
            String RECORD_ENABLE = "record_enable";                   //录播属性
            String THUMB = "thumb";
            String AUTOPLAY = "autoplay";
            String KEYWORDS = "keywords";
            String STATUS = "status";
            String LETTER = "letter";
            String DISPLAYNAME = "displayname";
            String SUBTYPE = "subtype";
            String OUTLINE = "outline";
            String PARENTNAME = "parentname";
            String MEDIAINFO = "mediainfo";
            String COVER = "cover";
            String PLAYCOUNT = "playcount";
            String CP_DIMENSIONID = "cp_dimensionid";
            String CP_PARENTID = "cp_parentid";
            String PARENTTYPE = "parenttype";
            String CP_CATID = "cp_catid";
            String LISTORDER = "listorder";
            String PIC = "pic";
            String LASTPLAYED = "lastplayed";
            String CP_GROUP = "cp_group";
            String SOCIALINFO = "socialInfo";
            String CP_TYPEID = "cp_typeid";
            String IS_UPDATED = "is_updated";
            String FAVORITE_TIME = "favorite_time";
        }
    }
    /***
     * 节目的相关信息
     */
    public abstract static class Program {
        public static final String TABLE_NAME = "program";
        public static final Uri URI = getUri(TABLE_NAME);

        public static final Uri getMemberUri(String programId) {
            // Built the same way as the channel member URI: program/<id>/program, with a null id
            // skipped.
            return getUri(TABLE_NAME, programId, TABLE_NAME);
        }

        public static final Uri getItemUri(String id) {
            // Path is program/<id>, appended unencoded.
            return getUri(TABLE_NAME, id);
        }

        /**
         * Adds the shared base columns, so a program row can also be read by type, name and cp_id.
         */
        public interface Columns extends RadioStoreBase.BaseColumns {
            String SOURCE = "source";   //应用来源
            String SCRIPT = "script";
            String MEDIAINFO = "mediainfo";
            String BROADCASTERS = "broadcasters";      //主播名字
            String WNICK = "wnick";         //节目主播
            String WEIGHT = "weight";
            String DESCRIPT = "descript";
            String PUBLISHTIME = "publishtime";
            String BROADCASTENDTIME = "broadcastendtime";
            String ONDEMANDCHANNEL = "ondemandChannel";
            String LIVECHANNEL = "livechannel";
            String LIVEPROGRAM = "liveprogram";
            String DURATION = "duration";               //该节目的时长
            String ISPLAYED = "isplayed";
            String LISTENNUM = "listennum";            //收听次数
            String BACKGROUNDPIC = "backgroundpic";
            String CNAME = "cname";
            String LASPLAYTTIME = "lastplaytime";
            String PARENTBACKGROUNDPIC = "parentbackgroundpic";        //父节目默认的背景图片
            String SEQUENCE = "sequence";
            String NEXTPLAYDURATION = "nextPlayDuration";     //下次播放时长，让下次播放时精准定位
            String DAYOFWEEK = "dayofweek";                //录播星期
            String BROADCASTTIME = "broadcasttime";                //该节目录播时段
            String CP_PROGRAMID = "cp_programid";
            String PARENTCOVER = "parentcover";           //父频道的图片
            String CP_WID = "cp_wid";
            String CP_GROUP = "cp_group";
            String CP_CID = "cp_cid";
            String FILE_PATH = "file_path";                  //该节目的存储路径
            String PARENTNAME = "parentname";
            String PARENTOUTLINE = "parentoutline";
            String PARENTDISPLAYNAME = "parentdisplayname";            //父频道名称
            String SOCIALINFO = "socialInfo";
            String CP_UNIQID = "cp_uniqId";
            String PARENTTYPE = "parenttype";
            String PIC = "pic";                        //本节目图片地址
        }
    }

    /**
     * 下载表的 Uri 与 Columns
     */
    public abstract static class Download {
        /**
         * The download table is keyed by the program key instead of an id, so both URI helpers
         * below take that key as their segment.
         */
        public static final String TABLE_NAME = "download";
        public static final Uri URI = getUri(TABLE_NAME);

        public static final Uri getMemberUri(String key) {
            return getUri(TABLE_NAME, key, TABLE_NAME);
        }

        public static final Uri getItemUri(String key) {
            return getUri(TABLE_NAME, key);
        }

        /**
         * Does not extend the base columns, so only these three names apply. The file path column
         * here is "path", while the program table uses "file_path".
         */
        public interface Columns {

            /**
             * 下载的 ID。
             */
            String DOWNLOAD_ID = "id";
            /**
             * 节目 的key的引用
             */
            String KEY = "key";
            /**
             * 节目文件本地路径
             */
            String FILE_PATH = "path";
        }
    }

    /**
     * Implemented by SearchInfoImpl, which both parses and rebuilds the encoded form.
     */
    public interface SearchInfo {
        String getKey();
        String getType();
        String getEncodedInfo();  // "<type>$<key>"
    }
}
