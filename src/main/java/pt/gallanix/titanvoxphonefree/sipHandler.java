/*
 * Wraps one Linphone SIP core for the phone app. It reads account settings from shared
 * preferences, builds and configures the core, and drives it with a 100 ms timer. It turns core
 * callbacks into numeric state codes for a single TXListener. It also routes call audio between
 * earpiece, speaker and Bluetooth SCO, writes finished calls to the Android call log, and handles
 * echo calibration and video re-invites. The constructor only prepares fields and preferences,
 * while startTXlib (reached through createAndStart) creates the core, so any method that touches
 * mLc needs that step first. Server address, port, display name and the low-bandwidth flag are
 * static so that the static _make_call can read them.
 */
package pt.gallanix.titanvoxphonefree;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.CallManager;
import org.linphone.LinphoneSimpleListener;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCallStats;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneFriend;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.PayloadType;
import org.linphone.core.VideoSize;
import org.linphone.mediastream.Version;
import org.linphone.mediastream.video.capture.AndroidVideoApi5JniWrapper;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;
import org.linphone.mediastream.video.capture.hwconf.Hacks;

/**
 * Implements the whole LinphoneCoreListener interface, but only callState, registrationState,
 * callStatsUpdated and ecCalibrationStatus change state; the remaining callbacks only log or do
 * nothing.
 */
public class sipHandler implements LinphoneCoreListener {
	private LinphoneCore mLc;
	/**
	 * Set true by startCodecs and by the non-zero network branches of ChangeNet and refreshCodecs,
	 * and false on network 0; _make_call passes it as the last argument of inviteAddress.
	 */
	private static boolean lowBandwith = false;
	/**
	 * Static server, port and display name are overwritten by every constructor, by resetAuth and
	 * by the setters, so the last writer wins across all handlers.
	 */
	private static String sipAddress = "127.0.0.1";
	private static String sipDisplay = "TitanvoxPhone";
	private static int sipPort = 5060;
	/**
	 * Changes only on RegistrationOk or RegistrationFailed; progress, refresh and other states
	 * leave the previous value in place.
	 */
	public static boolean isRegistered = false;
	/**
	 * Holds the first handler built; the constructor fills it only while it is null, and
	 * createAndStart refuses to run once it is set.
	 */
	private static sipHandler instance;
	/**
	 * Static registry shared by all handlers; routeAudioToSpeakerHelper notifies the audio-change
	 * listeners in it.
	 */
	private static List<LinphoneSimpleListener> simpleListeners = new ArrayList<LinphoneSimpleListener>();
	/**
	 * The state is one of the Constants call or registration codes; the data is a remote user
	 * name, a localized error text, or an empty string for registration codes.
	 */
	public static interface TXListener {
		public void TXStateChange(int state, String data);
	}
	/**
	 * Static and replaced by each constructor; _make_call and the callbacks read it through the
	 * shared instance.
	 */
	public static Context mContext;
	/**
	 * Its named thread runs the iterate task that startTXlib schedules.
	 */
	private Timer mTimer;
    private int frontCam;
	public TXListener mListener = null;
	/**
	 * Last code actually delivered to the listener; -1 means nothing has been delivered yet.
	 */
	private int STATE_OLD = -1;
	
	/**
	 * Set on OutgoingInit, Connected and IncomingReceived and cleared on CallEnd; hangup, answer,
	 * refuse, hold, resume, transfer and the re-invites all act on it.
	 */
	public LinphoneCall currCall;
    
    /**
     * Latest statistics from callStatsUpdated, cleared when the call is released.
     */
    public LinphoneCallStats stats;
    
    /**
     * Keeps a single listener, so registering replaces any previous one, and null stops all state
     * delivery.
     */
    public void registerListener(TXListener listener) {
    	this.mListener = listener;
    }
    
	/**
	 * Reads settings and sets up audio, ringtone and Bluetooth, but creates no core; mLc stays
	 * null until startTXlib runs.
	 */
	public sipHandler(Context c) {
		if (instance == null)
			instance = this;
        mTimer = new Timer("Linphone scheduler");
		mContext = c;
		
		// The paths live in the app's private files directory; only the root CA path is given to
		// the core, in startTXlib.
		basePath = mContext.getFilesDir().getAbsolutePath();
		mLinphoneInitialConfigFile = basePath + "/factory";
		mLinphoneConfigFile = basePath + "/.factory";
		mLinphoneRootCaFile = basePath + "/rootca.pem";
		
		am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		rs = mContext.getResources();
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The listener only logs the changed key; new values take effect when resetAuth,
		// refreshCodecs or refreshEcho read them again.
		prefs.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
			
			@Override
			public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
				Log.e("PREF", "CHANGED PREF:"+key+"");
			}
		});
		
		// The display name defaults to "SmartCom" here but to "TitanvoxPhone" in resetAuth.
		sipDisplay = prefs.getString(mContext.getString(R.string.pref_displayname_key), "SmartCom");
		sipUser = prefs.getString(mContext.getString(R.string.pref_extension_key), "");
		sipPassword = prefs.getString(mContext.getString(R.string.pref_password_key), "");
		sipAddress = prefs.getString(mContext.getString(R.string.pref_address_key), "");
		// The port is stored as a string; a non-numeric value makes Integer.valueOf throw
		// NumberFormatException, and a missing value gives 5060.
		sipPort = Integer.valueOf(prefs.getString(mContext.getString(R.string.pref_port_key), "5060"));
		
        // Loads an initial ringtone so the Connected and CallEnd branches have one to test with
        // isPlaying before any incoming call replaces it.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringTone = RingtoneManager.getRingtone(mContext, notification);
        
        // ACTIVE starts SCO routing, INACTIVE stops SCO, and START rebinds the headset profile;
        // any other state value is ignored.
        HardwareHandler.registerBTListener(new HardwareHandler.blueToothListener() {
			
			@Override
			public void blueToothAvailabe(int state) {
				if (state == Constants.BLUETOOTH_ACTIVE) {
					scoConnected();
					Log.e("DEBUG", "BLUETTOTH ACTIVE");
					bluetoothavailable = false;
				} else if (state == Constants.BLUETOOTH_INACTIVE) {
					scoDisconnected();
					Log.e("DEBUG", "BLUETTOTH INACTIVE");
					bluetoothavailable = false;
				} else if (state == Constants.BLUETOOTH_START) {
					startBluetooth();
					Log.e("DEBUG", "BLUETTOTH START");
					bluetoothavailable = true;
				}
			}
		});
        
    	// Runs during construction, before the core exists.
    	startBluetooth();
	}
	
	
    /**
     * Reloads every account field from preferences and rebuilds the auth info and proxy config;
     * values written earlier through the setters are replaced.
     */
    protected void resetAuth() {
    	prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        sipDisplay = prefs.getString(mContext.getString(R.string.pref_displayname_key), "TitanvoxPhone");
        sipUser = prefs.getString(mContext.getString(R.string.pref_extension_key), "");
        sipPassword = prefs.getString(mContext.getString(R.string.pref_password_key), "");
        sipAddress = prefs.getString(mContext.getString(R.string.pref_address_key), "");
        sipPort = Integer.valueOf(prefs.getString(mContext.getString(R.string.pref_port_key), "5060"));
        startAuth();
    }
    
    /**
     * Selects the first front-facing camera as the core's video device and asks for the resolution
     * nearest to 240 by 320; if there is no front camera nothing changes and frontCam keeps its
     * default of 0.
     */
    protected void resetCamera() {
    	AndroidCameraConfiguration.AndroidCamera[] cams = AndroidCameraConfiguration.retrieveCameras();
    	for (AndroidCameraConfiguration.AndroidCamera cam: cams) {
    		Log.e("CAMERA", "FRONT:"+cam.frontFacing);
    		Log.e("CAMERA", "ORIENTATION:"+cam.orientation);
    		Log.e("CAMERA", "FRONT:"+cam.id);
    		
    		// Use the first front facing camera
    		if (cam.frontFacing) {
                    // The camera id is kept in frontCam and also passed directly to the core and
                    // to the resolution lookup.
                    int camId = cam.id;

                    frontCam = camId;
                    
                    Log.e("CAMERA", "CAMERA SELECTED IS:"+camId);
                    mLc.setVideoDevice(frontCam);
                    
                    AndroidVideoApi5JniWrapper.selectNearestResolutionAvailable(
                            camId,
                            240,
                            320);
                    break;
    		}
    	}
    }
    
    /**
     * Static and synchronized so that only one caller builds the singleton. It also throws when a
     * handler was built directly with the constructor, because the constructor fills instance too.
     */
    public static final synchronized sipHandler createAndStart(Context c) {
        if (instance != null) {
            throw new RuntimeException("Siphandler is already initialized");
        }

        instance = new sipHandler(c);
        instance.startTXlib();

        // The SDK version is handed to the video capture wrapper only on video-capable devices,
        // after the core is running.
        if (Version.isVideoCapable()) {
        	AndroidVideoApi5JniWrapper.setAndroidSdkVersion(Version.sdk());
        }
                
        return instance;
    }
    
    /**
     * Only sipAddress and sipPort are read directly by _make_call and transferTo. The proxy config
     * picks up new values only when startAuth runs.
     */
    public void setProtocol(String protocol) {
    	sipProtocol = protocol;
    }
    
    public void setServer(String address) {
    	sipAddress = address;
    }
    
    public void setPort(int port) {
    	sipPort = port;
    }
    
    public void setUser(String user) {
    	sipUser = user;
    }
    
    public void setPassword(String password) {
    	sipPassword = password;
    }
    
    /**
     * Becomes true once startTXlib has finished configuring the core.
     */
    boolean initiated = false;
    /**
     * Destroys any previous core, then creates a new one with this object as listener. It sets
     * root CA, user agent, IPv6, ring and CPU count, then codecs, auth, camera and gain, records
     * video capability, and finally starts the 100 ms iterate loop. Codecs and auth must come
     * after core creation because both call mLc.
     */
    private synchronized void startTXlib() {
		if (mLc != null) {
		    mLc.destroy();
		  }
    	try {
			mLc = LinphoneCoreFactory.instance().createLinphoneCore(this);
		} catch (LinphoneCoreException e1) {
			e1.printStackTrace();
		}
        mLc.setRootCA(mLinphoneRootCaFile);
        mLc.setUserAgent("TitanvoxPhone", "v2");
        
        // Disable IPv6
        mLc.enableIpv6(false);
        
        // A null ring means the core plays no ring sound itself; incoming ringing comes from the
        // Android Ringtone started in callState.
        mLc.setRing(null);
        
        // The core is told how many processors the runtime reports.
        int availableCores = Runtime.getRuntime().availableProcessors();
        mLc.setCpuCount(availableCores);

        android.util.Log.e("DEBUG", "SETTING CODECS");
        startCodecs();
        android.util.Log.e("DEBUG", "SETTING AUTH");
        startAuth();
        
    	resetCamera();
        
        mLc.setPlaybackGain(3.f);
        initiated = true;
        if (Version.isVideoCapable()) {
        	videoCapable = true;
        } else {
        	videoCapable = false;
        }
        
        // Drive the core loop every 100 ms
        TimerTask lTask = new TimerTask() {
            @Override
            public void run() {
                    // Core callbacks are dispatched from inside iterate, so callState,
                    // registrationState and the others run on the timer thread, not on the UI
                    // thread.
                    mLc.iterate();
            }
    };
    
        // Set max call to 1
        mLc.setMaxCalls(1);
        // Keep-alive is enabled together with the single-call limit set just above.
        mLc.enableKeepAlive(true);
    // No initial delay and a fixed 100 ms period; the task keeps running for the life of the
    // timer.
    mTimer.scheduleAtFixedRate(lTask, 0, 100);
	}
    
    /**
     * Builds the startup codec profile. It loads the echo settings, turns video off, and among the
     * listed audio codecs enables only GSM at 8000 Hz. Payload types not named here keep the
     * core's own setting.
     */
    private void startCodecs() {
    	refreshEcho();
		mLc.setVideoPolicy(false, false);
		mLc.enableVideo(false, false);
		
		// Startup uses the same low-bandwidth profile as a non-zero network type in ChangeNet.
		lowBandwith = true;
		// Set audio codecs
		this.enableDisableCodec("speex", 16000, 1, false);
		this.enableDisableCodec("speex", 8000, 1, false);
		this.enableDisableCodec("iLBC", 8000, 1, false);
		this.enableDisableCodec("GSM", 8000, 1, true);
		
		this.enableDisableCodec("G722", 8000, 1, false);
		this.enableDisableCodec("G729", 8000, 1, false);
		this.enableDisableCodec("PCMU", 8000, 1, false);
		this.enableDisableCodec("PCMA", 8000, 1, false);
		
		this.enableDisableCodec("AMR", 8000, 1, false);
		this.enableDisableCodec("AMR-WB", 16000, 1, false);
		
		this.enableDisableCodec("SILK", 24000, 1, false);
		this.enableDisableCodec("SILK", 16000, 1, false);
		this.enableDisableCodec("SILK", 12000, 1, false);
		this.enableDisableCodec("SILK", 8000, 1, false);
		
		// On the first start videoCapable is still false here, because startTXlib assigns it only after
		// startCodecs returns.
		if (videoCapable) 
			enableDisableVideoCodecs(false);
	}
    
    /**
     * Configures UDP signaling on port 7060 with TCP and TLS set to 0, and limits RTP audio to
     * ports 10000 through 11000.
     */
    private void setSignalingTransports() {
    	// SIP signaling transport settings
    	LinphoneCore.Transports lTransports = new LinphoneCore.Transports();
    	lTransports.tcp = 0;
    	lTransports.tls = 0;
    	lTransports.udp = 7060;
    	mLc.setSignalingTransportPorts(lTransports);
        mLc.setAudioPortRange(10000, 11000);
    }
    
    /**
     * Assigned by startTXlib from Version.isVideoCapable; ChangeNet and refreshCodecs touch video
     * only when it is true.
     */
    private boolean videoCapable = false;
    /**
     * Turns video capture and display on or off, then disables every video payload. Only when
     * enabling on network 0 or -1 does it re-enable VP8, H264 and MPEG-4, each from its wifi
     * preference with default false. The preferred size is set to 320x240 in every case.
     */
    private void enableDisableVideoCodecs(boolean venable) {
    	mLc.enableVideo(venable, venable);
    	PayloadType pts[] = mLc.getVideoCodecs();
        for (PayloadType pt : pts) {
                try {
                        mLc.enablePayloadType(pt, false);
                        if (venable) {
                        // Since net starts at -1, the wifi video preferences apply until ChangeNet
                        // reports a network type.
                        if (net == 0 || net == -1) { 
                             if (pt.getMime().contains("VP8")) {
     	                        mLc.enablePayloadType(pt, prefs.getBoolean(mContext.getString(R.string.pref_wifi_codec_vp8_key), false));
     	                        Log.e("DEBUG", "VP8 IS+"+prefs.getBoolean(mContext.getString(R.string.pref_wifi_codec_vp8_key), false));
     	                    }
                            if (pt.getMime().contains("H264")) {
     	                        mLc.enablePayloadType(pt, prefs.getBoolean(mContext.getString(R.string.pref_wifi_codec_h264_key), false));
     	                    }
                            if (pt.getMime().contains("MP4V")) {
     	                        mLc.enablePayloadType(pt, prefs.getBoolean(mContext.getString(R.string.pref_wifi_codec_mpeg4_key), false));
     	                    } 
                        }

                        	Log.e("CODEC", "CODEC"+pt.getMime()+" "+venable);
                        }
                } catch (LinphoneCoreException e) {
                	Log.e("CODEC", "FAILED CODEC"+pt.getMime()+":"+e);
                        e.printStackTrace();
                }
        }
        // Applied even when video is being disabled.
        VideoSize vs = new VideoSize();
        vs.width = 320;
        vs.height= 240;
        mLc.setPreferredVideoSize(vs);
}
    
	/**
	 * User and password are per instance, unlike the static address and port.
	 */
	private String sipUser = "";
	private String sipPassword = "";
	private String sipProtocol = "UDP";
	

    
    private void startAuth() {
	        LinphoneAuthInfo lAuthInfo = LinphoneCoreFactory.instance().createAuthInfo(sipUser, sipPassword, null);
            // Clearing first keeps repeated calls from resetAuth from piling up duplicate
            // accounts.
            mLc.clearAuthInfos();
            mLc.clearProxyConfigs();
	        mLc.addAuthInfo(lAuthInfo);
	        
	        try {
					// If creating or adding the proxy config throws, the auth info added above
					// stays while no proxy config is left.
					String identity = "sip:" + sipUser +"@"+sipAddress+":"+sipPort;
			    	String proxy = "sip:" + sipAddress +":"+sipPort;
			        LinphoneProxyConfig lDefaultProxyConfig = LinphoneCoreFactory.instance().createProxyConfig(identity, proxy, null, true);
	        	mLc.addProxyConfig(lDefaultProxyConfig);

			    mLc.setDefaultProxyConfig(lDefaultProxyConfig);
		} catch (LinphoneCoreException e) {
			e.printStackTrace();
		}

    }
    /**
     * Milliseconds from the last "progress" registration message to the following "sucessful" one.
     */
    public int regLatency = 0;
    /**
     * Stamps a start time and asks the core to refresh registration. A later "progress" message
     * overwrites the stamp, so regLatency is measured from that message.
     */
    public void SipRegister() {
    	regStart = System.currentTimeMillis();
        mLc.refreshRegisters();
    }
    /**
     * Written by SipRegister and by registrationState on progress messages.
     */
    private long regStart = 0;
    //Main Caller event
    public static void _make_call(String number) {
    	// Uses the static server and port from the last read of the preferences or setters.
    	// getInstance is null if no handler has been created.
    	String uri = "sip:" + number +"@"+sipAddress+":"+sipPort;
    	try {
			// Uses the singleton's core, not a particular handler, so this is a static path into
			// whichever handler was created first.
			LinphoneAddress lAddress = sipHandler.getInstance().mLc.interpretUrl(uri);
			lAddress.setDisplayName(sipDisplay);
			
			CallManager.getInstance().inviteAddress(lAddress, false, lowBandwith);
			
		} catch (LinphoneCoreException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Clears TXPhone.started before terminating, which call_refuse does not do.
     */
    public void call_hangup() {
    	TXPhone.started = false;
    	mLc.terminateCall(currCall);
    }
    /**
     * Returns the static flag that registrationState maintains.
     */
    public boolean is_registered() {
    	return isRegistered;
    }
    
	@Override
	public void authInfoRequested(LinphoneCore lc, String realm, String username) {
		android.util.Log.d("DBG", "AUTHINFOREQ:"+username);
	}

	@Override
	public void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message) {
		android.util.Log.d("DBG", "GLOBALSTATE:"+message+" STATE:"+state.toString());
		
	}

    private Ringtone ringTone;
    private String basePath;
    private AudioManager am;
    private String mLinphoneConfigFile;
    private String mLinphoneInitialConfigFile;
    private String mLinphoneRootCaFile;
    private Resources rs;
    
	/**
	 * Maps each core call state onto a listener code through switchState and manages ringtone,
	 * audio mode and call logging along the way. OutgoingEarlyMedia and OutgoingRinging are
	 * recognized but take no action.
	 */
	@Override
	public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String message) {
		android.util.Log.d("DBG", "CALLSTATE:"+message+" STATE:"+cstate);
		
		// Call states are reported to the listener as numeric codes
		if (cstate == LinphoneCall.State.OutgoingInit) {
			// Recording the call this early lets hangup work before the remote side answers.
			currCall = call;
			switchState(Constants.CALL_START, call.getRemoteAddress().getUserName());
		} else if (cstate == LinphoneCall.State.StreamsRunning) {
			// The echo flags loaded by refreshEcho are applied to each call once its media streams
			// run.
			call.enableEchoCancellation(echoEnabled);
            call.enableEchoLimiter(echoLimiterEnabled);

			// When Bluetooth routing does not succeed, audio goes to the earpiece; API levels
			// below 12 use MODE_IN_CALL, and newer ones use MODE_IN_COMMUNICATION.
			if(!routeToBluetoothIfAvailable()){
		        am.setSpeakerphoneOn(false);
		        if (Build.VERSION.SDK_INT < 12) {
			        Log.e("DEBUG", "SETTING MODE IN CALL");
		        		am.setMode(AudioManager.MODE_IN_CALL);
		        } else {
		        		am.setMode(AudioManager.MODE_IN_COMMUNICATION);
		        		Log.e("DEBUG", "SETTING MODE IN COMMUNICATIONL");
		        }
		    }
			// CallManager is told to update the call after the audio route has been chosen.
			CallManager.getInstance().updateCall();
		} else if (cstate == LinphoneCall.State.OutgoingEarlyMedia) {

		} else if (cstate == LinphoneCall.State.OutgoingProgress) {
			switchState(Constants.CALL_PROGRESS, call.getRemoteAddress().getUserName());
		} else if (cstate == LinphoneCall.State.OutgoingRinging) {
			
		} else if (cstate == LinphoneCall.State.Connected) {
			
            // With software volume, adjustVolume(0) pushes the current stream volume to the core
            // unchanged on API levels below 15.
            if (Hacks.needSoftvolume()) {
                adjustVolume(0); // Synchronize
            }
            
            // The ringtone started on IncomingReceived stops once the call connects.
            if (ringTone.isPlaying()) {
                ringTone.stop();
            }
			
			currCall = call;
			// Marks the call as answered so that CallEnd and logCall do not classify it as missed.
			callAnswered = 1;
			switchState(Constants.CALL_ONCALL, call.getRemoteAddress().getUserName());
		} else if (cstate == LinphoneCall.State.IncomingReceived) {
			currCall = call;
			switchState(Constants.CALL_INCOMING, call.getRemoteAddress().getUserName());
			// A fresh default ringtone is fetched for every incoming call, replacing the previous
			// one, then played.
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
	        ringTone = RingtoneManager.getRingtone(mContext, notification);
	        ringTone.play();
		} else if (cstate == LinphoneCall.State.CallReleased) {
			// Stats are kept until the call is released, after CallEnd.
			stats = null;
		} else if (cstate == LinphoneCall.State.CallEnd) {
			// On CallEnd the call is cleared and audio returns to normal mode and the earpiece
			// with SCO stopped. logCall runs before callAnswered is reset, because it reads that
			// field to pick the call type.
			currCall = null;
			am.setMode(AudioManager.MODE_NORMAL);
			routeAudioToReceiver();
			scoDisconnected();
			// Writes the call into the system call log while callAnswered still describes this
			// call.
			logCall(call.getCallLog());
			if (ringTone.isPlaying()) {
	            ringTone.stop();
	        }
			// A declined call sends CALL_FAILED first; the MISSED or ENDCALL code that follows
			// differs from it, so switchState delivers both.
			if (message.contains("declined")) {
				switchState(Constants.CALL_FAILED, rs.getString(R.string.txt_call) + " " + call.getRemoteAddress().getUserName() + " " + rs.getString(R.string.err_declined));
			}
			// Unanswered incoming call counts as missed
			if (callAnswered == 0 && call.getDirection() == CallDirection.Incoming)
				switchState(Constants.CALL_MISSED, call.getRemoteAddress().getUserName());
			else 
				switchState(Constants.CALL_ENDCALL, call.getRemoteAddress().getUserName());
			// Reset so that the next call starts as unanswered.
			callAnswered = 0;
		} else if (cstate == LinphoneCall.State.Error) {
			
			// Error texts are matched by substring in this order; a message matching none of them
			// sends nothing to the listener.
			if (message.contains("User is busy")) {
				switchState(Constants.CALL_BUSY, call.getRemoteAddress().getUserName());
			} else if (message.contains("Service Unavailable")) {
				switchState(Constants.CALL_FAILED, call.getRemoteAddress().getUserName() + " : " + rs.getString(R.string.err_service_unavailabe));
			} else if (message.contains("User not found")) {
				switchState(Constants.CALL_FAILED, call.getRemoteAddress().getUserName() + " : " + rs.getString(R.string.err_notfound));
			} else if (message.contains("Bad Request")) {
				switchState(Constants.CALL_FAILED, call.getRemoteAddress().getUserName() + " : " + rs.getString(R.string.err_badrequest));
			} else if (message.contains("Payment Required")) {
				switchState(Constants.CALL_FAILED, call.getRemoteAddress().getUserName() + " : " + rs.getString(R.string.err_paymentrequired));
			} else if (message.contains("Forbidden")) {
				switchState(Constants.CALL_FAILED, call.getRemoteAddress().getUserName() + " : " + rs.getString(R.string.err_forbidden));
			} else if (message.contains("Method Not Allowed")) {
				switchState(Constants.CALL_FAILED, call.getRemoteAddress().getUserName() + " : " + rs.getString(R.string.err_methodnotallowed));
			}
		} else if (message.contains("Incoming Call")) {
			
		}
		
	}
	
	
	// Writes the finished call into the system call log
	private void logCall(LinphoneCallLog callLog) {
		// The type is chosen from direction and callAnswered: an incoming call with callAnswered 0
		// becomes MISSED_TYPE with the caller's number, any other incoming call becomes
		// INCOMING_TYPE, and an outgoing call becomes OUTGOING_TYPE with the callee's number.
		int callType;
		String num = null;
		int duration = callLog.getCallDuration();
		String toNum = callLog.getTo().getUserName();
		String fromNum = callLog.getFrom().getUserName();
		long date = callLog.getStartDate();
		
		
		if (callLog.getDirection() == CallDirection.Incoming && callAnswered == 0) {
			num = fromNum;
			callType = CallLog.Calls.MISSED_TYPE;
		} else if (callLog.getDirection() == CallDirection.Incoming) {
			num = fromNum;
			callType = CallLog.Calls.INCOMING_TYPE;
		} else {
			num = toNum;
			callType = CallLog.Calls.OUTGOING_TYPE;
		}
		
		// Number, type, start date, duration and NEW are the only columns written.
		ContentValues values = new ContentValues();
        values.put(android.provider.CallLog.Calls.NUMBER, num.trim());
        values.put(android.provider.CallLog.Calls.TYPE, callType);
        values.put(android.provider.CallLog.Calls.DATE, date);
        // NEW set to 0 records the entry as already seen.
        values.put(android.provider.CallLog.Calls.NEW, 0);
        values.put(android.provider.CallLog.Calls.DURATION, duration);
        
        // Inserting into CallLog.Calls needs the app to hold the Android call-log write
        // permission.
        mContext.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
	}
	
	/**
	 * Forwards a code only when a listener exists and the code differs from the last one
	 * delivered. For example, REG_PROGRESS, REG_PROGRESS, REG_SUCCESS reaches the listener as
	 * REG_PROGRESS then REG_SUCCESS. A repeated code with different data, such as two CALL_FAILED
	 * texts in a row, is dropped as well.
	 */
	private void switchState(int state, String data) {
		
		// STATE_OLD changes only on delivery, so codes raised while no listener is registered are
		// not remembered.
		if (STATE_OLD != state && mListener != null) {
			mListener.TXStateChange(state, data);
			STATE_OLD = state;
			
		}
	}

	/**
	 * Keeps only the most recent stats object the core reports.
	 */
	@Override
	public void callStatsUpdated(LinphoneCore lc, LinphoneCall call, LinphoneCallStats stats) {
		this.stats = stats;
	}

	@Override
	public void callEncryptionChanged(LinphoneCore lc, LinphoneCall call, boolean encrypted, String authenticationToken) {
		
	}

	/**
	 * Sets isRegistered, then picks a listener code from case-sensitive substrings of the core's
	 * message. Text that matches none of the checks sends nothing.
	 */
	@Override
	public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState cstate, String smessage) {
		if (cstate == LinphoneCore.RegistrationState.RegistrationOk || cstate == LinphoneCore.RegistrationState.RegistrationFailed)
			isRegistered = cstate == LinphoneCore.RegistrationState.RegistrationOk;
		if (smessage.contains("sucessful")) {
			switchState(Constants.REG_SUCCESS, "");
			// Latency runs from the progress message that set regStart, or from SipRegister when
			// no progress message came in between.
			regLatency = (int)(System.currentTimeMillis() - regStart);
		} else if (smessage.contains("progress")) {
			switchState(Constants.REG_PROGRESS, "");
			regStart = System.currentTimeMillis();
		} else if (smessage.contains("Bad auth")) {
			switchState(Constants.REG_FAILED, mContext.getResources().getString(R.string.msg_reg_authorization_failure));
		} else if (smessage.contains("timeout")) {
			switchState(Constants.REG_FAILED, rs.getString(R.string.msg_reg_timeout));
		} else if (smessage.contains("network down")) {
			switchState(Constants.REG_FAILED, rs.getString(R.string.msg_network_down));
		} else if (smessage.contains("Refresh")) {
			switchState(Constants.REG_PROGRESS, "");
		} else if (smessage.contains("Not found")) {
			switchState(Constants.REG_FAILED, rs.getString(R.string.msg_reg_notfound));
		}
	}

	@Override
	public void newSubscriptionRequest(LinphoneCore lc, LinphoneFriend lf, String url) {

	}

	@Override
	public void notifyPresenceReceived(LinphoneCore lc, LinphoneFriend lf) {

	}

	@Override
	public void textReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneAddress from, String message) {

	}

	@Override
	public void messageReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message) {

	}

	@Override
	public void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf) {

	}
	
	/**
	 * Receives the echo calibration result and its measured delay in milliseconds.
	 */
	public static interface EcCalibrationListener {
		public void onEcCalibrationStatus(LinphoneCore.EcCalibratorStatus status, int delayMs);
	}
	
	/**
	 * The data object is whatever was passed to startEchoCalibration; both startEcCalibration
	 * methods pass an EcCalibrationListener, and this cast depends on that.
	 */
	@Override
	public void ecCalibrationStatus(LinphoneCore lc, LinphoneCore.EcCalibratorStatus status, int delayMs, Object data) {
		EcCalibrationListener listener = (EcCalibrationListener) data;
		listener.onEcCalibrationStatus(status, delayMs);
	}

	@Override
	public void notifyReceived(LinphoneCore lc, LinphoneCall call, LinphoneAddress from, byte[] event) {

	}

	@Override
	public void show(LinphoneCore lc) {

	}
	
	/**
	 * Status, message and warning texts from the core are only logged at warn level.
	 */
	@Override
    public void displayStatus(LinphoneCore lc, String message) {
		android.util.Log.w("DBG", message);
	}

	@Override
    public void displayMessage(LinphoneCore lc, String message) {
		android.util.Log.w("DBG", message);
	}

	@Override
	public void displayWarning(LinphoneCore lc, String message) {
		android.util.Log.w("DBG", message);
	}

	
    /**
     * Returns null until createAndStart or the constructor has set the instance.
     */
    public static final sipHandler getInstance() {
        return instance;
    }

    /**
     * getInstance is null before any handler exists, so calling this first throws
     * NullPointerException.
     */
    public static LinphoneCore getLc() {
        return getInstance().mLc;
    }
    
    /**
     * The tone goes to the singleton's core, not to this handler's core.
     */
    public static void sendDtmf(char string) {
		getInstance().mLc.sendDtmf(string);
		
	}

	public static void makecall(CharSequence text) {
    	_make_call(text.toString());
	}
    
    /**
     * Hold and resume do nothing while there is no current call.
     */
    public void holdCall() {
    	if (currCall != null) {
    		mLc.pauseCall(currCall);
    	}
    }
    
    public void resumeCall() {
    	if (currCall != null) {
    		mLc.resumeCall(currCall);
    	}
    }

    public void endCall() {
		call_hangup();
	}

	/**
	 * Answers currCall with the core's default call parameters; a LinphoneCoreException is only
	 * printed.
	 */
	public void call_answer() {
		// The parameters come from the singleton's core through getLc.
		LinphoneCallParams params = sipHandler.getLc().createDefaultCallParameters();
		
		try {
			mLc.acceptCallWithParams(currCall, params);
		} catch (LinphoneCoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Terminates the current call like call_hangup but leaves TXPhone.started as it is.
	 */
	public void call_refuse() {
		mLc.terminateCall(currCall);
	}

	/**
	 * -1 until ChangeNet runs; 0 selects the profile that refreshCodecs logs as wifi, and any
	 * other value selects the low-bandwidth profile.
	 */
	private int net = -1;
	/**
	 * Records the network type, then reapplies the matching codec profile and refreshes
	 * registration; refreshCodecs repeats the same profiles without the registration refresh.
	 */
	public void ChangeNet(int netType) {
		net = netType;
        PayloadType pts[] = mLc.getAudioCodecs();
                // net 0 uses the wifi codec preferences, turns on AMR and AMR-WB, and enables
                // video when videoCapable is set. Any other value keeps only GSM on. Registration is
                // refreshed afterwards in both cases.
                if (netType == 0) {
                        
                	// videoEnabled changes only on video-capable devices; otherwise it keeps its
                	// previous value.
                	if (videoCapable) {
                		videoEnabled = true;
                		enableDisableVideoCodecs(true);
                	}
                lowBandwith = false;

            	// Set audio codecs
        		this.enableDisableCodec("speex", 16000, 1, false);
        		this.enableDisableCodec("speex", 8000, 1, false);
        		this.enableDisableCodec("iLBC", 8000, 1, false);
        		// On network 0, GSM, G722, PCMU and PCMA follow their wifi preferences, each
        		// defaulting to off.
        		this.enableDisableCodec("GSM", 8000, 1, prefs.getBoolean(mContext.getString(R.string.pref_wifi_codec_gsm_key), false));
        		
        		this.enableDisableCodec("G722", 8000, 1, prefs.getBoolean(mContext.getString(R.string.pref_wifi_codec_g722_key), false));
        		this.enableDisableCodec("G729", 8000, 1, false);
        		this.enableDisableCodec("PCMU", 8000, 1, prefs.getBoolean(mContext.getString(R.string.pref_wifi_codec_pcmu_key), false));
        		this.enableDisableCodec("PCMA", 8000, 1, prefs.getBoolean(mContext.getString(R.string.pref_wifi_codec_pcma_key), false));
                
                // AMR and AMR-WB are switched on in the network 0 profile regardless of
                // preferences.
                this.enableDisableCodec("AMR", 8000, 1, true);
                this.enableDisableCodec("AMR-WB", 16000, 1, true);
            	
        		this.enableDisableCodec("SILK", 24000, 1, false);
        		this.enableDisableCodec("SILK", 16000, 1, false);
        		this.enableDisableCodec("SILK", 12000, 1, false);
        		this.enableDisableCodec("SILK", 8000, 1, false);
        		
                } else {
                		if (videoCapable) {
                			videoEnabled = false;
                			enableDisableVideoCodecs(false);
                		}
                	lowBandwith = true;

                	// Set audio codecs
            		this.enableDisableCodec("speex", 16000, 1, false);
            		this.enableDisableCodec("speex", 8000, 1, false);
            		this.enableDisableCodec("iLBC", 8000, 1, false);
            		this.enableDisableCodec("GSM", 8000, 1, true);
            		
            		this.enableDisableCodec("G722", 8000, 1, false);
            		this.enableDisableCodec("G729", 8000, 1, false);
            		this.enableDisableCodec("PCMU", 8000, 1, false);
            		this.enableDisableCodec("PCMA", 8000, 1, false);
            		
            		this.enableDisableCodec("AMR", 8000, 1, false);
            		this.enableDisableCodec("AMR-WB", 16000, 1, false);
                	
            		this.enableDisableCodec("SILK", 24000, 1, false);
            		this.enableDisableCodec("SILK", 16000, 1, false);
            		this.enableDisableCodec("SILK", 12000, 1, false);
            		this.enableDisableCodec("SILK", 8000, 1, false);
                }
                mLc.refreshRegisters();

	}
	
	/**
	 * Looks up the payload by MIME name, clock rate and channel count, for example "AMR-WB",
	 * 16000, 1. A codec the core does not offer is skipped without error, and a failure to enable
	 * is only printed.
	 */
	private void enableDisableCodec(String codec, int rate, int channels, boolean enable) {

        PayloadType pt = mLc.findPayloadType(codec, rate, channels);
        if (pt != null) {
                try {
                        mLc.enablePayloadType(pt, enable);
                } catch (LinphoneCoreException e) {
                        e.printStackTrace();
                }
        }
	}
    /**
     * Reapplies the codec profile for the stored net value, reading preferences again.
     */
    public void refreshCodecs() { 
		Log.e("CODEC", "REFRESHING CODECS");
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // With net still -1 this check fails, so before ChangeNet runs the low-bandwidth branch
        // applies here even though enableDisableVideoCodecs treats -1 like 0.
        if (net == 0) {
               Log.e("CODEC", "WE ARE ON WIFI CONFIGURING..");
            if (videoCapable) {
                    videoEnabled = true;
                    enableDisableVideoCodecs(true);
            }
    		lowBandwith = false;

        	// Set audio codecs
    		this.enableDisableCodec("speex", 16000, 1, false);
    		this.enableDisableCodec("speex", 8000, 1, false);
    		this.enableDisableCodec("iLBC", 8000, 1, false);
    		this.enableDisableCodec("GSM", 8000, 1, prefs.getBoolean(mContext.getString(R.string.pref_wifi_codec_gsm_key), false));
    		
    		this.enableDisableCodec("G722", 8000, 1, prefs.getBoolean(mContext.getString(R.string.pref_wifi_codec_g722_key), false));
    		this.enableDisableCodec("G729", 8000, 1, false);
    		this.enableDisableCodec("PCMU", 8000, 1, prefs.getBoolean(mContext.getString(R.string.pref_wifi_codec_pcmu_key), false));
    		this.enableDisableCodec("PCMA", 8000, 1, prefs.getBoolean(mContext.getString(R.string.pref_wifi_codec_pcma_key), false));
            
            this.enableDisableCodec("AMR", 8000, 1, true);
            this.enableDisableCodec("AMR-WB", 16000, 1, true);
        	
    		this.enableDisableCodec("SILK", 24000, 1, false);
    		this.enableDisableCodec("SILK", 16000, 1, false);
    		this.enableDisableCodec("SILK", 12000, 1, false);
    		this.enableDisableCodec("SILK", 8000, 1, false);
            	
        } else {
                // Disabling video in this branch also switches off every video payload.
                if (videoCapable) {
                	videoEnabled = false;
                        enableDisableVideoCodecs(false);
                }
        	lowBandwith = true;

        	// Set audio codecs
    		this.enableDisableCodec("speex", 16000, 1, false);
    		this.enableDisableCodec("speex", 8000, 1, false);
    		this.enableDisableCodec("iLBC", 8000, 1, false);
    		this.enableDisableCodec("GSM", 8000, 1, true);
    		
    		this.enableDisableCodec("G722", 8000, 1, false);
    		this.enableDisableCodec("G729", 8000, 1, false);
    		this.enableDisableCodec("PCMU", 8000, 1, false);
    		this.enableDisableCodec("PCMA", 8000, 1, false);
    		
    		this.enableDisableCodec("AMR", 8000, 1, false);
    		this.enableDisableCodec("AMR-WB", 16000, 1, false);
        	
    		this.enableDisableCodec("SILK", 24000, 1, false);
    		this.enableDisableCodec("SILK", 16000, 1, false);
    		this.enableDisableCodec("SILK", 12000, 1, false);
    		this.enableDisableCodec("SILK", 8000, 1, false);
        }

	}
	
    /**
     * Re-invites the current call with a copy of its current parameters, turning video on and
     * setting audio bandwidth to 0; without a current call it only logs.
     */
    public void reinviteWithVideo() {
        if (currCall == null) {
                android.util.Log.e("DEBUG", "Trying to reinvite while not in call: doing nothing");
                return;
        }
        LinphoneCallParams params = currCall.getCurrentParamsCopy();
        params.setVideoEnabled(true);
        params.setAudioBandwidth(0);
        mLc.updateCall(currCall, params);
    }

    /**
     * Same re-invite, with video off and audio bandwidth set to 40.
     */
    public void reinviteNoVideo() {
        if (currCall == null) {
                android.util.Log.e("DEBUG", "Trying to reinvite while not in call: doing nothing");
                return;
        }
        LinphoneCallParams params = currCall.getCurrentParamsCopy();
        params.setVideoEnabled(false);
        params.setAudioBandwidth(40);
        mLc.updateCall(currCall, params);
    }


    /**
     * Reloaded by resetAuth and refreshCodecs; read for account, codec and echo settings.
     */
    private SharedPreferences prefs;
    // Bluetooth device listener
    private BluetoothProfile.ServiceListener mProfileListener;
    private BluetoothHeadset mBluetoothHeadset;
    private BluetoothAdapter mBluetoothAdapter;
    public boolean videoEnabled = false;
    
    /**
     * On API 8 and above, fetches the default adapter and stops early when the device has none. A
     * disabled adapter leads to SCO being stopped and audio sent to the earpiece. On API 11 and
     * above with the adapter enabled, it asks for the headset profile proxy, which arrives
     * asynchronously in the listener below.
     */
    @TargetApi(11)
    public void startBluetooth(){
        if (Build.VERSION.SDK_INT >= 8) {

            // Each call replaces the stored adapter, and on API 11 and above also the profile
            // listener.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A device without Bluetooth has no adapter, and nothing to start.
            if (mBluetoothAdapter == null)
            	return;
            // This runs from the constructor as well, when no core exists yet.
            if (!mBluetoothAdapter.isEnabled()) {
            	scoDisconnected();
            	routeAudioToReceiver();
            }
            // Below API 11 no headset proxy is requested, so mBluetoothHeadset stays null there.
            if (Version.sdkAboveOrEqual(11) && mBluetoothAdapter.isEnabled()) {

                mProfileListener = new BluetoothProfile.ServiceListener() {

                    @Override
                    @TargetApi(11)
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                            if (profile == BluetoothProfile.HEADSET) {
                                    // The headset proxy is what isBluetoothAvailable and
                                    // routeToBluetoothIfAvailable query for connected devices.
                                    mBluetoothHeadset = (BluetoothHeadset) proxy;
                                    Log.d("DBG", "Bluetooth headset connected");
                                   
                                    // A headset that binds during a call takes the audio right
                                    // away.
                                    if (currCall != null) {
                                    	routeToBluetoothIfAvailable();
                                    }
                            }
                    }
					
                    @Override
                    @TargetApi(11)
                    public void onServiceDisconnected(int profile) {
                            if (profile == BluetoothProfile.HEADSET) {
                            	
                                    mBluetoothHeadset = null;
                                    Log.d("DBG", "Bluetooth headset disconnected");
                                    // Losing the headset proxy resets the reported speaker mode
                                    // even when no call is active.
                                    speakermode = Constants.SPEAKER_MODE_HEARPIECE;
                                    if (currCall != null) {
                                            // The bluetooth headset disconnected, so it is necessary to route the audio to the earpiece
                                            routeAudioToReceiver();
                                    }
                            }
                    }
                };
                // The result comes back through mProfileListener, not from this call.
                mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.HEADSET);
            }
        }
    }
    
    
    
    
    /**
     * Reports true only on API 11 and above, with the adapter enabled, the headset proxy bound,
     * and at least one device in STATE_CONNECTED. It changes no routing.
     */
    @TargetApi(11)
    public boolean isBluetoothAvailable() {
            boolean connected = false;
            BluetoothAdapter myLocalAdapter = BluetoothAdapter.getDefaultAdapter();
            if (myLocalAdapter == null)
            	return false;
    		// The bonded-device count is only logged; it does not decide the result.
    		Set<BluetoothDevice> pairedDevices = myLocalAdapter.getBondedDevices();
    		Log.e("BLUETOOTH", "CONNECTED DEVICES:"+pairedDevices.size());
            if (Build.VERSION.SDK_INT >= 11) {
                    if (myLocalAdapter.isEnabled() && mBluetoothHeadset != null) {
                            List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
                            for (BluetoothDevice dev : devices) {
                            	if (mBluetoothHeadset.getConnectionState(dev) == BluetoothHeadset.STATE_CONNECTED)
                                    connected = true; 
                            }
                    }
    		}
            return connected;
    }
    /**
     * Written by the Bluetooth state listener and by routeToBluetoothIfAvailable; below API 11 its
     * value becomes the routing result.
     */
    public boolean bluetoothavailable = false;

    /**
     * Loaded by refreshEcho and applied to each call when its streams start running.
     */
    private boolean echoEnabled = false;
    private boolean echoLimiterEnabled = false;
    
    /**
     * Returns false unless the API level is 8 or above, an adapter exists and is enabled, and SCO
     * is available off-call. It starts SCO before checking for a device. On API 11 and above it
     * keeps SCO only when a headset device is connected; otherwise it stops SCO and falls back to
     * the earpiece.
     */
    @TargetApi(11)
    public boolean routeToBluetoothIfAvailable() {
            boolean connected = false;
            if (Build.VERSION.SDK_INT >= 8) {
            		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && am.isBluetoothScoAvailableOffCall()) {
    	            	// SCO is switched on and started before any device check, so the no-device
    	            	// path below has to stop it again.
    	            	am.setBluetoothScoOn(true);
    	            	am.startBluetoothSco();
    	            	
    	            	// Because this is set true here, the branch below API 11 always returns
    	            	// true.
    	            	bluetoothavailable = true;
    	            	speakermode = Constants.SPEAKER_MODE_BLUETOOTH;
    	            	
                            // Starting from false, any headset device that reports STATE_CONNECTED
                            // makes connected true.
                            if (Version.sdkAboveOrEqual(11)) {
                                connected = false;
                                if (mBluetoothHeadset != null) {
                                    List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
                                    for (BluetoothDevice dev : devices) {
                                    	if (mBluetoothHeadset.getConnectionState(dev) == BluetoothHeadset.STATE_CONNECTED)
                                            connected = true; 
                                    }
                                }
                                // scoDisconnected also puts the audio mode back to MODE_NORMAL.
                                if (!connected ) {
                                    Log.d("DEBUG", "No bluetooth device available");
                                    scoDisconnected();
                                    speakermode = Constants.SPEAKER_MODE_HEARPIECE;
                                    bluetoothavailable = false;
                                    
                                } else {
                            		speakermode = Constants.SPEAKER_MODE_BLUETOOTH;
                                    Log.d("DEBUG", "We have a device connected");
                                    bluetoothavailable = true;
                                }
                            } else {
                                // bluetoothavailable was set true just above, so this path reports
                                // success without checking for a device.
                                connected = bluetoothavailable;
                            }
                    }
            }
            return connected;
    }
    
    /**
     * Switches to in-call mode and then tries Bluetooth routing; the routing result is ignored.
     */
    public void scoConnected() {
    	if (am != null) {
	    	// am is assigned in the constructor before the Bluetooth listener is registered, so
	    	// this guard only matters for calls made earlier than that.
	    	am.setMode(AudioManager.MODE_IN_CALL);
	    	if (Build.VERSION.SDK_INT > 7)
	    		routeToBluetoothIfAvailable();
    	}
    }
    
    @SuppressLint("NewApi")
	public void scoDisconnected() {
    	if (am != null) {
    		am.setMode(AudioManager.MODE_NORMAL);
    		if (Build.VERSION.SDK_INT > 7) {
    			am.stopBluetoothSco();
    			am.setBluetoothScoOn(false);
    		}
    	}
    }
    
    /**
     * Speaker on enables the core speaker and stops SCO. Speaker off reads the
     * route_audio_to_bluetooth_if_available resource: when it is false, the core speaker and SCO
     * are turned off; when it is true, nothing changes but the log. Listeners are then told
     * SPEAKER, BLUETOOTH or EARPIECE to match.
     */
    private void routeAudioToSpeakerHelper(boolean speakerOn) {
		boolean routeToBluetooth = false;
		if (!speakerOn) {
			// When this resource is true, the route is only reported as BLUETOOTH; SCO is not
			// started here.
			routeToBluetooth = mContext.getResources().getBoolean(R.bool.route_audio_to_bluetooth_if_available);
			if (!routeToBluetooth) {
    			mLc.enableSpeaker(false);
    			scoDisconnected();
			} else {
				Log.d("DEBUG", "Routing audio to bluetooth headset");
			}
		} else {
			mLc.enableSpeaker(true);
			scoDisconnected();
		}
		
		
		// Listeners are collected into a new list first, so one that removes itself during the
		// callback does not disturb the loop.
		for (LinphoneSimpleListener.LinphoneOnAudioChangedListener listener : getSimpleListeners(LinphoneSimpleListener.LinphoneOnAudioChangedListener.class)) {
			listener.onAudioStateChanged(speakerOn
					? LinphoneSimpleListener.LinphoneOnAudioChangedListener.AudioState.SPEAKER
					: routeToBluetooth
					? LinphoneSimpleListener.LinphoneOnAudioChangedListener.AudioState.BLUETOOTH
					: LinphoneSimpleListener.LinphoneOnAudioChangedListener.AudioState.EARPIECE);
		}
	}
    
    /**
     * Sends call audio to the speaker and stops SCO.
     */
    public void routeAudioToSpeaker() {
		routeAudioToSpeakerHelper(true);
	}
	
    /**
     * Sets both the Android speakerphone and the core speaker. Turning the speaker off then tries
     * Bluetooth and ignores whether that works.
     */
    public void forceAudioToSpeaker(boolean enable) {
    	am.setSpeakerphoneOn(enable);
    	mLc.enableSpeaker(enable);
    	// Turning the speaker on does not stop SCO.
    	if (!enable)
    		routeToBluetoothIfAvailable();
    }
	
	/**
	 * Routes to the earpiece, or only reports Bluetooth when the resource flag says so.
	 */
	public void routeAudioToReceiver() {
		routeAudioToSpeakerHelper(false);
	}
	
	/**
	 * Returns a new list of the registered listeners that implement the requested type, in
	 * registration order.
	 */
	private <T> List<T> getSimpleListeners(Class<T> clazz) {
		List<T> list = new ArrayList<T>();
		for (LinphoneSimpleListener l : simpleListeners) {
			// The unchecked cast below cannot fail because isInstance has just confirmed the type.
			if (clazz.isInstance(l)) {
				list.add((T)l);
			}
		}
		return list;
	}
	
	/**
	 * Static, so registration is shared by all handlers; a listener already present by equals is
	 * not added again.
	 */
	public static void addListener(LinphoneSimpleListener listener) {
		if (!simpleListeners.contains(listener)) {
			simpleListeners.add(listener);
		}
	}
	
	/**
	 * Removing a listener that is not registered changes nothing.
	 */
	public static void removeListener(LinphoneSimpleListener listener) {
		simpleListeners.remove(listener);
	}
	
	/**
	 * 1 once the current call reaches Connected, and 0 otherwise; reset at CallEnd.
	 */
	private int callAnswered = 0;
	
	// SPEAKER_MODE_HEARPIECE or SPEAKER_MODE_BLUETOOTH
	private int speakermode = Constants.SPEAKER_MODE_HEARPIECE;
    
    /**
     * call_pause and call_resume pass through to holdCall and resumeCall.
     */
    public void call_pause() {
    	holdCall();
    }
    
    public void call_resume() {
    	resumeCall();
    }
    
    /**
     * Raises voice-call volume to maximum, starts echo calibration with a listener that ignores
     * the result, and restores the saved volume once startEchoCalibration returns. A
     * LinphoneCoreException is only printed.
     */
    public void startEcCalibration() {
		int savedVolume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
        
        try {
			// The anonymous listener travels as the calibration data, and ecCalibrationStatus
			// casts it back.
			mLc.startEchoCalibration(new EcCalibrationListener() {
				
				@Override
				public void onEcCalibrationStatus(LinphoneCore.EcCalibratorStatus status, int delayMs) {
					
				}
			});
		} catch (LinphoneCoreException e) {
			e.printStackTrace();
		}
		// Restoring happens right after the start call, not when the calibration result arrives.
		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedVolume, 0);
    }
	
	/**
	 * Turns the camera on for the core's current call, then re-invites currCall with video.
	 */
	public void addVideo() {
		LinphoneCall call = mLc.getCurrentCall();
		enableCamera(call, true);
		reinviteWithVideo();
	}
	
	public void delVideo() {
		LinphoneCall call = mLc.getCurrentCall();
		enableCamera(call, false);
		reinviteNoVideo();
	}
	
	/**
	 * Flips the camera of the core's current call and returns the new setting; outside a call it
	 * changes nothing and returns false.
	 */
	public boolean toggleEnableCamera() {
        boolean newValue = false;
        if (mLc.isIncall()) {
        	
                newValue = !mLc.getCurrentCall().cameraEnabled();
                enableCamera(mLc.getCurrentCall(), newValue);
        }
        return newValue;
	}
	
	/**
	 * A null call is ignored.
	 */
	public void enableCamera(LinphoneCall call, boolean enable) {
        if (call != null) {
            call.enableCamera(enable);
        }
	}
	
	public void transferTo(String dialText) {
		String lToAdress = "sip:" + dialText +"@"+sipAddress+":"+sipPort;
		mLc.transferCall(currCall, lToAdress);
	}
	
	/**
	 * Returns SPEAKER_MODE_HEARPIECE or SPEAKER_MODE_BLUETOOTH, as set by the routing methods.
	 */
	public int getSpeakerMode() {
		return this.speakermode;
	}

    /**
     * The factory config is copied on every run, overwriting any existing one, while the root CA
     * is copied only when copyIfNotExist finds no file.
     */
    private void copyAssetsFromPackage() throws IOException {
        // Only the file name is passed on, because openFileOutput takes a bare name inside the
        // app's files directory.
        copyFromPackage(R.raw.factory,new File(mLinphoneInitialConfigFile).getName());
        copyIfNotExist(R.raw.rootca, new File(mLinphoneRootCaFile).getName());
    }

    /**
     * Copies the resource only when a File built from the target name does not exist.
     */
    private void copyIfNotExist(int ressourceId,String target) throws IOException {
        File lFileToCopy = new File(target);
        if (!lFileToCopy.exists()) {
        	copyFromPackage(ressourceId,lFileToCopy.getName());
        }
    }
    /**
     * MODE_PRIVATE opens a private file and overwrites any existing content. The data is copied in
     * 8048-byte chunks until read returns -1.
     */
    private void copyFromPackage(int ressourceId,String target) throws IOException {
    	// openFileOutput creates the file if needed, so copying works on first install.
    	FileOutputStream lOutputStream = mContext.openFileOutput(target, Context.MODE_PRIVATE);
        InputStream lInputStream = mContext.getResources().openRawResource(ressourceId);
        int readByte;
        // With an 8048-byte buffer, a 20000-byte resource is written in chunks of 8048, 8048 and
        // 3904 bytes.
        byte[] buff = new byte[8048];
        while ((readByte = lInputStream.read(buff)) != -1) {
        	lOutputStream.write(buff,0,readByte);
        }
        lOutputStream.flush();
        lOutputStream.close();
        lInputStream.close();
    }
    
    /**
     * Same volume handling as the other overload, but the caller supplies the listener that
     * receives the result, and LinphoneCoreException propagates to the caller.
     */
    public void startEcCalibration(EcCalibrationListener l)
			throws LinphoneCoreException {
		int savedVolume = am
				.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
				am
						.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);

		mLc.startEchoCalibration(l);
		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
				savedVolume, 0);
	}
    
    /**
     * Below API 15 it computes a software gain for the core. At API 15 and above it moves the
     * voice-call stream one step, lowering for a negative i and raising for any other value,
     * including 0.
     */
    public void adjustVolume(int i) {
            // Below API 15, i is a step offset added to the current voice-call volume.
            if (Build.VERSION.SDK_INT < 15) {
                    int oldVolume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                    int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

                        // The sum is clamped to 0 through the maximum, and (next - max) * 4 goes
                        // to the core. With max 5, old 3 and i = 1: next is 4 and the core gets
                        // -4; at the maximum it gets 0.
                        int nextVolume = oldVolume + i;
                        if (nextVolume > maxVolume) {
                            nextVolume = maxVolume;
                        }
                        if (nextVolume < 0) {
                            nextVolume = 0;
                        }

                        // Register a new software volume level to the Core
                        mLc.adjustSoftwareVolume((nextVolume - maxVolume) * 4);
                    } else {
                    // Only the sign of i matters here; its size is ignored.
                    am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, (i<0) ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE, 0);
            }
    }
    
    /**
     * Reads the echo cancellation and echo limiter preferences, both default off, and applies them
     * as core defaults. callState applies the same flags to each call once its streams run.
     */
    public void refreshEcho() {
    	echoEnabled = prefs.getBoolean(mContext.getString(R.string.pref_echo_key), false);
    	echoLimiterEnabled = prefs.getBoolean(mContext.getString(R.string.pref_echolimiter_key), false);
    	// Requires the core, so this can only run after startTXlib has created mLc, as it does
    	// through startCodecs.
    	mLc.enableEchoCancellation(echoEnabled);
        mLc.enableEchoLimiter(echoLimiterEnabled);
    }
}
