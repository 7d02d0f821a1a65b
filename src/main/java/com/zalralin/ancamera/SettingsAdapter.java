package com.zalralin.ancamera;

import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

final class SettingsAdapter extends BaseAdapter {

    /**
     * Returning false makes the ListView ask isEnabled for each row, which disables the headers.
     */
    public final boolean areAllItemsEnabled() {
        return false;
    }

    List items;

	/**
	 * With one camera or none only the items are listed, as getViewTypeCount has it. Otherwise two
	 * headers and a row per camera come first; e.g. 2 cameras with 5 items gives 9 rows.
	 */
	public final int getCount() {
	    if(cameraCount <= 1)
	        return items.size();
	    return 2 + cameraCount + items.size();
	}

	public final Object getItem(int position) {
	    if (getViewTypeCount() == 1)
	        return items.get(position);
	    switch (getItemViewType(position)) {

	        case 1:
            return settings.getResources().getString(R.string.select_camera);

	        case 2:
	            return settings.getResources().getString(R.string.select_size);
    	
	        case TYPE_SIZE:
	            // Items start after the two headers and the camera rows; e.g. with 2 cameras, position
	            // 4 maps to item 0.
	            return items.get(position - 2 - cameraCount);

	        case TYPE_CAMERA:
	            // Type 3 rows return their index among the camera rows as an Integer, starting at 0.
	            return position - 1;

	    }
        return -1;
	}

	public final long getItemId(int position) {
	    return 0L;
	}

	Settings settings;

	/**
	 * For m cameras, m > 1: row 0 is a header (type 1), rows 1 to m are type 3, row m+1 is a header
	 * (type 2), and the remaining rows are items (type 0).
	 */
	public final int getItemViewType(int i) {
	    int j;
	    if (getViewTypeCount() == 1)
	        j = 0;
	    else
	    if (i == 0)
	        j = 1;
	    else
	    if (i == 1 + cameraCount)
	        j = 2;
	    else
	    if (i > 0 && i < 1 + cameraCount)
	        j = TYPE_CAMERA;
	    else
	        j = TYPE_SIZE;
	    return j;
	}

	static final int TYPE_SIZE = 0;
	static final int TYPE_CAMERA = 3;

	int cameraCount;
	
	/**
	 * Four view types only with more than one camera; otherwise every row reports type 0.
	 */
	public final int getViewTypeCount() {
	    if(cameraCount>1)
	        return 4;
	    else
	        return 1;
	}

	public final View getView(int position, View view, ViewGroup viewgroup) {
	    ItemHolder holder;

	    // every row shows a single line of text
	    if (view == null) {
	        view = settings.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, viewgroup, false);
	        
	        holder = new ItemHolder(settings);
	        
	        holder.text = (TextView) view.findViewById(android.R.id.text1);
	        view.setTag(holder);
	    } else {
	        holder = (ItemHolder) view.getTag();
	    }
	    switch (getItemViewType(position)) {
	    	case TYPE_SIZE:
	    		// size rows read "width X height", as CameraSizeAdapter writes them
	    		Camera.Size size = (Camera.Size) getItem(position);
	    		holder.text.setText(size.width + " X " + size.height);
	    		break;

	    	case TYPE_CAMERA:
	    		// camera rows show their number
	    		holder.text.setText(String.valueOf(getItem(position)));
	    		break;

	    	default:
	    		holder.text.setText((String)getItem(position));
	    		break;
    		}
		return view;
	}

    /**
     * Headers (types 1 and 2) are disabled; only types 0 and 3 can be clicked.
     */
    public final boolean isEnabled(int i) {
        byte enabled;

            switch (getItemViewType(i)) {
            default:
                enabled = 0;
                break;

            case TYPE_SIZE:
            case TYPE_CAMERA:
                enabled = 1;
                break;
            }
        return enabled != 0;
    }
}
