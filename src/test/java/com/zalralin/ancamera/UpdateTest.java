/*
 * Checks when the camera screens ask for an update and which toast each answer brings, against the
 * update stub, which answers 2 off Wi-Fi and 1 on it. The first two tests step idle time up to
 * five seconds, then wait for each screen's server and free its port. The third test feeds codes
 * straight to both listeners.
 */
package com.zalralin.ancamera;

import static org.junit.Assert.*;

import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void previewChecksFiveSecondsAfterStartAndOffWifiSaysOnlyOverWifi() {
		ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class).setup();
		// No toast by 4000 ms and the Wi-Fi toast after another 1000 ms place the answer inside
		// that last second.
		Device.idle(4000);
		assertEquals(0, ShadowToast.shownToastCount());
		Device.idle(1000);
		// No Wi-Fi is set up in this test, so the stub answers 2.
		assertEquals(app.getString(R.string.onlyUpdateWithWifi), ShadowToast.getTextOfLatestToast());
		Device.awaitLog("MeiseWifiConnection", "listening 1234", 1);
		controller.pause();
		Device.awaitPortFree();
	}

	@Test
	public void anCameraChecksFiveSecondsAfterCreateAndOnWifiSaysNoUpdate() throws Exception {
		// Wi-Fi is set up here, so the stub answers 1 and the expected toast is noupdateTips.
		Launcher.wifiOnLoopback(app);
		ActivityController<AnCameraActivity> controller = Robolectric.buildActivity(AnCameraActivity.class).setup();
		Device.idle(5000);
		assertEquals(app.getString(R.string.noupdateTips), ShadowToast.getTextOfLatestToast());
		Device.awaitLog("server", "listening..", 1);
		controller.pause();
		Device.awaitPortFree();
	}

	@Test
	public void bothListenersToastCodesOneToThreeAndPassAnOfferOn() {
		// Only create() is run. The listeners take the activities' handlers, cast to
		// PreviewHandler and CameraHandler.
		PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class).create().get();
		AnCameraActivity anCamera = Robolectric.buildActivity(AnCameraActivity.class).create().get();
		com.umeng.b.e[] listeners = { new UpdateResultListener((PreviewHandler) preview.handler),
				new UpdateResponseListener((CameraHandler) anCamera.handler) };
		// texts is indexed by code - 1: code 1 gives noupdateTips, 2 gives onlyUpdateWithWifi and
		// 3 gives updateTimeout.
		int[] texts = { R.string.noupdateTips, R.string.onlyUpdateWithWifi, R.string.updateTimeout };
		for (com.umeng.b.e listener : listeners) {
			for (int code = 1; code <= 3; code++) {
				listener.a(code, null);
				assertEquals(app.getString(texts[code - 1]), ShadowToast.getTextOfLatestToast());
			}
			// Code 0 with an answer and the unknown code 4 must show no toast, so the count taken
			// before them must not change.
			int shown = ShadowToast.shownToastCount();
			listener.a(0, new com.umeng.b.f());
			listener.a(4, null);
			assertEquals(shown, ShadowToast.shownToastCount());
		}
		// The stub logs this line each time an answer is passed on, so two lines are expected, one
		// from each listener's code 0.
		Device.awaitLog("update", "no update to offer", 2);
	}
}
