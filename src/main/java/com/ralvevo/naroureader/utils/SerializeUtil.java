/*
 * Turns Serializable objects into gzip-compressed Java serialization data and back, working with
 * byte arrays, files, streams and Bundles. write and read do the actual work, and the other
 * methods wrap a stream around them; both close the stream they are given when they finish. save,
 * write and read pass failures on as exceptions, while toBytes, load and the fromBytes overloads
 * turn any failure into null.
 */
package com.ralvevo.naroureader.utils;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class SerializeUtil {
    private static final String TAG = "SerializeUtil";

    @Nullable
    public static byte[] toBytes(final Serializable object) {
        // Closing inside write finishes the gzip trailer; ByteArrayOutputStream's close has no
        // effect, so toByteArray still returns the complete data afterwards.
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            write(bos, object);
            bos.flush();
            return bos.toByteArray();
        } catch (IOException e) {
            // conversion failed
        }
        return null;
    }

    public static void write(@NonNull final OutputStream os, final Serializable object) throws IOException {
        // Closing the ObjectOutputStream also closes the GZIP stream and the caller's os, so os
        // cannot be written to after this returns.
        try (ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(os))) {
            oos.writeObject(object);
        }
    }

    public static void save(@NonNull final File file, @NonNull final Serializable object) throws IOException {
        try (OutputStream os = new FileOutputStream(file)) {
            write(os, object);
        }
    }

    @Nullable
    public static <T extends Serializable> T read(@NonNull final InputStream is)
            throws IOException, ClassNotFoundException {
        // As in write, the caller's stream is closed when this returns or throws.
        try (ObjectInputStream ois = new ObjectInputStream(new GZIPInputStream(is))) {
            //noinspection unchecked
            return CommonUtil.uncheckedCast((Serializable) ois.readObject());
        }
    }

    @Nullable
    public static <T extends Serializable> T load(@Nullable final File file) {
        // Gives null for a null file, and also when the file cannot be opened, is not valid gzip
        // serialization, or names an unknown class.
        if (file == null) return null;
        try (InputStream is = new FileInputStream(file);) {
            return read(is);
        } catch (IOException | ClassNotFoundException e) {
            // load failure is ignored
        }
        return null;
    }

    @Nullable
    public static <T extends Serializable> T fromBytes(final Bundle b, final String key) {
        return fromBytes(b.getByteArray(key));
    }

    /**
     * Load instance from byte[]
     *
     * @param b byte array
     * @param <T> class in byte[]
     * @return Loaded instance or null if failed
     */
    @Nullable
    public static <T extends Serializable> T fromBytes(final byte[] b) {
        // A null or empty array gives null without attempting to read.
        if (b == null || b.length == 0) return null;
        try (InputStream bis = new ByteArrayInputStream(b)) {
            return read(bis);
        } catch (IOException | ClassNotFoundException e) {
            // load failure is ignored
        }
        return null;
    }

    @Nullable
    public static <T extends Serializable> T get(final @NonNull Bundle b, final String key) {
        // Reads a plain Serializable extra, not the gzip bytes that fromBytes expects; an absent
        // key gives null.
        final Serializable s = b.getSerializable(key);
        if (s != null) {
            try {
                //noinspection unchecked
                return CommonUtil.uncheckedCast(s);
            } catch (ClassCastException e) {
                // bad cast is ignored
            }
        }
        return null;
    }
}
