/*
 * Runs the in-call screen of a SIP phone. It shows the caller, a running duration, and buttons for
 * pause, hang-up, transfer, DTMF tones, audio route and video. onCreate reads the current call
 * from sipHandler and looks up the caller's contact name and photo. For an incoming call that is
 * not yet started, it shows an answer dialog driven by a drag slider. A background thread posts
 * the timer runnable to the main-thread handler once a second while sipHandler has a current call.
 * A local broadcast on "callstatus" either closes the screen or marks the call answered. The
 * static started, initiated and videoState flags outlive a single activity instance.
 */
package pt.gallanix.titanvoxphonefree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.linphone.compatibility.Compatibility;
import org.linphone.core.LinphoneCore;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;

public class TXCall extends Activity {
  private ImageButton pause;
  private ImageButton hangup;
  private TextView timerDisplay;
  private TextView dialField;
  private ImageButton dtmfAction;
  private ImageButton transferAction;
  private ImageButton speakerAction;
  private ImageButton videoAction;
  private TextView callName;
  private TextView callNumber;
  private String dialText = "";
  /**
   * Each startCounting call creates a new thread here, and this static field keeps only the latest
   * one; the thread ends by itself once sipHandler.getInstance().currCall is null.
   */
  private static Thread counting;
  /**
   * Static flag set once the call is answered or already in progress; it gates the pause button
   * and keeps a recreated activity from showing the answer dialog again.
   */
  static boolean started = false;
  private PowerManager powerManager;
  private PowerManager.WakeLock wakeLock;
  /**
   * Application context saved in onCreate and used for system services, so those lookups do not
   * hold the activity.
   */
  private static Context mContext;
  private Dialog answerDialog;
  private KeyguardManager.KeyguardLock key_guard_lock;
  private ImageView sliderIcon;
  private ImageView answerIcon;
  private ImageView refuseIcon;
  public static Vibrator v;
  public static AudioManager ah;
  private static String userName;
  private static String userNum;
  private static String userDisplay;
  private Uri photo;
  /**
   * Runnables posted here run on the thread that created the handler, the main thread; the timer
   * and every DTMF send go through it, so they can touch views or run after the click returns.
   */
  public Handler mHandler = new Handler();
  /**
   * Holds the call duration in milliseconds despite its name, written by timer; it stays 0 until
   * the first tick, and the broadcast receiver checks for 0 to decide whether to start counting.
   */
  private int seconds = 0;
  private SimpleDateFormat formatter = new SimpleDateFormat("mm:ss", Locale.getDefault());
  /**
   * Static marker, true from onCreate until onDestroy of an instance.
   */
  static boolean initiated = false;
  public static Intent mIntent;
  public static SharedPreferences prefs;
  /**
   * Combined with PowerManager.ACQUIRE_CAUSES_WAKEUP as the flag value of the wake lock created in
   * onCreate.
   */
  int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32;
  private boolean paused = false;
  private float costmin = 0.03f;
  /**
   * Local copy of the audio route; onCreate overwrites it from sipHandler and speakerToggle
   * advances it.
   */
  private int speakerMode = Constants.SPEAKER_MODE_HEARPIECE;
  public static int mode = -1;
  private Typeface coolFont;
  private ImageView usrimg;
  /**
   * Screen width in pixels; the answer slider measures its drag offset from half of this width.
   */
  private int devWidth;
  /**
   * Static, so it survives a recreated activity; true between startVideo and stopVideo, and
   * onPause, onResume, hangupCall and the receiver all consult it.
   */
  private static boolean videoState = false;
  private SurfaceView mVideoView;
  private SurfaceView mCaptureView;
  private AndroidVideoWindowImpl androidVideoWindowImpl;

  private int oldOrientation;

  /**
   * Does nothing when the core has no current call, so a tick posted after the call ends leaves
   * the last shown time in place.
   */
  private Runnable timer = new Runnable() {
    public void run() {

      if (sipHandler.getLc().getCurrentCall() != null) {
        // getDuration is in seconds. It is turned into milliseconds so the "mm:ss" formatter can
        // treat it as a time: 75 s becomes 75000 ms and shows "01:15". Minutes wrap after 59:59,
        // so 3600 s shows "00:00". onCreate sets the formatter to UTC, so no zone offset is
        // added.
        seconds = sipHandler.getLc().getCurrentCall().getDuration() * 1000;
        timerDisplay.setText(formatter.format(seconds));

      }
    }
  };

  @Override
  protected void onPause() {
    // we remove the video window (needed to manage correctly various activity lifecycle)
    if (androidVideoWindowImpl != null) {
      // The window is detached from the core under a lock on the window object, and onResume
      // re-attaches it under the same lock.
      synchronized (androidVideoWindowImpl) {
        sipHandler.getLc().setVideoWindow(null);
      }
    }
    // The GL view is paused only while video is on, which mirrors the resume step in onResume.
    if ((mVideoView != null) && (videoState == true)) {

      ((GLSurfaceView) mVideoView).onPause();
    }
    super.onPause();
  }

  @SuppressLint("NewApi")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without UTC the formatter would add the device's zone offset to the duration, and timer's
    // mm:ss display would show it.
    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    oldOrientation = getRequestedOrientation();
    // Reading the mode from sipHandler keeps the button and speakerToggle in step with the route
    // already in use, for example after the activity is recreated.
    speakerMode = sipHandler.getInstance().getSpeakerMode();



    // Unregistered in onDestroy; a "callend" message closes the screen, and any other message is
    // treated as the call being answered.
    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
        new IntentFilter("callstatus"));
    coolFont = Typeface.createFromAsset(getAssets(), "fonts/nanosecond.ttf");
    // The rotation value times 90 gives degrees for the core; a value of 3 becomes 270.
    int rotation =
        Compatibility.getRotation(getWindowManager().getDefaultDisplay()) * 90;
    sipHandler.getLc().setDeviceRotation(rotation);

    initiated = true;

    mContext = getApplicationContext();


    Display mDisplay = getWindowManager().getDefaultDisplay();
    devWidth = mDisplay.getWidth();
    powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

    mHandler = new Handler();
    setContentView(R.layout.call_layout);
    // initVideo finds its surfaces by id, so it must run after setContentView.
    initVideo();

    usrimg = (ImageView) findViewById(R.id.userimg);
    timerDisplay = (TextView) findViewById(R.id.timer);
    timerDisplay.setTypeface(coolFont);
    mIntent = getIntent();
    callNumber = (TextView) findViewById(R.id.callNumber);
    callNumber.setTypeface(coolFont);
    callName = (TextView) findViewById(R.id.callName);
    callName.setTypeface(coolFont);
    // Without a current call this block is skipped, and the static userName, userNum and
    // userDisplay keep whatever an earlier instance stored.
    if (sipHandler.getLc().getCurrentCall() != null) {
      // Besides returning the name, getContactName stores the contact's photo URI in photo as a side
      // effect. This lookup must stay ahead of the photo check below, or no picture is shown.
      userName =
          this.getContactName(sipHandler.getLc().getCurrentCall()
              .getRemoteAddress().getUserName());

      userDisplay =
          sipHandler.getLc().getCurrentCall().getRemoteAddress().getDisplayName();
      userNum = sipHandler.getLc().getCurrentCall().getRemoteAddress().getUserName();
      callNumber.setText(userNum);
      String foundContact = getContactName(userNum);
      // Name priority is the contact name, then the SIP display name, then the localized
      // unknown-caller string.
      if (foundContact != "" && foundContact != null) {
        callName.setText(foundContact);

      } else if ((userDisplay != null) && (userDisplay.length() > 0)) {
        callName.setText(userDisplay);
      } else {
        callName.setText(getString(R.string.caller_unknown));
      }

    }
    if (photo != null) {
      usrimg.setImageURI(photo);
    }

    // Held for the whole life of the activity and released in onDestroy.
    wakeLock =
        powerManager.newWakeLock(
            PROXIMITY_SCREEN_OFF_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Example Phone");
    wakeLock.acquire();
    // The dialog appears only when the launching intent has "incoming" set to true and no call has
    // started yet.
    if (mIntent.getBooleanExtra("incoming", false) && (started == false)) {

      /* Unlock the Keyguard */
      KeyguardManager key_guard_manager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
      key_guard_lock = key_guard_manager
          .newKeyguardLock(getLocalClassName());
      // Disabling the keyguard lets the answer dialog be used without unlocking the device first.
      // onDestroy enables it again.
      key_guard_lock.disableKeyguard();

      answerDialog = new Dialog(TXCall.this);
      answerDialog.setTitle("Incoming Call");
      answerDialog.setContentView(R.layout.answer);
      answerDialog.show();
      ImageView photoIcon = (ImageView) answerDialog.findViewById(R.id.callerphoto);
      sliderIcon = (ImageView) answerDialog.findViewById(R.id.slider);
      answerIcon = (ImageView) answerDialog.findViewById(R.id.answericon);
      // View.setAlpha(float) exists from API 11 and takes 0 to 1; older devices use
      // ImageView.setAlpha(int), which takes 0 to 255. Both start the icons fully transparent.
      if (android.os.Build.VERSION.SDK_INT >= 11) {
        answerIcon.setAlpha(0.00f);
      } else {
        answerIcon.setAlpha(0);
      }
      refuseIcon = (ImageView) answerDialog.findViewById(R.id.refuseicon);
      if (android.os.Build.VERSION.SDK_INT >= 11) {
        refuseIcon.setAlpha(0.00f);
      } else {
        refuseIcon.setAlpha(0);
      }

      TextView displayField = (TextView) answerDialog.findViewById(R.id.callername);
      TextView nameField = (TextView) answerDialog.findViewById(R.id.companyname);
      TextView numField = (TextView) answerDialog.findViewById(R.id.callernum);

      String foundContact = getContactName(userNum);
      if (foundContact != "" && foundContact != null) {
        displayField.setText(foundContact);

      } else {
        displayField.setText(userDisplay);
      }
      // The second line shows userName only when it differs from the contact name; otherwise it is
      // blanked so the name does not appear twice.
      if (!TextUtils.equals(foundContact, userName)) {
        nameField.setText(userName);
      } else {
        nameField.setText("");
      }
      numField.setText(userNum);
      // Copies the dialog's name to the main screen, replacing the choice made earlier in
      // onCreate.
      callName.setText(displayField.getText());
      if (photo != null) {
        photoIcon.setImageURI(photo);
      }
      // Returning false leaves these touches unconsumed, so the icon only acts as a drop target
      // for the slider.
      answerIcon.setOnTouchListener(new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
          return false;
        }

      });


      ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE))
          .setMode(AudioManager.MODE_RINGTONE);
      // The slider reuses one LayoutParams object; origX records its start margin so the release
      // branch can snap it back.
      final FrameLayout.LayoutParams orig =
          (FrameLayout.LayoutParams) sliderIcon.getLayoutParams();
      final int origX = orig.leftMargin;
      sliderIcon.setLayoutParams(orig);
      // Consumes every event by returning true, so MOVE and UP keep arriving after DOWN.
      sliderIcon.setOnTouchListener(new View.OnTouchListener() {
        @SuppressLint("NewApi")
        public boolean onTouch(View v, MotionEvent event) {
          final int action = event.getAction();


          switch (action) {
            case MotionEvent.ACTION_DOWN:
              break;
            case MotionEvent.ACTION_UP:
              // The margin is reset before the position checks, but getRight and getLeft still
              // return the dragged position, because the new margin only takes effect at the next
              // layout pass.
              orig.leftMargin = origX;
              sliderIcon.setLayoutParams(orig);
              if (android.os.Build.VERSION.SDK_INT >= 11) {
                answerIcon.setAlpha(0.00f);
                refuseIcon.setAlpha(0.00f);
              } else {
                answerIcon.setAlpha(0);
                refuseIcon.setAlpha(0);
              }


              // The answer check comes first. Reaching the answer icon answers the call; otherwise
              // reaching the refuse icon refuses it. A release between the two leaves the dialog
              // open.
              if (sliderIcon.getRight() >= answerIcon.getLeft()) {
                sipHandler.getInstance().call_answer();
                started = true;
                answerDialog.dismiss();
              } else if (sliderIcon.getLeft() <= refuseIcon.getRight()) {

                sipHandler.getInstance().call_refuse();
                answerDialog.dismiss();
              }

              break;
            case MotionEvent.ACTION_MOVE:
              int x = (int) event.getRawX();
              // The offset is measured from the screen centre. With devWidth 720, a finger at rawX
              // 460 gives margin 100 and answer alpha 1.0; at rawX 300 it gives -60 and refuse
              // alpha 0.6. The float alpha reaches full opacity at 100 px.
              orig.leftMargin = x - devWidth / 2;
              sliderIcon.setLayoutParams(orig);
              if (orig.leftMargin > 0) {
                if (android.os.Build.VERSION.SDK_INT >= 11) {
                  answerIcon.setAlpha(orig.leftMargin / 100.00f);

                } else {
                  answerIcon.setAlpha(orig.leftMargin);

                }
              } else if (orig.leftMargin < 0) {
                if (android.os.Build.VERSION.SDK_INT >= 11) {
                  refuseIcon.setAlpha((orig.leftMargin * -1) / 100.00f);


                } else {
                  refuseIcon.setAlpha(orig.leftMargin * -1);

                }
              }

              break;
          }


          return true;
        }
      });
    }

    // A call already running when the screen opens starts the clock at once; otherwise the
    // receiver starts it when the call is answered.
    if (sipHandler.getInstance().currCall != null) {
      started = true;
      startCounting();
    }

    pause = (ImageButton) findViewById(R.id.pauseAction);
    hangup = (ImageButton) findViewById(R.id.hangupAction);
    transferAction = (ImageButton) findViewById(R.id.transfer);
    speakerAction = (ImageButton) findViewById(R.id.speaker);
    // The button icon at start follows the mode read from sipHandler. Only the speaker mode changes
    // it from the layout default.
    if (speakerMode == Constants.SPEAKER_MODE_SPEAKER && sipHandler.getInstance().bluetoothavailable) {
      speakerAction.setImageResource(R.drawable.bluetooth_white);
    } else if (speakerMode == Constants.SPEAKER_MODE_SPEAKER) {
      speakerAction.setImageResource(R.drawable.ear_white);
    }
    speakerAction.setOnClickListener(new OnClickListener() {


      @Override
      public void onClick(View v) {
        speakerToggle();
      }
    });
    transferAction.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        transferDialog();

      }
    });
    // Clicks do nothing until the call has started. paused tracks the local toggle, and the icon
    // shows the action the next press will take.
    pause.setOnClickListener(new OnClickListener() {

      public void onClick(View v) {
        if (started == true) {
          if (!paused) {
            sipHandler.getInstance().call_pause();
            pause.setImageResource(R.drawable.resume_white);
            paused = true;

          } else {
            sipHandler.getInstance().call_resume();
            pause.setImageResource(R.drawable.pause_white);
            paused = false;

          }

        }
      }
    });
    hangup.setOnClickListener(new OnClickListener() {

      public void onClick(View v) {
        hangupCall();

      }
    });

    dtmfAction = (ImageButton) findViewById(R.id.dtmfAction);
    dtmfAction.setOnClickListener(new OnClickListener() {

      public void onClick(View v) {
        dtmfDialog();
      }
    });
    videoAction =
        (ImageButton) findViewById(R.id.video);
    // Without video enabled in sipHandler, the button gets no click listener and keeps its layout
    // icon.
    if (sipHandler.getInstance().videoEnabled) {
      videoAction.setImageResource(R.drawable.eye_white);
      videoAction.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
          // The surfaces are hidden before video stops and shown before it starts, so visibility
          // always matches videoState.
          if (videoState == true) {
            mVideoView.setVisibility(View.INVISIBLE);
            mCaptureView.setVisibility(View.INVISIBLE);
            stopVideo();

          } else {

            mVideoView.setVisibility(View.VISIBLE);
            mCaptureView.setVisibility(View.VISIBLE);
            startVideo();

          }
        }
      });
    }

  }

  /**
   * The loop sleeps one second and then posts timer to the main thread, so the display lags the
   * call by up to a second. An interrupt only prints a trace and the loop keeps going; only a null
   * currCall ends it.
   */
  private void startCounting() {
    counting = new Thread(new Runnable() {
      public void run() {
        while (true) {
          if (sipHandler.getInstance().currCall != null) {
            try {
              Thread.sleep(1000);
              mHandler.post(timer);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          } else {
            break;
          }
        }
      }
    });
    counting.start();
  }

  /**
   * Passes the tone straight to sipHandler's static sender, unlike the DTMF pad, which posts it
   * through mHandler.
   */
  protected void sendDtmf(char string) {

    sipHandler.sendDtmf(string);
  }

  protected void makeCall() {
    sipHandler.makecall(dialField.getText());
  }

  /**
   * After the call ends, video stops and started is cleared; finish then leads to onDestroy, which
   * releases the wake lock and keyguard.
   */
  protected void hangupCall() {
    sipHandler.getInstance().endCall();
    if (videoState) {
      stopVideo();
    }
    started = false;

    finish();
  }

  /**
   * Rebuilds dialText from the field's current text each time, so edits made directly in the field
   * are kept before string is appended.
   */
  protected void addDialText(String string) {
    dialText = dialField.getText().toString();
    dialText += string;
    dialField.setText(dialText);

  }

  /* Handling callings from/to address book Code starts */

  public String getContactName(String phoneNumber) {

    // PHOTO_URI is requested only above API 10, because the column exists from API 11; the order
    // of this projection fixes the column indexes read below.
    String[] projection;
    Uri uri = Uri.parse("content://com.android.contacts/phone_lookup");
    if (android.os.Build.VERSION.SDK_INT > 10) {
      projection =
          new String[] {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME,
              ContactsContract.PhoneLookup.PHOTO_URI};
    } else {
      projection =
          new String[] {ContactsContract.PhoneLookup._ID,
              ContactsContract.PhoneLookup.DISPLAY_NAME};
    }
    // The number is encoded as one path segment, so "+12 34" is appended as "%2B12%2034".
    uri = Uri.withAppendedPath(uri, Uri.encode(phoneNumber));
    Cursor cursor = this.getContentResolver().query(uri, projection, null, null, null);
    String contactName = "";
    String photoURI = "";

    // Returns "" when no contact matches. photo is assigned only when the matching row has a
    // non-null photo URI. Otherwise it keeps any earlier value.
    if (cursor.moveToFirst()) {
      // Only the first matching row is read: column 2 is PHOTO_URI and column 1 is DISPLAY_NAME,
      // following the projection order.
      if (android.os.Build.VERSION.SDK_INT > 10) {
        photoURI = cursor.getString(2);
      }
      if ((photoURI != null) && (photoURI != "")) {
        photo = Uri.parse(photoURI);
      }

      contactName = cursor.getString(1);
    }
    cursor.close();


    return contactName;
  }

  /**
   * Builds the contact URI from the row id and decodes its photo stream. It returns null when the
   * contact has no photo. The finally block closes the stream even if decoding throws; a failure
   * while closing is only printed, and the decoded bitmap is still returned.
   */
  public static Bitmap loadContactPhoto(ContentResolver cr, long id) {
    Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
    InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
    if (input == null) {
      return null;
    }
    try {
      return BitmapFactory.decodeStream(input);
    } finally {
      try {
        input.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  // Broadcast handling with local manager

  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    // Only the exact message "callend" closes the screen; every other message value takes the
    // answered path.
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getStringExtra("message").equals("callend")) {
        if (answerDialog != null && answerDialog.isShowing()) {
          answerDialog.dismiss();
        }
        started = false;
        if (videoState) {
          stopVideo();
        }

        finish();
      } else {
        started = true;
        // answered, so start counting
        if (seconds == 0) {
          startCounting();
        }
        // On this path userName is the SIP display name, not a contact name, and it is the
        // fallback when the contact lookup returns nothing.
        userName =
            sipHandler.getInstance().currCall.getRemoteAddress().getDisplayName();
        userNum =
            sipHandler.getInstance().currCall.getRemoteAddress().getUserName();
        callNumber.setText(userNum);
        String foundContact = getContactName(userNum);
        if (foundContact != "" && foundContact != null) {
          callName.setText(foundContact);

        } else {
          callName.setText(userName);
        }
      }
    }
  };

  @Override
  public void onResume() {
    super.onResume();
    // Rotation is sent again because the device may have turned while the activity was paused.
    int rotation =
        Compatibility.getRotation(getWindowManager().getDefaultDisplay()) * 90;
    sipHandler.getLc().setDeviceRotation(rotation);
    // With video on, the GL view resumes and video is stopped and started again before the
    // surfaces are made visible.
    if ((mVideoView != null) && (videoState == true)) {
      ((GLSurfaceView) mVideoView).onResume();
      stopVideo();
      startVideo();
      mVideoView.setVisibility(View.VISIBLE);
      mCaptureView.setVisibility(View.VISIBLE);
    }
    // we add the video view
    if (androidVideoWindowImpl != null) {
      synchronized (androidVideoWindowImpl) {
        sipHandler.getLc().setVideoWindow(androidVideoWindowImpl);
      }
    }

  }

  @SuppressLint("Wakelock")
  @Override
  protected void onDestroy() {
    // Undoes onCreate's setup: the receiver, the proximity listener, both static flags and the
    // wake lock. The keyguard is re-enabled only if onCreate disabled it for an incoming call.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    HardwareHandler.unregisterProxListener();
    initiated = false;
    started = false;
    wakeLock.release();
    if (key_guard_lock != null) {
      key_guard_lock.reenableKeyguard();
    }


    super.onDestroy();
  }

  /**
   * Keeps the remote video below the window and places the camera preview above it as a media
   * overlay, so the preview is drawn over the video.
   */
  private void fixZOrder(SurfaceView video, SurfaceView preview) {
    video.setZOrderOnTop(false);
    preview.setZOrderOnTop(true);
    preview.setZOrderMediaOverlay(true); // Needed to be able to display control layout over
                                         // camera preview
  }

  /**
   * startVideo and stopVideo are the only places that change videoState, each paired with the GL
   * view's resume or pause and the matching sipHandler video call.
   */
  private void startVideo() {
    ((GLSurfaceView) mVideoView).onResume();
    sipHandler.getInstance().addVideo();
    videoState = true;
  }

  private void stopVideo() {
    ((GLSurfaceView) mVideoView).onPause();
    sipHandler.getInstance().delVideo();
    videoState = false;
  }

  /**
   * The listener hands the core each surface as it becomes ready and clears it when the surface is
   * destroyed. The ready callbacks also replace mVideoView and mCaptureView with the surfaces they
   * report.
   */
  @SuppressLint("NewApi")
  protected void initVideo() {
    mVideoView = (SurfaceView) findViewById(R.id.videowindow);
    mCaptureView = (SurfaceView) findViewById(R.id.cameraview);
    mCaptureView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    fixZOrder(mVideoView, mCaptureView);
    this.androidVideoWindowImpl =
        new AndroidVideoWindowImpl(mVideoView, mCaptureView);
    this.androidVideoWindowImpl
        .setListener(new AndroidVideoWindowImpl.VideoWindowListener() {
          @Override
          public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
            sipHandler.getLc().setVideoWindow(vw);

            mVideoView = surface;

          }

          @Override
          public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {
            LinphoneCore lc = sipHandler.getLc();
            // This callback checks the core for null before clearing; the other three callbacks
            // call it directly.
            if (lc != null) {
              lc.setVideoWindow(null);
            }
          }

          @Override
          public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
            mCaptureView = surface;

            sipHandler.getLc().setPreviewWindow(mCaptureView);
          }

          @Override
          public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) {
            sipHandler.getLc().setPreviewWindow(null);
          }
        }

        );
    this.androidVideoWindowImpl.init();



  }

  /**
   * Transfer is requested only for non-empty text, which also closes the dialog; the done button
   * closes it without transferring.
   */
  private void transferDialog() {

    final Dialog transferDialog = new Dialog(TXCall.this);
    transferDialog.setTitle(getString(R.string.txt_transfer_to));
    transferDialog.setContentView(R.layout.transfer);
    Button doneButton = (Button) transferDialog.findViewById(R.id.finish);
    doneButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {

        transferDialog.dismiss();

      }
    });
    final EditText transferto = (EditText) transferDialog.findViewById(R.id.transferto);
    transferto.setTypeface(coolFont);
    ImageButton transferAction = (ImageButton) transferDialog.findViewById(R.id.transferAction);
    transferAction.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        String dialtext = transferto.getText().toString();
        if (!dialtext.equals("")) {
          sipHandler.getInstance().transferTo(dialtext);
          transferDialog.dismiss();
        }
      }
    });
    transferDialog.show();
  }

  private void dtmfDialog() {


    final Dialog dtmfdialog = new Dialog(TXCall.this);
    dtmfdialog.setTitle(getString(R.string.txt_send_tone));
    dtmfdialog.setContentView(R.layout.dtmfpad);
    // The done button is added in code, in a row placed below the layout's ll4 view; the row's
    // weightSum of 1 and the button's weight of 1 make it span the full width.
    LinearLayout buttonLayout = new LinearLayout(this);
    buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
    buttonLayout.setBackgroundResource(R.color.fully_transparent);
    buttonLayout.setWeightSum(1);
    Button doneButton = new Button(this);
    doneButton.setText(getString(R.string.txt_finish));
    doneButton.setGravity(Gravity.CENTER_HORIZONTAL);
    doneButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View arg0) {

        dtmfdialog.dismiss();
      }
    });
    RelativeLayout rootLayout = (RelativeLayout) dtmfdialog.findViewById(R.id.dtmfmainlayout);
    int layout_id = dtmfdialog.findViewById(R.id.ll4).getId();
    LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT, 1);
    RelativeLayout.LayoutParams rlparams =
        new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    rlparams.addRule(RelativeLayout.BELOW, layout_id);
    rootLayout.addView(buttonLayout, rlparams);
    buttonLayout.addView(doneButton, llparams);
    dtmfdialog.show();
    final ImageButton dtmf1 = (ImageButton) dtmfdialog.findViewById(R.id.dtmf1);
    final ImageButton dtmf2 = (ImageButton) dtmfdialog.findViewById(R.id.dtmf2);
    final ImageButton dtmf3 = (ImageButton) dtmfdialog.findViewById(R.id.dtmf3);
    final ImageButton dtmf4 = (ImageButton) dtmfdialog.findViewById(R.id.dtmf4);
    final ImageButton dtmf5 = (ImageButton) dtmfdialog.findViewById(R.id.dtmf5);
    final ImageButton dtmf6 = (ImageButton) dtmfdialog.findViewById(R.id.dtmf6);
    final ImageButton dtmf7 = (ImageButton) dtmfdialog.findViewById(R.id.dtmf7);
    final ImageButton dtmf8 = (ImageButton) dtmfdialog.findViewById(R.id.dtmf8);
    final ImageButton dtmf9 = (ImageButton) dtmfdialog.findViewById(R.id.dtmf9);
    final ImageButton dtmf0 = (ImageButton) dtmfdialog.findViewById(R.id.dtmf0);
    final ImageButton dtmfstar = (ImageButton) dtmfdialog.findViewById(R.id.dtmfstar);
    final ImageButton dtmfcardinal = (ImageButton) dtmfdialog.findViewById(R.id.dtmfcardinal);
    final AnimationDrawable dtmf1anim = (AnimationDrawable) dtmf1.getBackground();
    final AnimationDrawable dtmf2anim = (AnimationDrawable) dtmf2.getBackground();
    final AnimationDrawable dtmf3anim = (AnimationDrawable) dtmf3.getBackground();
    final AnimationDrawable dtmf4anim = (AnimationDrawable) dtmf4.getBackground();
    final AnimationDrawable dtmf5anim = (AnimationDrawable) dtmf5.getBackground();
    final AnimationDrawable dtmf6anim = (AnimationDrawable) dtmf6.getBackground();
    final AnimationDrawable dtmf7anim = (AnimationDrawable) dtmf7.getBackground();
    final AnimationDrawable dtmf8anim = (AnimationDrawable) dtmf8.getBackground();
    final AnimationDrawable dtmf9anim = (AnimationDrawable) dtmf9.getBackground();
    final AnimationDrawable dtmf0anim = (AnimationDrawable) dtmf0.getBackground();
    final AnimationDrawable dtmfstaranim = (AnimationDrawable) dtmfstar.getBackground();
    final AnimationDrawable dtmfcardinalanim = (AnimationDrawable) dtmfcardinal.getBackground();
    // Each key restarts its background animation with stop then start, because start has no effect
    // while the animation is running. It then posts the tone to mHandler, so the send runs after
    // the click handler returns.
    dtmf1.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        dtmf1anim.stop();
        dtmf1anim.start();

        mHandler.post(new Runnable() {
          public void run() {
            sipHandler.sendDtmf('1');
          }
        });
      }
    });
    dtmf2.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        dtmf2anim.stop();
        dtmf2anim.start();

        mHandler.post(new Runnable() {
          public void run() {
            sipHandler.sendDtmf('2');
          }
        });
      }
    });
    dtmf3.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        dtmf3anim.stop();
        dtmf3anim.start();

        mHandler.post(new Runnable() {
          public void run() {
            sipHandler.sendDtmf('3');
          }
        });
      }
    });
    dtmf4.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        dtmf4anim.stop();
        dtmf4anim.start();
        mHandler.post(new Runnable() {
          public void run() {
            sipHandler.sendDtmf('4');
          }
        });
      }
    });
    dtmf5.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        dtmf5anim.stop();
        dtmf5anim.start();

        mHandler.post(new Runnable() {
          public void run() {
            sipHandler.sendDtmf('5');
          }
        });
      }
    });
    dtmf6.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        dtmf6anim.stop();
        dtmf6anim.start();

        mHandler.post(new Runnable() {
          public void run() {
            sipHandler.sendDtmf('6');
          }
        });
      }
    });
    dtmf7.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        dtmf7anim.stop();
        dtmf7anim.start();
        mHandler.post(new Runnable() {
          public void run() {
            sipHandler.sendDtmf('7');
          }
        });
      }
    });
    dtmf8.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        dtmf8anim.stop();
        dtmf8anim.start();

        mHandler.post(new Runnable() {
          public void run() {
            sipHandler.sendDtmf('8');
          }
        });
      }
    });
    dtmf9.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        dtmf9anim.stop();
        dtmf9anim.start();

        mHandler.post(new Runnable() {
          public void run() {
            sipHandler.sendDtmf('9');
          }
        });
      }
    });
    dtmf0.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        dtmf0anim.stop();
        dtmf0anim.start();
        mHandler.post(new Runnable() {
          public void run() {
            sipHandler.sendDtmf('0');
          }
        });
      }
    });
    // The cardinal key sends '#', and the star key below sends '*', following the same stop, start
    // and post pattern as the digit keys.
    dtmfcardinal.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        dtmfcardinalanim.stop();
        dtmfcardinalanim.start();

        mHandler.post(new Runnable() {
          public void run() {
            sipHandler.sendDtmf('#');
          }
        });

      }
    });
    dtmfstar.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        dtmfstaranim.stop();
        dtmfstaranim.start();

        mHandler.post(new Runnable() {
          public void run() {
            sipHandler.sendDtmf('*');
          }
        });

      }
    });
  }

  private void speakerToggle() {
    // Transitions by current mode and Bluetooth availability: earpiece always goes to speaker,
    // speaker goes to earpiece without Bluetooth or to Bluetooth with it, and Bluetooth always goes
    // to speaker. The icon shows the next route. Any other value leaves everything unchanged.
    if (speakerMode == Constants.SPEAKER_MODE_HEARPIECE && !sipHandler.getInstance().bluetoothavailable) {
      sipHandler.getInstance().forceAudioToSpeaker(true);
      speakerMode = Constants.SPEAKER_MODE_SPEAKER;
      speakerAction.setImageResource(R.drawable.ear_white);
    } else if ((speakerMode == Constants.SPEAKER_MODE_HEARPIECE && sipHandler.getInstance().bluetoothavailable)) {
      sipHandler.getInstance().forceAudioToSpeaker(true);
      speakerMode = Constants.SPEAKER_MODE_SPEAKER;
      speakerAction.setImageResource(R.drawable.bluetooth_white);
    } else if ((speakerMode == Constants.SPEAKER_MODE_SPEAKER && !sipHandler.getInstance().bluetoothavailable)) {
      // Both exits from speaker mode call forceAudioToSpeaker(false); only the stored mode
      // differs, depending on whether Bluetooth is available.
      sipHandler.getInstance().forceAudioToSpeaker(false);
      speakerMode = Constants.SPEAKER_MODE_HEARPIECE;
      speakerAction.setImageResource(R.drawable.speaker_white_on);
    } else if ((speakerMode == Constants.SPEAKER_MODE_SPEAKER && sipHandler.getInstance().bluetoothavailable)) {
      sipHandler.getInstance().forceAudioToSpeaker(false);
      speakerMode = Constants.SPEAKER_MODE_BLUETOOTH;
      speakerAction.setImageResource(R.drawable.speaker_white_on);
    } else if (speakerMode == Constants.SPEAKER_MODE_BLUETOOTH && videoState == true) {
      sipHandler.getInstance().forceAudioToSpeaker(true);
      speakerMode = Constants.SPEAKER_MODE_SPEAKER;
      speakerAction.setImageResource(R.drawable.bluetooth_white);
    } else if (speakerMode == Constants.SPEAKER_MODE_BLUETOOTH && videoState == false) {
      sipHandler.getInstance().forceAudioToSpeaker(true);
      speakerMode = Constants.SPEAKER_MODE_SPEAKER;
      speakerAction.setImageResource(R.drawable.bluetooth_white);
    }

  }
}
