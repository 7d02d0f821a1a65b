/*
 * A click dismisses the PreviewActivity's dialog, the same action PreviewDismissListener performs.
 */
package com.zalralin.ancamera;

import android.view.View;

final class PreviewCloseListener   implements android.view.View.OnClickListener {

    final PreviewActivity activity;

    PreviewCloseListener(PreviewActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        activity.dialog.dismiss();
    }
}
