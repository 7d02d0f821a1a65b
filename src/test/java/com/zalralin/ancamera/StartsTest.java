package com.zalralin.ancamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartsTest {

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Checks that the showing dialog has the text, then taps OK and checks it is gone. */
	static void assertDialogOk(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(text, ((TextView) dialog.findViewById(R.id.msg)).getText().toString());
		dialog.findViewById(R.id.btnOk).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void splashOpensPreviewActivityWithItsScreenAndCamera() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertNull(shadowOf(splash).getNextStartedActivity());
		idle(1000);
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
		controller.pause();
	}

	@Test
	public void eachTipsDialogShowsItsTextAndOkDismissesIt() {
		ActivityController<PreviewActivity> preview = Robolectric.buildActivity(PreviewActivity.class).setup();
		preview.get().handler.sendEmptyMessage(PreviewActivity.MSG_OPEN_CAMERA_FAIL);
		idle(0);
		assertDialogOk(preview.get().getString(R.string.openCameraFailTips));
		preview.pause();

		ActivityController<AnCameraActivity> anCamera = Robolectric.buildActivity(AnCameraActivity.class).setup();
		anCamera.get().handler.sendEmptyMessage(8);
		idle(0);
		assertDialogOk(anCamera.get().getString(R.string.networkFaildTips));
		anCamera.pause();
	}
}
