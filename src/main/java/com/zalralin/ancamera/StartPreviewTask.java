/*
 * Opens PreviewActivity from the splash screen and finishes the splash, so pressing Back does not
 * return to it.
 */
package com.zalralin.ancamera;

import android.content.Intent;

final class StartPreviewTask implements Runnable {

    final Splash splash;

    StartPreviewTask(Splash splash) {
        this.splash = splash;
    }

    public final void run() {
        Intent intent = new Intent(splash, PreviewActivity.class);
        splash.startActivity(intent);
        splash.finish();
    }
}
