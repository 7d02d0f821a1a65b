/*
 * Shows a ListView of camera choices and preview sizes through SettingsAdapter. onCreate fills the
 * adapter with the camera count and the preview sizes of camera 0. Item clicks and selections are
 * only logged or ignored.
 */
package com.zalralin.ancamera;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class Settings extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    public void onCreate(Bundle bundle) {
    	super.onCreate(bundle);
    	SettingsAdapter adapter = new SettingsAdapter();
    	adapter.settings = this;
    	// The adapter uses settings for resources and for its layout inflater, so settings must be
    	// set before the list is shown.
    	adapter.cameraCount = Camera.getNumberOfCameras();
    	// The sizes are read from the camera, which is released at once.
    	Camera camera = Camera.open(0);
    	// Camera.open above throws a RuntimeException if camera 0 can't be opened, and then
    	// onCreate fails.
    	adapter.items = camera.getParameters().getSupportedPreviewSizes();
    	camera.release();
    	ListView list = new ListView(this);
    	list.setAdapter(adapter);
    	list.setOnItemClickListener(this);
    	list.setOnItemSelectedListener(this);
    	setContentView(list);
    }
    
    public void onDestroy() {
    	super.onDestroy();
    }

	public void onItemClick(AdapterView adapterview, View view, int i, long l) {
        // With one camera the adapter reports type 0 for every row, so all rows fall into the
        // first two cases.
        switch (((SettingsAdapter)adapterview.getAdapter()).getItemViewType(i)) {
            case SettingsAdapter.TYPE_SIZE:
            case SettingsAdapter.TYPE_CAMERA:
                break;

            default:
                Log.i("??", "do nothing.");
                break;
        }
    }

	public void onItemSelected(AdapterView adapterview, View view, int i,
			long l) {

		Log.i("??", "onSelected");
	}
	
	public void onNothingSelected(AdapterView adapterview) {
	}
}
