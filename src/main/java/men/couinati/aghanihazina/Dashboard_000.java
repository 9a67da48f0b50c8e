/*
 * Runs a dashboard screen whose tiles launch other screens: a tap on a direct child of a
 * ScrollableDashboardLayout takes that child's position and uses it to pick a class name and a
 * title from two resource arrays. onCreate builds the screen in steps: it inflates the classic
 * item stub, sets up the action bar, loads a background image sized to a texture limit, hooks up
 * the root view and runs startup. The other lifecycle callbacks mostly pass through ActivityHooks.
 * onDestroy then walks the view tree, detaching drawables and removing children.
 */
package men.couinati.aghanihazina;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.andromo.widget.ScrollableDashboardLayout;

import junit.framework.Assert;

public class Dashboard_000 extends SherlockActivity implements View.OnClickListener, ClassNamesProvider {

    /**
     * Static, so every instance of this activity shares one helper; it is used only when the
     * action bar is set up outside home mode.
     */
    private static LayoutHelper  layoutHelper = new LayoutHelper();

    /**
     * -1 means no index has been computed yet; onCreate fills it on the non-home path, and onStart
     * passes it back to the action bar.
     */
    int activityIndex = -1;

    private ImageView     backgroundImage;
    /**
     * Selects the action bar branch in onCreate and whether onStart restores the activity index.
     */
    private boolean     homeMode = true; // Home or NavigationMenu?
    private boolean     classicLayout = true;

    /**
     * When false, onCreate skips passing the root view to ActivityHooks.
     */
    private boolean        rootViewEnabled = true;
    /**
     * When false, only the default options menu is inflated.
     */
    private boolean     showShareMenu = true;

    @Override
    public String [] getClassNamesArray( Context context ) {
        return context.getResources().getStringArray( R.array.activity_000_classes );
    }

    /**
     * Returns the same resource id that getClassNamesArray reads, for callers that need the id
     * rather than the strings.
     */
    public int getClassNamesArrayResId() {
        return R.array.activity_000_classes;
    }

    /**
     * Scales the intrinsic height by dw / intrinsicWidth, for example 400x200 at dw 1080 gives
     * 540; the width is converted to float so the division is not integer division.
     */
    private int getMaintainAspectHeight( Drawable drawable, int dw ) {
        float width = drawable.getIntrinsicWidth();
        return (int) ( (float) drawable.getIntrinsicHeight() * dw / width );
    }

    /**
     * Mirror of the height helper: 400x200 at dh 600 gives 400 * 600 / 200 = 1200.
     */
    private int getMaintainAspectWidth( Drawable drawable, int dh ) {
        return (int) ( (float) drawable.getIntrinsicWidth() * dh / drawable.getIntrinsicHeight() );
    }

    private void restoreLayerAspectRatio( LayerDrawable ld, int id ) {

        int w = 0;
        int h = 0;

        BitmapDrawable bd = (BitmapDrawable) ld.findDrawableByLayerId( id );
        int gravity = bd.getGravity();

        boolean horizontal = ( ( gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL );
        boolean vertical = ( ( gravity & Gravity.VERTICAL_GRAVITY_MASK ) == Gravity.FILL_VERTICAL );

        if( horizontal ) {

            DisplayMetrics dm = new DisplayMetrics();

            Display display = getWindowManager().getDefaultDisplay();
            display.getMetrics( dm );

            w = dm.widthPixels;
            h = getMaintainAspectHeight( bd , w );

            setLayerBitmapScaled( ld, id, bd.getBitmap(), w, h, gravity );

        } else if( vertical ) {

            // Get total height and ActionBar height

            DisplayMetrics dm = new DisplayMetrics();
            Display display = getWindowManager().getDefaultDisplay();
            display.getMetrics( dm );

            ActionBar actionBar = getSupportActionBar();

            if( actionBar != null ) {

                h = dm.heightPixels - actionBar.getHeight();
                w = getMaintainAspectWidth( bd, h );

                setLayerBitmapScaled( ld, id, bd.getBitmap(), w, h, gravity );
            }
        }
    }

    /**
     * The new drawable is given the old layer's gravity so it is placed the same way; if scaling
     * returns null, the layer is left as it was.
     */
    private void setLayerBitmapScaled( LayerDrawable ld, int id, Bitmap bitmap, int w, int h, int gravity ) {

        Bitmap scaledBitmap = Bitmap.createScaledBitmap( bitmap, w, h, true );

        if( scaledBitmap != null ) {

            BitmapDrawable scaledBitmapDrawable = new BitmapDrawable( getResources(), scaledBitmap );

            scaledBitmapDrawable.setGravity( gravity );
            ld.setDrawableByLayerId( id, scaledBitmapDrawable );
        }
    }

    /**
     * Clears the cached background ImageView only on the first call, since recursive calls then
     * find the field null.
     */
    private void unbindDrawables( View view ) {

        if( backgroundImage != null ) {

            backgroundImage.setImageDrawable( null );
            backgroundImage.setBackgroundDrawable( null );

            backgroundImage = null;
        }

        // Detaching the callback stops the background drawable from holding a reference back to
        // its view.
        if( view.getBackground() != null ) {
            view.getBackground().setCallback( null );
        }

        if( view instanceof ViewGroup ) {

            // Children are unbound before removeAllViews, because once they are removed there is
            // nothing left to walk.
            for( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ ) {

                unbindDrawables( ( (ViewGroup) view ).getChildAt( i ) );
            }

            ( (ViewGroup) view ).removeAllViews();
        }
    }

    @Override
    public void onBackPressed() {

        // The hook runs before super because the default back handling finishes the activity.
        ActivityHooks.handleBackPressed( this );
        super.onBackPressed();
    }

    @Override
    public void onClick( View v ) {

        // Only direct children of a ScrollableDashboardLayout count as tiles; other clicks are
        // ignored.
        if( v != null && v.getParent() instanceof ScrollableDashboardLayout ) {

            // The titles and class name arrays are matched by position, so tile i opens
            // classNamesArray[i] titled titlesArray[i]; for example the third tile, index 2, uses
            // entry 2 of each.
            String[] titlesArray = getResources().getStringArray( R.array.activity_000_titles );
            String[] classNamesArray = getClassNamesArray( this );
            int i;

            // Find index of clicked view

            ScrollableDashboardLayout sdl = (ScrollableDashboardLayout) findViewById( R.id.dashboard_layout );
            // The index is the child's position in the layout with id dashboard_layout, so the
            // tiles must appear in the same order as the array entries.
            i = sdl.indexOfChild( v );

            Assert.assertTrue( "Calculated item position too large for number of items in " + "activity_classes array.", i < classNamesArray.length );

            String title = titlesArray[i];

            if( i < classNamesArray.length ) {

                ItemLauncher.launchItem(this, classNamesArray[i], title);
            }
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );

        // The layout has to be set first, because every findViewById below looks inside it.
        setContentView( R.layout.dashboard_000_layout );

        ViewStub classic = (ViewStub) findViewById( R.id.classic );
        if( classic != null ) {

            classic.setLayoutResource( R.layout.andromo_dashboard_classic_items_000 );
            // The inflated view keeps the id from its own layout.
            classic.setInflatedId( View.NO_ID );
            View classicItemsView = classic.inflate();

            // If inflation gives no view, the stub is hidden so it takes up no space.
            if( classicItemsView == null ) {

                classic.setVisibility( View.GONE );
            }
        }

        // A custom transition is applied only up to Gingerbread MR1; newer versions keep their
        // default.
        if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 ) {

            overridePendingTransition( R.anim.slide_in_left, R.anim.slide_out_right );
        }

        ActionBar actionBar = getSupportActionBar();

        if( actionBar != null ) {

            if( homeMode ) {

                ActionBarHelper.configureHomeButton( actionBar, true, false);
                ActionBarHelper.setTitle( actionBar, getString( R.string.app_name ) );
                // In home mode the title is the app name and the home button cannot be pressed.
                actionBar.setHomeButtonEnabled( false );

            } else {
                if( activityIndex == -1 )
                {
                    // Computed only once: a value other than -1 set earlier is kept.
                    activityIndex = ActionBarHelper.computeActivityIndex(this);
                }
                ActionBarHelper.configureHomeButton(actionBar, false, layoutHelper.resolveLayout( this, "classic" ) );
                ActionBarHelper.applyActivityIndex(this, actionBar, activityIndex );
            }
        }

        backgroundImage = (ImageView) findViewById( R.id.background_image );

        if( backgroundImage != null ) {

            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {

                // The limits are static fields on TextureSizeHelper, so after they have been set,
                // later dashboards do not add the probing view again.
                if( !( TextureSizeHelper.maxWidth > 0 && TextureSizeHelper.maxHeight > 0 ) ) {

                    ViewGroup content = (ViewGroup) findViewById( android.R.id.content );

                    if( content != null ) {

                       content.addView( new MaxTextureSizeView( this ) );

                    }
                }

            } else {

                // Versions before Ice Cream Sandwich use a fixed 1024x1024 limit instead of
                // probing.
                TextureSizeHelper.maxWidth = 1024;
                TextureSizeHelper.maxHeight = 1024;
            }

            // Runs on both branches; on Ice Cream Sandwich and later the limits may still be unset
            // at this point if the view was just added.
            TextureSizeHelper.applyBackground( backgroundImage, getResources(), R.drawable.dashboard_000_background_image );
        }

        if( rootViewEnabled ) {

            ActivityHooks.setupRootView( this, (LinearLayout) findViewById( R.id.RootView ) );
        }

        StartupHelper.initialize( this );
    }

    @Override
    protected Dialog onCreateDialog( int id ) {

        Dialog dialog;

        switch( id ) {

            // Only dialog id 0 is built here; any other id goes to the framework default.
            case 0:

                dialog = DialogFactory.createDialog( this );
                break;

            default:

                dialog = super.onCreateDialog( id );
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu( com.actionbarsherlock.view.Menu menu ) {

        MenuInflater inflater = getSupportMenuInflater();

        if( showShareMenu ) {

            // Inflate share menu first so it appears first

            inflater.inflate( R.menu.dashboard_options_menu, menu );

            // The share provider is set up only if the inflated menu has an item with the share
            // id.
            MenuItem share = menu.findItem( R.id.share );

            if( share != null ) {

                // The cast assumes the share item's action provider is this app's
                // ShareActionProvider.
                ShareActionProvider shareActionProvider = (ShareActionProvider) share.getActionProvider();
                shareActionProvider.a( "share_history.xml" );
                shareActionProvider.a( ShareIntentHelper.createShareIntent( this ) );
            }
        }

        // Inflate the "non-shared" options menu items next (if any)

        inflater.inflate( R.menu.default_options_menu, menu );

        // Items from both menus are now in the menu before super is called.
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    protected void onDestroy() {

        ActivityHooks.handleDestroy( this );
        super.onDestroy();

        // Runs after super.onDestroy, and the views are still reachable through findViewById.
        unbindDrawables( findViewById( R.id.RootView ) );
        System.gc();
    }

    @Override
    public boolean onOptionsItemSelected (com.actionbarsherlock.view.MenuItem item ) {

        // Short-circuit: super sees the item only when ActionBarHelper returns false.
        return ActionBarHelper.handleMenuItem( this, item ) || super.onOptionsItemSelected( item );
    }

    @Override
    protected void onPause() {

        // The hook runs before super here, while in onResume it runs after super, so it always
        // sees the activity in its resumed state.
        ActivityHooks.handlePause( this );
        super.onPause();
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {

        super.onPrepareDialog( id, dialog );
    }

    @Override
    protected void onResume() {

        super.onResume();
        ActivityHooks.handleResume( this );
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Outside home mode the index from onCreate is passed back to the action bar each time the
        // activity starts.
        if( !homeMode ) {
            ActionBarHelper.restoreActivityIndex(getSupportActionBar(), activityIndex );
        }

        ActivityHooks.handleStart( this );
    }

    @Override
    protected void onStop() {

        super.onStop();
        // As with onPause, the stop hook runs after super here, the reverse of the order in
        // onStart.
        ActivityHooks.handleStop( this );
    }
}
