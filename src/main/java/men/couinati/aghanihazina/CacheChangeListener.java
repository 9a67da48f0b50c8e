package men.couinati.aghanihazina;

/**
 * The service's listener on its cache: broadcasts each status change and hands it on to the
 * listener that a bound client set.
 */
class CacheChangeListener implements CacheListener {
    private final AudioCacheService service;

    CacheChangeListener(final AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(final String uriString, final CacheStatus status) {
        service.broadcastStatusChange(uriString, status);
        if (service.listener != null) {
            service.listener.onStatusChanged(uriString, status);
        }
    }
}
