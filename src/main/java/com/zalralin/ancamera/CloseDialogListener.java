/*
 * A click dismisses the activity's tipsDialog, the same action DismissClickListener performs, so
 * tipsDialog must be set first.
 */
package com.zalralin.ancamera;

import android.view.View;

final class CloseDialogListener implements android.view.View.OnClickListener {

    final AnCameraActivity activity;

    CloseDialogListener(AnCameraActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
    	activity.tipsDialog.dismiss();
    }

}
