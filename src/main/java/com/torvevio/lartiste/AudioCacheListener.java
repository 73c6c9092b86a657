/*
 * Callback told a uri and its new status after each status change.
 */
package com.torvevio.lartiste;

public interface AudioCacheListener {

    void onStatusChanged(String uri, CacheStatus status);
}
