/*
 * Shows tutorial images passed in the launching Intent as children of a ViewFlipper. Resource ids
 * come from the "IDImageList" extra and are added first, followed by URLs from the "URLImageList"
 * extra, which are loaded through WebImageView. Tapping the flipper advances to the next image
 * with a fade animation, and the Up button navigates to the parent activity. A nested gesture
 * listener flips the same ViewFlipper on horizontal swipes.
 */
package com.cyvanix.android.activity;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import mci.cnectd.ContactList.WebImageView;
import mci.cnectd.R;

public class TutorialActivity extends SherlockActivity
{
    private GestureDetector detector;
    private MyGestureDetector gestureDetector;
    private static final String TAG = "chatly";
    private int imageids[];
    private String imageURLs[];
    ArrayList<Bitmap> filesForImages;
    ArrayList<Integer> idsForImages;
    
    /** The entry point and main activity goes here */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_view);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        final ViewFlipper flipper = (ViewFlipper) findViewById(R.id.tutorial_flipper_view);
        
        // Either extra may be absent, in which case the array is null and that source adds no
        // images.
        imageids = getIntent().getIntArrayExtra("IDImageList");
        if(imageids!=null)
        {
		    for (int i = 0; i < imageids.length; i++)   
		    {
		       // An id with no matching resource is logged and skipped, so the remaining images
		       // still appear in order.
		       try 
		       {
		    	   ImageView iv = new ImageView(this);
			       Drawable d = getResources().getDrawable(imageids[i]);
			       iv.setImageDrawable(d);
			       iv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			       iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			       flipper.addView(iv);
		       } catch (Resources.NotFoundException e) 
		       {
		    	   e.printStackTrace();
		       }
		    }
        }
        
        imageURLs = getIntent().getStringArrayExtra("URLImageList");
        if(imageURLs!=null)
        {
		    for (int i = 0; i < imageURLs.length; i++)   
		    {
		       try 
		       {
		    	   WebImageView iv = new WebImageView(this);
			       
			       iv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			       iv.setScalingParam(ImageView.ScaleType.FIT_CENTER);
			       // Loading is delegated to WebImageView, with the platform error icon passed
			       // along with the URL.
			       iv.GetImageFromURL(this,imageURLs[i], android.R.drawable.stat_notify_error, 960);
			       flipper.addView(iv);
		       } catch (Exception e) 
		       {
		    	   e.printStackTrace();
		       }
		    }
        }
        
        // showNext wraps from the last child back to the first, so repeated taps cycle through all
        // images.
        flipper.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				final ViewFlipper flipper = (ViewFlipper) findViewById(R.id.tutorial_flipper_view);
	            flipper.showNext();	
			}
        });
             
        try 
        {
        	// Failures while setting the fade animations are only logged, so the flipper still
        	// works without them.
        	flipper.setInAnimation(this, android.R.anim.fade_in);
			flipper.setOutAnimation(this, android.R.anim.fade_out);
        } catch (Exception e) 
        {
			e.printStackTrace();
		}
    }
     
    /**
     * Gesture listener that flips the ViewFlipper on horizontal swipes:
     * right to left shows the next image, left to right the previous one.
     */
    public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener 
    {
         
        /**
         * All thresholds are in pixels or pixels per second. A swipe must travel more than 120 px
         * horizontally, at a horizontal speed above 200 px/s, and drift no more than 250 px
         * vertically.
         */
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;
 
        @Override
        public boolean onDoubleTap(MotionEvent e) 
        {
        	Log.i(TAG, "Double tap");
        	return super.onDoubleTap(e);
        }
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
        {
        	final ViewFlipper flipper = (ViewFlipper) findViewById(R.id.tutorial_flipper_view);
            	
        	Log.i(TAG, "FLING " + (e1.getX() - e2.getX()) + " : " + Math.abs(velocityX));
        	
            // Example: with e1 at (400, 300), e2 at (250, 320) and velocityX of -500, the vertical
            // drift is 20 and passes. The horizontal travel is 150 > 120 and the speed 500 > 200,
            // so the flipper shows the next image.
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                return false;
             
            // right to left swipe
            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) 
            {
		    	flipper.showNext();
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) 
            {
            	flipper.showPrevious();
            }  
            // Returns the superclass result whether or not a flip happened.
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }
   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	boolean handled = false;
        switch (item.getItemId()) {
          case android.R.id.home:    
            // navigateUpFromSameTask goes to the parent activity declared for this activity in the
            // manifest.
            NavUtils.navigateUpFromSameTask(this);
            handled = true;
    		break;
          default:
        	 handled = super.onOptionsItemSelected(item);
    		break;
        }
        return handled;
    }
    
   
}
