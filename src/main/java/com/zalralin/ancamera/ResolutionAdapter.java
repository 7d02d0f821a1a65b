/*
 * Renders camera preview sizes as rows of the platform select_dialog_item layout, showing each
 * entry as "width X height", e.g. "1280 X 720".
 */
package com.zalralin.ancamera;

import android.content.Context;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

final class ResolutionAdapter extends ArrayAdapter {
	final PreviewActivity activity;

	ResolutionAdapter(PreviewActivity activity, Context context, List sizes){
		super(context, android.R.layout.select_dialog_item, sizes);
		this.activity = activity;
	}
	
	public final View getView(int position, View convertView, ViewGroup parent){
		View view = super.getView(position, convertView, parent);

		// The cast holds because the root of select_dialog_item is a TextView. Every item must be
		// a Camera.Size, or the next cast throws ClassCastException.
		TextView text = (TextView) view;
		Camera.Size size = (Camera.Size) getItem(position);
		text.setText(new StringBuilder().append(size.width).append(" X ").append(size.height).toString());
		return view;
	}
}
