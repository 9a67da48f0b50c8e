/*
 * Tests the launcher activity Dashboard_000 under Robolectric: its title, background, first item,
 * the service it starts and what its items and menu items launch. The ShadowApplication records
 * started activities and services instead of running them, so each test inspects the recorded
 * intents. Options-menu items are fired through the window's panel, as a tap on the menu would.
 */
package men.couinati.aghanihazina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * JUnit makes a new test instance for each test, so every test gets a freshly created, started
     * and resumed activity.
     */
    private final Dashboard_000 activity = Robolectric.setupActivity(Dashboard_000.class);
    private final ShadowApplication app = shadowOf(activity.getApplication());

    private ViewGroup items() {
        return (ViewGroup) activity.findViewById(R.id.dashboard_layout);
    }

    @Test
    public void startShowsTitleBackgroundItemsAndStartsCacheService() {
        assertEquals("Songs", activity.getActionBar().getTitle());
        assertNotNull(((ImageView) activity.findViewById(R.id.background_image)).getDrawable());
        assertEquals("Home", ((TextView) items().getChildAt(0)).getText());
        // The recorded start is only inspected; no Host routes it, so the cache service itself
        // never runs here.
        final Intent started = app.getNextStartedService();
        assertEquals(AudioCacheService.class.getName(), started.getComponent().getClassName());
        assertEquals("men.couinati.aghanihazina.AudioCache.action.LOAD_CACHE", started.getAction());
    }

    @Test
    public void tapOnItemOpensItsActivityWithTitle() {
        // performClick returns true only when the item has a click listener.
        assertTrue(items().getChildAt(0).performClick());
        final Intent started = app.getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), started.getComponent().getClassName());
        assertEquals("Home", started.getStringExtra("men.couinati.aghanihazina.extra.TITLE"));
    }

    @Test
    public void clickOnViewOutsideDashboardStartsNothing() {
        // Neither the background image nor a detached view is a dashboard item, so neither click
        // may start an activity.
        activity.onClick(activity.findViewById(R.id.background_image));
        activity.onClick(new View(activity));
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void shareOffersShareIntentToChosenTarget() throws Exception {
        // A made-up package that accepts ACTION_SEND for text/plain, so the package manager offers
        // it as a share target.
        final ComponentName target = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(target);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(target, filter);
        // a screen started after the target is installed lists it
        final Window window = Robolectric.setupActivity(Dashboard_000.class).getWindow();
        window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.share, 0);
        // the share item's sub-menu lists the targets by position
        assertTrue(window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 0, 0));
        // Choosing the target starts the share intent with its component set to that target.
        final Intent shared = app.getNextStartedActivity();
        assertEquals(target, shared.getComponent());
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listen to the songs in this app.", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutItemShowsDialogZero() {
        // Returns true only when the About item is handled.
        assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.about, 0));
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog shows the same title as the action bar.
        assertEquals("Songs", shadowOf(dialog).getTitle());
    }
}
