package com.zalralin.ancamera;

import android.widget.TextView;

/**
 * Caches the row TextView so recycled rows skip findViewById.
 */
final class ItemHolder {

    TextView text;
    final Settings settings;

    private ItemHolder(Settings settings) {
        this.settings = settings;
    }

    /**
     * The byte argument is ignored; it only selects this package-visible constructor.
     */
    ItemHolder(Settings settings, byte flag) {
        this(settings);
    }
}
