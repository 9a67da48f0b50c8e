package men.couinati.aghanihazina;

import android.content.Context;

/**
 * Names the activity classes of a screen's items, in the order of their titles.
 */
public interface ClassNamesProvider {
    String[] getClassNamesArray(Context context);
}
