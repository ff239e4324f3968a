/*
 * Shows a splash layout with an animated logo and, three seconds after creation, starts TXPhone in
 * a new task. A one-shot flag in onResume tells the first resume apart from later ones. On any
 * later return to this activity it finishes itself after another three seconds, so the splash does
 * not stay behind in the back stack.
 */
package pt.gallanix.titanvoxphonefree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class FrontActivity extends Activity{
	
	private Context mContext;
	private Handler mHandler = new Handler();
	/**
	 * False until the first onResume; every later resume sees true and schedules finish.
	 */
	private boolean initiated=false;
	
	/** Called when the activity is first created. */
	   public void onCreate(Bundle savedInstanceState) {
	       super.onCreate(savedInstanceState);
	       mContext=this;
	       
	       setContentView(R.layout.start_layout);
	       // load the animation
	       Animation animScale = AnimationUtils.loadAnimation(this,
	                                             R.anim.siptelbuttonjump);

	       // start the animation on the logo
	       ImageView ball = (ImageView) findViewById(R.id.frontlogo);
	       ball.startAnimation(animScale);
	       
	       mHandler.postDelayed(new Runnable() {
	    	    public void run() {
	    	    	Intent i = new Intent(mContext, TXPhone.class);	
	            	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	               	startActivity(i); 	        	
	    	    }
	    	}, 3000);
	   }
	   
	   public void onResume(){
		   super.onResume();
		   
		   if ( ! initiated ){
			   initiated=true;
		   }else{
			   mHandler.postDelayed(new Runnable() {
		    	    public void run() {
		    	    	finish();
		    	    }
		    	}, 3000);
		   }
	   }
	   
}
