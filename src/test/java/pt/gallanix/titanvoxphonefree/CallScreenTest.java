package pt.gallanix.titanvoxphonefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	static ActivityController<TXCall> callScreen() {
		Phone.await("the call screen to be started", () -> {
			Intent i = shadowOf(Phone.app()).peekNextStartedActivity();
			return i != null && i.getComponent().getClassName().equals(TXCall.class.getName());
		});
		return Robolectric.buildActivity(TXCall.class, shadowOf(Phone.app()).getNextStartedActivity()).setup();
	}

	@Test
	public void outgoingCallShowsTheFarEndCountsAndHangsUp() throws Exception {
		Phone.account(Phone.PASSWORD);
		Phone.start();
		Phone.awaitCode(Constants.REG_SUCCESS);
		sipHandler.makecall("200");
		ActivityController<TXCall> call = callScreen();
		Phone.awaitCode(Constants.CALL_ONCALL);
		Phone.await("a second of talk", () -> sipHandler.getLc().getCurrentCall().getDuration() >= 1);
		Thread.sleep(1100);
		Phone.await("the timer", () -> !((TextView) call.get().findViewById(R.id.timer)).getText().toString().equals("00:00"));
		assertEquals("200", ((TextView) call.get().findViewById(R.id.callNumber)).getText().toString());
		assertEquals("SmartCom", ((TextView) call.get().findViewById(R.id.callName)).getText().toString());
		assertEquals(R.drawable.notification_icon_red, Phone.status().icon);

		call.get().findViewById(R.id.hangupAction).performClick();
		Phone.awaitCode(Constants.CALL_ENDCALL);
		assertTrue(call.get().isFinishing());
		assertEquals(R.drawable.notification_icon_green, Phone.status().icon);
	}

	/** Drags the answer dialog's slider to the raw x given and lets go. */
	static void slide(float rawX) {
		Dialog answer = ShadowDialog.getLatestDialog();
		View slider = answer.findViewById(R.id.slider);
		MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, rawX, 10, 0);
		move.setLocation(rawX, 10);
		slider.dispatchTouchEvent(move);
		shadowOf(Looper.getMainLooper()).idle();
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, rawX, 10, 0));
	}

	@Test
	public void incomingCallRingsShowsTheContactAndSlidingRightAnswers() throws Exception {
		Phone.account(Phone.PASSWORD);
		Phone.start();
		Phone.call("caller", "555");
		ActivityController<TXCall> call = callScreen();
		Dialog answer = ShadowDialog.getLatestDialog();
		assertTrue(answer.isShowing());
		assertEquals("Alice", ((TextView) answer.findViewById(R.id.callername)).getText().toString());
		assertEquals("555", ((TextView) answer.findViewById(R.id.callernum)).getText().toString());
		assertEquals(Uri.parse("android.resource://pt.gallanix.titanvoxphonefree/" + R.drawable.caller),
				Phone.field(TXCall.class, "Photo").get(call.get()));
		assertTrue(((ImageView) answer.findViewById(R.id.callerphoto)).getDrawable() != null);
		assertTrue(((Ringtone) Phone.field(sipHandler.class, "ringTone").get(sipHandler.getInstance())).isPlaying());

		slide(10000);
		Phone.awaitCode(Constants.CALL_ONCALL);
		assertEquals("Alice", ((TextView) call.get().findViewById(R.id.callName)).getText().toString());
		Phone.awaitCode(Constants.CALL_ENDCALL);
		assertTrue(call.get().isFinishing());
		ContentValues log = shadowOf(Phone.app().getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("555", log.getAsString(CallLog.Calls.NUMBER));
		assertEquals(CallLog.Calls.INCOMING_TYPE, (int) log.getAsInteger(CallLog.Calls.TYPE));
		assertTrue(log.getAsInteger(CallLog.Calls.DURATION) >= 1);
	}
}
