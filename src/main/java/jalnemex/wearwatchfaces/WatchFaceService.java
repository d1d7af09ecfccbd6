/*
 * Draws an analog watch face by rotating image views inside an inflated layout and rendering that
 * layout onto the watch canvas. The set of images is chosen by an integer id that is stored in
 * shared preferences and defaults to 16. Data items from the wearable data layer replace that id,
 * and the current engine then reloads its images. The engine reads its assets from a folder named
 * by the id and keeps a calendar for the current time. It redraws at each second boundary while
 * visible and not ambient, and it moves the calendar's time zone on time zone broadcasts.
 * onCreateEngine must run before the engine's onCreate, because it sets the inflater that the
 * engine uses.
 */
package jalnemex.wearwatchfaces;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;

import rocketstartups.wearshared.NodeConnection;
import rocketstartups.wearshared.WearManager;
import timber.log.Timber;

public class WatchFaceService extends CanvasWatchFaceService implements DataApi.DataListener {

    /**
     * Set in onCreateEngine and used by Engine.onCreate to inflate the watch layout, so engines
     * must be created through onCreateEngine.
     */
    private LayoutInflater layoutInflater;
    /**
     * Asset folder name for the current images; read from preferences in onCreate, replaced by
     * saveWatchfaceId and read by Engine.loadImages.
     */
    private Integer watchfaceId;

    /**
     * Latest engine from onCreateEngine; null until the first call, and only this engine is
     * refreshed by onDataChanged.
     */
    private Engine engine;

    private WearManager wearManager;

    /**
     * Opens a path relative to the assets root; a missing or unreadable asset throws IOException,
     * which is swallowed, so the result is null and callers treat null as no image.
     */
    private Drawable loadDrawable(String path) {
        Drawable d = null;
        // get input stream, closed once the image is loaded
        try (InputStream ims = getAssets().open(path)) {
            // load image as Drawable
            d = Drawable.createFromStream(ims, null);
        } catch (IOException ignored) {
        }
        return d;
    }

    /**
     * apply writes in the background; the field is updated at once so the next loadImages uses the
     * new id without waiting for the write.
     */
    private void saveWatchfaceId(Integer watchfaceId) {
        Timber.d("Set new watchface with id %s", watchfaceId);

        SharedPreferences sp = getSharedPreferences("preferences", MODE_PRIVATE);
        sp.edit().putInt("watchfaceId", watchfaceId).apply();

        this.watchfaceId = watchfaceId;
    }

    private Integer loadWatchfaceId() {
        SharedPreferences sp = getSharedPreferences("preferences", MODE_PRIVATE);
        // 16 is used when no id was ever saved, the same default onDataChanged applies to a data
        // item without the key.
        return sp.getInt("watchfaceId", 16);
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {

        // Frozen copies of the events, so they stay usable apart from the buffer passed in.
        Iterator<DataEvent> iterator = FreezableUtils.freezeIterable(dataEvents).iterator();

        Timber.d("onDataChanged: %s", dataEvents);
        while (iterator.hasNext()) {
            DataEvent singleEvent = iterator.next();
            // Every event is treated as a watchface selection, whatever its path or type; a data
            // map without "watchfaceId" yields 16.
            DataMapItem dataMapItem = DataMapItem.fromDataItem(singleEvent.getDataItem());
            DataMap dataMap = dataMapItem.getDataMap();
            Integer watchfaceId = dataMap.getInt("watchfaceId", 16);

            Timber.d("Change watchface. Selection: %d", watchfaceId);
            // With several events, each is saved and triggers a reload, so the last one in the
            // buffer wins.
            saveWatchfaceId(watchfaceId);

            // Before any engine exists the id is still saved, and Engine.onCreate later loads
            // images for it.
            if(engine != null) {
                engine.refreshWatchface();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered as data listener here, but connected only in onCreateEngine and disconnected
        // in onDestroy.
        wearManager = new WearManager(this);
        wearManager.addDataListener(this);

        watchfaceId = loadWatchfaceId();

        SharedPreferences sp = getSharedPreferences("preferences", MODE_PRIVATE);

        // Only on the first start ever, a separate WearManager opens a node connection and closes
        // it as soon as a node connects or disconnects.
        if(!sp.getBoolean("app_started_once", false)) {

            // The flag is saved before the connection attempt, so an attempt that never completes
            // is not repeated on later starts.
            getSharedPreferences("preferences", MODE_PRIVATE).edit().putBoolean("app_started_once", true).apply();

            // Initialize node connection, as app was started for the first time
            final WearManager nodeManager = new WearManager(this);
            nodeManager.initNodeConnection(new NodeConnection.NodeListener() {
                @Override
                public void onNodeConnected(Node node) {
                    Timber.i("onNodeConnected():%s", node);
                    nodeManager.disconnect();
                }

                @Override
                public void onNodeDisconnected() {
                    Timber.i("onNodeDisconnected()");
                    nodeManager.disconnect();
                }
            }, "jalnemex.wearwatchfaces", null, null);
        }
    }

    @Override
    public WatchFaceService.Engine onCreateEngine() {
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Timber.d("Connection to Google API client is connected");

        wearManager.connect();

        // Each call replaces the field, so an earlier engine stops receiving refreshes from
        // onDataChanged.
        engine = new Engine();
        return engine;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        wearManager.disconnect();
    }

    private class Engine extends CanvasWatchFaceService.Engine {

        /**
         * Inflated once in onCreate, never attached to a window; it is measured, laid out and
         * drawn by hand in onDraw.
         */
        FrameLayout watchLayout;
        boolean lowBitAmbient;

        /**
         * Each Drawable is null when its asset is absent from the current folder; onDraw falls
         * back or clears accordingly.
         */
        Drawable faceNormal;
        Drawable faceDimmed;
        Drawable hourNormal;
        Drawable hourDimmed;
        Drawable minuteNormal;
        Drawable minuteDimmed;
        Drawable overlayDrawable;
        Drawable secondNormal;
        Drawable secondDimmed;

        /**
         * Created in onCreate; its zone is reset on becoming visible and on time zone broadcasts,
         * and its time is set at each draw.
         */
        GregorianCalendar calendar;

        /**
         * Loads all nine assets from the folder named by watchfaceId, e.g. id 16 gives
         * "16/watch_bg_normal.png", replacing every previous image, including with null.
         */
        private void loadImages() {

            Timber.d("Load images for watchface %s", watchfaceId);

            faceNormal = loadDrawable(watchfaceId + "/watch_bg_normal.png");
            faceDimmed = loadDrawable(watchfaceId + "/watch_bg_dimmed.png");
            hourNormal = loadDrawable(watchfaceId + "/hand_hour_normal.png");
            hourDimmed = loadDrawable(watchfaceId + "/hand_hour_dimmed.png");
            minuteNormal = loadDrawable(watchfaceId + "/hand_minute_normal.png");
            minuteDimmed = loadDrawable(watchfaceId + "/hand_minute_dimmed.png");
            overlayDrawable = loadDrawable(watchfaceId + "/watch_overlay.png");
            secondNormal = loadDrawable(watchfaceId + "/hand_second_normal.png");
            secondDimmed = loadDrawable(watchfaceId + "/hand_second_dimmed.png");
        }

        /**
         * Guards both directions, because unregisterReceiver throws IllegalArgumentException for a
         * receiver that is not registered.
         */
        boolean receiverRegistered = false;
        private void registerTimeZoneReceiver() {

            Timber.d("Engine.registerReceiver() called");

            if (receiverRegistered) {
                return;
            }

            receiverRegistered = true;

            final IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);

            registerReceiver(timeZoneReceiver, filter);
        }

        final BroadcastReceiver timeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Clearing before setting the zone and time makes the calendar recompute its
                // fields in the new zone.
                calendar.clear();
                calendar.setTimeZone(TimeZone.getTimeZone(intent.getStringExtra("time-zone")));
                calendar.setTime(new Date());
            }
        };

        private void unregisterTimeZoneReceiver() {

            Timber.d("Engine.unregisterReceiver() called");

            if (!receiverRegistered) {
                return;
            }

            receiverRegistered = false;
            unregisterReceiver(timeZoneReceiver);
        }

        /**
         * Message 0 is the only tick: it redraws and, while ticking is allowed, schedules the next
         * tick.
         */
        final Handler tickHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case 0:
                        invalidate();

                        if (shouldTick()) {
                            // Schedule the next tick at the start of the next second
                            long timeMs = System.currentTimeMillis();
                            // At 12:00:00.250 the remainder is 250, so the delay is 750 ms and the
                            // next tick lands on 12:00:01.000.
                            tickHandler.sendEmptyMessageDelayed(0, 1000 - timeMs % 1000);
                        }
                        break;
                }
            }
        };

        /**
         * Second-by-second redraws happen only while visible and interactive; in ambient mode
         * onTimeTick drives redraws.
         */
        private boolean shouldTick() {
            return isVisible() && !isInAmbientMode();
        }

        private void restartTicking() {
            // Dropping pending ticks first keeps a single tick chain; the immediate message
            // redraws at once and restarts the chain.
            tickHandler.removeMessages(0);
            if (shouldTick()) {
                tickHandler.sendEmptyMessage(0);
            }
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {

            calendar.setTime(new Date());

            // Layouting to get the image
            int widthSpec = View.MeasureSpec.makeMeasureSpec(bounds.width(), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(bounds.height(), View.MeasureSpec.EXACTLY);
            watchLayout.measure(widthSpec, heightSpec);
            watchLayout.layout(0, 0, bounds.width(), bounds.height());

            ImageView face = watchLayout.findViewById(R.id.face);
            ImageView overlay = watchLayout.findViewById(R.id.overlay);
            ImageView handHour = watchLayout.findViewById(R.id.hand_hour);
            ImageView handMinute = watchLayout.findViewById(R.id.hand_minute);
            ImageView handSecond = watchLayout.findViewById(R.id.hand_second);

            // Degrees from twelve o'clock: 30 per hour plus 0.5 per minute, so 3:30 gives 90 + 15
            // = 105; HOUR is 0–11, so noon counts as 0. Minutes and seconds use 6 per unit, so 45
            // s gives 270.
            int hour = (int) (calendar.get(Calendar.HOUR) * 30 + calendar.get(Calendar.MINUTE) * 0.5f);
            int minute = calendar.get(Calendar.MINUTE) * 6;
            int second = calendar.get(Calendar.SECOND) * 6;

            handHour.setRotation(hour);
            handMinute.setRotation(minute);
            handSecond.setRotation(second);

            // Clearing to transparent keeps the previous frame from showing through transparent
            // pixels of the images.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // A dimmed image is used only in ambient mode and only if the dimmed asset exists; with no
            // normal image the view is cleared even if a dimmed one was loaded.
            if(faceNormal != null) {
                if (isInAmbientMode() && faceDimmed != null)
                    face.setImageDrawable(faceDimmed);
                else
                    face.setImageDrawable(faceNormal);
            } else
                face.setImageDrawable(null);

            if(hourNormal != null) {
                if (isInAmbientMode() && hourDimmed != null)
                    handHour.setImageDrawable(hourDimmed);
                else
                    handHour.setImageDrawable(hourNormal);
            } else
                handHour.setImageDrawable(null);

            if(minuteNormal != null) {
                if (isInAmbientMode() && minuteDimmed != null)
                    handMinute.setImageDrawable(minuteDimmed);
                else
                    handMinute.setImageDrawable(minuteNormal);
            } else
                handMinute.setImageDrawable(null);

            // The overlay has no dimmed variant; a missing overlay asset clears the view.
            overlay.setImageDrawable(overlayDrawable);

            if(secondNormal != null) {
                if (isInAmbientMode() && secondDimmed != null)
                    handSecond.setImageDrawable(secondDimmed);
                else
                    handSecond.setImageDrawable(secondNormal);
            } else
                handSecond.setImageDrawable(null);

            // In ambient mode the second hand is hidden whatever image it has.
            handSecond.setVisibility(isInAmbientMode() ? View.INVISIBLE : View.VISIBLE);

            watchLayout.draw(canvas);
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);

            Timber.d("Engine.onPropertiesChanged() called. properties=%s", properties);

            lowBitAmbient = properties.getBoolean("low_bit_ambient", false);
            boolean burnInProtection = properties.getBoolean("burn_in_protection", false);
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);

            Timber.d("Engine.onAmbientModeChanged() called. inAmbientMode=%s", inAmbientMode);

            // Redraws at once so dimmed images and the hidden second hand show immediately;
            // restartTicking then stops or resumes the second ticks.
            invalidate();

            restartTicking();
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();

            // Outside interactive ticking this is the only trigger for redraws, so the hands
            // advance once per system time tick.
            invalidate();
        }

        /**
         * Reloads every image from the current watchfaceId and then invalidates.
         */
        void refreshWatchface() {

            Timber.d("Engine.refreshOnIdChanged() called");

            // Called from onDataChanged after the new id is saved, so loadImages reads the new
            // folder.
            loadImages();
            invalidate();
        }

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            WatchFaceStyle watchFaceStyle = new WatchFaceStyle.Builder(WatchFaceService.this)
                    .build();
            setWatchFaceStyle(watchFaceStyle);

            // Uses the watchfaceId that the service loaded in its own onCreate.
            loadImages();

            // The throwaway parent lets layout parameters from the XML be resolved while
            // attachToRoot false keeps the layout detached.
            watchLayout = (FrameLayout)layoutInflater.inflate(R.layout.watch, new FrameLayout(getApplicationContext()), false);

            calendar = new GregorianCalendar();
        }

        @Override
        public void onDestroy() {
            // Ticks and the receiver are stopped before super so neither fires on a destroyed
            // engine.
            tickHandler.removeMessages(0);
            unregisterTimeZoneReceiver();
            super.onDestroy();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            Timber.d("Engine.onVisibilityChanged() called. visible=%s", visible);

            if (visible) {
                registerTimeZoneReceiver();

                // The receiver was off while hidden, so a zone change in that time is caught here
                // by re-reading the default zone.
                calendar.clear();
                calendar.setTimeZone(TimeZone.getTimeZone(TimeZone.getDefault().getID()));
                calendar.setTime(new Date());
            } else {
                unregisterTimeZoneReceiver();
            }

            // Visibility changes can start or stop the second ticks, so the chain is rebuilt
            // either way.
            restartTicking();
        }
    }
}
