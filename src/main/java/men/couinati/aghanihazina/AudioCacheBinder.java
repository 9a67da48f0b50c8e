package men.couinati.aghanihazina;

import android.os.Binder;

/**
 * Hands a bound client the audio cache service.
 */
public class AudioCacheBinder extends Binder {
    private final AudioCacheService service;

    AudioCacheBinder(final AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
