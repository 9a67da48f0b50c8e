package men.couinati.aghanihazina;

import android.app.Activity;
import android.content.Intent;

/**
 * Builds the app's share intent.
 */
final class ShareIntentHelper {
    private ShareIntentHelper() {
    }

    static Intent createShareIntent(final Activity activity) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text));
        return intent;
    }
}
