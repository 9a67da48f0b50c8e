package men.couinati.aghanihazina;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME, off the main thread, and
 * broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends Service {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                save(intent);
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private void save(final Intent intent) {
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

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
    }
}
