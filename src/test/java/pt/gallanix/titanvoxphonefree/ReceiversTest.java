/*
 * Robolectric tests that feed system broadcasts and sensor events into the app and check what its
 * receivers and HardwareHandler do. A boot broadcast starts TitanvoxService, and connectivity
 * broadcasts take or release the Wi-Fi lock and register again. Bluetooth broadcasts switch the
 * audio mode and route and reach a Bluetooth listener as codes, and proximity readings reach a
 * proximity listener once the sensor is initialised. Listeners are registered through static
 * HardwareHandler methods, so the @After step removes them and none carries into the next test.
 */
package pt.gallanix.titanvoxphonefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneSimpleListener;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	@After
	public void stop() throws Exception {
		Host.stop();
		HardwareHandler.unregisterBTListener();
		HardwareHandler.unregisterProxListener();
	}

	/**
	 * Robolectric only queues the delivery on the main looper; idle() runs the queued receivers,
	 * and anything they post, so their effects are visible to the asserts that follow.
	 */
	private static void broadcast(Intent intent) {
		Host.app().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bootStartsTheService() {
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Robolectric records each startService intent, and the next one recorded must name
		// TitanvoxService.
		assertEquals(TitanvoxService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void networkChangeTakesOrDropsTheWifiLockAndCodecsAndRegistersAgain() throws Exception {
		Host.network(true);
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.registered(false);
		assertFalse(TitanvoxService.wifiLock.isHeld());

		Host.network(true);
		// Cleared so that index 0 holds the first code of this round: REG_PROGRESS must come
		// before REG_SUCCESS.
		Host.codes.clear();
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(TitanvoxService.wifiLock.isHeld());
		Host.awaitCode(Constants.REG_SUCCESS);
		assertEquals(Constants.REG_PROGRESS, (int) Host.codes.get(0));
		sipHandler.makecall("200");
		Host.awaitCode(Constants.CALL_ONCALL);
		// Only payload types 99 and 100 are enabled, which the core's table lists as AMR and
		// AMR-WB; 7078 is the audio port written in every offer.
		assertEquals("m=audio 7078 RTP/AVP 99 100", Host.lastOffer());
		sipHandler.getInstance().call_hangup();
		Host.awaitCode(Constants.CALL_ENDCALL);

		Host.network(false);
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertFalse(TitanvoxService.wifiLock.isHeld());
	}

	@Test
	public void bluetoothBroadcastsRouteScoAndListenersHearTheRoute() {
		Host.start();
		AudioManager am = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
		// An ACL connection puts the audio manager into in-call mode, and its loss puts it back to
		// normal with SCO off.
		broadcast(new Intent("android.bluetooth.device.action.ACL_CONNECTED"));
		assertEquals(AudioManager.MODE_IN_CALL, am.getMode());
		broadcast(new Intent("android.bluetooth.device.action.ACL_DISCONNECTED"));
		assertEquals(AudioManager.MODE_NORMAL, am.getMode());
		assertFalse(am.isBluetoothScoOn());
		broadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
		// A connected adapter state marks Bluetooth available on the handler before the routing
		// below runs.
		assertTrue(sipHandler.getInstance().bluetoothavailable);

		final List<Object> heard = new ArrayList<Object>();
		sipHandler.addListener(new LinphoneSimpleListener.LinphoneOnAudioChangedListener() {
			public void onAudioStateChanged(AudioState state) {
				heard.add(state);
			}
		});
		// With bluetoothavailable set, routing to the speaker is heard as SPEAKER, but routing to
		// the receiver is heard as BLUETOOTH, not EARPIECE.
		sipHandler.getInstance().routeAudioToSpeaker();
		sipHandler.getInstance().routeAudioToReceiver();
		assertEquals(Arrays.asList(LinphoneSimpleListener.LinphoneOnAudioChangedListener.AudioState.SPEAKER,
				LinphoneSimpleListener.LinphoneOnAudioChangedListener.AudioState.BLUETOOTH), heard);
	}

	/** ACL connected is 41, disconnected 42, a connected adapter state 40; other states, or no listener, give nothing. */
	@Test
	public void bluetoothBroadcastMapping() {
		final List<Integer> heard = new ArrayList<Integer>();
		// The receiver is called directly, without broadcast delivery, so each call is heard, or
		// not, at once.
		HardwareHandler.BluetoothReceiver receiver = new HardwareHandler.BluetoothReceiver();
		// No listener is registered yet, so this one must be dropped without failing.
		receiver.onReceive(Host.app(), new Intent("android.bluetooth.device.action.ACL_CONNECTED"));
		HardwareHandler.registerBTListener(new HardwareHandler.blueToothListener() {
			public void blueToothAvailabe(int state) {
				heard.add(state);
			}
		});
		receiver.onReceive(Host.app(), new Intent("android.bluetooth.device.action.ACL_CONNECTED"));
		receiver.onReceive(Host.app(), new Intent("android.bluetooth.device.action.ACL_DISCONNECTED"));
		// Of the three adapter-state intents, the connecting state and the one with no state extra
		// give nothing; only the connected one adds BLUETOOTH_START.
		receiver.onReceive(Host.app(), new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTING));
		receiver.onReceive(Host.app(), new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED));
		receiver.onReceive(Host.app(), new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
		assertEquals(Arrays.asList(Constants.BLUETOOTH_ACTIVE, Constants.BLUETOOTH_INACTIVE, Constants.BLUETOOTH_START), heard);
	}

	/** Once started, a 0 reading is NEAR and any other FAR; before that, nothing is heard. */
	@Test
	public void proximityReadings() {
		SensorManager sm = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// Adding the sensor to the shadow manager lets the handler find a proximity sensor.
		shadowOf(sm).addSensor(proximity);
		HardwareHandler hh = new HardwareHandler(Host.app());
		final List<Integer> heard = new ArrayList<Integer>();
		HardwareHandler.registerProxListener(new HardwareHandler.proximityListener() {
			public void proximityChange(int state) {
				heard.add(state);
			}
		});
		// Sent before initProximitySensor, when no sensor listener is registered yet.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 0 }).build());
		assertTrue(heard.isEmpty());
		hh.initProximitySensor();
		// The reading 0.5 shows that a small value which is not exactly 0 still counts as FAR.
		for (float reading : new float[] { 0, 5, 0.5f })
			shadowOf(sm).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { reading }).build());
		assertEquals(Arrays.asList(Constants.PROXIMITY_NEAR, Constants.PROXIMITY_FAR, Constants.PROXIMITY_FAR), heard);
	}
}
