package men.couinati.aghanihazina;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the activity of a dashboard item.
 */
final class ItemLauncher {
    private ItemLauncher() {
    }

    /**
     * Starts the activity of that class in this app's package, passing the item's title on.
     */
    static void launchItem(final Activity activity, final String className, final String title) {
        final Intent intent = new Intent();
        intent.setClassName(activity, activity.getPackageName() + "." + className);
        intent.putExtra("men.couinati.aghanihazina.extra.TITLE", title);
        activity.startActivity(intent);
    }
}
