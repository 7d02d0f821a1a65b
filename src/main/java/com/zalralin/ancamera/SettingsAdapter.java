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
	 * With mode 1 or less only the items are listed, as getViewTypeCount has it. Otherwise two
	 * headers and mode extra rows come first; e.g. mode 2 with 5 items gives 9 rows.
	 */
	public final int getCount() {
	    if(mode <= 1)
	        return items.size();
	    return 2 + mode + items.size();
	}

	public final Object getItem(int position) {
	    if (getViewTypeCount() == 1)
	        return items.get(position);
	    switch (getItemViewType(position)) {

	        case 1:
            return settings.getResources().getString(R.string.select_camera);

	        case 2:
	            return settings.getResources().getString(R.string.select_size);
    	
	        case 0:
	            // Items start after the two headers and the mode rows; e.g. with mode 2, position
	            // 4 maps to item 0.
	            return items.get(position - 2 - mode);

	        case 3:
	            // Type 3 rows return their index among the mode rows as an Integer, starting at 0.
	            return position - 1;

	    }
        return -1;
	}

	public final long getItemId(int position) {
	    return 0L;
	}

	Settings settings;

	/**
	 * For mode m above 1: row 0 is a header (type 1), rows 1 to m are type 3, row m+1 is a header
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
	    if (i == 1 + mode)
	        j = 2;
	    else
	    if (i > 0 && i < 1 + mode)
	        j = 3;
	    else
	        j = 0;
	    return j;
	}

	private static final int TYPE_TIME = 0;
	private static final int TYPE_PREVIEW_SIZE = 3;

	int mode;
	
	/**
	 * Four view types only when mode exceeds 1; otherwise every row reports type 0.
	 */
	public final int getViewTypeCount() {
	    if(mode>1)
	        return 4;
	    else
	        return 1;
	}

	public final View getView(int position, View view, ViewGroup viewgroup) {
	    ItemHolder holder;

	    // every row shows a single line of text
	    if (view == null) {
	        view = settings.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, viewgroup, false);
	        
	        holder = new ItemHolder(settings, (byte) 0);
	        
	        holder.text = (TextView) view.findViewById(android.R.id.text1);
	        view.setTag(holder);
	    } else {
	        holder = (ItemHolder) view.getTag();
	    }
	    switch (getItemViewType(position)) {
	    	case TYPE_TIME:
	    		// size rows read "width X height", as CameraSizeAdapter writes them
	    		Camera.Size size = (Camera.Size) getItem(position);
	    		holder.text.setText(size.width + " X " + size.height);
	    		break;

	    	case TYPE_PREVIEW_SIZE:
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

            case TYPE_TIME:
            case TYPE_PREVIEW_SIZE:
                enabled = 1;
                break;
            }
        return enabled != 0;
    }
}
