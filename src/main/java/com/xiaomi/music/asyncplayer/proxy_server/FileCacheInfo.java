/*
 * Tracks which byte ranges of a cached file are present, as sections with an exclusive end kept in
 * order of start, together with a last-modified value. addSection combines each new range with the
 * sections it overlaps. getReadableLength tells how far data runs from a position, and encode and
 * decode turn the state into a checksummed string and back. decode rebuilds the sections through
 * addSection, so a decoded list is ordered and combined in the same way.
 */
package com.xiaomi.music.asyncplayer.proxy_server;

import com.xiaomi.music.util.MD5;
import com.xiaomi.music.util.Numbers;

import java.util.ArrayList;
import java.util.ListIterator;

final class FileCacheInfo {
    private static final int VERSION = 1;
    private static final String SPLIT = ";";

    private static class Section {
        public long mStart;
        public long mEnd;
        
        public Section(long start, long end) {
            mStart = start;
            mEnd = end;
        }
    }
    
    private final ArrayList<Section> mList = new ArrayList<Section>();
    private long mLastModified = 0;

    /**
     * Uses the last section that starts at or before start, and gives -1 when there is none.
     * Example with [0,100) and [200,300): start 250 gives 50, start 50 gives 50, and start 150
     * gives -50, because [0,100) ends before 150.
     */
    public long getReadableLength(long start) {
        long readableLength = -1;
        ListIterator<Section> iter = mList.listIterator(mList.size());
        while (iter.hasPrevious()) {
            Section sec = iter.previous();
            if (sec.mStart <= start) {
                readableLength = sec.mEnd - start;
                break;
            }
        }
        return readableLength;
    }
    
    public boolean hasReadable() {
        return !mList.isEmpty();
    }
    
    /**
     * Example: with [0,100) and [200,300), adding [50,250) first extends [0,100) to 250. [200,300)
     * starts before 250, so it is then merged in, giving [0,300). Adding [100,150) to [0,100)
     * extends that section, because the new start equals its end.
     */
    public void addSection(long start, long end) {
        if (start >= end) {
            throw new IllegalArgumentException("start >= end, start=" + start + ", end=" + end);
        }
        // add (start, end)
        boolean hasInsert = false;
        ListIterator<Section> iter = mList.listIterator(mList.size());
        while (!hasInsert && iter.hasPrevious()) {
            Section sec = iter.previous();

            // find and insert
            if (sec.mStart <= start) {
                if (sec.mEnd >= end) {
                    // do no thing
                    hasInsert = true;
                } else if (sec.mEnd >= start) {
                    // modify and check the next section.
                    sec.mEnd = end;
                    // move to next 
                    iter.next();
                    // Sections that end before the new end are removed. The first section reaching
                    // the new end or beyond is merged in only when it starts before that end.
                    while (!hasInsert && iter.hasNext()) {
                        Section next = iter.next();
                        if (next.mEnd < end) {
                            iter.remove();
                        } else {
                            if (next.mStart < end) {
                                // combin this section and ([mStart, end)]
                                sec.mEnd = next.mEnd;
                                iter.remove();
                            }
                            hasInsert = true;
                        }
                    }
                } else {
                    // insert
                    hasInsert = true;
                    // previous() left the cursor before sec, so next() moves past it and add()
                    // places the new section right after sec. Example: [0,100) and [300,400) plus
                    // [150,200) gives [0,100), [150,200), [300,400).
                    iter.next();
                    Section added = new Section(start, end);
                    iter.add(added);
                    // remove all next section
                    while (iter.hasNext()) {
                        Section next = iter.next();
                        if (next.mEnd > end) {
                            if (next.mStart < end) {
                                // combine the added section and the one it reaches into
                                added.mEnd = next.mEnd;
                                iter.remove();
                            }
                            break;
                        } else {
                            iter.remove();
                        }
                    }
                }
            }
        }
        
        // add to front
        if (!hasInsert) {
            // Reached when the list is empty or every section starts after start. Example:
            // [100,200) plus [50,150) gives [50,200).
            Section first = new Section(start, end);
            mList.add(0, first);
            // absorb the following sections it overlaps
            ListIterator<Section> after = mList.listIterator(1);
            while (after.hasNext()) {
                Section next = after.next();
                if (next.mStart >= first.mEnd) {
                    break;
                }
                if (next.mEnd > first.mEnd) {
                    first.mEnd = next.mEnd;
                }
                after.remove();
            }
        }
    }
    
    private static String MD5_16(String s) {
        return MD5.MD5_16(s);
    }
    
    /**
     * Produces md5;VERSION;lastModified;start;end;... where md5 is MD5_16 of everything after it.
     * Example: lastModified 0 and one section [0,100) hash the body "1;0;0;100;".
     */
    public String encode() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(VERSION).append(SPLIT);
        buffer.append(mLastModified).append(SPLIT);
        for (Section sec : mList) {
            buffer.append(sec.mStart).append(SPLIT);
            buffer.append(sec.mEnd).append(SPLIT);
        }
        String md5 = MD5_16(buffer.toString());
        buffer.insert(0, SPLIT);
        buffer.insert(0, md5);
        return buffer.toString();
    }

    /**
     * Any failed check (null input, fewer than three fields, checksum mismatch, wrong version,
     * lastModified below 0 or parsed as the -1 fallback) returns an info with no sections. A bad
     * start/end pair stops the reading, but sections added before it are kept. String.split drops
     * trailing empty strings, so the final separator adds no field.
     */
    public static FileCacheInfo decode(String from) {
        FileCacheInfo info = new FileCacheInfo();
        if (from != null) {
            String[] strs = from.split(SPLIT);
            if (strs.length >= 3) {
                final String orginalMD5 = strs[0];
                // The checksum covers the text after the first separator, which is the text encode
                // hashed.
                final String md5 = MD5_16(from.substring(orginalMD5.length() + SPLIT.length()));
                if (orginalMD5.equals(md5)) {
                    int version = Numbers.toInt(strs[1], -1);
                    if (version != VERSION) {
                        return info;
                    }
                    long lastModified = Numbers.toLong(strs[2], -1);
                    if (lastModified >= 0) {
                        info.setLastModified(lastModified);
                    } else {
                        return info;
                    }
                    for (int i = 3; i + 1 < strs.length; i += 2) {
                        long start = Numbers.toLong(strs[i], -1);
                        long end = Numbers.toLong(strs[i + 1], -1);
                        if (start < 0 || 
                            end < 0 ||
                            start >= end) {
                            break;
                        }
                        info.addSection(start, end);
                    }
                }
            }
        }
        return info;
    }

    public void clear() {
        mList.clear();
        mLastModified = 0;
    }

    public long getLastModified() {
        return mLastModified;
    }

    public void setLastModified(long lastModified) {
        mLastModified = lastModified;
    }
}
