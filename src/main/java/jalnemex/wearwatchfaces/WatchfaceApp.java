/*
 * Application that plants Timber's debug tree at startup so Timber log calls produce log output.
 */
package jalnemex.wearwatchfaces;

import common.wear.watch.app.BaseApplication;
import timber.log.Timber;

public class WatchfaceApp extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new Timber.DebugTree());
    }

}
