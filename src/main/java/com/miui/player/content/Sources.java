/*
 * Defines the song source IDs and Union, an ordered list of source IDs that converts to and from a
 * JSON array string. MusicStoreBase uses Union to write the source query parameter and to read it
 * back.
 */
package com.miui.player.content;

import com.google.common.collect.Lists;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 歌曲来源
 *
 */
public class Sources {
    
    /** 无效ID */
    public static final int INVALID_ID = 0;
    
    /** 本地资源ID */
    public static final int LOCAL_ID = 1;
    
    /** 百度老版本ID */
    public static final int BAIDU_OLD_ID = 2;
    
    /** 百度新版本ID */
    public static final int MI_ONLINE_ID = 3;
    
    
    /**
     * 来源集合，可与JSON数组字符串互相转换
     */
    public static class Union {
        
        /**
         * Keeps insertion order and duplicates; nothing checks that values are valid source IDs.
         */
        private List<Integer> mSources = Lists.newArrayList();
        
        public Union appendAll(int[] ss) {
            for (int s : ss) {
                append(s);
            }
            return this;
        }
        
        public Union appendAll(List<Integer> ss) {
            mSources.addAll(ss);
            return this;
        }
        
        public Union append(int s) {
            mSources.add(s);
            return this;
        }
        
        /**
         * Returns the internal list itself, so changes made by the caller change this Union.
         */
        public List<Integer> getAll() {
            return mSources;
        }
        
        /**
         * Produces a JSON array such as [1,3], the format fromString reads back.
         */
        @Override
        public String toString() {
            JSONArray jsonArray = new JSONArray();
            for (Integer s : mSources) {
                jsonArray.put(s);
            }
            return jsonArray.toString();
        }
        
        /**
         * 解析JSON数组字符串，解析失败时保留已解析的来源
         */
        public static Union fromString(String json) {
            // Appends entries one by one, so if element 2 of [1,3,"x"] fails, the result keeps 1
            // and 3. Text that is not a JSON array gives an empty Union.
            Union r = new Union();
            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0, size = jsonArray.length(); i < size; i++) {
                    r.append(jsonArray.getInt(i));
                }
            } catch (JSONException ignored) {
            }
            return r;
        }
    }
}
