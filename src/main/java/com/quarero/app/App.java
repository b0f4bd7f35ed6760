package com.quarero.app;

import android.app.Application;

import app.callback.DrCallback;
import app.device.connect.DeviceConnector;
import common.util.AppHolder;
import dvr.kit.device.core.common.AppConfig;
import dvr.kit.device.core.common.DvrStatus;

/**
 * The app's start: joins the parts that the screens reach through static calls.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppHolder.set(this);
        AppConfig.setCode(getPackageName());
        // On the main thread, whose Looper the connector's timeouts run on.
        DeviceConnector.createHandler();
        DvrStatus.init(this, new DrCallback());
    }
}
