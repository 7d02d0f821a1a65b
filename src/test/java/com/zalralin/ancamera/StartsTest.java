package com.zalralin.ancamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartsTest {

	@Test
	public void splashOpensPreviewActivityWithItsScreenAndCamera() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertNull(shadowOf(splash).getNextStartedActivity());
		Device.idle(1000);
		Intent started = shadowOf(splash).getNextStartedActivity();
		assertEquals(PreviewActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class, started).setup();
		PreviewActivity preview = controller.get();
		assertNotNull(preview.findViewById(R.id.surfaceView1));
		assertNotNull(preview.camera);
		controller.pause();
	}

	@Test
	public void anCameraActivityOpensWithItsStartButton() {
		ActivityController<AnCameraActivity> controller = Robolectric.buildActivity(AnCameraActivity.class).setup();
		AnCameraActivity activity = controller.get();
		assertEquals("Start", ((Button) activity.findViewById(R.id.startBtn)).getText().toString());
		assertNotNull(activity.camera);
		Device.awaitLog("server", "listening..", 1);
		controller.pause();
		Device.awaitPortFree();
	}

	@Test
	public void eachTipsDialogShowsItsTextAndOkDismissesIt() {
		ActivityController<PreviewActivity> preview = Robolectric.buildActivity(PreviewActivity.class).setup();
		preview.get().handler.sendEmptyMessage(PreviewActivity.MSG_OPEN_CAMERA_FAIL);
		Device.idle(0);
		Device.assertDialogOk(preview.get().getString(R.string.openCameraFailTips));
		preview.pause();

		ActivityController<AnCameraActivity> anCamera = Robolectric.buildActivity(AnCameraActivity.class).setup();
		anCamera.get().handler.sendEmptyMessage(8);
		Device.idle(0);
		Device.assertDialogOk(anCamera.get().getString(R.string.networkFaildTips));
		Device.awaitLog("server", "listening..", 1);
		anCamera.pause();
		Device.awaitPortFree();
	}
}
