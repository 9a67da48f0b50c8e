package men.couinati.aghanihazina;

/**
 * Brings the outcome of an item's file deletion into the service's cache and broadcasts it.
 */
class FileDeleteCallback {
    private final AudioCacheService service;
    private final String fromUri;
    private final String toPath;

    FileDeleteCallback(final AudioCacheService service, final String fromUri, final String toPath) {
        this.service = service;
        this.fromUri = fromUri;
        this.toPath = toPath;
    }

    void onDeleted(final boolean deleted) {
        if (deleted) {
            service.setFileExists(fromUri, false);
            service.setStatus(fromUri, CacheStatus.READY);
            service.broadcastDeleted(fromUri, toPath);
        } else {
            service.setStatus(fromUri, CacheStatus.ERROR);
            service.broadcastErrorMessage(toPath, "Could not delete " + toPath);
        }
    }
}
