/*
 * Holds integer source identifiers and a Union that collects them in insertion order, keeping
 * duplicates, and round-trips the list through a JSON array string: toString writes each value
 * with JSONArray.put and fromString reads them back with getInt.
 */
package com.miui.radio.utils;

import com.google.common.collect.Lists;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Sources {
    /**
     * Union stores plain ints and does not check them against these constants.
     */
    public static final int INVALID_ID = 0;
    public static final int LOCAL_ID = 1;
    public static final int CP_ID = 2;

    public static class Union {
        private List<Integer> mSources = Lists.newArrayList();

        public Union appendAll(int[] sources) {
            for (int source : sources) {
                append(source);
            }
            return this;
        }

        public Union appendAll(List<Integer> sources) {
            mSources.addAll(sources);
            return this;
        }

        public Union append(int source) {
            mSources.add(source);
            return this;
        }

        /**
         * Returns the live backing list, so a caller's changes alter this union.
         */
        public List<Integer> getAll() {
            return mSources;
        }

        @Override
        public String toString() {
            JSONArray arr = new JSONArray();
            for (Integer source: mSources) {
                arr.put(source);
            }
            return arr.toString();
        }

        /**
         * A malformed element stops parsing but keeps what was already appended, so "[1,2,\"x\"]"
         * gives [1, 2]; input that is not an array, such as "abc", gives an empty union.
         */
        public static Union fromString(String source) {
            Union union = new Union();

            try {
                final JSONArray arr = new JSONArray(source);
                final int size = arr.length();
                for (int i = 0; i < size; ++i) {
                    union.append(arr.getInt(i));
                }
            } catch (JSONException ignored) {
            }

            return union;
        }
    }
}
