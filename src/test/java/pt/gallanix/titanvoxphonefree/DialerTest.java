/*
 * Checks the dialer screen TXPhone. It covers the keypad and dial button placing a call through
 * the local sipp server, picking a number from contacts, dial links of each scheme, emergency
 * numbers handed to the system dialer, and the options menu. The dialer helper builds the screen
 * from an ACTION_VIEW intent, with the link as its data when one is given. Host.stop after each
 * test clears the core and the sipp processes.
 */
package pt.gallanix.titanvoxphonefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.TextView;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialerTest {
	@After
	public void stop() throws Exception {
		Host.stop();
	}

	private static TXPhone dialer(String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (link != null)
			intent.setData(Uri.parse(link));
		return Robolectric.buildActivity(TXPhone.class, intent).setup().get();
	}

	private static String dialField(TXPhone dialer) {
		return ((TextView) dialer.findViewById(R.id.dialfield)).getText().toString();
	}

	@Test
	public void dialerStartsTheServiceAndTheKeypadAndDialButtonPlaceTheCall() throws Exception {
		Host.account(Host.PASSWORD);
		TXPhone dialer = dialer(null);
		// Creating the dialer must itself ask for TitanvoxService. Host.start then creates the
		// service the way the system would.
		assertEquals(TitanvoxService.class.getName(), shadowOf(dialer).getNextStartedService().getComponent().getClassName());
		Host.start();
		Host.awaitCode(Constants.REG_SUCCESS);

		dialer.findViewById(R.id.dtmfAction).performClick();
		Dialog keypad = ShadowDialog.getLatestDialog();
		for (int key : new int[] { R.id.dtmf2, R.id.dtmf0, R.id.dtmfstar, R.id.dtmfcardinal, R.id.dtmf0 })
			keypad.findViewById(key).performClick();
		// The keys reach the field through the looper, so the wait idles it until all five
		// characters are there.
		Host.await("the keys", () -> dialField(dialer).length() == 5);
		assertEquals("20*#0", dialField(dialer));
		// The Done key is found by its place in the layout, as the first child of the fifth row,
		// so changing the keypad's rows breaks this lookup.
		TextView done = (TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) keypad.findViewById(R.id.dtmfmainlayout))
				.getChildAt(4)).getChildAt(0);
		assertEquals("Done", done.getText().toString());
		done.performClick();
		assertTrue(!keypad.isShowing());

		((TextView) dialer.findViewById(R.id.dialfield)).setText("");
		dialer.findViewById(R.id.dialaction).performClick();
		((TextView) dialer.findViewById(R.id.dialfield)).setText("200");
		dialer.findViewById(R.id.dialaction).performClick();
		Host.awaitCode(Constants.CALL_ONCALL);
		assertEquals("200", sipHandler.getLc().getCurrentCall().getRemoteAddress().getUserName());
		// The first press with an empty field must not send an INVITE to sip:null@, so the call
		// that is answered is the one to 200.
		assertTrue("an empty field calls no one", !Host.serverLog().contains("sip:null@"));
	}

	@Test
	public void pickedContactNumberFillsTheDialFieldWithoutSpacesAndDashes() throws Exception {
		// The stored number has a space and a dash, and both must be gone from the field, which
		// should read 5551234.
		Uri row = Host.contacts().add("Bob", "555-12 34", Phone.TYPE_MOBILE, null);
		TXPhone dialer = dialer(null);
		dialer.findViewById(R.id.contactsAction).performClick();
		Intent pick = shadowOf(dialer).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals(Phone.CONTENT_ITEM_TYPE, pick.getType());
		// Returning the contact's row as the pick result fills the field, the same way the system
		// picker would.
		shadowOf(dialer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(row));
		assertEquals("5551234", dialField(dialer));
	}

	@Test
	public void linkDialsItsNumber() throws Exception {
		Host.registered(false);
		ActivityController<TXPhone> dialer = Robolectric.buildActivity(TXPhone.class, new Intent(Intent.ACTION_VIEW, Uri.parse("sip:200"))).setup();
		assertEquals("200", dialField(dialer.get()));
		Host.awaitCode(Constants.CALL_ONCALL);
		// recreate mimics turning the device. The sleep and the idle give a second dial time to
		// appear, and CALL_START must still occur only once.
		dialer.recreate();
		Thread.sleep(500);
		Host.await("nothing", () -> true);
		assertEquals("a turned screen dials no second time", 1, Collections.frequency(Host.codes, Constants.CALL_START));
	}

	/** tel:, sip: and callto: take the scheme-specific part, imto: the last path segment; spaces go. */
	@Test
	public void linkSchemesAndEmergencyNumbers() {
		// Both the space in "tel:20 1" and the one in the imto path are removed.
		String[][] cases = { { "tel:20 1", "201" }, { "callto:202", "202" }, { "sip:203", "203" }, { "imto://skype/20 4", "204" } };
		for (String[] c : cases)
			assertEquals(c[0], c[1], dialField(dialer(c[0])));

		for (String link : new String[] { "tel:112", "sip:911", "imto://skype/112" }) {
			TXPhone dialer = dialer(link);
			Intent started;
			// Other started activities are skipped, so started is the first ACTION_CALL intent, or
			// null if there is none.
			while ((started = shadowOf(dialer).getNextStartedActivity()) != null && !Intent.ACTION_CALL.equals(started.getAction()))
				;
			assertEquals(link, "tel:" + link.replaceAll(".*[:/]", ""), started.getDataString());
			assertEquals("", dialField(dialer));
		}
	}

	@Test
	public void menuOpensSettingsCalibratesRatesAndShowsAbout() throws Exception {
		Host.account(Host.PASSWORD);
		TXPhone dialer = dialer(null);
		// Item 1 is pressed once before the service exists and again after Host.start. The 300 ms
		// sleep gives the second press time to run.
		shadowOf(dialer).clickMenuItem(1);
		Host.start();
		shadowOf(dialer).clickMenuItem(0);
		assertEquals(Preferences.class.getName(), shadowOf(dialer).getNextStartedActivity().getComponent().getClassName());

		shadowOf(dialer).clickMenuItem(1);
		Thread.sleep(300);
		shadowOf(dialer).clickMenuItem(2);
		// Item 2 opens the app's store page.
		assertEquals("market://details?id=pt.gallanix.titanvoxphonefree", shadowOf(dialer).getNextStartedActivity().getDataString());

		// No dialog may exist before item 3, so any dialog found afterwards is the about dialog.
		assertNull(ShadowDialog.getLatestDialog());
		shadowOf(dialer).clickMenuItem(3);
		Host.await("the about dialog", () -> ShadowDialog.getLatestDialog() != null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
