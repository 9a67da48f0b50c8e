package men.couinati.aghanihazina;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap, off the main thread, and
 * broadcasts LOADED with it, or ERROR. A file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("men.couinati.aghanihazina.extra.FILENAME");
        final Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("men.couinati.aghanihazina.extra.FILENAME", filename);
        try {
            AudioCacheMap cache = new AudioCacheMap();
            if (getFileStreamPath(filename).exists()) {
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                    cache = AudioCacheMap.read(in);
                }
            }
            broadcast.setAction("men.couinati.aghanihazina.AudioCacheLoader.broadcast.LOADED");
            broadcast.putExtra("men.couinati.aghanihazina.extra.AUDIO_CACHE", cache);
        } catch (IOException | IllegalArgumentException e) {
            broadcast.setAction("men.couinati.aghanihazina.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(broadcast);
    }
}
