/*
 * Static helpers for file I/O, Java serialization, hashing, display density conversion and small
 * number and time utilities. The file helpers return null or false on missing input or an I/O
 * failure and log the cause rather than throw. The save path writes to a uniquely named temp file
 * and renames it, and the copy and delete helpers recurse through directories. All the display
 * helpers derive from the DisplayMetrics density.
 */
package fi.selbenix.common;

import android.content.Context;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Small file, display and encoding helpers shared by the whole app.
 */
public final class Helpers {

    private Helpers() {
    }

    // Files

    public static byte[] loadBytesFromDisk(File file) {
        // isFile is false for both missing paths and directories, so both give null.
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is presized to the file length to avoid regrowing it while copying.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(0, file.length()));
            copy(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            Log.warn("Cannot read " + file, e);
            return null;
        }
    }

    /**
     * Writes to a temporary file beside the target and renames it over the target, so a reader
     * sees either the old or the new content.
     */
    public static boolean saveBytesToDisk(File file, byte[] bytes) {
        if (file == null || bytes == null) {
            return false;
        }
        // The absolute path gives even a bare name like "a.txt" a parent directory for the temp
        // file.
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        // A random UUID in the name keeps concurrent saves to the same target from sharing a temp
        // file. Keeping it in the target's directory keeps the rename on one file system.
        File tmp = new File(dir, file.getName() + "." + UUID.randomUUID() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            Log.warn("Cannot write " + file, e);
            // The temp file is removed on failure so partial files don't accumulate.
            tmp.delete();
            return false;
        }
        // If the rename fails, the target keeps its old content and the temp file is removed.
        if (!tmp.renameTo(file)) {
            tmp.delete();
            return false;
        }
        return true;
    }

    public static String loadStringFromDisk(File file) {
        byte[] bytes = loadBytesFromDisk(file);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static boolean saveStringToDisk(File file, String string) {
        // A null string returns false without touching the file.
        return string != null && saveBytesToDisk(file, string.getBytes(StandardCharsets.UTF_8));
    }

    public static JSONObject loadJsonObject(File file) {
        // Returns null when the file is missing or unreadable, and null after a warning when its
        // text is not a JSON object.
        String string = loadStringFromDisk(file);
        if (string == null) {
            return null;
        }
        try {
            return new JSONObject(string);
        } catch (JSONException e) {
            Log.warn("Invalid JSON in " + file, e);
            return null;
        }
    }

    public static boolean copyFile(File src, File dst) {
        if (src == null || dst == null || !src.isFile()) {
            return false;
        }
        File dir = dst.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        // dst is opened and truncated directly, unlike in saveBytesToDisk, so a failed copy can
        // leave it partly written.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            Log.warn("Cannot copy " + src + " to " + dst, e);
            return false;
        }
    }

    public static boolean copyDirectory(File src, File dst) {
        if (src == null || dst == null || !src.isDirectory()) {
            return false;
        }
        if (!dst.isDirectory() && !dst.mkdirs()) {
            return false;
        }
        File[] children = src.listFiles();
        // listFiles returns null on an I/O error, and that counts as a failed copy.
        if (children == null) {
            return false;
        }
        for (File child : children) {
            File target = new File(dst, child.getName());
            // The first child that fails stops the copy and returns false, and entries already
            // copied stay in place.
            boolean ok = child.isDirectory() ? copyDirectory(child, target) : copyFile(child, target);
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes the directory and everything under it. True when nothing is left.
     */
    public static boolean deleteDirectory(File dir) {
        if (dir == null || !dir.exists()) {
            return true;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            // Failures on individual children are ignored; the result only reports whether the
            // directory itself is gone.
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        // The exists check also makes the result true when the directory was removed by someone
        // else meanwhile.
        return dir.delete() || !dir.exists();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        int n;
        // Copies in 16 KiB chunks; read returns -1 only at end of stream.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    // Serialization

    public static byte[] serialize(Object object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            // Closing flushes the object stream's buffered data into bytes before toByteArray
            // reads it.
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            Log.warn("Cannot serialize", e);
            return null;
        }
    }

    public static Object deserialize(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        // Returns null for null input, corrupt data or classes not on the classpath.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            Log.warn("Cannot deserialize", e);
            return null;
        }
    }

    public static String sha256Hash(String string) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(string.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // b & 0xff makes the byte unsigned, so byte -1 becomes 255 and prints "ff"; the
                // result is 64 lowercase hex characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    // Display

    public static float convertDpToPixels(Context context, float dp) {
        // With density 2.0, 10 dp becomes 20 px; convertPixelsToDp divides by the same factor.
        return dp * getDisplayDpiScale(context);
    }

    public static float convertPixelsToDp(Context context, float px) {
        return px / getDisplayDpiScale(context);
    }

    /**
     * The display density as a scale factor (1 at 160 dpi).
     */
    public static float getDisplayDpiScale(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getDisplayDpiScaleCeiled(Context context) {
        // Rounds the density up, e.g. 1.5 gives 2 and 2.0 stays 2.
        return (int) Math.ceil(getDisplayDpiScale(context));
    }

    public static int getDeviceDpi(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.densityDpi;
    }

    // Numbers and time

    public static int clamp(int value, int min, int max) {
        // clamp(15, 0, 10) gives 10 and clamp(-3, 0, 10) gives 0; if min > max, min is returned.
        return Math.max(min, Math.min(max, value));
    }

    public static long getDateAsSeconds() {
        // Integer division truncates, so 1999 ms gives 1 s.
        return System.currentTimeMillis() / 1000L;
    }
}
