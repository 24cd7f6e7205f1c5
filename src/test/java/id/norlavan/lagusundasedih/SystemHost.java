/*
 * Stands in for Android's service side so page tests can run under Robolectric. The constructor
 * sets up the MediaPlayer shadow and external storage, creates the player and cache services, and
 * registers their binders so the app's bindService calls reach those same instances. runUntil then
 * takes each intent the app started, gives it to the one controller kept for that class, and moves
 * the main looper on in 50 ms steps until the condition holds. The services map is shared by the
 * constructor, runUntil and shutDown, so build the host before the app binds and call shutDown
 * last.
 */
package id.norlavan.lagusundasedih;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Plays the Android system's part for the pages under Robolectric: it binds the player and the
 * cache service, runs every started service (one instance per class; IntentServices on their own
 * worker threads), describes each track to MediaPlayer as 2 s long, ready after 100 ms, and has
 * external storage mounted.
 */
final class SystemHost {
    static final String PREFIX = "id.norlavan.lagusundasedih.";

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService player;
    final AudioCacheService cache;
    /**
     * Keyed by the class name that a started intent's component carries, so every start of a class
     * reaches the same controller; shutDown destroys exactly these.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Robolectric lists bind requests among the started services; the system starts nothing for these. */
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    /**
     * Shared by all services and never reset, so the first startCommand gets 1, the next 2, and so
     * on across runUntil calls.
     */
    private int startId;

    SystemHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 100));
        // An asset is known by its place in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both are created here, before anything binds, and recorded by start(), so a later start
        // intent for them reuses these instances instead of making second ones.
        player = start(AudioService.class).get();
        cache = start(AudioCacheService.class).get();
        Intent playerBind = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class);
        Intent cacheBind = new Intent(app, AudioCacheService.class);
        // Bind requests are matched by the whole intent, so each form the app may use gets its own
        // entry: the fixed PREFIX action and whatever getStartAction returns.
        bind(playerBind, player);
        bind(new Intent(player.getStartAction(), null, app, AudioService.class), player);
        bind(cacheBind, cache);
        // Only these two bind forms are dropped from the start queue; an intent equal to the
        // getStartAction form is still run as a start.
        bindOnly.add(new Intent.FilterComparison(playerBind));
        bindOnly.add(new Intent.FilterComparison(cacheBind));
    }

    private <T extends Service> ServiceController<T> start(Class<T> serviceClass) {
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        services.put(serviceClass.getName(), controller);
        return controller;
    }

    private void bind(Intent intent, Service service) {
        // onBind is called once, here, and its binder is handed back for every later bindService
        // with an equal intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Ends every service, as the system does when the app goes away. */
    void shutDown() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }

    /** The next service that the app started, leaving out its bind requests. */
    Intent nextStartedService() {
        Intent intent;
        do {
            // Each call takes the intent off the shadow's queue, so skipped bind entries are gone
            // for good; null means the queue is empty.
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && bindOnly.contains(new Intent.FilterComparison(intent)));
        return intent;
    }

    /** Runs the started services and lets the app's time pass until done holds, for at most 10 s. */
    @SuppressWarnings("unchecked")
    void runUntil(Callable<Boolean> done) throws Exception {
        // Wall-clock limit, separate from the looper's clock that idleFor moves.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent intent;
            while ((intent = nextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> controller = services.get(name);
                if (controller == null) {
                    // A service not created in the constructor is created on its first start and
                    // kept in services, so later intents and shutDown reach that instance.
                    controller = start((Class<Service>) Class.forName(name));
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            }
            // Runs whatever is due on the main thread within the next 50 ms of looper time; a 100
            // ms preparation, for example, completes after the second round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Real time for other threads to run before done is checked again.
            Thread.sleep(10);
        }
    }
}
