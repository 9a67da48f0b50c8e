package men.couinati.aghanihazina;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME, off the main thread, and
 * broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("men.couinati.aghanihazina.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("men.couinati.aghanihazina.extra.AUDIO_CACHE");
        String result = "SAVED";
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
            cache.write(out);
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        final Intent broadcast = new Intent("men.couinati.aghanihazina.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("men.couinati.aghanihazina.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
