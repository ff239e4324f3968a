/*
 * Keeps one ongoing status notification whose icon, text and tap target follow registration and
 * call events, plus separate auto-cancelling missed-call notifications. setstats updates the
 * shared fields icon, Msg, launchIntent and regstat. It then either rebuilds the notification with
 * UpdateStatus, which also makes a fresh PendingIntent from launchIntent, or only swaps the text
 * with UpdateMessage, which reuses the last PendingIntent. initiate must run before any update
 * because it obtains the NotificationManager.
 */
package pt.gallanix.titanvoxphonefree;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

public class NotificationBar {
	
	private Notification mNotification;
	
	private NotificationManager nm;
	private String ns;
	private PendingIntent mContentIntent;

	private String Msg;
	private int icon;
	/**
	 * Fixed id for the status notification, so each UpdateStatus or UpdateMessage replaces the
	 * previous one instead of adding another.
	 */
	private int NOTIFICATION_ID = 1;
	/**
	 * Id for the next missed-call notification; it starts at 0 and grows by one per miss, so
	 * missed calls stack instead of replacing each other.
	 */
	private int n_id=0;
	
	/**
	 * Last registration state passed to setstats; CALL_ENDCALL reads it to restore the matching
	 * icon colour.
	 */
	private int regstat=0;
	
	private Context mContext;
	private Intent launchIntent;
	
	public NotificationBar(Context c) {
		mContext=c;
		launchIntent = new Intent(mContext, TXPhone.class);
	}
	
	public void initiate(){
		ns = Context.NOTIFICATION_SERVICE;
		nm = (NotificationManager)mContext.getSystemService(ns);
		icon = R.drawable.notification_icon;
		UpdateStatus();
	}
	
	
	//
	//  *****************************************************************************
	//  *********************** Methods for IU Update *******************************
	//
	
	 public void setstats(int action, String data) {
		    switch (action) {
		      
		      case Constants.REG_UNINTIALIZED:
		    	regstat = action;  
		    	icon = R.drawable.notification_icon;
		    	Msg=data;
		    	UpdateStatus();
		    	launchIntent = new Intent(mContext, TXPhone.class);
		      break;
		      
		      // These registration cases store the icon but only swap the text via UpdateMessage.
		      // The new launchIntent is assigned after that call and takes effect only when
		      // UpdateStatus next builds a PendingIntent.
		      case Constants.REG_PROGRESS:
		    	regstat = action;  
		    	icon = R.drawable.notification_icon_yellow;
		    	Msg=data;
		    	UpdateMessage(mContext.getString(R.string.msg_reg_progress));
		    	launchIntent = new Intent(mContext, TXPhone.class);
		      break;
		      
		      case Constants.REG_SUCCESS:
		    	regstat = action;  
		    	icon = R.drawable.notification_icon_green;
		    	Msg=data;
		    	UpdateMessage(mContext.getString(R.string.msg_reg_success));
		    	launchIntent = new Intent(mContext, TXPhone.class);
		      break;
		      
		      case Constants.REG_FAILED:
		    	regstat = action;
		        icon = R.drawable.notification_icon_red;
		    	Msg=data;
		    	UpdateMessage(Msg);
		    	launchIntent = new Intent(mContext, TXPhone.class);
		      break;
		      
		      case Constants.CALL_START:
		        launchIntent = new Intent(mContext, TXPhone.class);
		    	icon = R.drawable.notification_icon_red;
		    	Msg=mContext.getString(R.string.msg_talk);
		    	UpdateStatus();
		      break;
		      // default sits mid-switch but is taken only for codes that match no case, e.g. 30;
		      // it shows a yellow icon with empty text.
		      default:
		        icon = R.drawable.notification_icon_yellow;
		        Msg="";
		    	UpdateStatus();
		      break;
		      
		      case Constants.CALL_PROGRESS:
			      UpdateMessage(data);
			      break;
			  case Constants.CALL_RINGING:
			  case Constants.CALL_ONHOLD:
			  case Constants.CALL_IDLE:
			  case Constants.CALL_INCOMING:
		      break;

		      // There is no break here: after the rebuild with TXCall as tap target, execution
		      // falls through and UpdateMessage(data) replaces the text while keeping the new
		      // PendingIntent.
		      case Constants.CALL_ONCALL:
			    icon = R.drawable.notification_icon_red;
			    Msg=mContext.getString(R.string.msg_talk);
			    launchIntent=new Intent(mContext, TXCall.class);
			    UpdateStatus();
			  case Constants.CALL_BUSY:
		      case Constants.CALL_FAILED:
		    	UpdateMessage(data);
		      break;
		      
		      case Constants.CALL_ENDCALL:
		    	UpdateMessage(data);
    		    // Restores the icon for the last registration state, e.g. regstat REG_SUCCESS
    		    // gives green; regstat 0 or any other value gives the default icon.
    		    if ( regstat == Constants.REG_FAILED )
    		    	icon = R.drawable.notification_icon_red;
    		    else if ( regstat == Constants.REG_PROGRESS )
    		    	icon = R.drawable.notification_icon_yellow;
    		    else if ( regstat == Constants.REG_SUCCESS )
    		    	icon = R.drawable.notification_icon_green;
    		    else
    		    	icon = R.drawable.notification_icon;
	    		Msg=mContext.getString(R.string.msg_idle);
	    		launchIntent=new Intent(mContext, TXPhone.class);
	    		UpdateStatus();
	    		break;
		      
		      case Constants.CALL_MISSED:
		    	UpdateMissed(data);
		      break;
		      
		    }
		  }
	 
	 
	 // ****************************************************************************
	 // ********************* Methods for Update Notification *********************
	 //
	 
	 public void UpdateStatus() {
		 mNotification = new Notification(icon, Msg, System.currentTimeMillis());
		 String mContentTitle = "Gallanix Phone";
		 mContentIntent = PendingIntent.getActivity(mContext, 0, launchIntent, 0);
		 mNotification.setLatestEventInfo(mContext, mContentTitle, Msg, mContentIntent);
		 mNotification.flags = Notification.FLAG_ONGOING_EVENT;
		 nm.notify(NOTIFICATION_ID, mNotification);
	 }
	 
	 public void UpdateMessage(String msg) {
		 Notification n = new Notification(icon, msg, System.currentTimeMillis());
		 String mContentTitle = "Gallanix Phone";
		 n.setLatestEventInfo(mContext, mContentTitle, msg, mContentIntent);
		 n.flags = Notification.FLAG_ONGOING_EVENT;
		 nm.notify(NOTIFICATION_ID, n);
	 }

	 /**
	  * Posts a separate auto-cancel notification whose tap places a call via ACTION_CALL on a tel:
	  * URI, e.g. data 123 gives tel:123. A found contact name becomes the title and is prefixed to
	  * the ticker text; otherwise the title is the unknown-caller string.
	  */
	 public void UpdateMissed(String data) {
			String link = "tel:" + data;
			
		    Intent intent = new Intent(Intent.ACTION_CALL);
		    intent.setData(Uri.parse(link));
		    PendingIntent callIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
		    String name = getContactName(data);
		    String caller = data;
		    String title = mContext.getString(R.string.caller_unknown);
		    
		    if ( name != "" && name != null ) {
		    	caller = name + " - " + caller;
		    	title = name;
		    }

		    Notification noti = new Notification(R.drawable.notification_icon_missed, mContext.getString(R.string.call_missed) + " " + caller , System.currentTimeMillis());
			NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		    noti.setLatestEventInfo(mContext, title, data, callIntent);
		    noti.flags = noti.flags | Notification.FLAG_AUTO_CANCEL;
		    notificationManager.notify(n_id, noti);
		    
		    n_id++;
		    
		}
	 
	/**
	 * Queries the contacts provider, using the phone_lookup path on SDK 5 and later and the older
	 * phones filter path before that. It returns the first row's name, or an empty string when
	 * nothing matches.
	 */
	public String getContactName(String phoneNumber) {
	    Uri uri;
	    String[] projection;
	    if (Build.VERSION.SDK_INT >= 5) {        
	        uri = Uri.parse("content://com.android.contacts/phone_lookup");
	        projection = new String[] { android.provider.ContactsContract.PhoneLookup.DISPLAY_NAME } ;
	    } else {
	        uri = Uri.parse("content://contacts/phones/filter");
	        projection = new String[] { android.provider.Contacts.PeopleColumns.NAME } ;
	    }
	    uri = Uri.withAppendedPath(uri, Uri.encode(phoneNumber));
	    Cursor cursor= mContext.getContentResolver().query(uri, projection, null, null, null);
	   
	    String contactName = "";
	    if (cursor.moveToFirst()) {
	        contactName = cursor.getString(0);
	        
	    }
	    cursor.close();
	    
	    return contactName;
	}
}
