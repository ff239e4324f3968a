/*
 * Checks the splash screen's timing with the main looper's virtual clock. The dialer must start
 * between 2950 and 3050 ms after launch. Once the splash is paused and resumed, it must finish
 * within a further 3100 ms.
 */
package pt.gallanix.titanvoxphonefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FrontActivityTest {
	@Test
	public void splashOpensTheDialerAfterThreeSecondsAndFinishesWhenCameBackTo() {
		long start = SystemClock.uptimeMillis();
		ActivityController<FrontActivity> splash = Robolectric.buildActivity(FrontActivity.class).setup();
		// The idle is shortened by the uptime that setup already used, so the check falls at 2950
		// ms after start, just before the 3 s mark.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2950 - (SystemClock.uptimeMillis() - start)));
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
		// A further 100 ms brings the clock to 3050 ms, past the 3 s mark, so the dialer must be
		// started now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(TXPhone.class.getName(), next.getComponent().getClassName());

		// A pause followed by a resume is how the test comes back to the splash screen after the
		// dialer has opened.
		splash.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertTrue(splash.get().isFinishing());
	}
}
