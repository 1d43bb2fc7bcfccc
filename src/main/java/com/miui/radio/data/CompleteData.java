/*
 * Holds one radio catalogue item fetched from the network, such as a channel, program, category or
 * podcast, as one flat bean whose type string decides which fields matter and how the item
 * behaves. Display helpers build titles, subtitles, image and cover URLs from whichever optional
 * fields are filled, falling back in fixed orders. The same fields travel three ways: through a
 * Parcel (writeToParcel and setData share one field order), into the RadioStore content provider
 * (saveOrUpdate, saveToDataBase, getContentValues) and back out of a Cursor (loadFromCursor). Only
 * Channel, VirtualChannel, Program, VirtualProgram and Podcast types reach the database; other
 * types live only in memory, and list carries child items of type L.
 */
package com.miui.radio.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.miui.fmradio.R;
import com.miui.radio.content.RadioStore;
import com.miui.radio.ui.base.UIConfig;
import com.miui.radio.utils.ApplicationHelper;
import com.miui.radio.utils.RadioUtil;
import com.miui.radio.utils.UIHelper;
import com.xiaomi.music.util.MusicLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import miui.date.DateUtils;

/**
 * 表示从网络请求得到的数据
 */
public class CompleteData<L> implements Parcelable, Cloneable {
    private static final String TAG = "CompleteData";
    /**
     * Starts true for items built whole, by the no-arg constructor, Parcel restore or the
     * seven-argument constructor; the short id/title constructors clear it to mark a placeholder
     * whose details are still to be fetched. isCompleted() also requires a non-empty trimmed
     * title, so a true flag alone is not enough.
     */
    private boolean isCompleted = true;
    /**
     * Set only through setIsLocal, including from the constructor that takes a boolean; it is
     * neither parceled, persisted nor copied by updateData.
     */
    private boolean isLocal = false;
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms; isLiveProgramBroadcast reduces an epoch time modulo this
     * value to get a time of day.
     */
    public static final long MS_OF_DAY = 24 * 3600 * 1000;

    public String getCp_id() {
        return cp_id;
    }

    public void setCp_id(String cp_id) {
        this.cp_id = cp_id;
    }

    //basic common fields
    private String cp_id;
    /**
     * Nearly all branching keys off this string: isChannel, isProgram, isLive, the database URI,
     * the subtitle format and the UI type. isChannel, isProgram and isLiveProgramBroadcast call
     * equals on it directly, so it must be non-null before they run.
     */
    private String type;

    /**
     * Both type and cp_id must be non-empty; together they are what saveOrUpdate uses to find the
     * stored row.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(type) && !TextUtils.isEmpty(cp_id);
    }

    /**
     * Null-tolerant inverse of isValid, for callers that may hold no object at all.
     */
    public static boolean isInValid(CompleteData completeData) {
        return completeData == null || TextUtils.isEmpty(completeData.getType()) || TextUtils.isEmpty(completeData.getCp_id());
    }

    public CompleteData() {
        super();
    }

    /**
     * Placeholder built from list-level data only; clearing isCompleted makes isCompleted() report
     * false until the flag is set again.
     */
    public CompleteData(String id, String title, String type, String imageUrl) {
        cp_id = id;
        name = title;
        this.type = type;
        thumb = imageUrl;
        setIsCompleted(false);
    }

    /**
     * Unlike the shorter constructors this one leaves isCompleted true, so the item counts as
     * complete once its name trims to a non-empty title.
     */
    public CompleteData(String cp_id, String type, String name, String cp_parentid, long updatetime, double duration, String mediainfo) {
        this.cp_id = cp_id;
        this.type = type;
        this.name = name;
        this.cp_parentid = cp_parentid;
        this.updatetime = updatetime;
        this.duration = duration;
        this.mediainfo = mediainfo;
    }

    /**
     * Same placeholder as the four-argument form, plus a cover URL that getCoverUrl prefers over
     * every thumbnail.
     */
    public CompleteData(String id, String title, String type, String coverUrl, String imageUrl) {
        cp_id = id;
        name = title;
        this.type = type;
        cover = coverUrl;
        thumb = imageUrl;
        setIsCompleted(false);
    }

    /**
     * Builds a child item that records its parent's type, id and name; isCompleted stays true, so
     * completeness depends only on the name.
     */
    public CompleteData(String parentType, String parentId, String parentName, String type, String id, String name) {
        this.parenttype = parentType;
        this.cp_parentid = parentId;
        this.parentname = parentName;
        this.type = type;
        this.cp_id = id;
        this.name = name;
    }

    /**
     * Placeholder like the four-argument form, also marking whether the item comes from local
     * rather than network data.
     */
    public CompleteData(String id, String title, String type, String imageUrl, boolean isLocal) {
        cp_id = id;
        name = title;
        this.type = type;
        thumb = imageUrl;
        setIsCompleted(false);
        setIsLocal(isLocal);
    }

    //this field is not serialized
    private boolean isSupportPaging;

    public void setSupportPaging(boolean isSupport) {
        isSupportPaging = isSupport;
    }

    public boolean isSupportPaging() {
        return isSupportPaging;
    }

    /**
     * Returns name trimmed. A null or empty name gives null, but a whitespace-only name such as "
     * " gives "" rather than null, which isCompleted() still treats as empty.
     */
    public String getTitle() {
        return getTrimmedString(getTitleInternal());
    }

    /**
     * TextUtils.isEmpty covers both null and "", so trim() is never called on null.
     */
    private String getTrimmedString(String fieldValue) {
        if (!TextUtils.isEmpty(fieldValue)) {
            // remove beginning and ending whitespaces
            return fieldValue.trim();
        } else {
            return null;
        }
    }

    private String getTitleInternal() {
        return name;
    }

    /**
     * Which of the two fallback chains is used is decided by UIConfig from the requested size;
     * both chains return null when every image field is empty.
     */
    public String getImageUrl(int width, int height) {
        if (UIConfig.isUseSmallImage(width, height)) {
            return getSmallImageUrl();
        } else {
            return getBigImageUrl();
        }
    }

    /**
     * Small-image order: sthumb, thumb, pic, icon; the first non-empty one wins.
     */
    private String getSmallImageUrl() {
        if (!TextUtils.isEmpty(sthumb)) {
            return sthumb;
        }
        if (!TextUtils.isEmpty(thumb)) {
            return thumb;
        }
        if (!TextUtils.isEmpty(pic)) {
            return pic;
        }

        if (!TextUtils.isEmpty(icon)) {
            return icon;
        }
        return null;
    }

    /**
     * Big-image order puts sthumb last: thumb, pic, icon, sthumb; e.g. with only sthumb and pic
     * set, big returns pic while small returns sthumb.
     */
    private String getBigImageUrl() {
        if (!TextUtils.isEmpty(thumb)) {
            return thumb;
        }

        if (!TextUtils.isEmpty(pic)) {
            return pic;
        }

        if (!TextUtils.isEmpty(icon)) {
            return icon;
        }

        if (!TextUtils.isEmpty(sthumb)) {
            return sthumb;
        }

        return null;
    }

    /**
     * A non-empty cover always wins regardless of size; otherwise it falls back to the size-based
     * image chain.
     */
    public String getCoverUrl(int width, int height) {
        if (!TextUtils.isEmpty(cover)) {
            return cover;
        }
        return getImageUrl(width, height);
    }

    public boolean isLive() {
        return isLive(getType());
    }

    /**
     * Of the persisted types, "Channel" and "Program" count as live while "VirtualChannel",
     * "VirtualProgram" and "Podcast" do not, so isChannel/isProgram combined with isLive splits
     * each group in two.
     */
    public static boolean isLive(String type) {
        return !TextUtils.isEmpty(type) && (type.equals("live") || type.equals("UIGoFM") || type.equals("LiveCategory") || type.equals("Channel") || type.equals("Program") || type.equals("LiveHot"));
    }

    public String getType() {
        return type;
    }

    /**
     * Trims the result of the type-specific subtitle logic; null and empty both come back as null.
     */
    public String getSubtitle() {
        return getTrimmedString(getSubTitleInternal());
    }

    /**
     * Four cases: Channel (live) shows the program on air from its attached schedule;
     * VirtualChannel shows the latest episode name, then displayname, then catname; Program shows
     * broadcast time and duration; VirtualProgram and Podcast show relative update time and
     * duration. Any other type gives null.
     */
    private String getSubTitleInternal() {
        if (isChannel()) {
            if (isLive()) {
                // Only reached for type "Channel"; the context supplies the localized prefix and
                // loading strings.
                Context context = ApplicationHelper.instance().getContext();
                // The sublist is expected to hold a category first, whose own sublist holds the
                // day's programs; the elements are cast to CompleteData without checking, so other
                // element types fail here.
                if (getSubList() != null && getSubList().size() > 0) {
                    //update subtitle
                    CompleteData category = (CompleteData) getSubList().get(0);
                    List<CompleteData> programs = category.getSubList();

                    if (programs != null && programs.size() > 0) {
                        // Returns on the first program whose time window contains the current
                        // local time of day, e.g. the localized broadcasting prefix followed by
                        // that program's trimmed title.
                        for (CompleteData program : programs) {
                            if (program.isLiveProgramBroadcast()) {
                                return context.getString(R.string.broadcasting) + program.getTitle();
                            }
                        }
                    }
                    // Schedule present but no program on air right now: fall back to the category
                    // name.
                    return catname;
                } else {
                    // No sublist attached yet, so show the localized loading message instead of a
                    // program.
                    return context.getString(R.string.loading_broadcasting);
                }
            } else {
                if (!TextUtils.isEmpty(latest)) {
                    try {
                        // latest holds JSON text for the newest episode; any failure while parsing
                        // or reading it is printed and skipped, so the code falls through to
                        // displayname and catname.
                        Latest l = JSON.parseObject(latest, Latest.class);
                        if (!TextUtils.isEmpty(l.getName())) {
                            return l.getName();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                //return subtitle
                if (!TextUtils.isEmpty(displayname)) {
                    return displayname;
                }
                if (!TextUtils.isEmpty(catname)) {
                    return catname;
                }
            }
        } else if (isProgram()) {
            if (isLive()) {
                // Type "Program": e.g. broadcasttime "08:30" gives "08:30 | " followed by the
                // formatted duration.
                return broadcasttime + " | " + getDurationString();
            } else {
                // VirtualProgram or Podcast: relative update time, a separator, then the duration.
                return getUpdateTimeString() + " | " + getDurationString();
            }
        }
        // Reached for other types and for a VirtualChannel with no usable latest, displayname or
        // catname.
        return null;
    }

    //for Program
    public boolean isLiveProgramBroadcast() {
        return isLiveProgramBroadcast(this);
    }

    /**
     * Only "Program" items with a parsable "HH:mm" broadcasttime can be live; every other case,
     * including parse failure, returns false. Start and end are milliseconds from midnight,
     * compared against the local time of day.
     */
    public static boolean isLiveProgramBroadcast(CompleteData data) {
        boolean isLiveProgram = false;
        if (data.getType().equals("Program")) {
            String broadcasttime = data.getBroadcasttime();
            if (!TextUtils.isEmpty(broadcasttime)) {
                try {
                    // The formatter works in UTC, so "08:30" parses to 8 * 3,600,000 + 30 * 60,000
                    // = 30,600,000 ms after the epoch, which is also its offset from midnight.
                    Date broadcastDate = getDefaultDateFormat().parse(broadcasttime);
                    long timeStartInMillis = broadcastDate.getTime();
                    // getDuration turns a zero duration into 86,399 s, so an item with no duration
                    // counts as running until the end of the day.
                    long timeEndInMillis = timeStartInMillis + (long) (data.getDuration() * 1000);
                    long nowInMillis = System.currentTimeMillis();
                    // Shifting by the zone's raw offset and taking the remainder gives local
                    // milliseconds since midnight; the raw offset excludes daylight saving. E.g.
                    // UTC+8 at 00:45 UTC: 2,700,000 + 28,800,000 = 31,500,000, inside [30,600,000,
                    // 34,200,000) for an 08:30 program of 3,600 s.
                    nowInMillis = (nowInMillis + TimeZone.getDefault().getRawOffset()) % MS_OF_DAY; //local time of day in milliseconds
                    isLiveProgram = nowInMillis >= timeStartInMillis && nowInMillis < timeEndInMillis;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        return isLiveProgram;
    }

    /**
     * SimpleDateFormat is not thread-safe
     */
    private static ThreadLocal<SimpleDateFormat> sDefaultFormatter = new ThreadLocal<SimpleDateFormat>();

    /**
     * Lazily creates one formatter per thread and reuses it on later calls from that thread, so no
     * formatter instance is ever shared across threads.
     */
    public static SimpleDateFormat getDefaultDateFormat() {
        if (sDefaultFormatter.get() == null) {
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
            // UTC keeps the parsed "HH:mm" value equal to its offset from midnight, which the
            // caller compares with an already zone-shifted clock.
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            sDefaultFormatter.set(formatter);
        }

        return sDefaultFormatter.get();
    }

    public String getUpdateTimeString() {
        // updatetime holds seconds, hence the multiplication by 1000 before relative formatting;
        // the localized updated suffix is appended.
        return DateUtils.formatRelativeTime(updatetime * 1000, false) + ApplicationHelper.instance().getContext().getString(R.string.updated);
    }

    public String getDurationString() {
        // duration holds seconds; it passes through getDuration, so zero is shown as 23:59:59.
        return UIHelper.makeTimeString(ApplicationHelper.instance().getContext(), (long) (getDuration() * 1000));
    }

    /**
     * For "Channel" the category is catname; for "VirtualChannel" the item's own name is its
     * category; any other type gives null.
     */
    public String getCategory() {
        if (isChannel()) {
            if (isLive()) {
                return getCatname();
            } else {
                return getName();   // category will be name
            }
        }
        return null;
    }

    //below are optional and can be zero or null
    public List getSubList() {
        return list;
    }

    public void setSubList(List list) {
        this.list = list;
    }

    private String name;
    private String desc;
    private String parenttype; //parent's type
    private String parentname; //parent's name
    private String cp_catid;
    private String cp_dimensionid;
    private String icon;
    private String contentUrl;
    private String itemtype;
    private String pic;
    private String thumb;
    private String sthumb;
    private String mediainfo;
    private String displayname;
    private String cp_parentid; //parent's id
    private String outline;
    private String cover;
    private String programsCnt;
    /**
     * JSON text for the newest episode, parsed into Latest by getSubTitleInternal.
     */
    private String latest;
    private String record_enable;
    /**
     * Exposed through getIsPlayed/setIsPlayed; it is read from the lastplayed column and parceled,
     * but getContentValues never writes it.
     */
    private String lastPlayed;
    /**
     * Read from the isplayed column and parceled; not written by getContentValues or copied by
     * updateData.
     */
    private int isProgramPlayed;
    private int lastPlayTime;

    private List<L> list;
    /**
     * Seconds; zero has a special meaning in getDuration.
     */
    private double duration;
    private String cp_cid;
    private String cp_programid;
    private String subtype;
    private String cname;
    private String catname;

    //program info
    private String broadcasters;
    private String group;
    private String livechannel;
    private String liveprogram;
    /**
     * Seconds since the epoch, as getUpdateTimeString multiplies it by 1000.
     */
    private long updatetime;
    private long playcount;
    private long listennum;
    private long audience;
    private long publishtime;
    private long sequence;
    private String originalname;
    private String script;
    private String source;

    private String backgroundpic;
    private String parentbackgroundpic;

    //parent's own properties
    private String parentdisplayname;
    private String parentcover;
    private String parentoutline;

    private int listorder;
    private int autoplay;
    private int weight;


    private String infoUrl;
    private String titleIconUrl;
    private String network;
    private String infoTitle;
    private String letter;
    private String keywords;
    private String frequency;
    private int cp_typeid;
    private int status;
    private String socialInfo;

    private String cp_uniqId;
    /**
     * "HH:mm" text parsed by getDefaultDateFormat when deciding whether a program is on air.
     */
    private String broadcasttime;
    private String broadcastendtime;
    private int dayofweek;
    private String cp_wid;
    private String wnick;
    private String ondemandChannel;
    private String nextPlayDuration;

    /**
     * Not parceled, persisted or copied by updateData; only setDetail fills it.
     */
    private CompleteData detail;

    public CompleteData getDetail() {
        return detail;
    }


    private String moreUrl;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(long updatetime) {
        this.updatetime = updatetime;
    }

    public String getCp_dimensionid() {
        return cp_dimensionid;
    }

    public void setCp_dimensionid(String cp_dimensionid) {
        this.cp_dimensionid = cp_dimensionid;
    }

    /**
     * Returns the lastPlayed string, not isProgramPlayed.
     */
    public String getIsPlayed() {
        return lastPlayed;
    }

    public void setIsPlayed(String isPlayed) {
        this.lastPlayed = isPlayed;
    }

    public int getIsProgramPlayed() {
        return isProgramPlayed;
    }

    public void setIsProgramPlayed(int isPlayed) {
        this.isProgramPlayed = isPlayed;
    }

    public int getLastPlayTime() {
        return lastPlayTime;
    }

    public void setLastPlayTime(int positionInMilliSeconds) {
        this.lastPlayTime = positionInMilliSeconds;
    }

    public String getCp_catid() {
        return cp_catid;
    }

    public void setCp_catid(String cp_catid) {
        this.cp_catid = cp_catid;
    }

    public String getBroadcasters() {
        return broadcasters;
    }

    public void setBroadcasters(String broadcasters) {
        this.broadcasters = broadcasters;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getSthumb() {
        return sthumb;
    }

    public void setSthumb(String sthumb) {
        this.sthumb = sthumb;
    }

    public String getMediainfo() {
        return mediainfo;
    }

    public void setMediainfo(String mediainfo) {
        this.mediainfo = mediainfo;
    }

    /**
     * Returns parenttype when it is non-empty; otherwise "SubCategory" is returned for every type,
     * VirtualChannel included.
     */
    public String getCpParentType() {
        if (!TextUtils.isEmpty(parenttype)) {
            return parenttype;
        } else if (TextUtils.equals(type, "VirtualChannel")) {
            return "SubCategory";
        }
        return "SubCategory";
    }

    public String getParenttype() {
        return parenttype;
    }

    public void setParenttype(String parenttype) {
        this.parenttype = parenttype;
    }

    public String getParentname() {
        return parentname;
    }

    public void setParentname(String parentname) {
        this.parentname = parentname;
    }

    public String getCp_parentid() {
        return cp_parentid;
    }

    public void setCp_parentid(String cp_parentid) {
        this.cp_parentid = cp_parentid;
    }

    /**
     * Uses desc, falling back to outline when desc is empty, then trims; null when both are empty.
     */
    public String getDesc() {
        return getTrimmedString(getDescInternal());
    }

    private String getDescInternal() {
        if (!TextUtils.isEmpty(desc)) {
            return desc;
        }
        return outline;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDisplayname() {
        return displayname;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public String getRecord_enable() {
        return record_enable;
    }

    public void setRecord_enable(String record_enable) {
        this.record_enable = record_enable;
    }

    public String getOutline() {
        return outline;
    }

    public void setOutline(String outline) {
        this.outline = outline;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public long getAudience() {
        return audience;
    }

    public void setAudience(long audience) {
        this.audience = audience;
    }

    public String getProgramsCnt() {
        return programsCnt;
    }

    public void setProgramsCnt(String programsCnt) {
        this.programsCnt = programsCnt;
    }

    public long getPlaycount() {
        return playcount;
    }

    public void setPlaycount(long playcount) {
        this.playcount = playcount;
    }

    public int getAutoplay() {
        return autoplay;
    }

    public void setAutoplay(int autoplay) {
        this.autoplay = autoplay;
    }

    public String getLatest() {
        return latest;
    }

    public void setLatest(String latest) {
        this.latest = latest;
    }

    public String getOriginalname() {
        return originalname;
    }

    public void setOriginalname(String originalname) {
        this.originalname = originalname;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getItemtype() {
        return itemtype;
    }

    public void setItemtype(String itemtype) {
        this.itemtype = itemtype;
    }

    public int getListorder() {
        return listorder;
    }

    public void setListorder(int listorder) {
        this.listorder = listorder;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public double getDuration() {
        // A zero duration is rewritten in the field itself to 23 * 3600 + 59 * 60 + 59 = 86,399 s,
        // so later parceling or copying carries 86,399 instead of 0; getContentValues reads the
        // field directly and stores whatever it holds at that moment.
        if (duration == 0) {
            duration = 23 * 3600 + 59 * 60 + 59;
        }
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public String getLivechannel() {
        return livechannel;
    }

    public void setLivechannel(String livechannel) {
        this.livechannel = livechannel;
    }

    public String getLiveprogram() {
        return liveprogram;
    }

    public void setLiveprogram(String liveprogram) {
        this.liveprogram = liveprogram;
    }

    public String getParentdisplayname() {
        return parentdisplayname;
    }

    public void setParentdisplayname(String parentdisplayname) {
        this.parentdisplayname = parentdisplayname;
    }

    public String getParentcover() {
        return parentcover;
    }

    public void setParentcover(String parentcover) {
        this.parentcover = parentcover;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getParentoutline() {
        return parentoutline;
    }

    public void setParentoutline(String parentoutline) {
        this.parentoutline = parentoutline;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getCp_cid() {
        return cp_cid;
    }

    public void setCp_cid(String cp_cid) {
        this.cp_cid = cp_cid;
    }

    public String getParentbackgroundpic() {
        return parentbackgroundpic;
    }

    public void setParentbackgroundpic(String parentbackgroundpic) {
        this.parentbackgroundpic = parentbackgroundpic;
    }

    public long getListennum() {
        return listennum;
    }

    public void setListennum(long listennum) {
        this.listennum = listennum;
    }

    public long getPublishtime() {
        return publishtime;
    }

    public void setPublishtime(long publishtime) {
        this.publishtime = publishtime;
    }

    public String getCp_programid() {
        return cp_programid;
    }

    public void setCp_programid(String cp_programid) {
        this.cp_programid = cp_programid;
    }

    public String getBackgroundpic() {
        return backgroundpic;
    }

    public void setBackgroundpic(String backgroundpic) {
        this.backgroundpic = backgroundpic;
    }

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getInfoUrl() {
        return infoUrl;
    }

    public void setInfoUrl(String infourl) {
        this.infoUrl = infourl;
    }

    public String getTitleIconUrl() {
        return titleIconUrl;
    }

    public void setTitleIconUrl(String titleIconUrl) {
        this.titleIconUrl = titleIconUrl;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getInfoTitle() {
        return infoTitle;
    }

    public void setInfoTitle(String infotitle) {
        this.infoTitle = infotitle;
    }

    public String getLetter() {
        return letter;
    }

    public void setLetter(String letter) {
        this.letter = letter;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getCatname() {
        return catname;
    }

    public void setCatname(String catname) {
        this.catname = catname;
    }

    public int getCp_typeid() {
        return cp_typeid;
    }

    public void setCp_typeid(int cp_typeid) {
        this.cp_typeid = cp_typeid;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getSocialInfo() {
        return socialInfo;
    }

    public void setSocialInfo(String socialinfo) {
        this.socialInfo = socialinfo;
    }

    public String getCp_uniqId() {
        return cp_uniqId;
    }

    public void setCp_uniqId(String cp_uniqId) {
        this.cp_uniqId = cp_uniqId;
    }

    public String getBroadcasttime() {
        return broadcasttime;
    }

    public void setBroadcasttime(String broadcasttime) {
        this.broadcasttime = broadcasttime;
    }

    public String getBroadcastendtime() {
        return broadcastendtime;
    }

    public void setBroadcastendtime(String broadcastendtime) {
        this.broadcastendtime = broadcastendtime;
    }

    public String getNextPlayDuration() {
        return nextPlayDuration;
    }

    public void setNextPlayDuration(String nextPlayDuration) {
        this.nextPlayDuration = nextPlayDuration;
    }

    public int getDayofweek() {
        return dayofweek;
    }

    public void setDayofweek(int dayofweek) {
        this.dayofweek = dayofweek;
    }

    public String getCp_wid() {
        return cp_wid;
    }

    public void setCp_wid(String cp_wid) {
        this.cp_wid = cp_wid;
    }

    public String getWnick() {
        return wnick;
    }

    public void setWnick(String wnick) {
        this.wnick = wnick;
    }

    public String getOndemandChannel() {
        return ondemandChannel;
    }

    public void setOndemandChannel(String ondemandChannel) {
        this.ondemandChannel = ondemandChannel;
    }

    private int redirect;

    public int getRedirect() {
        return redirect;
    }

    public void setRedirect(int redirect) {
        this.redirect = redirect;
    }

    public void setDetail(CompleteData detail) {
        this.detail = detail;
    }

    public List<L> getList() {
        return list;
    }

    public void setList(List<L> list) {
        this.list = list;
    }

    public String getMoreUrl() {
        return moreUrl;
    }

    public void setMoreUrl(String moreUrl) {
        this.moreUrl = moreUrl;
    }

    /**
     * Both conditions must hold: the flag must be true and the trimmed title non-empty.
     */
    public boolean isCompleted() {
        return isCompleted && !TextUtils.isEmpty(getTitle());
    }

    //Parcelable methods
    public static Creator<CompleteData> getCreator() {
        return CREATOR;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in a fixed order that setData reads back one for one; inserting, removing or
     * retyping an entry here needs the same change in setData. sthumb, list, detail, moreUrl,
     * redirect, the local, paging and completion flags, favorite and access times, hasUpdated,
     * searchSubUrl, session and pagingProvider are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cp_id);
        dest.writeString(name);
        dest.writeLong(updatetime);
        dest.writeString(thumb);
        dest.writeString(desc);

        dest.writeString(cp_parentid);
        dest.writeString(parenttype);
        dest.writeString(originalname);
        dest.writeString(icon);
        dest.writeString(itemtype);
        dest.writeInt(listorder);
        dest.writeString(cp_catid);
        dest.writeString(cp_dimensionid);
        dest.writeString(broadcasters);
        dest.writeString(group);
        dest.writeString(mediainfo);
        dest.writeString(parentname);
        dest.writeString(type);
        dest.writeString(displayname);
        dest.writeString(record_enable);
        dest.writeString(outline);
        dest.writeString(cover);
        dest.writeString(subtype);
        dest.writeLong(audience);
        dest.writeString(programsCnt);
        dest.writeLong(playcount);
        dest.writeInt(autoplay);
        dest.writeString(latest);
        dest.writeString(lastPlayed);
        dest.writeInt(weight);
        dest.writeLong(sequence);
        dest.writeString(pic);
        // Writes the raw field, so a prior getDuration call turns 0 into 86,399 here.
        dest.writeDouble(duration);
        dest.writeString(livechannel);
        dest.writeString(liveprogram);
        dest.writeString(parentdisplayname);
        dest.writeString(parentcover);
        dest.writeString(script);
        dest.writeString(parentoutline);
        dest.writeString(source);
        dest.writeString(cp_cid);
        dest.writeString(parentbackgroundpic);
        dest.writeLong(listennum);
        dest.writeLong(publishtime);
        dest.writeString(cp_programid);
        dest.writeString(backgroundpic);
        dest.writeString(cname);

        dest.writeInt(isProgramPlayed);
        dest.writeInt(lastPlayTime);
        dest.writeString(contentUrl);
        dest.writeString(infoUrl);
        dest.writeString(titleIconUrl);
        dest.writeString(network);
        dest.writeString(infoTitle);
        dest.writeString(letter);
        dest.writeString(keywords);
        dest.writeString(frequency);
        dest.writeString(catname);
        dest.writeInt(cp_typeid);
        dest.writeInt(status);
        dest.writeString(socialInfo);
        dest.writeString(cp_uniqId);
        dest.writeString(broadcasttime);
        dest.writeString(broadcastendtime);
        dest.writeString(nextPlayDuration);

        dest.writeInt(dayofweek);
        dest.writeString(cp_wid);
        dest.writeString(wnick);
        dest.writeString(ondemandChannel);
    }

    /**
     * Mirrors writeToParcel field for field and type for type; a mismatch shifts every later read.
     * Fields the parcel does not carry keep the values they already hold on the receiving object.
     */
    public void setData(Parcel in) {
        cp_id = in.readString();
        name = in.readString();
        updatetime = in.readLong();
        thumb = in.readString();
        desc = in.readString();

        cp_parentid = in.readString();
        parenttype = in.readString();
        originalname = in.readString();
        icon = in.readString();
        itemtype = in.readString();
        listorder = in.readInt();
        cp_catid = in.readString();
        cp_dimensionid = in.readString();
        broadcasters = in.readString();
        group = in.readString();
        mediainfo = in.readString();
        parentname = in.readString();
        type = in.readString();
        displayname = in.readString();
        record_enable = in.readString();
        outline = in.readString();
        cover = in.readString();
        subtype = in.readString();
        audience = in.readLong();
        programsCnt = in.readString();
        playcount = in.readLong();
        autoplay = in.readInt();
        latest = in.readString();
        lastPlayed = in.readString();
        weight = in.readInt();
        sequence = in.readLong();
        pic = in.readString();
        duration = in.readDouble();

        livechannel = in.readString();
        liveprogram = in.readString();
        parentdisplayname = in.readString();
        parentcover = in.readString();
        script = in.readString();
        parentoutline = in.readString();
        source = in.readString();
        cp_cid = in.readString();
        parentbackgroundpic = in.readString();
        listennum = in.readLong();
        publishtime = in.readLong();
        cp_programid = in.readString();
        backgroundpic = in.readString();
        cname = in.readString();

        isProgramPlayed = in.readInt();
        lastPlayTime = in.readInt();

        contentUrl = in.readString();
        infoUrl = in.readString();
        titleIconUrl = in.readString();
        network = in.readString();
        infoTitle = in.readString();
        letter = in.readString();
        keywords = in.readString();
        frequency = in.readString();
        catname = in.readString();
        cp_typeid = in.readInt();
        status = in.readInt();
        socialInfo = in.readString();
        cp_uniqId = in.readString();
        broadcasttime = in.readString();
        broadcastendtime = in.readString();
        nextPlayDuration = in.readString();

        dayofweek = in.readInt();
        cp_wid = in.readString();
        wnick = in.readString();
        ondemandChannel = in.readString();
    }

    /**
     * Restores into a fresh no-arg instance, so the fields the parcel leaves out come back as
     * defaults: isCompleted true, isLocal false, list and sthumb null.
     */
    public static final Creator<CompleteData> CREATOR
            = new Creator<CompleteData>() {
        @Override
        public CompleteData createFromParcel(Parcel in) {
            CompleteData data = new CompleteData();
            data.setData(in);
            return data;
        }

        @Override
        public CompleteData[] newArray(int size) {
            return new CompleteData[size];
        }
    };

    /**
     * True for "VirtualChannel" and "Channel" only.
     */
    public boolean isChannel() {
        return getType().equals("VirtualChannel") || getType().equals("Channel");
    }

    /**
     * True for "VirtualProgram", "Program" and "Podcast" only.
     */
    public boolean isProgram() {
        return getType().equals("VirtualProgram") || getType().equals("Program") || getType().equals("Podcast");
    }

    /**
     * Looks for an existing row for this cp_id and type; if found, updates it (fully when
     * isForceUpdate, otherwise only the timestamps asked for), and if not, inserts a full row via
     * saveToDataBase.
     */
    public void saveOrUpdate(final boolean isFavorite, final boolean isForceUpdate, final boolean isAccess) {
        final String selection = String.format("%s = ?", "type");
        final String[] selectionArgs = {getType()};
        final String[] projection = {"cp_id"};
        // Channels go to the channel table and every other type to the program table; the item URI
        // is addressed by cp_id.
        final Uri uri = isChannel() ? RadioStore.Channel.getItemUri(getCp_id()) : RadioStore.Program.getItemUri(getCp_id());
        // The limit of 1 is enough because only the presence of a row matters; the handler itself
        // performs the update and reports whether one happened.
        boolean isExisted = RadioUtil.safeQuery(RadioUtil.getLimitUri(uri, 1), projection, selection, selectionArgs, null, new RadioUtil.QueryHandler<Boolean>() {
            @Override
            public Boolean handle(Cursor cursor) {
                boolean result = false;
                if (cursor != null && cursor.getCount() > 0) {
                    ContentValues cv;
                    // A forced update rewrites every column getContentValues produces; otherwise
                    // only timestamp columns are added below.
                    if (isForceUpdate) {
                        // overwrite all stored fields
                        cv = getContentValues();
                    } else {
                        cv = new ContentValues();
                    }

                    // Favorite times are recorded only for channels, even when isFavorite is
                    // passed for a program.
                    if (isFavorite && isChannel()) {
                        favorite_time = System.currentTimeMillis();
                        cv.put("favorite_time", System.currentTimeMillis());
                    }

                    if (isAccess) {
                        access_time = System.currentTimeMillis();
                        cv.put("access_time", System.currentTimeMillis());
                    }

                    // Uses the same URI and type selection as the query, so only the row that was
                    // found is touched.
                    RadioUtil.safeUpdate(uri, cv, selection, selectionArgs);
                    result = true;
                }
                return result;
            }
        });

        // No matching row was found, so the full row is inserted instead.
        if (!isExisted) {
            saveToDataBase(isFavorite, isAccess);
        }
    }

    /**
     * Inserts a full row built by getContentValues, adding favorite and access timestamps and also
     * storing them in the fields.
     */
    public void saveToDataBase(boolean isFavorite, boolean isAccess) {
        ContentValues cv = getContentValues();
        if (isChannel()) {
            if (isFavorite) {
                favorite_time = System.currentTimeMillis();
                cv.put("favorite_time", favorite_time);
            }

            if (isAccess) {
                access_time = System.currentTimeMillis();
                cv.put("access_time", access_time);
            }
            RadioUtil.safeInsert(RadioStore.Channel.URI, cv);
        } else if (isProgram()) {
            // Programs are always stamped with access_time, regardless of isAccess, and never get
            // a favorite time.
            access_time = System.currentTimeMillis();
            cv.put("access_time", access_time);
            RadioUtil.safeInsert(RadioStore.Program.URI, cv);
        } else {
            // Other types are only logged; nothing is inserted.
            MusicLog.e(TAG, "Only Channel and Program can be save to database, this type:" + type +" can't be saved");
        }
    }

    /**
     * Maps fields to column names, using "descript" for desc and "cp_group" for group; channels
     * and programs each get their own column set, and any other type gets empty values.
     */
    private ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        if (isChannel()) {
            cv.put("cp_id", cp_id);
            cv.put("name", name);
            cv.put("type", getType());
            cv.put("updatetime", updatetime);
            cv.put("descript", desc);
            cv.put("cp_catid", cp_catid);
            cv.put("audience", audience);
            cv.put("mediainfo", mediainfo);
            cv.put("letter", letter);
            cv.put("pic", pic);
            cv.put("keywords", keywords);
            cv.put("frequency", frequency);
            cv.put("catname", catname);
            cv.put("cp_typeid", cp_typeid);
            cv.put("status", status);
            cv.put("socialInfo", socialInfo);
            cv.put("cp_dimensionid", cp_dimensionid);
            cv.put("displayname", displayname);
            cv.put("programsCnt", programsCnt);
            cv.put("latest", latest);
            cv.put("broadcasters", broadcasters);
            cv.put("thumb", thumb);
            cv.put("listorder", listorder);
            cv.put("cp_parentid", cp_parentid);
            cv.put("parentname", parentname);
            cv.put("parenttype", parenttype);
            cv.put("autoplay", autoplay);
            cv.put("record_enable", record_enable);
            cv.put("outline", outline);
            cv.put("cover", cover);
            cv.put("playcount", playcount);
            cv.put("subtype", subtype);
            cv.put("cp_group", group);
            // Stored as 1 or 0 because ContentValues holds the flag as an integer column.
            cv.put("is_updated", hasUpdated ? 1 : 0);
        } else if (isProgram()) {
            cv.put("cp_id", cp_id);
            cv.put("name", name);
            cv.put("type", getType());
            cv.put("updatetime", updatetime);
            cv.put("broadcasters", broadcasters);
            // Raw field, not getDuration, so an untouched zero is stored as 0.
            cv.put("duration", duration);
            cv.put("mediainfo", mediainfo);
            cv.put("script", script);
            cv.put("cp_parentid", cp_parentid);
            cv.put("cp_uniqId", cp_uniqId);
            cv.put("broadcasttime", broadcasttime);
            cv.put("broadcastendtime", broadcastendtime);
            cv.put("nextPlayDuration", nextPlayDuration);
            cv.put("dayofweek", dayofweek);
            cv.put("cp_wid", cp_wid);
            cv.put("wnick", wnick);
            cv.put("socialInfo", socialInfo);
            cv.put("ondemandChannel", ondemandChannel);
            cv.put("cp_group", group);
            cv.put("cname", cname);
            cv.put("cp_catid", cp_catid);
            cv.put("cp_cid", cp_cid);
            cv.put("pic", pic);
            cv.put("descript", desc);
            cv.put("source", source);
            cv.put("livechannel", livechannel);
            cv.put("liveprogram", liveprogram);
            cv.put("cp_programid", cp_programid);
            cv.put("weight", weight);
            cv.put("backgroundpic", backgroundpic);
            cv.put("parentbackgroundpic", parentbackgroundpic);
            cv.put("cp_dimensionid", cp_dimensionid);
            cv.put("parenttype", parenttype);
            cv.put("parentname", parentname);
            cv.put("parentdisplayname", parentdisplayname);
            cv.put("parentcover", parentcover);
            cv.put("parentoutline", parentoutline);
            cv.put("publishtime", publishtime);
            cv.put("listennum", listennum);
            cv.put("sequence", sequence);
        }
        return cv;
    }


    /**
     * Fills fields only from columns present in the cursor, leaving others unchanged, so any
     * projection works. It covers the channel column set plus the play-state and timestamp
     * columns; program-only columns such as duration or broadcasttime are not read back.
     */
    public void loadFromCursor(Cursor cursor) {
        int columnIndex = cursor.getColumnIndex("cp_id");
        if (columnIndex >= 0) {
            cp_id = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("name");
        if (columnIndex >= 0) {
            name = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("type");
        if (columnIndex >= 0) {
            type = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("updatetime");
        if (columnIndex >= 0) {
            updatetime = cursor.getLong(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("descript");
        if (columnIndex >= 0) {
            desc = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("cp_catid");
        if (columnIndex >= 0) {
            cp_catid = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("audience");
        if (columnIndex >= 0) {
            audience = cursor.getLong(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("mediainfo");
        if (columnIndex >= 0) {
            mediainfo = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("letter");
        if (columnIndex >= 0) {
            letter = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("pic");
        if (columnIndex >= 0) {
            pic = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("keywords");
        if (columnIndex >= 0) {
            keywords = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("frequency");
        if (columnIndex >= 0) {
            frequency = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("catname");
        if (columnIndex >= 0) {
            catname = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("cp_typeid");
        if (columnIndex >= 0) {
            cp_typeid = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("status");
        if (columnIndex >= 0) {
            status = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("socialInfo");
        if (columnIndex >= 0) {
            socialInfo = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("cp_dimensionid");
        if (columnIndex >= 0) {
            cp_dimensionid = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("displayname");
        if (columnIndex >= 0) {
            displayname = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("programsCnt");
        if (columnIndex >= 0) {
            programsCnt = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("latest");
        if (columnIndex >= 0) {
            latest = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("broadcasters");
        if (columnIndex >= 0) {
            broadcasters = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("thumb");
        if (columnIndex >= 0) {
            thumb = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("listorder");
        if (columnIndex >= 0) {
            listorder = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("cp_parentid");
        if (columnIndex >= 0) {
            cp_parentid = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("parentname");
        if (columnIndex >= 0) {
            parentname = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("parenttype");
        if (columnIndex >= 0) {
            parenttype = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("autoplay");
        if (columnIndex >= 0) {
            autoplay = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("record_enable");
        if (columnIndex >= 0) {
            record_enable = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("outline");
        if (columnIndex >= 0) {
            outline = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("cover");
        if (columnIndex >= 0) {
            cover = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("playcount");
        if (columnIndex >= 0) {
            playcount = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("subtype");
        if (columnIndex >= 0) {
            subtype = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("cp_group");
        if (columnIndex >= 0) {
            group = cursor.getString(columnIndex);
        }

        // Radio related fields
        columnIndex = cursor.getColumnIndex("lastplayed");
        if (columnIndex >= 0) {
            lastPlayed = cursor.getString(columnIndex);
        }
        // favorite_time and access_time are stored only in fields here; nothing in this class
        // reads them back out apart from the database writes.
        columnIndex = cursor.getColumnIndex("favorite_time");
        if (columnIndex >= 0) {
            favorite_time = cursor.getLong(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("access_time");
        if (columnIndex >= 0) {
            access_time = cursor.getLong(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("is_updated");
        if (columnIndex >= 0) {
            // Only the value 1 means updated; 0, any other number or a null column read as 0 give
            // false.
            hasUpdated = cursor.getInt(columnIndex) == 1;
        }
        columnIndex = cursor.getColumnIndex("isplayed");
        if (columnIndex >= 0) {
            isProgramPlayed = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("lastplaytime");
        if (columnIndex >= 0) {
            lastPlayTime = cursor.getInt(columnIndex);
        }
    }


    /**
     * Epoch milliseconds set just before writing to the database; not parceled or copied.
     */
    private long favorite_time;
    private long access_time;
    private boolean hasUpdated;

    /**
     * Copies the listed content fields from another item, overwriting even with null. Getters are
     * used, so desc takes the trimmed desc-or-outline value and duration turns 0 into 86,399;
     * sthumb, list, detail, play-state, flags and timestamps are not copied.
     */
    public void updateData(CompleteData data) {
        this.cp_id = data.getCp_id();
        this.name = data.getName();
        this.updatetime = data.getUpdatetime();
        this.thumb = data.getThumb();
        this.desc = data.getDesc();

        this.cp_parentid = data.getCp_parentid();
        this.parenttype = data.getParenttype();
        this.originalname = data.getOriginalname();
        this.icon = data.getIcon();
        this.itemtype = data.getItemtype();
        this.listorder = data.getListorder();
        this.cp_catid = data.getCp_catid();
        this.cp_dimensionid = data.getCp_dimensionid();
        this.broadcasters = data.getBroadcasters();
        this.group = data.getGroup();
        this.mediainfo = data.getMediainfo();
        this.parentname = data.getParentname();
        this.type = data.getType();
        this.displayname = data.getDisplayname();
        this.record_enable = data.getRecord_enable();
        this.outline = data.getOutline();
        this.cover = data.getCover();
        this.subtype = data.getSubtype();
        this.audience = data.getAudience();
        this.programsCnt = data.getProgramsCnt();
        this.playcount = data.getPlaycount();
        this.autoplay = data.getAutoplay();
        this.latest = data.getLatest();
        this.weight = data.getWeight();
        this.sequence = data.getSequence();
        this.pic = data.getPic();
        this.duration = data.getDuration();

        this.livechannel = data.getLivechannel();
        this.liveprogram = data.getLiveprogram();
        this.parentdisplayname = data.getParentdisplayname();
        this.parentcover = data.getParentcover();
        this.script = data.getScript();
        this.parentoutline = data.getParentoutline();
        this.source = data.getSource();
        this.cp_cid = data.getCp_cid();
        this.parentbackgroundpic = data.getParentbackgroundpic();
        this.listennum = data.getListennum();
        this.publishtime = data.getPublishtime();
        this.cp_programid = data.getCp_programid();
        this.backgroundpic = data.getBackgroundpic();
        this.cname = data.getCname();

        this.contentUrl = data.getContentUrl();
        this.infoUrl = data.getInfoUrl();
        this.titleIconUrl = data.getTitleIconUrl();
        this.network = data.getNetwork();
        this.infoTitle = data.getInfoTitle();
        this.letter = data.getLetter();
        this.keywords = data.getKeywords();
        this.frequency = data.getFrequency();
        this.catname = data.getCatname();
        this.cp_typeid = data.getCp_typeid();
        this.status = data.getStatus();
        this.socialInfo = data.getSocialInfo();
        this.cp_uniqId = data.getCp_uniqId();
        this.broadcasttime = data.getBroadcasttime();
        this.broadcastendtime = data.getBroadcastendtime();
        this.nextPlayDuration = data.getNextPlayDuration();
        this.dayofweek = data.getDayofweek();
        this.cp_wid = data.getCp_wid();
        this.wnick = data.getWnick();
        this.ondemandChannel = data.getOndemandChannel();
    }

    private String searchSubUrl;

    public void setSearchSubUrl(String suburl) {
        searchSubUrl = suburl;
    }

    public String getSearchSubUrl() {
        return searchSubUrl;
    }

    private String session;
    public void setSession(String session) {
        this.session = session;
    }
    public String getSession() {
        return session;
    }

    /**
     * Alias for cp_id.
     */
    public String getId() {
        return getCp_id();
    }

    /**
     * The UI type is derived from the type string alone by UIFactory.
     */
    public int getUIType() {
        return UIFactory.getUIType(getType());
    }

    /**
     * Writes name, the same field getTitle reads.
     */
    public void setTitle(String title) {
        name = title;
    }

    /**
     * Writes thumb, which is first in the big-image chain and second in the small one.
     */
    public void setImageUrl(String imageUrl) {
        thumb = imageUrl;
    }

    /**
     * Object.clone copies field values, so the copy shares the same list, detail and
     * pagingProvider objects; the class implements Cloneable, so the null result from the catch
     * does not occur in practice.
     */
    public CompleteData shallowCopy() {
        CompleteData data = null;
        try {
            data = (CompleteData) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return data;
    }

    private PagingProvider pagingProvider;

    /**
     * Created lazily on first request and kept afterwards; it is not parceled, persisted or copied
     * by updateData.
     */
    public PagingProvider getPagingProvider() {
        if (pagingProvider == null) {
            pagingProvider = new PagingProvider();
        }
        return pagingProvider;
    }

    public void setPagingProvider(PagingProvider pagingProvider) {
        this.pagingProvider = pagingProvider;
    }

    public void setIsCompleted(boolean isCompleted) {
        this.isCompleted = isCompleted;
    }

    public void setIsLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    public boolean getIsLocal() {
        return isLocal;
    }

    public boolean hasUpdated() {
        return hasUpdated;
    }

    public void setUpdated(boolean hasUpdated) {
        this.hasUpdated = hasUpdated;
    }

    /**
     * Hidden when UIFactory rejects the type, or for a "VirtualProgram" whose mediainfo is empty,
     * parses to null, or has a null or empty bitrates_url list; every other item is shown.
     */
    public boolean isHidden() {
        boolean isEmpty = false;
        // Short-circuit evaluation parses mediainfo up to three times, stopping at the first
        // failing check; unlike getSubTitleInternal, no catch surrounds these parses.
        if (!UIFactory.isTypeValid(getType()) || (getType().equals("VirtualProgram") && ((TextUtils.isEmpty(mediainfo) ||
                JSON.parseObject(mediainfo, MediaInfo.class) == null ||
                JSON.parseObject(mediainfo, MediaInfo.class).bitrates_url == null ||
                JSON.parseObject(mediainfo, MediaInfo.class).bitrates_url.size() <= 0)))) {
            isEmpty = true;
        }

        return isEmpty;
    }


}
