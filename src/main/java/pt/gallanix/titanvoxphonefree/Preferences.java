/*
 * Builds the settings screen in code on top of a layout loaded from XML: account fields, audio and
 * video codec check boxes, and echo options, each persisted to SharedPreferences under a key taken
 * from string resources. Three change listeners route edits. Account fields set the static
 * prefChanged flag and show the new value as summary, while codec and echo toggles each schedule a
 * refresh on sipHandler.getInstance() one second later. Leaving the screen finishes the activity,
 * and onDestroy then posts one resetAuth if an account field changed.
 */
package pt.gallanix.titanvoxphonefree;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.util.Log;

public class Preferences extends PreferenceActivity {

	/**
	 * Both fields are static and outlive the activity instance. onDestroy sets prefChanged back to
	 * false once it has posted the resetAuth.
	 */
	private static SharedPreferences prefs;
	private static boolean prefChanged=false;
	/**
	 * Created in onCreate on the UI thread; the listeners and onDestroy post their delayed calls
	 * through it.
	 */
	private Handler mHandler;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) { 
    	super.onCreate(savedInstanceState); 
	    addPreferencesFromResource(R.xml.preferences); 
	    
	    PreferenceScreen screen = this.getPreferenceScreen();
	    prefs = this.getPreferenceManager().getSharedPreferences();
	    mHandler=new Handler();	    
	    
	    // ****************************************************
	    // ****** Settings Options
	    // ****************************************************
	
	    EditTextPreference displayname = new EditTextPreference(this);
	    displayname.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	    displayname.setTitle(this.getString(R.string.pref_displayname));
	    displayname.setPersistent(true);
	    // The key from the string resource links this field to its stored value; changing the key
	    // means the previously saved value is no longer read.
	    displayname.setKey(this.getString(R.string.pref_displayname_key));
	    displayname.setOnPreferenceChangeListener(preferenceChangedListener);
	    
	    EditTextPreference extension = new EditTextPreference(this);
	    extension.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	    extension.setTitle(this.getString(R.string.pref_extension));
	    extension.setPersistent(true);
	    extension.setKey(this.getString(R.string.pref_extension_key));
	    extension.setOnPreferenceChangeListener(preferenceChangedListener);
	    
	    EditTextPreference password = new EditTextPreference(this);
	    password.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    password.setTitle(this.getString(R.string.pref_password));
	    password.setPersistent(true);
	    password.setKey(this.getString(R.string.pref_password_key));
	    
	    EditTextPreference address = new EditTextPreference(this);
	    address.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	    address.setTitle(this.getString(R.string.pref_address));
	    address.setPersistent(true);
	    address. setKey(this.getString(R.string.pref_address_key));
	    address.setOnPreferenceChangeListener(preferenceChangedListener);
	    
	    EditTextPreference port = new EditTextPreference(this);
	    // Only the keyboard is numeric; EditTextPreference still persists the port as a string.
	    port.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
	    port.setTitle(this.getString(R.string.pref_port));
	    port.setPersistent(true);
	    port. setKey(this.getString(R.string.pref_port_key));
	    port.setOnPreferenceChangeListener(preferenceChangedListener);
	    
	    // ****************************************************
	    // ****** Preference Categories
	    // ****************************************************
	    
	    PreferenceCategory category = new PreferenceCategory(this);
	    category.setTitle(this.getString(R.string.pref_settings));
	    // Each category joins the screen here, before any child is added to it, so it is already
	    // in the screen's hierarchy when its children are attached further down.
	    screen.addPreference(category);
	    

	    PreferenceCategory audio_codecs_wifi = new PreferenceCategory(this);
	    audio_codecs_wifi.setTitle(this.getString(R.string.pref_audio_codecs_wifi));
	    screen.addPreference(audio_codecs_wifi);

	    PreferenceCategory video_codecs_wifi = new PreferenceCategory(this);
	    video_codecs_wifi.setTitle(this.getString(R.string.pref_video_codecs_wifi));
	    screen.addPreference(video_codecs_wifi);
	    
	    PreferenceCategory advanced = new PreferenceCategory(this);
	    advanced.setTitle("Advanced");
	    screen.addPreference(advanced);
	    
	    // ****************************************************
	    // ****** Advanced Options (Echo Cancelation)
	    // ****************************************************
	    
		CheckBoxPreference echo_canceller = new CheckBoxPreference(this);
		// Both echo check boxes share echoChangedListener, so toggling either schedules
		// refreshEcho rather than setting prefChanged.
		echo_canceller.setTitle(R.string.pref_echo);
		echo_canceller.setPersistent(true);
		echo_canceller.setKey(this.getString(R.string.pref_echo_key));
		echo_canceller.setOnPreferenceChangeListener(echoChangedListener);

		// ****************************************************
		// ****** Echo Limiter Options
		// ****************************************************
		
		CheckBoxPreference echo_limiter = new CheckBoxPreference(this);
		echo_limiter.setTitle(R.string.pref_echo_limiter);
		echo_limiter.setPersistent(true);
		echo_limiter.setKey(this.getString(R.string.pref_echolimiter_key));
		echo_limiter.setOnPreferenceChangeListener(echoChangedListener);
			
		advanced.addPreference(echo_canceller);
		advanced.addPreference(echo_limiter);
		
		// ****************************************************
		// ****** Audio Codecs Constructor
		// ****************************************************
		
		// WIFI Codecs
		CheckBoxPreference ulaw_wifi = new CheckBoxPreference(this);
		// Every codec check box, audio and video, shares codecChangedListener, and none of them
		// sets prefChanged.
		ulaw_wifi.setTitle(this.getString(R.string.codec_ulaw));
		ulaw_wifi.setPersistent(true);
		ulaw_wifi.setKey(this.getString(R.string.pref_wifi_codec_pcmu_key));
		ulaw_wifi.setOnPreferenceChangeListener(codecChangedListener);

		CheckBoxPreference alaw_wifi = new CheckBoxPreference(this);
		alaw_wifi.setTitle(this.getString(R.string.codec_alaw));
		alaw_wifi.setPersistent(true);
		alaw_wifi.setKey(this.getString(R.string.pref_wifi_codec_pcma_key));
		alaw_wifi.setOnPreferenceChangeListener(codecChangedListener);
			
		CheckBoxPreference gsm_wifi = new CheckBoxPreference(this);
		gsm_wifi.setTitle(this.getString(R.string.codec_gsm));
		gsm_wifi.setPersistent(true);
		gsm_wifi.setKey(this.getString(R.string.pref_wifi_codec_gsm_key));
		gsm_wifi.setOnPreferenceChangeListener(codecChangedListener);
		
		CheckBoxPreference g722_wifi = new CheckBoxPreference(this);
		g722_wifi.setTitle(this.getString(R.string.codec_g722));
		g722_wifi.setPersistent(true);
		g722_wifi.setKey(this.getString(R.string.pref_wifi_codec_g722_key));
		g722_wifi.setOnPreferenceChangeListener(codecChangedListener);
		
		// ****************************************************
		// ****** Video Codecs Constructor
		// ****************************************************
			
		// WIFI Codecs
		CheckBoxPreference h264_wifi = new CheckBoxPreference(this);
		h264_wifi.setTitle(this.getString(R.string.codec_h264));
		h264_wifi.setPersistent(true);
		h264_wifi.setKey(this.getString(R.string.pref_wifi_codec_h264_key));
		h264_wifi.setOnPreferenceChangeListener(codecChangedListener);

		CheckBoxPreference vp8_wifi = new CheckBoxPreference(this);
		vp8_wifi.setTitle(this.getString(R.string.codec_vp8));
		vp8_wifi.setPersistent(true);
		vp8_wifi.setKey(this.getString(R.string.pref_wifi_codec_vp8_key));
		vp8_wifi.setOnPreferenceChangeListener(codecChangedListener);

		CheckBoxPreference mpeg4_wifi = new CheckBoxPreference(this);
		mpeg4_wifi.setTitle(this.getString(R.string.codec_mpeg4));
		mpeg4_wifi.setPersistent(true);
		mpeg4_wifi.setKey(this.getString(R.string.pref_wifi_codec_mpeg4_key));
		mpeg4_wifi.setOnPreferenceChangeListener(codecChangedListener);
			
		// ****************************************************
		// ****** Settings Category Addition
		// ****************************************************
		
		category.addPreference(displayname);
		category.addPreference(extension);
		category.addPreference(password);
		category.addPreference(address);
		category.addPreference(port);

		// ****************************************************
		// ****** Audio Codecs Settings Insertion
		// ****************************************************
		
		// WIFI Codecs
		audio_codecs_wifi.addPreference(g722_wifi);
		// Display order follows insertion order, so G.722, added just above, is listed first even
		// though it is built last.
		audio_codecs_wifi.addPreference(ulaw_wifi);
		audio_codecs_wifi.addPreference(alaw_wifi);
		audio_codecs_wifi.addPreference(gsm_wifi);
		

		// ****************************************************
		// ****** Video Codecs Settings Insertion
		// ****************************************************

		// WIFI Codecs
		video_codecs_wifi.addItemFromInflater(vp8_wifi);
		// VP8 was added just above; the video boxes go in through addItemFromInflater rather than
		// addPreference, in the order VP8, H.264, MPEG-4.
		video_codecs_wifi.addItemFromInflater(h264_wifi);
		video_codecs_wifi.addItemFromInflater(mpeg4_wifi);

		// Summaries start as the stored text, and preferenceChangedListener keeps them current
		// afterwards; a field never saved has null text and so shows no summary.
		displayname.setSummary(displayname.getText());
		extension.setSummary(extension.getText());
		address.setSummary(address.getText());
		port.setSummary(port.getText());
    	}
	
	Preference.OnPreferenceChangeListener preferenceChangedListener = new Preference.OnPreferenceChangeListener() {
	    public boolean onPreferenceChange(Preference preference, Object newValue) {
	    	// Only the listener on display name, extension, address and port sets this flag.
	    	prefChanged=true; 
	    	// Returning true lets the preference persist newValue, which the summary then shows,
	    	// e.g. port 5060 shows 5060.
	    	preference.setSummary(newValue.toString());
	        return true;
	    }
	};
	
	Preference.OnPreferenceChangeListener codecChangedListener = new Preference.OnPreferenceChangeListener() {
		// onPreferenceChange runs before the new value is persisted. Posting with a one-second
		// delay means refreshCodecs runs after this method has returned true and the check box has
		// saved its value.
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			Log.e("CODEC", "CHANGING VIDEO CODECS");
			mHandler.postDelayed(new Runnable() {
				public void run() {
					sipHandler.getInstance().refreshCodecs();
				}
			}, 1000);
			return true;
		}
	};
	
	/**
	 * Same delayed pattern as the codec listener, ending in refreshEcho.
	 */
	Preference.OnPreferenceChangeListener echoChangedListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			Log.e("CODEC", "CHANGING ECHO Settings");
			mHandler.postDelayed(new Runnable() {
				public void run() {
					sipHandler.getInstance().refreshEcho();
				}
			}, 1000);
			return true;
		}
	};
	
	@Override
    public void onPause(){
		Log.e("PREF", "ACTIVITY PAUSED");
		super.onPause();
		finish();
    }	
	
	@Override
    public void onDestroy(){
		Log.e("PREF", "ACTIVITY DESTROYED");
		// mHandler posts to the main looper, so resetAuth still runs one second later even though
		// this activity is being destroyed.
		if ( prefChanged ){
			 mHandler.postDelayed(new Runnable() {
				    public void run() {
				    	sipHandler.getInstance().resetAuth();
				    }
				}, 1000);
			 prefChanged=false;
		}
		super.onDestroy();
	
	}
	
}
