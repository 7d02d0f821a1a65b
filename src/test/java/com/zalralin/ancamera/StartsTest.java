/*
 * Follows the app's start. Splash has started nothing at first, but after a second of idle time it
 * has started PreviewActivity and is finishing. PreviewActivity, built from that intent, must then
 * have its surface view and a camera.
 */
package com.zalralin.ancamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
		// Building from the captured intent gives PreviewActivity exactly what Splash sent.
		ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class, started).setup();
		PreviewActivity preview = controller.get();
		assertNotNull(preview.findViewById(R.id.surfaceView1));
		assertNotNull(preview.camera);
		controller.pause();
	}
}
