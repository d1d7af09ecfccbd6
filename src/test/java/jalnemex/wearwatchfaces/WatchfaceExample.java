/*
 * A test only in form: it asserts nothing and passes whenever the engine runs and the file can be
 * written, leaving the image and the frame count for a person to inspect.
 */
package jalnemex.wearwatchfaces;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the watch face as a watch would, with Robolectric as the host, and writes its last frame
 * to target/watchface.png. -Dface=N delivers face N as the phone would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchfaceExample {

    @Test
    public void run() throws Exception {
        // Sends Robolectric's Log output to stdout so that the service's logs show in the run.
        ShadowLog.stream = System.out;
        WatchFaceService service = Robolectric.setupService(WatchFaceService.class);
        Host.BitmapSurface surface = new Host.BitmapSurface(320);
        Host.show(service, surface);

        String face = System.getProperty("face");
        if (face != null) {
            // A non-numeric -Dface fails the run with NumberFormatException.
            service.onDataChanged(Host.dataEvents(Integer.valueOf(face)));
            ShadowLooper.idleMainLooper();
        }
        // The target directory must already exist, because FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream("target/watchface.png")) {
            // The quality argument is ignored for PNG, which is lossless.
            surface.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/watchface.png, " + surface.frames + " frames drawn");
    }
}
