/*
 * Handles a tap in the resolution dialog. It looks up the Camera.Size at the tapped position in
 * the same adapter that drew the rows, applies it through PreviewActivity.updatePreviewSize, and
 * then closes the dialog.
 */
package com.zalralin.ancamera;

import android.content.DialogInterface;
import android.hardware.Camera;
import android.widget.ArrayAdapter;

final class ResolutionClickListener implements android.content.DialogInterface.OnClickListener{
	final PreviewActivity activity;
	private final ArrayAdapter adapter;
	
	ResolutionClickListener(PreviewActivity activity, ArrayAdapter adapter){
		this.activity = activity;
		this.adapter = adapter;
	}
	
	public final void onClick(DialogInterface dialog, int which){
		Camera.Size size = (Camera.Size)this.adapter.getItem(which);
		PreviewActivity.updatePreviewSize(this.activity, size);
		dialog.dismiss();
	}
}
