/*
 * Stand-in for the app builder's per-screen hooks, which drive its ad and analytics services.
 * Those services are not rebuilt here, so every hook does nothing.
 */
package men.couinati.aghanihazina;

import android.app.Activity;
import android.widget.LinearLayout;

final class ActivityHooks {
    private ActivityHooks() {
    }

    static void handleBackPressed(final Activity activity) {
    }

    static void setupRootView(final Activity activity, final LinearLayout rootView) {
    }

    static void handleStart(final Activity activity) {
    }

    static void handleResume(final Activity activity) {
    }

    static void handlePause(final Activity activity) {
    }

    static void handleStop(final Activity activity) {
    }

    static void handleDestroy(final Activity activity) {
    }
}
