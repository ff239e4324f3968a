/*
 * Wraps the proximity sensor and Bluetooth connection broadcasts and forwards them as the integer
 * codes in Constants to at most one listener of each kind. Those listeners live in static fields
 * shared by all instances. The constructor only probes for a proximity sensor; readings flow after
 * initProximitySensor registers the sensor listener and stop after terminateProximitySensor.
 * BluetoothReceiver is a static nested receiver, so it reaches the Bluetooth listener only through
 * the static field, and events arriving while no listener is registered are dropped.
 */
package pt.gallanix.titanvoxphonefree;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class HardwareHandler {
	
	// Interface for Proximity Changes
	public static proximityListener mProximityListener=null;
	public interface proximityListener {
		public void proximityChange(int pstate);
	}
	
	// Interface for Bluetooth Change
	public static blueToothListener mblueToothListener=null;
	public interface blueToothListener {
		public void blueToothAvailabe(int pstate);
	}
	
	public boolean isBluetoothScoConnected;
	
	// Sensoring System Declared Variables
	private Context mContext;
	private SensorManager mySensorManager;
	private Sensor myProximitySensor;
	
	// Device Capabilities Variables
	public boolean hasProxSensor = false;
	/**
	 * Last raw distance from the sensor, truncated to int; it starts at 10 and is updated only
	 * while a proximity listener is registered.
	 */
	public int proximity=10;
	public boolean hasVibrator = false;
	
	/**
	 * Replaces any previous listener, since only one proximity listener is kept.
	 */
	public static void registerProxListener(proximityListener al){
		mProximityListener = al;
	}
	
	public static void unregisterProxListener(){
		mProximityListener = null;
	}
	
	// Constructor
	public HardwareHandler(Context c) {
		mContext=c;
		
		// Get SensorManager
    	mySensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);

    	// Check if supports Proximity Sensor
    	myProximitySensor = mySensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

    	// getDefaultSensor returns null on devices without a proximity sensor, and hasProxSensor
    	// records which case occurred.
    	if (myProximitySensor == null) {
    		hasProxSensor = false;
    	}else{
    		hasProxSensor = true;
      	};
	}
	
	public static void registerBTListener(blueToothListener al){
		mblueToothListener = al;
	}
	
	public static void unregisterBTListener(){
		 mblueToothListener = null;
	}
	
	public void initProximitySensor(){
		mySensorManager.registerListener(proximitySensorEventListener, myProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	public void terminateProximitySensor(){
		mySensorManager.unregisterListener(proximitySensorEventListener);
	}
	
	SensorEventListener proximitySensorEventListener
    = new SensorEventListener(){

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
				if ( mProximityListener != null ) {
					// A reading of exactly 0 counts as near and any other value as far, e.g. 0.0
					// gives PROXIMITY_NEAR and 5.0 gives PROXIMITY_FAR.
					if (event.values[0] == 0){
						mProximityListener.proximityChange(Constants.PROXIMITY_NEAR);
					}else{ 
						mProximityListener.proximityChange(Constants.PROXIMITY_FAR);
					}
     				proximity= (int)event.values[0];
				}
			}
		}};
		
		public static class BluetoothReceiver extends BroadcastReceiver {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	// ACL connect and disconnect map to BLUETOOTH_ACTIVE and BLUETOOTH_INACTIVE. The
	        	// adapter connection-state action reports BLUETOOTH_START only when the new state
	        	// is connected, and a missing extra defaults to disconnected.
	        	if ( "android.bluetooth.device.action.ACL_CONNECTED".equals(intent.getAction()) ) {	        		
	        		if (mblueToothListener != null ) {
						mblueToothListener.blueToothAvailabe(Constants.BLUETOOTH_ACTIVE);
					}
	        	}else if ( "android.bluetooth.device.action.ACL_DISCONNECTED".equals(intent.getAction()) ) {
	        		if (mblueToothListener != null ) {
						mblueToothListener.blueToothAvailabe(Constants.BLUETOOTH_INACTIVE);
					}
	        	}else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
	            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE,  BluetoothAdapter.STATE_DISCONNECTED);
	            if (state == BluetoothAdapter.STATE_CONNECTED && mblueToothListener != null) {
	                mblueToothListener.blueToothAvailabe(Constants.BLUETOOTH_START);
	            }
	        }
		}
		}
}
