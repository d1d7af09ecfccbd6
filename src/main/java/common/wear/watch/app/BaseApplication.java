package common.wear.watch.app;

import android.app.Application;

/**
 * The Application that the watch apps extend.
 */
public class BaseApplication extends Application {
}
