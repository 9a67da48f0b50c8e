package men.couinati.aghanihazina;

import android.content.Context;

/**
 * Looks up the app's layouts by name.
 */
class LayoutHelper {
    /**
     * @return true when the app holds a layout of that name
     */
    boolean resolveLayout(final Context context, final String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName()) != 0;
    }
}
