/*
 * Exercises WatchFaceService end to end under Robolectric with native graphics. Each test sets up
 * the service, shows its engine on a 320-pixel Host.BitmapSurface and advances the main looper,
 * then checks hand rotations, one face pixel against the matching asset, frame counts, stored
 * preferences and logs. Private state (the engine's watchLayout, the service's wearManager and its
 * client, the looper's message list) is read by reflection, so renaming those fields breaks these
 * tests.
 */
package jalnemex.wearwatchfaces;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    private final Host.BitmapSurface surface = new Host.BitmapSurface(320);

    @After
    public void uprootLogTrees() {
        // Timber's forest outlives the app that each test creates.
        Timber.uprootAll();
    }

    @Test
    public void drawsTheStoredFaceWithTheHandsAtTheTime() throws Exception {
        TimeZone.setDefault(halfPastThree());
        CanvasWatchFaceService.Engine engine = Host.show(Robolectric.setupService(WatchFaceService.class), surface);

        assertEquals(320, view(engine, R.id.face).getWidth());
        // At 3:30 the hour hand is at 3.5 × 30 = 105 degrees and the minute hand at 30 × 6 = 180.
        assertEquals(105f, view(engine, R.id.hand_hour).getRotation(), 0);
        assertEquals(180f, view(engine, R.id.hand_minute).getRotation(), 0);
        assertEquals(colour("16/watch_bg_normal.png"), drawnFace());
    }

    @Test
    public void missingImagesClearTheirViews() throws Exception {
        // No face 24 is in the catalog, so no art is.
        preferences.edit().putInt("watchfaceId", 24).commit();

        CanvasWatchFaceService.Engine engine = Host.show(Robolectric.setupService(WatchFaceService.class), surface);

        assertNull(view(engine, R.id.face).getDrawable());
        assertNull(view(engine, R.id.hand_hour).getDrawable());
        assertEquals(Color.TRANSPARENT, drawnFace());
    }

    @Test
    public void ambientDimsHidesTheSecondHandAndStopsTicking() throws Exception {
        CanvasWatchFaceService.Engine engine = Host.show(Robolectric.setupService(WatchFaceService.class), surface);
        // Frames drawn by show() are set aside so that the counts below reflect only the mode
        // changes.
        int frames = surface.frames;

        engine.onAmbientModeChanged(true);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Five seconds add only one frame, so per-second ticking has stopped.
        assertEquals(frames + 1, surface.frames);
        assertEquals(colour("16/watch_bg_dimmed.png"), drawnFace());
        assertEquals(View.INVISIBLE, view(engine, R.id.hand_second).getVisibility());
        engine.onTimeTick();
        assertEquals(frames + 2, surface.frames);

        engine.onAmbientModeChanged(false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // At least two more frames arrive within one second, so ticking has resumed.
        assertTrue(surface.frames > frames + 3);
        assertEquals(colour("16/watch_bg_normal.png"), drawnFace());
        assertEquals(View.VISIBLE, view(engine, R.id.hand_second).getVisibility());
    }

    @Test
    public void ticksAtEachWholeSecondOnlyWhileVisible() throws Exception {
        CanvasWatchFaceService.Engine engine = Host.show(Robolectric.setupService(WatchFaceService.class), surface);
        int frames = surface.frames;

        long before = System.currentTimeMillis();
        // Idling exactly up to the queued tick runs it and draws one frame.
        ShadowLooper.idleMainLooper(nextTick(), TimeUnit.MILLISECONDS);
        long after = System.currentTimeMillis();
        assertEquals(frames + 1, surface.frames);
        // The next tick falls on a whole second of the time at which it was scheduled.
        long delay = nextTick();
        // Rounding after + delay down to a whole second and finding it still at least before +
        // delay puts a second boundary inside the window the tick may aim at. For example, before
        // = after = 12300 gives delay 700 and 13000 ≥ 13000, while a delay of 600 would give
        // 12000.
        assertTrue(delay <= 1000 && (after + delay) / 1000 * 1000 >= before + delay);

        engine.onVisibilityChanged(false);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // While hidden, the engine posts no more ticks: five seconds add nothing.
        assertEquals(frames + 1, surface.frames);
    }

    @Test
    public void drawsTheFaceSelectedOnThePhone() throws Exception {
        WatchFaceService service = Robolectric.setupService(WatchFaceService.class);
        Host.show(service, surface);

        // No looper idling follows, so storing and redrawing must complete inside onDataChanged.
        service.onDataChanged(Host.dataEvents(25));

        assertEquals(25, preferences.getInt("watchfaceId", 0));
        assertEquals(colour("25/watch_bg_normal.png"), drawnFace());
    }

    @Test
    public void selectionBeforeTheEngineLastOfSeveralAndWithoutKey() throws Exception {
        WatchFaceService service = Robolectric.setupService(WatchFaceService.class);

        // No engine exists yet, but the selections are still stored, and the later of 25 and 33
        // wins.
        service.onDataChanged(Host.dataEvents(25, 33));
        Host.show(service, surface);
        assertEquals(colour("33/watch_bg_normal.png"), drawnFace());

        service.onDataChanged(Host.dataEvents((Integer) null));
        // An item without the key resets the stored id to 16, the face drawn when nothing is
        // stored.
        assertEquals(16, preferences.getInt("watchfaceId", 0));
        assertEquals(colour("16/watch_bg_normal.png"), drawnFace());
    }

    @Test
    public void startsWithTheStoredFace() throws Exception {
        preferences.edit().putInt("watchfaceId", 33).commit();

        Host.show(Robolectric.setupService(WatchFaceService.class), surface);

        assertEquals(colour("33/watch_bg_normal.png"), drawnFace());
    }

    @Test
    public void connectsToANodeOnlyOnTheFirstStart() throws Exception {
        WatchFaceService service = Robolectric.setupService(WatchFaceService.class);
        // setupService alone, with no engine, sets the first-start flag and runs one node lookup,
        // which logs once with an onNode message.
        assertTrue(preferences.getBoolean("app_started_once", false));
        assertEquals(1, awaitNodeLogs());
        // The node connection has a client of its own: the one that the engine connects and
        // onDestroy disconnects still holds the call that adds the data listener.
        assertTrue(clientState(service).contains("mWorkQueue.size()=1"));

        Robolectric.setupService(WatchFaceService.class);
        // The second service finds the flag set and starts no lookup, so the total stays 1 after
        // the full two-second wait.
        assertEquals(1, awaitNodeLogs());
    }

    @Test
    public void followsTimeZoneChangesWhileVisible() throws Exception {
        CanvasWatchFaceService.Engine engine = Host.show(Robolectric.setupService(WatchFaceService.class), surface);

        // Unlike the first test, the default zone is left alone; the 3:30 zone reaches the engine
        // only through the broadcast's time-zone extra.
        context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", halfPastThree().getID()));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(105f, view(engine, R.id.hand_hour).getRotation(), 0);
        assertEquals(180f, view(engine, R.id.hand_minute).getRotation(), 0);

        engine.onVisibilityChanged(false);
        assertTrue(shadowOf(context).getReceiversForIntent(new Intent(Intent.ACTION_TIMEZONE_CHANGED)).isEmpty());
    }

    @Test
    public void appPlantsTheLogTreeSoTheServiceLogs() {
        Robolectric.setupService(WatchFaceService.class).onCreateEngine();

        // Timber logs nothing until a tree is planted, so any line under this tag shows that a
        // tree is in place.
        assertFalse(ShadowLog.getLogsForTag("WatchFaceService").isEmpty());
    }

    /**
     * A zone in which it is now 3:30, after waiting out the last seconds of a minute so that the
     * frames that follow stay in it.
     */
    private static TimeZone halfPastThree() throws InterruptedException {
        long inMinute = System.currentTimeMillis() % 60000;
        if (inMinute > 55000) {
            Thread.sleep(60000 - inMinute);
        }
        // Minutes since the epoch mod 720 give UTC on a 12-hour dial, and the offset moves that to
        // 210 minutes (3:30). For example, at 10:05 UTC, 210 − 605 = −395, floorMod gives 325, so
        // the zone is GMT+05:25, and 10:05 + 5:25 is 15:30.
        long offset = Math.floorMod(3 * 60 + 30 - System.currentTimeMillis() / 60000 % 720, 720);
        return TimeZone.getTimeZone(String.format("GMT+%02d:%02d", offset / 60, offset % 60));
    }

    private static ImageView view(CanvasWatchFaceService.Engine engine, int id) throws Exception {
        // getDeclaredField looks only at the engine's runtime class, so watchLayout must be
        // declared there and not on a superclass.
        Field watchLayout = engine.getClass().getDeclaredField("watchLayout");
        watchLayout.setAccessible(true);
        return ((View) watchLayout.get(engine)).findViewById(id);
    }

    /** Milliseconds until the engine's next tick; Play services posts to the same queue. */
    private static long nextTick() throws Exception {
        Field messages = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        messages.setAccessible(true);
        next.setAccessible(true);
        // The list is ordered by due time, so the first message whose handler class is in this
        // app's package is the earliest tick.
        for (Message m = (Message) messages.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m)) {
            if (m.getTarget().getClass().getName().startsWith("jalnemex")) {
                return m.getWhen() - SystemClock.uptimeMillis();
            }
        }
        throw new AssertionError("no tick queued");
    }

    /** What Play services' client in the service's wearManager reports of itself. */
    private static String clientState(WatchFaceService service) throws Exception {
        Field wearManager = WatchFaceService.class.getDeclaredField("wearManager");
        wearManager.setAccessible(true);
        Object manager = wearManager.get(service);
        Field client = manager.getClass().getDeclaredField("googleApiClient");
        client.setAccessible(true);
        StringWriter state = new StringWriter();
        ((GoogleApiClient) client.get(manager)).dump("", null, new PrintWriter(state), null);
        return state.toString();
    }

    private int colour(String asset) throws Exception {
        // The asset is sampled at (32, 32) and the surface at (15, 160), so the comparison holds
        // only where the background has one colour at both points.
        return BitmapFactory.decodeStream(context.getAssets().open(asset)).getPixel(32, 32);
    }

    /** A point on the face that no hand reaches. */
    private int drawnFace() {
        return surface.bitmap.getPixel(15, 160);
    }

    /**
     * Play services answers on the main looper from a thread of its own: runs the main looper until
     * the node listener has logged once more, or for two seconds.
     */
    private static long awaitNodeLogs() throws InterruptedException {
        long before = nodeLogs();
        // Forty rounds of 50 ms make the two seconds; each round idles the main looper so that
        // callbacks posted from Play services' thread are delivered.
        for (int i = 0; i < 40 && nodeLogs() == before; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The total is returned, not the increase, so callers compare it with the count expected
        // so far.
        return nodeLogs();
    }

    private static long nodeLogs() {
        return ShadowLog.getLogsForTag("WatchFaceService").stream()
                .filter(log -> log.msg.startsWith("onNode")).count();
    }
}
