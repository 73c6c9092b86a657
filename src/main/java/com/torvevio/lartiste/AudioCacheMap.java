/*
 * Holds each uri's cache entry in insertion order and answers CacheManager reads and writes
 * against it. Reads of an absent uri return a fresh default CacheItem without adding it, while
 * every setter goes through entry and so creates the entry first. Only setStatus notifies the
 * listener. write and read share one binary layout, and the Parcelable methods reuse it by
 * wrapping that layout in a byte array, so changing one changes both the saved file and the
 * parcel.
 */
package com.torvevio.lartiste;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache map: uri to CacheItem. It travels in intents as a Parcelable, and AudioCacheSaver and
 * AudioCacheLoader store it with write and read, in the same plain format.
 */
public class AudioCacheMap implements CacheManager, Parcelable {

    /** A shared map that holds nothing; AudioCacheService replaces it before anything is set. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so write emits entries in the order uris were first set
     * and read rebuilds that same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Never written by write, so a map rebuilt by read or from a parcel starts with no listener.
     */
    private AudioCacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Returns the stored item, inserting a default one the first time; callers then change its
     * fields in place.
     */
    private CacheItem entry(String uri) {
        return items.computeIfAbsent(uri, key -> new CacheItem());
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The default is a new object each time and is never stored, so changes to it do not reach
        // the map and contains stays false.
        return null != item ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        // Fixed folder under shared external storage; generateFileName places every cache file
        // here.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.torvevio.lartiste/cache/audio").getPath();
    }

    @Override
    public void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSize(String uri, int size) {
        entry(uri).size = size;
    }

    @Override
    public void setSizeAndStatus(String uri, int size, CacheStatus status) {
        // Size is stored before setStatus, so a listener reading the item during its callback
        // already sees the new size.
        setSize(uri, size);
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheStatus status) {
        // Stored before the listener runs, so getStatus inside the callback returns the new value;
        // the listener is called even when the status did not change.
        entry(uri).status = status;
        if (null != listener) {
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setPath(String uri, String path) {
        entry(uri).path = path;
    }

    @Override
    public void setComplete(String uri, boolean complete) {
        entry(uri).complete = complete;
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        // Reads the complete flag only; it does not check that a file exists at the path.
        return getItem(uri).complete;
    }

    @Override
    public CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getFileName(String uri) {
        String path = getFilePath(uri);
        // Example: a stored path of /cache/audio/file.mp3 gives file.mp3; an empty path gives an
        // empty name without building a File.
        return path.isEmpty() ? "" : new File(path).getName();
    }

    /** The uri's SHA-1 digest in hex, with the extension of the uri's last path segment. */
    @Override
    public String generateFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = null == name ? -1 : name.lastIndexOf('.');
        String extension = 0 <= dot ? name.substring(dot) : "";
        try {
            // The digest covers the whole uri including its query, so uris that differ only in the
            // query still get different names.
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(uri.getBytes(StandardCharsets.UTF_8));
            // SHA-1 yields 20 bytes; %040x pads the unsigned BigInteger to 40 hex digits so
            // leading zero bytes keep their place.
            return new File(getCacheDirectory(),
                    String.format("%040x", new BigInteger(1, digest)) + extension).getPath();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes every entry: uri, path, size, status and complete. */
    public void write(DataOutput out) throws IOException {
        // Layout: an int count, then per entry the uri, path and status name as modified UTF-8,
        // the size as an int and complete as one byte; writeUTF throws UTFDataFormatException for
        // a string over 65535 encoded bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.path);
            out.writeInt(item.size);
            // Stored by enum name, so renaming a CacheStatus constant makes earlier saved files
            // fail to read.
            out.writeUTF(item.status.name());
            out.writeBoolean(item.complete);
        }
    }

    /** Reads what write wrote; anything else fails with an IOException. */
    public static AudioCacheMap read(DataInput in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A stream shorter than the count promises ends in an EOFException from the next read.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // Fields are set directly, so no listener is called; a repeated uri reuses the first
            // item and its later fields overwrite the earlier ones.
            CacheItem item = map.entry(in.readUTF());
            item.path = in.readUTF();
            item.size = in.readInt();
            // An unknown status name becomes an IOException, which AudioCacheLoader turns into its
            // ERROR broadcast.
            try {
                item.status = CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.complete = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // Writing to a ByteArrayOutputStream does not fail, so an IOException here can come
            // only from the writeUTF length limit; it is rethrown unchecked because writeToParcel
            // declares none.
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Length-prefixed byte array, read back by createByteArray in createFromParcel.
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                // A parse failure surfaces as an IllegalStateException from unparcelling.
                return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
