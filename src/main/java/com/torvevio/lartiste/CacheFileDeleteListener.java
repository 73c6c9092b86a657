package com.torvevio.lartiste;

/**
 * Ends a deleteCachedFile: a deleted file resets its entry, as the service does for a file that is
 * already gone, and is reported as DELETED; one that could not be deleted as ERROR.
 */
public class CacheFileDeleteListener {

    private final AudioCacheService service;
    private final String uri;
    private final String path;

    public CacheFileDeleteListener(AudioCacheService service, String uri, String path) {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    void onFileDeleted(boolean deleted) {
        if (deleted) {
            // the service's setters do nothing once its cache is gone
            service.setComplete(uri, false);
            service.setStatus(uri, CacheStatus.READY);
            service.broadcastDeleted(uri, path);
        } else {
            service.broadcastErrorMessage(path, "Could not delete " + path);
        }
    }
}
