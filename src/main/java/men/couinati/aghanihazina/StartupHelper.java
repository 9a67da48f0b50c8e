package men.couinati.aghanihazina;

import android.app.Activity;
import android.content.Intent;

/**
 * Work done when the app's first screen is created.
 */
final class StartupHelper {
    private StartupHelper() {
    }

    /**
     * Starts the audio cache service, which loads its default cache.
     */
    static void initialize(final Activity activity) {
        final Intent intent = new Intent(activity, AudioCacheService.class);
        intent.setAction("men.couinati.aghanihazina.AudioCache.action.LOAD_CACHE");
        activity.startService(intent);
    }
}
