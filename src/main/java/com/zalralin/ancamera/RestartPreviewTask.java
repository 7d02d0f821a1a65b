/*
 * Restarts the camera preview, reaching the camera through the listener that scheduled this task.
 */
package com.zalralin.ancamera;

final class RestartPreviewTask implements Runnable {

    final PreviewSizeClickListener owner;

    RestartPreviewTask(PreviewSizeClickListener owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.activity.camera.startPreview();
    }
}
