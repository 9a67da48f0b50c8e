package men.couinati.aghanihazina;

import android.app.Activity;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import java.util.Arrays;

/**
 * Sets up a screen's action bar and handles the default options menu.
 */
final class ActionBarHelper {
    private ActionBarHelper() {
    }

    static void configureHomeButton(final ActionBar bar, final boolean showHome, final boolean homeAsUp) {
        bar.setDisplayShowHomeEnabled(showHome);
        bar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    static void setTitle(final ActionBar bar, final String title) {
        bar.setTitle(title);
    }

    /**
     * Handles the default options menu's items.
     *
     * @return false for any other item, so that it reaches its action provider
     */
    static boolean handleMenuItem(final Activity activity, final MenuItem item) {
        if (item.getItemId() == R.id.about) {
            activity.showDialog(0);
            return true;
        }
        return false;
    }

    /**
     * @return the position of the activity's own class in its provider's class names, or -1
     */
    static int computeActivityIndex(final Activity activity) {
        final String[] classNames = ((ClassNamesProvider) activity).getClassNamesArray(activity);
        return Arrays.asList(classNames).indexOf(activity.getClass().getSimpleName());
    }

    static void applyActivityIndex(final Activity activity, final ActionBar bar, final int index) {
        restoreActivityIndex(bar, index);
    }

    /**
     * Selects the position in the action bar's navigation when it has list navigation.
     */
    static void restoreActivityIndex(final ActionBar bar, final int index) {
        if (bar != null && index >= 0 && bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
            bar.setSelectedNavigationItem(index);
        }
    }
}
