/*
 * Builds an AlertDialog with a custom theme and lays out its content in onCreate from the
 * dialog_alert layout. The type is fixed at construction. setBackgrounds and setButtons must be
 * called before the dialog is first shown, because onCreate reads the stored drawables, listeners
 * and message at that point. DIALOG_ALERT wires up OK and Cancel, DIALOG_ALERT_OK wires up only
 * OK, and any other type sets no content view at all.
 */
package com.zalralin.ancamera;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class CustomDialog extends AlertDialog {

    public CustomDialog(Context context, DialogType type)
    {
        super(context, R.style.Theme_CustomDialog);
        this.type = type;
    }

    /**
     * These values are only stored, and calling this after the dialog has been created has no
     * visible effect, because the views are styled once in onCreate.
     */
    public final void setBackgrounds(Drawable topBackground, Drawable okBackground, Drawable cancelBackground)
    {
        this.topBackground = topBackground;
        this.okBackground = okBackground;
        this.cancelBackground = cancelBackground;
    }

    /**
     * The positive listener goes to btnOk and the negative one to btnCancel, and DIALOG_ALERT_OK
     * never uses the negative one.
     */
    public final void setButtons(View.OnClickListener positiveListener, View.OnClickListener negativeListener, String message)
    {
        this.negativeListener = negativeListener;
        this.positiveListener = positiveListener;
        this.message = message;
    }

    protected final void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // A switch on a null enum throws NullPointerException, so the type must not be null.
        switch (this.type) {
	        case DIALOG_ALERT:
	        	setContentView(R.layout.dialog_alert);
	            this.dialogLayout = ((ViewGroup)findViewById(R.id.dialog_layout));
	            // A null drawable clears the background instead of failing.
	            this.dialogLayout.setBackgroundDrawable(this.topBackground);
	            ((TextView)findViewById(R.id.msg)).setText(this.message);
	            findViewById(R.id.btnOk).setVisibility(View.VISIBLE);
	            findViewById(R.id.btnOk).setBackgroundDrawable(this.okBackground);
	            findViewById(R.id.btnOk).setOnClickListener(this.positiveListener);
	            findViewById(R.id.btnCancel).setVisibility(View.VISIBLE);
	            findViewById(R.id.btnCancel).setBackgroundDrawable(this.cancelBackground);
	            findViewById(R.id.btnCancel).setOnClickListener(this.negativeListener);
	            break;
	            
	        case DIALOG_ALERT_OK:
		        setContentView(R.layout.dialog_alert);
		        this.dialogLayout = ((ViewGroup)findViewById(R.id.dialog_layout));
		        this.dialogLayout.setBackgroundDrawable(this.topBackground);
		        ((TextView)findViewById(R.id.msg)).setText(this.message);
		        // Only btnOk is touched here, so btnCancel keeps whatever visibility the layout
		        // gives it.
		        findViewById(R.id.btnOk).setVisibility(View.VISIBLE);
		        findViewById(R.id.btnOk).setOnClickListener(this.positiveListener);
		        findViewById(R.id.btnOk).setBackgroundDrawable(this.okBackground);
		        break;
        }
    }

    private Drawable cancelBackground;
    private ViewGroup dialogLayout;
    private View.OnClickListener negativeListener;
    private Drawable okBackground;
    private View.OnClickListener positiveListener;
    private String message;
    private Drawable topBackground;
    private DialogType type;
}
