package men.couinati.aghanihazina;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for downloader events.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(final AudioCacheService someService) {
        service = someService;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("men.couinati.aghanihazina.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            final String fromUri = intent.getStringExtra("men.couinati.aghanihazina.extra.FROM_URI");
            // Broadcasts for URIs missing from the current cache are ignored, for example after a
            // switch to a different cache.
            if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                final String toPath = intent.getStringExtra("men.couinati.aghanihazina.extra.TO_PATH");
                service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                service.broadcastDownloading(fromUri, toPath);
            }
        }
        if ("men.couinati.aghanihazina.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            final String fromUri = intent.getStringExtra("men.couinati.aghanihazina.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                final String toPath = intent.getStringExtra("men.couinati.aghanihazina.extra.TO_PATH");
                // The file is marked as existing before the status becomes DOWNLOADED.
                service.cache.setFileExists(fromUri, true);
                service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                final boolean autoplay = intent.getBooleanExtra("men.couinati.aghanihazina.extra.AUTOPLAY", false);
                service.broadcastDownloaded(fromUri, toPath, autoplay);
            }
        } else if ("men.couinati.aghanihazina.FileDownloader.broadcast.CANCELLED".equals(action)) {
            final String fromUri = intent.getStringExtra("men.couinati.aghanihazina.extra.FROM_URI");

            if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                // A cancel only updates the status; no cache broadcast is sent.
                service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
            }
        } else if ("men.couinati.aghanihazina.FileDownloader.broadcast.ERROR".equals(action)) {
            final String fromUri = intent.getStringExtra("men.couinati.aghanihazina.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                service.cache.setStatus(fromUri, CacheStatus.ERROR);

                final String errorMessage = intent.getStringExtra("men.couinati.aghanihazina.extra.ERROR_MESSAGE");
                // Without a message, a generic error with an empty file name is broadcast.
                if (errorMessage != null && errorMessage.length() > 0) {
                    service.broadcastErrorFile(errorMessage);
                } else {
                    service.broadcastError();
                }
            }
        }
    }
}
