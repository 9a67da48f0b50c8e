package men.couinati.aghanihazina;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap, off the main thread, and
 * broadcasts LOADED with it, or ERROR. A file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends Service {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                load(intent);
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private void load(final Intent intent) {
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

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
    }
}
