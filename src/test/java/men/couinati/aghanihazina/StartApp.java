package men.couinati.aghanihazina;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a phone would, with Robolectric as the host: opens the launcher screen, routes
 * the services it starts, prints what it shows and the audio cache's answer, and draws the screen
 * into target/dashboard.png. Run alone: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        final Dashboard_000 activity = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        final Host host = new Host();
        final String loaded = "men.couinati.aghanihazina.AudioCache.broadcast.LOADED";
        host.await(() -> host.lastBroadcast(loaded) != null);

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        final ViewGroup items = (ViewGroup) activity.findViewById(R.id.dashboard_layout);
        for (int i = 0; i < items.getChildCount(); i++) {
            System.out.println("Item " + i + ": " + ((TextView) items.getChildAt(i)).getText());
        }
        final Intent broadcast = host.lastBroadcast(loaded);
        System.out.println("Audio cache: " + (broadcast == null ? "no answer"
                : broadcast.getAction() + " " + broadcast.getStringExtra("men.couinati.aghanihazina.extra.FILENAME")));

        final View screen = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/dashboard.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/dashboard.png");
    }
}
