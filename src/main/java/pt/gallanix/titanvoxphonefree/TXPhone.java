/*
 * Dial screen of the app: it starts TitanvoxService if it has not yet marked itself initiated,
 * then wires a number field, a dial button, a contact picker and a keypad dialog. A data URI in
 * the launching intent is cut down to a number. The numbers 112 and 911 go to the system dialer,
 * and any other number is placed in the field and dialled through sipHandler when its instance
 * exists. The contact picker's result refills the same field. The options menu opens settings,
 * echo calibration, the store page or an about dialog, which is posted through the shared static
 * mHandler.
 */
package pt.gallanix.titanvoxphonefree;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TXPhone extends Activity {
	private TextView dialField;
	public static  sipHandler sh;
	public static SharedPreferences prefs;
	static boolean started = false;
	/**
	 * The no-argument Handler binds to the looper of the thread that loads this class; the about
	 * dialog and every keypad digit are posted through it.
	 */
	public static Handler mHandler = new Handler();
	/**
	 * Application context kept statically; onCreate uses it to start the service so the start is
	 * not tied to this activity.
	 */
	private static Context mContext;
	/**
	 * Scratch value used only by addDialText, overwritten on each call.
	 */
	private String dialText = "";
	private Typeface coolFont;
	private ImageButton dial;
	private TextView dialhelp;
	private ImageButton contactsAction, dtmfAction;	
	protected void onPause(){
		super.onPause();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent mIntent=getIntent();
		mContext = getApplicationContext();
		// The service sets initiated at the end of its own onCreate, so this only skips a start
		// command to a service that is already running.
		if(!TitanvoxService.initiated){
			Intent startServiceIntent = new Intent(mContext, TitanvoxService.class);
			mContext.startService(startServiceIntent);
		}	
		setContentView(R.layout.front_layout);
			
		// One typeface loaded from assets is shared by the help text and the dial field.
		coolFont = Typeface.createFromAsset(getAssets(),"fonts/nanosecond.ttf");
		dialhelp=(TextView)findViewById(R.id.dialhelp);
		dialhelp.setTypeface(coolFont);
		dialField = (TextView) findViewById(R.id.dialfield);
		dialField.setTypeface(coolFont);
		dial = (ImageButton) findViewById(R.id.dialaction);
		dial.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// makeCall reads the field at click time, so it dials whatever is typed, picked or
				// keyed in by then.
				makeCall();
				
			}
		});
	
		contactsAction = (ImageButton) findViewById(R.id.contactsAction);
		contactsAction.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	            // GET_CONTENT with the phone item type asks a picker for a single phone number;
	            // the result arrives in onActivityResult, which ignores request code 1.
	            Intent numberIntent = new Intent(Intent.ACTION_GET_CONTENT);
	            numberIntent.setType(Phone.CONTENT_ITEM_TYPE);
	            startActivityForResult(numberIntent, 1);
			}
		});
		
		dtmfAction = (ImageButton) findViewById(R.id.dtmfAction);
		dtmfAction.setOnClickListener(new View.OnClickListener (){
			public void onClick(View v)
			{
				dtmfDialog();
			}
			
		});
		
	// A link is dialled once: a screen recreated after turning has savedInstanceState.
	if (savedInstanceState == null && mIntent != null&&mIntent.getData() != null) {
		  // Example: "tel:555 1234" has scheme "tel" and reaches the last branch, where the
		  // scheme-specific part "555 1234" loses its spaces to become "5551234".
		  String phScheme=mIntent.getData().getScheme();
		  //SCHEME PART HELPS SORT BY: sip,tel etc...
		  if(phScheme.startsWith("imto")){
			  // This branch keeps only the last path segment, so only the text after the final
			  // slash becomes the number.
			  String stripped_string=mIntent.getData().getLastPathSegment().replace(" ", "");
			  // The match is exact and runs after space removal, so "9 1 1" matches but "0911"
			  // does not; a match is handed to ACTION_CALL and bypasses SIP.
			  if((stripped_string.contentEquals("112"))||(stripped_string.contentEquals("911")))
			  {				
					      
					        Intent k = new Intent(Intent.ACTION_CALL);
					        k.setData(Uri.parse("tel:"+stripped_string));
					        startActivity(k);				      
			  }else{
			  dialField.setText(stripped_string);
			  // When the service was started by this same onCreate, its own onCreate, which
			  // creates the handler, runs only after this method returns, so the number stays in
			  // the field to be dialled by hand.
			  if(sipHandler.getInstance()!=null){
					makeCall();
				}
			  }
		  }else if(phScheme.startsWith("call") || phScheme.startsWith("sip")){
			  // startsWith also accepts longer schemes such as "sips"; for "sip:alice@host" the
			  // part kept is "alice@host".
			  String stripped_string=mIntent.getData().getSchemeSpecificPart().replace(" ", "");
			  if((stripped_string.contentEquals("112"))||(stripped_string.contentEquals("911")))
			  {				
					      
					        Intent k = new Intent(Intent.ACTION_CALL);
					        k.setData(Uri.parse("tel:"+stripped_string));
					        startActivity(k);				      
			  }else{
			  dialField.setText(stripped_string);
			  if(sipHandler.getInstance()!=null){
					makeCall();
				}
		  }
		  }else{
			  // Any other scheme, for example tel, gets the same treatment through its
			  // scheme-specific part.
			  String stripped_string=mIntent.getData().getSchemeSpecificPart().replace(" ", "");
			  if((stripped_string.contentEquals("112"))||(stripped_string.contentEquals("911")))
			  {				
					      
					        Intent k = new Intent(Intent.ACTION_CALL);
					        k.setData(Uri.parse("tel:"+stripped_string));
					        startActivity(k);				      
			  }else{
			  dialField.setText(stripped_string);
			  if(sipHandler.getInstance()!=null){
					makeCall();
				}
			  }
		  }
		}
		}
		
		protected void addDialText(String text) {
			// Rereads the field first, so digits typed since the last call are kept; e.g. "12"
			// plus "3" shows "123".
			dialText = dialField.getText().toString();
			dialText += text;
			dialField.setText(dialText);
			}
		protected void makeCall(){
			// Passes the field's current text, which may be empty, straight to the static
			// makecall, with no check here.
			sipHandler.makecall(dialField.getText());
		}
		/**
		 * Neither request code nor result code is checked; only a non-null intent carrying a URI
		 * is read, and only the first row. Column 0 is Phone.NUMBER and Phone.TYPE is not used.
		 * Spaces and dashes are stripped, so "+351 912-345-678" becomes "+351912345678". The
		 * finally block closes the cursor even if reading throws.
		 */
		protected void onActivityResult(int reqCode, int resultCode, Intent dataintent) {
			  if (dataintent != null) {
			    Uri contactData = dataintent.getData();
			    if (contactData != null) {
			      Cursor c = null;
			      try {
			        c = getContentResolver().query(contactData,new String[] {Phone.NUMBER, Phone.TYPE}, null, null, null);
			        if (c != null && c.moveToFirst()) {
			        	 String number = c.getString(0).replace(" ", "").replace("-", "");
			        	dialField.setText(number);
			            }
			      } finally {
			        if (c != null) {
			          c.close();
			          }
			        }
			      }
			    }
			  }
		@Override
	    public boolean onPrepareOptionsMenu(Menu menu) {
	        // The menu is cleared and rebuilt each time it is prepared; group 0 and ids 0 to 3
	        // must stay in step with onOptionsItemSelected.
	        menu.clear();
	        menu.addSubMenu(0, 0, 0, this.getString(R.string.pref_settings));
	        menu.addSubMenu(0, 1, 1, this.getString(R.string.text_calibrate));
	        menu.addSubMenu(0, 2, 2, this.getString(R.string.text_rate));
	        menu.addSubMenu(0, 3, 3, this.getString(R.string.text_about));
	        return true;
	    }
		/**
		 * Items are matched by group and id, and true is returned for every item, matched or not.
		 */
		public boolean onOptionsItemSelected(MenuItem item) {
        	int id=item.getItemId();
        	int grp=item.getGroupId();
			if (grp==0 && id==0)
			{
				Intent intent=new Intent(this,Preferences.class);		
				startActivity(intent);
			}else if(grp==0 && id==1){
				// The handler exists once the service has started.
				if (sipHandler.getInstance()!=null)
					sipHandler.getInstance().startEcCalibration();
			}else if(grp==0 && id==2){
				// The store URI is built from this app's own package name.
				Intent goToMarket = new Intent(Intent.ACTION_VIEW)
			    .setData(Uri.parse("market://details?id="+getBaseContext().getPackageName()));
				goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(goToMarket);
			}else if (grp==0 && id==3){				
				// Posting the about Runnable means the dialog is built in a later message on
				// mHandler's thread, not inside the menu callback.
				mHandler.post(about);
			}
			return true;
        }
		protected void onResume(){
			super.onResume();
		}
		
		protected void onDestroy() {
			super.onDestroy();
		}
		private Runnable about = new Runnable() {
			
			@Override
			public void run() {				
				aboutDialog();
				
			}
		};
	/**
	 * Each call builds a new dialog holding one centred text view inside a vertical layout.
	 */
	private void aboutDialog(){
			Dialog dg = new Dialog(this);
			dg.setTitle(this.getString(R.string.text_about));
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setGravity(Gravity.CENTER);
			TextView tv = new TextView(this);
			tv.setText(this.getString(R.string.text_about_details));
			tv.setGravity(Gravity.CENTER);
			ll.addView(tv);
			dg.setContentView(ll);
			dg.show();
		}
	/**
	 * Shows the dtmfpad layout in a dialog and adds a finish button row below view ll4. Each of
	 * the twelve keys then appends its character to the dial field behind the dialog.
	 */
	private void dtmfDialog() {
		final Dialog dtmfdialog = new Dialog(this);
	
		
		dtmfdialog.setTitle(this.getString(R.string.txt_dialpad));
		
		dtmfdialog.setContentView(R.layout.dtmfpad);
		
		LinearLayout buttonLayout = new LinearLayout(this);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLayout.setBackgroundResource(R.color.fully_transparent);
		// A weight sum of 1 with the button's weight of 1f makes the button fill the row's width.
		buttonLayout.setWeightSum(1);
		
		Button doneButton = new Button(this);
		doneButton.setText(this.getString(R.string.txt_finish));
		doneButton.setGravity(Gravity.CENTER_HORIZONTAL);
		doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dtmfdialog.dismiss();
			}
		});
		
		RelativeLayout rootLayout = (RelativeLayout) dtmfdialog.findViewById(R.id.dtmfmainlayout);
		int layout_id = dtmfdialog.findViewById(R.id.ll4).getId();
		LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f);
		RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// The row is placed below ll4 inside the RelativeLayout dtmfmainlayout; both views must
		// exist in dtmfpad or these lookups fail.
		rlparams.addRule(RelativeLayout.BELOW, layout_id);
		rootLayout.addView(buttonLayout, rlparams);
		buttonLayout.addView(doneButton, llparams);
		// Shown before the keys are wired; this is harmless because the listeners are set on the
		// same thread before any touch can be handled.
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
		
		// Each key's background must be an AnimationDrawable in the layout, otherwise these casts
		// throw ClassCastException.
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
		
		dtmf1.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				// start has no effect while the animation is already running, so stopping first
				// restarts the press animation on every tap.
				dtmf1anim.stop();
				dtmf1anim.start();
				// The digit is appended in a posted Runnable on mHandler; e.g. pressing 1 with
				// "12" shown gives "121".
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						dialField.setText(dialField.getText()+ "1"); 
						
					}
				});
								
			}
		});
		dtmf2.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				dtmf2anim.stop();
				dtmf2anim.start();
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						dialField.setText(dialField.getText()+ "2"); 
						
					}
				});
								
			}
		});
		
		dtmf3.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				dtmf3anim.stop();
				dtmf3anim.start();
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						dialField.setText(dialField.getText()+ "3"); 
						
					}
				});
								
			}
		});
		
		dtmf4.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				dtmf4anim.stop();
				dtmf4anim.start();
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						dialField.setText(dialField.getText()+ "4"); 
						
					}
				});
								
			}
		});
		
		dtmf5.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				dtmf5anim.stop();
				dtmf5anim.start();
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						dialField.setText(dialField.getText()+ "5"); 
						
					}
				});
								
			}
		});
		
		dtmf6.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				dtmf6anim.stop();
				dtmf6anim.start();
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						dialField.setText(dialField.getText()+ "6"); 
						
					}
				});
								
			}
		});
		
		dtmf7.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				dtmf7anim.stop();
				dtmf7anim.start();
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						dialField.setText(dialField.getText()+ "7"); 
						
					}
				});
								
			}
		});
		
		dtmf8.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				dtmf8anim.stop();
				dtmf8anim.start();
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						dialField.setText(dialField.getText()+ "8"); 
						
					}
				});
								
			}
		});
		
		dtmf9.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				dtmf9anim.stop();
				dtmf9anim.start();
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						dialField.setText(dialField.getText()+ "9"); 
						
					}
				});
								
			}
		});
		
		dtmf0.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				dtmf0anim.stop();
				dtmf0anim.start();
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						dialField.setText(dialField.getText()+ "0"); 
						
					}
				});
								
			}
		});
		
		// dtmfcardinal appends "#" with the same restart-and-post pattern.
		dtmfcardinal.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				dtmfcardinalanim.stop();
				dtmfcardinalanim.start();
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						dialField.setText(dialField.getText()+ "#"); 
						
					}
				});
								
			}
		});
		
		// dtmfstar appends "*"; as with the other keys, the dialog stays open until the finish
		// button dismisses it.
		dtmfstar.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				dtmfstaranim.stop();
				dtmfstaranim.start();
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						dialField.setText(dialField.getText()+ "*"); 
						
					}
				});
								
			}
		});
				
		
	}

}
