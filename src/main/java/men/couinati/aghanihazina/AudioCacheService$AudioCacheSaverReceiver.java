package men.couinati.aghanihazina;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache saver events.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(final AudioCacheService someService) {
        service = someService;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("men.couinati.aghanihazina.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            final String filename = intent.getStringExtra("men.couinati.aghanihazina.extra.FILENAME");
            // Only the outcome of the save in progress is handled, and the same rule holds for the
            // cancelled and error branches.
            if (filename != null && filename.equals(service.savingFilename)) {
                service.broadcastSaved(filename);
                service.saving = false;
                service.savingFilename = "";
                // this is here because the user asked for a cache to be loaded while another was being saved
                if (service.pendingFilename != null && service.pendingFilename.length() > 0) {
                    service.startLoading(service.pendingFilename);
                    service.pendingFilename = "";
                }
            }
        } else if ("men.couinati.aghanihazina.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            final String filename = intent.getStringExtra("men.couinati.aghanihazina.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFilename)) {
                service.broadcastCancelled(filename);
                service.saving = false;
                service.savingFilename = "";
                // this is here because the user asked for a cache to be loaded while another was being saved
                if (service.pendingFilename != null && service.pendingFilename.length() > 0) {
                    service.startLoading(service.pendingFilename);
                    service.pendingFilename = "";
                }
            }
        } else if ("men.couinati.aghanihazina.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            final String filename = intent.getStringExtra("men.couinati.aghanihazina.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFilename)) {
                service.broadcastError();
                service.saving = false;
                service.savingFilename = "";
                // this is here because the user asked for a cache to be loaded while another was being saved
                if (service.pendingFilename != null && service.pendingFilename.length() > 0) {
                    service.startLoading(service.pendingFilename);
                    // This is cleared even if startLoading skipped the load because the same file
                    // was already loading.
                    service.pendingFilename = "";
                }
            }
        }
    }
}
