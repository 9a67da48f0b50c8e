package men.couinati.aghanihazina;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Builds dialog 0, the About dialog.
 */
final class DialogFactory {
    private DialogFactory() {
    }

    static Dialog createDialog(final Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.about_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
