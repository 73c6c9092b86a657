package com.torvevio.lartiste;

/** One entry of the cache map. */
public class CacheItem {

    public String      path     = "";
    public int         size     = 0;
    public CacheStatus status   = CacheStatus.NONE;
    public boolean     complete = false;

    /** The entry of a uri that is not in the map. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
