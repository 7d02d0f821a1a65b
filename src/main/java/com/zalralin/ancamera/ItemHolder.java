/*
 * Caches the TextView of one settings list row, and SettingsAdapter stores it as the row view's
 * tag so the view can be reused.
 */
package com.zalralin.ancamera;

import android.widget.TextView;

final class ItemHolder {

    TextView text;
    final Settings settings;

    ItemHolder(Settings settings) {
        this.settings = settings;
    }
}
