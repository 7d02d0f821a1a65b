/*
 * Selects the layout CustomDialog builds, and only DIALOG_ALERT and DIALOG_ALERT_OK are handled
 * there.
 */
package com.zalralin.ancamera;

public enum  DialogType {
    DIALOG_WAITING,
    DIALOG_ALERT,
    DIALOG_ALERT_OK,
    DIALOG_MENU,
    DIALOG_PROGRESS,
    DIALOG_DEFAULT;
}
