/*
 * Opens both pages in turn while a media host serves stubs/media. For each page it waits until the
 * list has rows and the player is playing, then prints the track title and the path of a
 * screenshot. Every page gets its own SystemHost, shut down after the activity is destroyed, so no
 * player carries over to the next page. screenshot lays out the window at a fixed 480x800 and
 * writes a PNG.
 */
package id.norlavan.lagusundasedih;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start example (README): launches each launcher page as the system would, with the media
 * host serving stubs/media on its configured port, lets it play its first track and saves a
 * screenshot of each page under target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void launchEachPage() throws Exception {
        MediaHost media = new MediaHost(new File("stubs/media"), MediaHost.configuredPort());
        media.start();
        try {
            for (Class<? extends Activity> page : new Class[] {Audio524598.class, Audio524599.class}) {
                SystemHost host = new SystemHost();
                // setup() takes the activity through create, start, post-create, resume and
                // visible, as a launch would.
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(page).setup();
                Activity activity = controller.get();
                RecyclerView list = activity.findViewById(R.id.recycler);
                // The list must fill before playback is awaited, because the first track comes
                // from it.
                host.runUntil(() -> list.getChildCount() > 0);
                host.runUntil(() -> host.player.isPlaying());
                System.out.println(page.getSimpleName() + " plays: " + host.player.getTrackTitle());
                System.out.println("Screenshot: " + screenshot(activity));
                // The activity is torn down before the host shuts down.
                controller.pause().stop().destroy();
                host.shutDown();
            }
        } finally {
            media.stop();
        }
    }

    private static File screenshot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the full 480x800 size whatever the content asks for, so every
        // screenshot has the same dimensions.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + activity.getClass().getSimpleName() + ".png");
        // mkdirs creates target/screenshots when it is missing, and the stream replaces any
        // earlier screenshot of that page.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
