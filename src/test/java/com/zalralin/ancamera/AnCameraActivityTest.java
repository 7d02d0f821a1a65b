package com.zalralin.ancamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.Camera;
import android.view.MenuItem;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AnCameraActivityTest {

	@Test
	public void menuItemOpensTheSizeDialogAndAPickAppliesTheSize() {
		ActivityController<AnCameraActivity> controller = Robolectric.buildActivity(AnCameraActivity.class).setup();
		AnCameraActivity activity = controller.get();
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		MenuItem item = menu.getItem(0);
		assertEquals(0, item.getItemId());
		assertEquals(activity.getString(R.string.title_reslution), item.getTitle().toString());
		activity.onOptionsItemSelected(item);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("320 X 240", ((TextView) dialog.getListView().getAdapter().getView(0, null, null)).getText().toString());
		shadowOf(dialog).clickOnItem(0);
		Camera.Size size = activity.camera.getParameters().getPreviewSize();
		assertEquals(320, size.width);
		assertEquals(240, size.height);
		assertEquals(320, activity.previewSize.width);
		assertFalse(dialog.isShowing());
		Device.awaitLog("server", "listening..", 1);
		controller.pause();
		Device.awaitPortFree();
	}
}
