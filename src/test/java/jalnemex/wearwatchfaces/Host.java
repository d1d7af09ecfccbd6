/*
 * A BitmapSurface gives the engine a canvas over one bitmap, so tests can read its pixels and
 * count the frames posted. show() takes the engine through creation and visibility and then drains
 * what is due on the main looper. dataEvents() serializes one DataMap per id into a buffer that
 * onDataChanged can iterate. Event and Item are minimal DataEvent and DataItem implementations
 * that only hand back those bytes.
 */
package jalnemex.wearwatchfaces;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataMap;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part, as the watch's system and Google Play services would: a surface on a
 * bitmap, the engine shown on it, and data items from the phone.
 */
class Host {

    /** The watch's surface: a canvas on a bitmap, counting the frames posted to it. */
    static class BitmapSurface implements SurfaceHolder {
        /**
         * Every canvas draws into this one bitmap, so it always holds the latest frame; frames
         * rises only in unlockCanvasAndPost.
         */
        final Bitmap bitmap;
        int frames;

        BitmapSurface(int size) {
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        public Canvas lockCanvas() { return new Canvas(bitmap); }
        /**
         * The dirty rectangle is ignored; each lock gets a new canvas over the whole bitmap.
         */
        public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        public void unlockCanvasAndPost(Canvas canvas) { frames++; }
        public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
        public Surface getSurface() { return null; }
        public boolean isCreating() { return false; }
        public void addCallback(Callback callback) {}
        public void removeCallback(Callback callback) {}
        public void setFixedSize(int width, int height) {}
        public void setSizeFromLayout() {}
        public void setFormat(int format) {}
        public void setType(int type) {}
        public void setKeepScreenOn(boolean screenOn) {}
    }

    /** Creates the engine and shows it on the surface, as the watch does. */
    static CanvasWatchFaceService.Engine show(CanvasWatchFaceService service, BitmapSurface surface) {
        CanvasWatchFaceService.Engine engine = service.onCreateEngine();
        engine.onCreate(surface);
        engine.onVisibilityChanged(true);
        // Only messages that are already due run; delayed ones stay queued until a test advances
        // the looper.
        ShadowLooper.idleMainLooper();
        return engine;
    }

    /** Data items as the phone sends them, one a selection; a null one lacks the key. */
    static DataEventBuffer dataEvents(Integer... watchfaceIds) {
        List<DataEvent> events = new ArrayList<>();
        for (Integer id : watchfaceIds) {
            DataMap dataMap = new DataMap();
            // For example, dataEvents(25, null) yields an item holding watchfaceId 25 and then one
            // with an empty map, each as a changed event.
            if (id != null) {
                dataMap.putInt("watchfaceId", id);
            }
            events.add(new Event(new Item(dataMap.toByteArray())));
        }
        // Only iterator() hands out the events; every other buffer method still reads the empty
        // DataHolder, so consumers must iterate.
        return new DataEventBuffer(DataHolder.empty(0)) {
            @Override
            public Iterator<DataEvent> iterator() {
                return events.iterator();
            }
        };
    }

    private static class Event implements DataEvent {
        private final DataItem item;

        Event(DataItem item) { this.item = item; }

        public DataItem getDataItem() { return item; }
        /**
         * Every event reports a change, never a deletion.
         */
        public int getType() { return TYPE_CHANGED; }
        public DataEvent freeze() { return this; }
        public boolean isDataValid() { return true; }
    }

    private static class Item implements DataItem {
        private byte[] data;

        Item(byte[] data) { this.data = data; }

        /**
         * All items share one URI; only their data bytes tell them apart.
         */
        public Uri getUri() { return Uri.parse("wear://phone/watchface"); }
        public byte[] getData() { return data; }
        public DataItem setData(byte[] data) { this.data = data; return this; }
        public Map<String, DataItemAsset> getAssets() { return Collections.emptyMap(); }
        public DataItem freeze() { return this; }
        public boolean isDataValid() { return true; }
    }
}
