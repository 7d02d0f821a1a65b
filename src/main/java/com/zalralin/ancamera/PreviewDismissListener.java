/*
 * A click dismisses the PreviewActivity's dialog, the same action PreviewCloseListener performs.
 */
package com.zalralin.ancamera;

import android.view.View;

final class PreviewDismissListener implements android.view.View.OnClickListener {

    final PreviewActivity activity;

    PreviewDismissListener(PreviewActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        activity.dialog.dismiss();
    }

}
