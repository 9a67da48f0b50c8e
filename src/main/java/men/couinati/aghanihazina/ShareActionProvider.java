package men.couinati.aghanihazina;

import android.content.Context;
import android.content.Intent;

/**
 * The action provider of the share item.
 */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {
    public ShareActionProvider(final Context context) {
        super(context);
    }

    /** Sets the file that keeps the share history. */
    public void a(final String shareHistoryFileName) {
        setShareHistoryFileName(shareHistoryFileName);
    }

    /** Sets the intent that is shared. */
    public void a(final Intent shareIntent) {
        setShareIntent(shareIntent);
    }
}
