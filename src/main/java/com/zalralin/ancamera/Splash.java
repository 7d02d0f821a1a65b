/*
 * Entry activity that does no work of its own and hands everything to a delayed task.
 */
package com.zalralin.ancamera;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * Launcher screen: after a short delay StartPreviewTask opens PreviewActivity and finishes this one.
 */
public class Splash extends Activity {

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The Handler is created in onCreate on the main thread, so it binds to the main looper
        // and the task runs on the UI thread 1000 ms later.
        new Handler().postDelayed(new StartPreviewTask(this), 1000L);
    }
}
