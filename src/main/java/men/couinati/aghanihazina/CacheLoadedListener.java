package men.couinati.aghanihazina;

/**
 * The service's listener on a freshly loaded cache.
 */
class CacheLoadedListener extends CacheChangeListener {
    CacheLoadedListener(final AudioCacheService.AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
