package jalnemex.wearwatchfaces;

import common.wear.watch.app.BaseApplication;

public class WatchfaceApp extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any service is created, so this comes before every
        // logging call in the services.
        d.a.a_2.a(new d.a.a_2.b_2());
    }

}
