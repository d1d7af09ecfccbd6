/*
 * Stand-in for the Wearable Support Library's CanvasWatchFaceService, which no registry here serves.
 * It holds only the members that WatchFaceService calls or overrides.
 */
package android.support.wearable.watchface;

import android.app.Service;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends Service {

    /** Called by the host once it shows the watch face. */
    public abstract Engine onCreateEngine();

    @Override
    public IBinder onBind(Intent intent) {
        // The library's service, a WallpaperService, returns its binder here; this stub returns
        // null.
        return null;
    }

    public class Engine {

        private SurfaceHolder holder;
        private boolean visible;
        private boolean ambient;

        public void onCreate(SurfaceHolder holder) {
            this.holder = holder;
        }

        /** Called by the host when it lets go of the engine. */
        public void onDestroy() {
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            ambient = inAmbientMode;
        }

        public boolean isVisible() {
            return visible;
        }

        public boolean isInAmbientMode() {
            return ambient;
        }

        /** Called by the host once a minute. */
        public void onTimeTick() {
        }

        /** Draws a frame at once on the surface. */
        public void invalidate() {
            // The library's Engine only schedules onDraw for a later frame; here it runs before
            // invalidate returns.
            Canvas canvas = holder.lockCanvas();
            onDraw(canvas, holder.getSurfaceFrame());
            holder.unlockCanvasAndPost(canvas);
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
        }
    }
}
