/*
 * A click dismisses the activity's tipsDialog, which is exactly what CloseDialogListener does.
 */
package com.zalralin.ancamera;

import android.view.View;

final class DismissClickListener implements android.view.View.OnClickListener {

    final AnCameraActivity activity;

    DismissClickListener(AnCameraActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
    	activity.tipsDialog.dismiss();
    }

}
