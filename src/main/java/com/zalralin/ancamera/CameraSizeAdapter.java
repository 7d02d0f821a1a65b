/*
 * Lists Camera.Size objects as rows of a select dialog and labels each one with its width and
 * height.
 */
package com.zalralin.ancamera;

import android.content.Context;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

final class CameraSizeAdapter extends ArrayAdapter {

    final AnCameraActivity activity;

    CameraSizeAdapter(AnCameraActivity activity,  Context context, List list) {
        super(context, android.R.layout.select_dialog_item, list);
    	this.activity = activity;
    }

    public final View getView(int i , View view, ViewGroup viewgroup) {
        // ArrayAdapter's own getView fills the row with the item's toString, and the text is then
        // overwritten, so a 640 by 480 size shows "640 X 480".
        view = super.getView(i, view, viewgroup);
        Camera.Size size = (Camera.Size)getItem(i);
        ((TextView)view).setText((new StringBuilder(String.valueOf(size.width))).append(" X ").append(size.height).toString());
        return view;
    }
}
