/*
 * Applies the preview size picked in a dialog. It stops the camera preview, sets the new size in
 * the camera parameters, and schedules a RestartPreviewTask on the activity's handler one second
 * later, then dismisses the dialog.
 */
package com.zalralin.ancamera;

import android.content.DialogInterface;
import android.hardware.Camera;
import android.util.Log;
import android.widget.ArrayAdapter;

final class PreviewSizeClickListener implements android.content.DialogInterface.OnClickListener {

    final AnCameraActivity activity;
	private final ArrayAdapter adapter;

    PreviewSizeClickListener(AnCameraActivity activity, ArrayAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }


    public final void onClick(DialogInterface dialog, int which) {
        // which is the position in the adapter, so this must be the same adapter the dialog lists.
        Camera.Size size = (Camera.Size)adapter.getItem(which);
        // previewSize is looked up in supportedSizes by the chosen width and height. The camera itself
        // is set from the dialog item directly.
        activity.previewSize = AnCameraActivity.chooseSize(activity.supportedSizes, size.width, size.height);
        // If chooseSize returns null, this log line throws before the camera is touched.
        Log.i("camera", (new StringBuilder(" ")).append(activity.previewSize.width).append(activity.previewSize.height).toString());
        Camera.Parameters parameters = activity.camera.getParameters();
        parameters.setPreviewSize(size.width, size.height);
        activity.camera.stopPreview();
        // The parameters are applied while the preview is stopped, and the restart waits 1000 ms.
        activity.camera.setParameters(parameters);
        activity.handler.postDelayed(new RestartPreviewTask(this), 1000L);
        dialog.dismiss();
    }

}
