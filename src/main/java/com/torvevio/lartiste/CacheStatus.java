/*
 * Lifecycle states of a cached uri; saved files store them by name.
 */
package com.torvevio.lartiste;

public enum CacheStatus {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
}
