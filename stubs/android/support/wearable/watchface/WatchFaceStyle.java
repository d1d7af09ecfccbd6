/*
 * Stand-in for the Wearable Support Library's WatchFaceStyle, which no registry here serves.
 * It holds only the members that WatchFaceService calls.
 */
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {

    public static class Builder {

        /**
         * The service is ignored here, while the library's Builder keeps its component name.
         */
        public Builder(Service service) {
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle();
        }
    }
}
