package pt.gallanix.titanvoxphonefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SipHandlerTest {
	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	@Test
	public void rightPasswordRegisters() throws Exception {
		Phone.account(Phone.PASSWORD);
		Phone.start();
		Phone.awaitCode(Constants.REG_SUCCESS);
		assertTrue(sipHandler.getInstance().is_registered());
	}

	@Test
	public void wrongPasswordFails() throws Exception {
		Phone.account("wrong");
		Phone.start();
		Phone.awaitCode(Constants.REG_FAILED);
		assertFalse(sipHandler.getInstance().is_registered());
	}

	@Test
	public void outgoingCallIsAnsweredAndHungUp() throws Exception {
		Phone.account(Phone.PASSWORD);
		Phone.start();
		Phone.awaitCode(Constants.REG_SUCCESS);
		sipHandler.makecall("200");
		Phone.awaitCode(Constants.CALL_ONCALL);
		sipHandler.getInstance().call_hangup();
		Phone.awaitCode(Constants.CALL_ENDCALL);
		assertEquals(Constants.CALL_START, (int) Phone.codes.get(Phone.codes.indexOf(Constants.REG_SUCCESS) + 1));
	}

	@Test
	public void busyNumber() throws Exception {
		Phone.account(Phone.PASSWORD);
		Phone.start();
		Phone.awaitCode(Constants.REG_SUCCESS);
		sipHandler.makecall("486");
		Phone.awaitCode(Constants.CALL_BUSY);
	}

	@Test
	public void incomingCallIsAnswered() throws Exception {
		Phone.account(Phone.PASSWORD);
		Phone.start();
		Phone.call("caller", "555");
		Phone.awaitCode(Constants.CALL_INCOMING);
		sipHandler.getInstance().call_answer();
		Phone.awaitCode(Constants.CALL_ONCALL);
	}
}
