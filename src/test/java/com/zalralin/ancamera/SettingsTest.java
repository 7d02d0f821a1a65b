/*
 * Opens Settings the way AnCameraActivity's resolution button does and checks the rows it lists
 * for two, one and no cameras. The helper sets up AnCameraActivity and clicks the button. It waits
 * for the server to log that it is listening, then pauses the activity and waits for the port
 * before starting Settings with the captured intent.
 */
package com.zalralin.ancamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Starts Settings as AnCameraActivity's changeResolutionBtn does; returns its rows' texts, "-" marking disabled ones. */
	private static String openFromAnCamera() {
		ActivityController<AnCameraActivity> anCamera = Robolectric.buildActivity(AnCameraActivity.class).setup();
		anCamera.get().findViewById(R.id.changeResolutionBtn).performClick();
		// This intent is later passed to Settings, so Settings gets whatever extras
		// AnCameraActivity put in it.
		Intent started = shadowOf(anCamera.get()).getNextStartedActivity();
		Device.awaitLog("server", "listening..", 1);
		// AnCameraActivity is paused only after its server is listening, and Settings starts only
		// once the port is free again.
		anCamera.pause();
		Device.awaitPortFree();
		Settings settings = Robolectric.buildActivity(Settings.class, started).setup().get();
		ListView list = (ListView) shadowOf(settings).getContentView();
		ListAdapter adapter = list.getAdapter();
		StringBuilder rows = new StringBuilder();
		// Rows are read in adapter order and joined with ';', so the expected strings fix both the
		// row order and which rows are disabled.
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView row = (TextView) adapter.getView(i, null, list);
			rows.append(adapter.isEnabled(i) ? "" : "-").append(row.getText()).append(';');
		}
		// Settings itself must handle both clicks and selections on its list.
		assertSame(settings, list.getOnItemClickListener());
		assertSame(settings, list.getOnItemSelectedListener());
		return rows.toString();
	}

	@Test
	public void twoCamerasListCameraRowsThenSizes() {
		// Two cameras give a disabled "Select camera" header, one row per camera index, then a
		// disabled "Select size" header before the sizes.
		Launcher.cameras(2);
		assertEquals("-Select camera;0;1;-Select size;320 X 240;640 X 480;", openFromAnCamera());
	}

	@Test
	public void oneCameraListsOnlyTheSizes() {
		Launcher.cameras(1);
		assertEquals("320 X 240;640 X 480;", openFromAnCamera());
	}

	@Test
	public void noCameraListsOnlyTheSizesToo() {
		// No cameras are configured here, and the list matches the one-camera case: sizes only,
		// with no headers.
		assertEquals("320 X 240;640 X 480;", openFromAnCamera());
	}
}
