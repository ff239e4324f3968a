/*
 * Drives calls end to end against a local sipp server. Each test sets up the server and the
 * service through Host, places or receives a call, works the call screen's views, and checks the
 * state codes Host records, the server's message log, the status notification and the call-log
 * inserts. callScreen waits until the app asks for TXCall and builds it with that intent. slide
 * works the answer dialog's slider. The @After step must run after each test so the core, its
 * timer, the app's statics and the sipp processes do not carry over into the next test.
 */
package pt.gallanix.titanvoxphonefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.content.ContentValues;
import android.content.Intent;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.TimeZone;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
	@After
	public void stop() throws Exception {
		Host.stop();
		// null clears the default zone, so the next lookup rebuilds it from the system. This
		// undoes the zone set by the outgoing-call test.
		TimeZone.setDefault(null);
	}

	static ActivityController<TXCall> callScreen() {
		Host.await("the call screen to be started", () -> {
			// peek leaves the intent queued, so the wait only looks for it. The get below then
			// takes it, and the screen is built with the app's own intent and extras.
			Intent i = shadowOf(Host.app()).peekNextStartedActivity();
			return i != null && i.getComponent().getClassName().equals(TXCall.class.getName());
		});
		return Robolectric.buildActivity(TXCall.class, shadowOf(Host.app()).getNextStartedActivity()).setup();
	}

	@Test
	public void outgoingCallShowsTheFarEndCountsAndHangsUp() throws Exception {
		// A +05:30 offset moves the minutes of any time formatted in the local zone by 30. Reading
		// "00:" after one second shows that the timer is not formatted in the zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		Host.registered(false);
		sipHandler.makecall("200");
		ActivityController<TXCall> call = callScreen();
		Host.awaitCode(Constants.CALL_ONCALL);
		// The core's call duration is in seconds. The extra 1.1 s sleep gives the screen's timer a
		// tick to pick it up before the text is polled.
		Host.await("a second of talk", () -> sipHandler.getLc().getCurrentCall().getDuration() >= 1);
		Thread.sleep(1100);
		Host.await("the timer", () -> !((TextView) call.get().findViewById(R.id.timer)).getText().toString().equals("00:00"));
		assertTrue("a +05:30 zone leaves the minutes", ((TextView) call.get().findViewById(R.id.timer)).getText().toString().startsWith("00:"));
		assertEquals("200", ((TextView) call.get().findViewById(R.id.callNumber)).getText().toString());
		assertEquals("SmartCom", ((TextView) call.get().findViewById(R.id.callName)).getText().toString());
		// The icon is red while a call is up and goes back to green once it ends.
		assertEquals(R.drawable.notification_icon_red, Host.status().icon);

		call.get().findViewById(R.id.hangupAction).performClick();
		Host.awaitCode(Constants.CALL_ENDCALL);
		assertTrue(call.get().isFinishing());
		assertEquals(R.drawable.notification_icon_green, Host.status().icon);
		// The call-log row is taken as the first insert made through the content resolver.
		ContentValues log = shadowOf(Host.app().getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("200", log.getAsString(CallLog.Calls.NUMBER));
		assertEquals(CallLog.Calls.OUTGOING_TYPE, (int) log.getAsInteger(CallLog.Calls.TYPE));
	}

	/** Drags the answer dialog's slider to the raw x given and lets go. */
	static void slide(float rawX) {
		// The slider has no fixed end here. A move to 10000 lies past any width and counts as a
		// slide to the right, and 0 counts as a slide to the left.
		Dialog answer = ShadowDialog.getLatestDialog();
		View slider = answer.findViewById(R.id.slider);
		MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, rawX, 10, 0);
		move.setLocation(rawX, 10);
		slider.dispatchTouchEvent(move);
		// Idling between move and release lets any work the slider posted run before the finger
		// lifts.
		shadowOf(Looper.getMainLooper()).idle();
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, rawX, 10, 0));
	}

	@Test
	public void incomingCallRingsShowsTheContactAndSlidingRightAnswers() throws Exception {
		Host.account(Host.PASSWORD);
		Host.start();
		Host.call("caller", "555");
		ActivityController<TXCall> call = callScreen();
		Dialog answer = ShadowDialog.getLatestDialog();
		assertTrue(answer.isShowing());
		// A fresh lock from the shadow KeyguardManager reports whether the keyguard is enabled. It
		// must read disabled while the call screen rings and enabled again once the screen is
		// destroyed.
		KeyguardManager.KeyguardLock keyguard = ((KeyguardManager) Host.app().getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("t");
		assertFalse(shadowOf(keyguard).isEnabled());
		assertEquals("Alice", ((TextView) answer.findViewById(R.id.callername)).getText().toString());
		assertEquals("555", ((TextView) answer.findViewById(R.id.callernum)).getText().toString());
		// The expected photo is the resource URI that Host.contacts stored with number 555, which
		// shows that the number was looked up in contacts.
		assertEquals(Uri.parse("android.resource://pt.gallanix.titanvoxphonefree/" + R.drawable.caller),
				Host.field(TXCall.class, "photo").get(call.get()));
		assertTrue(((ImageView) answer.findViewById(R.id.callerphoto)).getDrawable() != null);
		// sipHandler keeps the ringtone in a private field, so reflection reads it to check that
		// it is playing.
		assertTrue(((Ringtone) Host.field(sipHandler.class, "ringTone").get(sipHandler.getInstance())).isPlaying());

		slide(10000);
		Host.awaitCode(Constants.CALL_ONCALL);
		assertEquals("Alice", ((TextView) call.get().findViewById(R.id.callName)).getText().toString());
		// No hang-up is pressed here, so the end of the call comes from the other side of the
		// exchange.
		Host.awaitCode(Constants.CALL_ENDCALL);
		assertTrue(call.get().isFinishing());
		ContentValues log = shadowOf(Host.app().getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("555", log.getAsString(CallLog.Calls.NUMBER));
		assertEquals(CallLog.Calls.INCOMING_TYPE, (int) log.getAsInteger(CallLog.Calls.TYPE));
		// The logged duration must be at least one second, so it counts talk time.
		assertTrue(log.getAsInteger(CallLog.Calls.DURATION) >= 1);
		call.pause().stop().destroy();
		assertTrue("the keyguard is back once the call screen is gone", shadowOf(keyguard).isEnabled());
	}

	@Test
	public void slidingLeftRefuses() throws Exception {
		Host.account(Host.PASSWORD);
		Host.start();
		Host.call("caller", "555");
		callScreen();
		slide(0);
		Host.awaitCode(Constants.CALL_MISSED);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(Host.codes.contains(Constants.CALL_ONCALL));
	}

	@Test
	public void unansweredCallPostsAMissedCallNoticeThatDialsBack() throws Exception {
		Host.account(Host.PASSWORD);
		Host.start();
		Host.call("caller-cancel", "555");
		ActivityController<TXCall> call = callScreen();
		Host.awaitCode(Constants.CALL_MISSED);
		assertTrue(call.get().isFinishing());
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification missed = shadowOf(nm).getNotification(0);
		assertEquals("Alice", shadowOf(missed).getContentTitle().toString());
		assertEquals("Missed call: Alice - 555", missed.tickerText.toString());
		// A tap on the notice must start ACTION_CALL to tel:555, which dials the caller back.
		Intent back = shadowOf(missed.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_CALL, back.getAction());
		assertEquals("tel:555", back.getDataString());
		ContentValues log = shadowOf(Host.app().getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals(CallLog.Calls.MISSED_TYPE, (int) log.getAsInteger(CallLog.Calls.TYPE));
	}

	@Test
	public void failedCallShowsTheReasonAndClosesTheScreen() throws Exception {
		Host.registered(false);
		sipHandler.makecall("404");
		ActivityController<TXCall> call = callScreen();
		Host.awaitCode(Constants.CALL_ENDCALL);
		// texts and codes grow in step, so the text at the index of CALL_FAILED is the status text
		// shown right after the failure.
		assertEquals("404 : Number not found", Host.texts.get(Host.codes.indexOf(Constants.CALL_FAILED)));
		assertTrue(call.get().isFinishing());
	}

	/** Each failure reaches the notification: busy as 13, the others as 14, and a declined call as 14 then 17. */
	@Test
	public void failuresMapToTheirCodeAndText() throws Exception {
		Host.registered(false);
		// Each row holds the number dialled, the expected middle code and the status text shown
		// after that code. The server answers with the status named by the number.
		String[][] cases = { { "486", "13", "486" }, { "400", "14", "400 : Bad request" }, { "402", "14", "402 : Payment required" },
				{ "403", "14", "403 : Forbidden" }, { "405", "14", "405 : Method not allowed" },
				{ "503", "14", "503 : Service unavailable" }, { "603", "14", "Call to 603 declined" } };
		for (String[] c : cases) {
			// Both lists are cleared on each pass, so index 1 of texts always belongs to this
			// call's middle code.
			Host.codes.clear();
			Host.texts.clear();
			sipHandler.makecall(c[0]);
			Host.awaitCode(Constants.CALL_ENDCALL);
			int code = Integer.parseInt(c[1]);
			// The codes must be exactly start, failure and end, in that order, with nothing else
			// in between.
			assertEquals(c[0], Arrays.asList(Constants.CALL_START, code, Constants.CALL_ENDCALL), Host.codes);
			assertEquals(c[2], Host.texts.get(1));
		}
	}

	@Test
	public void holdTransferKeypadAndSpeakerInACall() throws Exception {
		Host.registered(false);
		sipHandler.makecall("200");
		ActivityController<TXCall> call = callScreen();
		Host.awaitCode(Constants.CALL_ONCALL);
		TXCall screen = call.get();

		screen.findViewById(R.id.pauseAction).performClick();
		// Hold must reach the server as an offer marked a=sendonly.
		Host.awaitServerGot("a=sendonly");
		assertEquals(R.drawable.resume_white, shadowOf(((ImageButton) screen.findViewById(R.id.pauseAction)).getDrawable()).getCreatedFromResId());
		// The sleeps let the hold exchange settle before resume is pressed, and let resume settle
		// before the icon is read.
		Thread.sleep(500);
		screen.findViewById(R.id.pauseAction).performClick();
		Thread.sleep(500);
		assertEquals(R.drawable.pause_white, shadowOf(((ImageButton) screen.findViewById(R.id.pauseAction)).getDrawable()).getCreatedFromResId());

		screen.findViewById(R.id.speaker).performClick();
		assertTrue(((AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

		screen.findViewById(R.id.dtmfAction).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dtmf5).performClick();
		// The keypad's 5 must reach the server as Signal=5.
		Host.awaitServerGot("Signal=5");
		ShadowDialog.getLatestDialog().dismiss();

		screen.findViewById(R.id.transfer).performClick();
		Dialog transfer = ShadowDialog.getLatestDialog();
		// A press with an empty field must leave the dialog open, since there is no one to
		// transfer to.
		transfer.findViewById(R.id.transferAction).performClick();
		assertTrue(transfer.isShowing());
		((EditText) transfer.findViewById(R.id.transferto)).setText("300");
		transfer.findViewById(R.id.transferAction).performClick();
		// The transfer target must reach the server as a Refer-To pointing at 300 on the local
		// server's port. The transferred call then ends and closes the screen.
		Host.awaitServerGot("Refer-To: <sip:300@127.0.0.1:" + Host.serverPort + ">");
		Host.awaitCode(Constants.CALL_ENDCALL);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void videoGoesOnAndOffOnWifiWithACamera() throws Exception {
		// Giving Robolectric a front camera, together with Wi-Fi, meets the conditions under which
		// the video button offers video.
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		Host.registered(true);
		sipHandler.makecall("200");
		ActivityController<TXCall> call = callScreen();
		Host.awaitCode(Constants.CALL_ONCALL);
		call.get().findViewById(R.id.video).performClick();
		// Turning video on must reach the server as a new offer with an m=video line.
		Host.awaitServerGot("m=video");
		assertEquals(View.VISIBLE, call.get().findViewById(R.id.videowindow).getVisibility());
		call.get().findViewById(R.id.video).performClick();
		assertEquals(View.INVISIBLE, call.get().findViewById(R.id.videowindow).getVisibility());
		// The call is hung up through sipHandler, not the button, so the test leaves no call
		// behind.
		sipHandler.getInstance().call_hangup();
		Host.awaitCode(Constants.CALL_ENDCALL);
	}

	/** Earpiece 50, speaker 51, Bluetooth 52: each press moves by the mode and whether Bluetooth is there. */
	@Test
	public void speakerToggleTransitions() {
		Host.start();
		// The screen is built without a call or an intent, so only the speaker button's own state
		// changes are checked.
		TXCall screen = Robolectric.buildActivity(TXCall.class).setup().get();
		ImageButton speaker = (ImageButton) screen.findViewById(R.id.speaker);
		AudioManager am = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
		// Each row holds the Bluetooth flag, then the icon and speakerphone state expected after
		// the press. Without Bluetooth, presses alternate between on with the ear icon and off
		// with the speaker icon. With Bluetooth, on shows the Bluetooth icon and the next press
		// turns speakerphone off with the speaker icon.
		Object[][] steps = { { false, R.drawable.ear_white, true }, { false, R.drawable.speaker_white_on, false },
				{ true, R.drawable.bluetooth_white, true }, { true, R.drawable.speaker_white_on, false },
				{ true, R.drawable.bluetooth_white, true } };
		for (Object[] step : steps) {
			sipHandler.getInstance().bluetoothavailable = (Boolean) step[0];
			speaker.performClick();
			assertEquals(step[1], shadowOf(speaker.getDrawable()).getCreatedFromResId());
			assertEquals(step[2], am.isSpeakerphoneOn());
		}
	}
}
