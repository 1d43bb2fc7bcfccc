/*
 * Holds one song's metadata as immutable fields, built either through Builder or by reading a
 * Parcel. Builder collects values through chained setters and create() passes them to the
 * constructor. writeToParcel and the Parcel constructor must keep the same field order for the
 * round trip to work. equals compares every field, while hashCode and isOnline depend only on the
 * global ID.
 */
package com.miui.player.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 歌曲元信息
 *
 */
public class MusicMeta implements Parcelable {
    
    /** 全局ID */
    public final String mGlobalId;
    
    /** 标题 */
    public final String mTitle;
    
    /** 数据 */
    public final String mData;
    
    /** 艺术家名称 */
    public final String mArtistName;
    
    /** 专辑名称 */
    public final String mAlbumName;
    
    /** 标记位 */
    public final int mFlag;
    
    /** 比特率 */
    public final String mBitRates;
    
    
    /**
     * Computed once in each constructor from the global ID and title, so toString never rebuilds
     * it.
     */
    private String mString;
    
    public interface Flag {
        /** 不过滤 */
        int NONE = 0;
        /** 过滤 */
        int FILTERED = 1;
    }
    
    /**
     * Stores the arguments unchanged and does no validation; null values are allowed here.
     */
    public MusicMeta(String globalId, String title, String data, String artistName,
            String albumName, int flag, String bitRates) {
        mGlobalId = globalId;
        mTitle = title;
        mData = data;
        mArtistName = artistName;
        mAlbumName = albumName;
        mFlag = flag;
        mBitRates = bitRates;
        mString = "[" + globalId + ", " + title + "]";
    }
    
    @Override
    public String toString() {
        return mString;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        if (!(obj instanceof MusicMeta)) {
            return false;
        }
        
        MusicMeta that = (MusicMeta) obj;
        // Compares the int flag first as the cheapest check, then each string with
        // TextUtils.equals, which treats two nulls as equal.
        if (mFlag != that.mFlag) {
            return false;
        }
        
        if (!TextUtils.equals(mGlobalId, that.mGlobalId)) {
            return false;
        }
        
        if (!TextUtils.equals(mTitle, that.mTitle)) {
            return false;
        }
        
        if (!TextUtils.equals(mData, that.mData)) {
            return false;
        }
        
        if (!TextUtils.equals(mArtistName, that.mArtistName)) {
            return false;
        }
        
        if (!TextUtils.equals(mAlbumName, that.mAlbumName)) {
            return false;
        }
        
        if (!TextUtils.equals(mBitRates, that.mBitRates)) {
            return false;
        }
        
        return true;
    }
    
    @Override
    public int hashCode() {
        // Uses only the global ID, which stays consistent with equals because equal objects always
        // share the same global ID.
        return mGlobalId.hashCode();
    }
    
    /**
     * Checks if is online.
     *
     * @return true, if is online
     */
    public boolean isOnline() {
        // Any source other than LOCAL_ID counts as online, so "3$42" is online and "1$42" is not.
        return GlobalIds.getSource(mGlobalId) != Sources.LOCAL_ID;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mGlobalId);
        dest.writeString(mTitle);
        dest.writeString(mData);
        dest.writeString(mArtistName);
        dest.writeString(mAlbumName);
        dest.writeInt(mFlag);
        dest.writeString(mBitRates);
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them: five strings, then the int
     * flag, then the bit rates string. Reordering either side shifts every later value.
     */
    MusicMeta(Parcel in) {
        mGlobalId = in.readString();
        mTitle = in.readString();
        mData = in.readString();
        mArtistName = in.readString();
        mAlbumName = in.readString();
        mFlag = in.readInt();
        mBitRates = in.readString();
        mString = "[" + mGlobalId + ", " + mTitle + "]";
    }
    
    /** 创建{@link MusicMeta}时，需使用该类 */
    public static class Builder {
        /**
         * All fields start as null, with the flag set to Flag.NONE, so create() works even when no
         * setter was called.
         */
        public String mGlobalId = null;
        
        public String mTitle = null;
        
        public String mData = null;
        
        public String mArtistName = null;
        
        public String mAlbumName = null;
        
        public int mFlag = Flag.NONE;
        
        public String mBitRates = null;
        
        /**
         * 转换为可用的MusicMeta
         *
         * @return the music meta
         */
        public MusicMeta create() {
            return new MusicMeta(mGlobalId, mTitle, mData, mArtistName, mAlbumName, mFlag, mBitRates);
        }
        
        /**
         * 设置全局ID.
         *
         * @param gId 音乐ID
         * @return the Builder
         * @see {@link MusicMeta#mGlobalId}
         */
        public Builder setGlobalId(String gId) {
            mGlobalId = gId;
            return this;
        }
        
        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }
        
        public Builder setData(String data) {
            mData = data;
            return this;
        }
        
        public Builder setArtistName(String artistName) {
            mArtistName = artistName;
            return this;
        }
        
        public Builder setAlbumName(String albumName) {
            mAlbumName = albumName;
            return this;
        }
        
        public Builder setFlag(int flag) {
            mFlag = flag;
            return this;
        }
        
        public Builder setBitRates(String bitRates) {
            mBitRates = bitRates;
            return this;
        }
    }
    
    
    /**
     * Required by Parcelable; it rebuilds instances through the package-private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<MusicMeta> CREATOR
            = new Parcelable.Creator<MusicMeta>() {
        
        @Override
        public MusicMeta createFromParcel(Parcel source) {
            return new MusicMeta(source);
        }
        
        @Override
        public MusicMeta[] newArray(int size) {
            return new MusicMeta[size];
        }
    };
}
