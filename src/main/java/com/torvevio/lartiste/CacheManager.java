package com.torvevio.lartiste;

/**
 * A map of audio uris to cached files. Setters on a uri that is not in the map create its entry.
 */
public interface CacheManager {

    CacheItem getItem(String uri);

    String getCacheDirectory();

    /** The listener is told of every status change. */
    void setListener(AudioCacheListener listener);

    void setSize(String uri, int size);

    void setSizeAndStatus(String uri, int size, CacheStatus status);

    void setStatus(String uri, CacheStatus status);

    void setPath(String uri, String path);

    void setComplete(String uri, boolean complete);

    boolean contains(String uri);

    /** True when the entry's file is complete. */
    boolean isCached(String uri);

    CacheStatus getStatus(String uri);

    /** The stored path, "" when none. */
    String getFilePath(String uri);

    /** The name of the stored path's file, "" when none. */
    String getFileName(String uri);

    /** A path in the cache directory for the uri; different uris get different files. */
    String generateFileName(String uri);
}
