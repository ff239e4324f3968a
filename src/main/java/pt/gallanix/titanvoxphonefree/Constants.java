package pt.gallanix.titanvoxphonefree;

/**
 * Integer event codes shared by registration, call, proximity, Bluetooth and speaker handling.
 * Each group has its own range (0-3, 10-20, 30s, 40s, 50s, plus 100), so one switch such as
 * NotificationBar.setstats can take codes from several groups without clashes.
 */
public class Constants {
	// General App status
	public static final int SIP_RESETAUTH = 100;
	
	// Registration
    public static final int REG_UNINTIALIZED=0;
    /**
     * NotificationBar keeps the last of these REG_* codes so it can restore the matching icon when
     * a call ends.
     */
    public static final int REG_PROGRESS=1;	//Registration in Progress
    public static final int REG_SUCCESS=2;	//Registration Succeeded
    public static final int REG_FAILED=3;	//Registration Failed
    
    // Call State
    public static final int CALL_START		=10;	//Start Calling
    public static final int CALL_PROGRESS	=11;	//Call in progress
    public static final int CALL_RINGING	=12;	//Call is ringing
    public static final int CALL_BUSY		=13;	//Call is busy
    public static final int CALL_FAILED		=14;	//Call is failed
    
    public static final int CALL_ONCALL=15; 	//Call is On the Air
    public static final int CALL_ONHOLD=16; 	//Call is On Hold
    public static final int CALL_ENDCALL=17;	//End Of Call
    public static final int CALL_IDLE=18;		//Call is Idle
    
    public static final int CALL_INCOMING=19; 	//Incoming Call
    public static final int CALL_MISSED=20;		//Missed Call
    
    // Proximity State
    public static final int PROXIMITY_NEAR=30; 	//Object near the sensor
    public static final int PROXIMITY_FAR=31;		//Object away from the sensor
  
    // Bluetooth Connected State
    public static final int BLUETOOTH_START=40;	// Bluetooth Connect
    public static final int BLUETOOTH_ACTIVE=41;	// Bluetooth Active
    public static final int BLUETOOTH_INACTIVE=42;	// Bluetooth Inactive
    public static final int BLUETOOTH_ACTION_CALLBUTTON=43;	// Call Button
    public static final int BLUETOOTH_ACTION_VOLUP=44;	// Volume Up
    public static final int BLUETOOTH_ACTION_VOLDOWN=45;	// Volume Down
    
   
    // Speaker Mode
    public static final int SPEAKER_MODE_HEARPIECE=50;
    public static final int SPEAKER_MODE_SPEAKER=51;
    public static final int SPEAKER_MODE_BLUETOOTH=52;
  
}
