package men.couinati.aghanihazina;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache loader events.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(final AudioCacheService someService) {
        service = someService;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("men.couinati.aghanihazina.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            final String filename = intent.getStringExtra("men.couinati.aghanihazina.extra.FILENAME");
            // Results for any file other than the one being loaded are stale and ignored.
            if (filename != null && filename.equals(service.loadingFilename)) {
                service.loadedFilename = filename;
                // The loaded map replaces the current cache entirely, and the loading state is
                // cleared only after LOADED is broadcast.
                service.cache = (AudioCacheMap) intent.getParcelableExtra("men.couinati.aghanihazina.extra.AUDIO_CACHE");
                if (filename.equals(service.pendingFilename)) {
                    service.pendingFilename = "";
                }

                // The listener is attached to the new map, because it is a different object from
                // the one the previous listener was set on.
                service.cache.setListener(new CacheLoadedListener(this));

                service.broadcastLoaded(filename);
                service.loading = false;
                service.loadingFilename = "";
            }
        } else if ("men.couinati.aghanihazina.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            final String filename = intent.getStringExtra("men.couinati.aghanihazina.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFilename)) {
                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingFilename = "";
            }
        } else if ("men.couinati.aghanihazina.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            final String filename = intent.getStringExtra("men.couinati.aghanihazina.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFilename)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFilename = "";
            }
        }
    }
}
