/*
 * File helpers that report failure as false rather than throwing, except the two UTF-8 read and
 * write methods, which pass IOException on. copyFile and saveToFile create the target's folder
 * before writing.
 */
package com.xiaomi.music.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileOperations {

    private FileOperations() {
    }

    /**
     * Makes sure the folder that holds the given file exists.
     */
    public static boolean ensureDirExists(File file) {
        // The absolute form gives a relative name such as "a.txt" a parent; a root path has none,
        // and counts as existing.
        File dir = file.getAbsoluteFile().getParentFile();
        // isDirectory comes first because mkdirs returns false for a folder that already exists.
        return dir == null || dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Creates the file, and its folder, when it is missing.
     */
    public static boolean ensureFileExists(File file) {
        // Also true when the path is a directory.
        if (file.exists()) {
            return true;
        }
        try {
            // createNewFile returns false if the file appeared in the meantime.
            return ensureDirExists(file) && file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    public static String readUTF8StringFromFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return StreamHelper.toString(in);
        } finally {
            StreamHelper.closeSafe(in);
        }
    }

    public static void writeUTF8StringToFile(File file, String text) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            StreamHelper.closeSafe(out);
        }
    }

    public static boolean copyFile(String from, String to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            File target = new File(to);
            // When the folder can't be made, the FileOutputStream below throws and the method
            // returns false.
            ensureDirExists(target);
            out = new FileOutputStream(target);
            return copyFile(in, out);
        } catch (IOException e) {
            return false;
        } finally {
            StreamHelper.closeSafe(in);
            StreamHelper.closeSafe(out);
        }
    }

    /**
     * Copies the rest of in to out; the streams stay open.
     */
    public static boolean copyFile(InputStream in, OutputStream out) {
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            // A failed read or write returns false and may leave part of the data already written
            // to out.
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean saveToFile(File file, byte[] data) {
        if (!ensureDirExists(file)) {
            return false;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // The write can fail partway, leaving a shorter file; the stream is still closed.
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            StreamHelper.closeSafe(out);
        }
    }
}
