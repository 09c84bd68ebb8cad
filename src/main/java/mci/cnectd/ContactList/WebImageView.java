/*
 * Shows one image inside a frame layout, with a spinner in its place while the image is fetched
 * and decoded on a new background thread. Each load method records its contact ID or URL in
 * expectedKey, swaps the spinner in and starts the thread. The thread posts the result back
 * through the activity's UI thread, and the result is shown only if expectedKey still matches, so
 * a slower, older request cannot overwrite a newer one. Contact images also go through the
 * contact-image cache in Common. One URL overload reads a static in-memory map shared by all
 * instances.
 */
package mci.cnectd.ContactList;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;

import com.cyvanix.android.utils.Common;

import java.util.HashMap;

import mci.cnectd.remote.ConnectionManager;

public class WebImageView extends FrameLayout 
{
	/**
	 * Set by every load call to that call's contact ID or URL and set to null by SetImage. Posted
	 * results compare their own key against it, so only the latest request's result is shown. If
	 * the same key is requested twice, both results pass the check and the one posted last stays.
	 */
	public String expectedKey;
	ImageView image;
	ProgressBar loading;
	/**
	 * Used for every image this view creates except in the five-argument GetImageFromURL, which
	 * takes its own scale type.
	 */
	private ScaleType scalingParam = ScaleType.CENTER_CROP;
	
	/**
	 * Becomes true only when a downloaded bitmap is shown, not on a cache hit or an error image.
	 * Nothing in this class sets it back to false.
	 */
	public boolean loaded = false;
	
	/**
	 * Static, so every instance shares the same entries, and the map is touched from the UI
	 * thread.
	 */
	static HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
	
	public WebImageView (Context context)
	{
		super(context);
		
		setup();
		
	}
	
	public WebImageView (Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		setup();
		
	}
	
	public WebImageView (Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		setup();
		
	}
	
	/**
	 * Drops every entry by replacing the shared map with a new, empty one.
	 */
	public static void ResetCache(){
		
		cache = new HashMap<String, Bitmap>();
		
	}
	
	/**
	 * Creates the spinner once per view. Each load removes all children and re-adds this same
	 * instance rather than making a new one.
	 */
	public void setup()
	{
				
		loading = new ProgressBar(getContext());
		loading.setIndeterminate(true);
		loading.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(loading);
		
	}
	
	/**
	 * Looks in Common's contact-image cache first, on the calling thread. A hit is shown at once
	 * with no thread and leaves loaded unchanged. A miss downloads imgURL, decodes it within a
	 * square bounded by 60 dip, caches it under ContactID and posts it.
	 */
	public void GetContactImage(final Activity srcActivity, final String ContactID, final String imgURL, final int ErrorImageID)
	{
		
		this.expectedKey = ContactID;
		
		Bitmap image = Common.getContactImage(ContactID, srcActivity.getApplicationContext(), false);
		
		if(image != null){
			
			ImageView iv = new ImageView(srcActivity);
			iv.setImageBitmap(image);
			iv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			iv.setScaleType(scalingParam);
			removeAllViews();
			addView(iv);
			
		} else {
		
			removeAllViews();
			addView(loading);
			
			new Thread(){
				
				public void run(){
					
					// The one value bounds both width and height of the decoded bitmap.
					final int smallrange = Common.getDipConversion(srcActivity, 60);
					
					byte[] imageData = ConnectionManager.GetImageFromURL(imgURL);
					
					if(imageData == null)
					{
						// Views may only be touched on the UI thread, so every result is posted
						// back through the activity. A failure, like a success, shows only while
						// the view still expects this key.
						srcActivity.runOnUiThread(
								new Runnable(){
									
									public void run(){
								
										if(ContactID.equals(expectedKey)){
											SetImage(srcActivity, ErrorImageID);
										}
										
									}
									
								}
						);
					}
					else {

						try{
							
							final Bitmap bm = Common.decodeSampledBitmapFromFile(imageData, smallrange, smallrange);
							
							// Stored before the UI check, so a later call for the same contact
							// hits the cache even if this view has moved on to another key.
							Common.addContactImageToCache(ContactID, bm);
							
							srcActivity.runOnUiThread(
									new Runnable() {
										public void run() {
											
											// Skip if the view has since been given another image to show
											if(ContactID.equals(expectedKey)){
										
												ImageView iv = new ImageView(srcActivity);
												iv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
												iv.setScaleType(scalingParam);
												iv.setImageBitmap(bm);
												removeAllViews();
												addView(iv);
												
												loaded = true;
											
											}
										
										}
									}
							);
						}
						catch (OutOfMemoryError e){}
					}
				}
				
			}.start();
		
		}
		
	}
	
	/**
	 * Same download-and-post path as the contact loader, but keyed by the URL itself, with no
	 * cache read or write. Decoding is bounded at 60 dip.
	 */
	public void GetContactImageFromURL(final Activity srcActivity, final String url, final int ErrorImageID)
	{
		
		this.expectedKey = url;
		
		
			
			removeAllViews();
			addView(loading);
			
			new Thread(){
				
				public void run(){
					
					final int smallrange = Common.getDipConversion(srcActivity, 60);
					
					byte[] imageData = ConnectionManager.GetImageFromURL(url);
					
					if(imageData == null)
					{
						srcActivity.runOnUiThread(
								new Runnable(){
									
									public void run(){
								
										if(url.equals(expectedKey)){
											SetImage(srcActivity, ErrorImageID);
										}
										
									}
									
								}
						);
					}
					else {

						try{
							
							final Bitmap bm = Common.decodeSampledBitmapFromFile(imageData, smallrange, smallrange);
							
							srcActivity.runOnUiThread(
									new Runnable() {
										public void run() {
											
											if(url.equals(expectedKey)){
										
												ImageView iv = new ImageView(srcActivity);
												iv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
												iv.setScaleType(scalingParam);
												iv.setImageBitmap(bm);
												removeAllViews();
												addView(iv);
												
												loaded = true;
											
											}
										
										}
									}
							);
											
						}
						catch (OutOfMemoryError e){
							e.printStackTrace();
						}
					}
				}
				
			}.start();
		
		
	}
	
	/**
	 * Lets the caller choose the decode bound: maxDimSize is used for both width and height
	 * instead of the 60 dip default.
	 */
	public void GetImageFromURL(final Activity srcActivity, final String url, final int ErrorImageID, final int maxDimSize)
	{
		
		this.expectedKey = url;
		
		removeAllViews();
		addView(loading);
		
		new Thread(){
			
			public void run(){
				
				byte[] imageData = ConnectionManager.GetImageFromURL(url);
				
				if(imageData == null)
				{
					srcActivity.runOnUiThread(
							new Runnable(){
								
								public void run(){
							
									if(url.equals(expectedKey)){
										SetImage(srcActivity, ErrorImageID);
									}
									
								}
								
							}
					);
				}
				else {

					try{
						
						final Bitmap bm = Common.decodeSampledBitmapFromFile(imageData, maxDimSize, maxDimSize);
						
						srcActivity.runOnUiThread(
								new Runnable() {
									public void run() {
										
										if(url.equals(expectedKey)){
									
											ImageView iv = new ImageView(srcActivity);
											iv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
											iv.setScaleType(scalingParam);
											iv.setImageBitmap(bm);
											removeAllViews();
											addView(iv);
											
											loaded = true;
										
										}
									
									}
								}
						);
					}
					catch (OutOfMemoryError e){
						e.printStackTrace();
					}
				}
			}
			
		}.start();
		
	}
	
	/**
	 * Builds the ImageView on the calling thread so that the posted runnable can fill it in later.
	 * A hit in the static map shows at once with the override scale type. A miss downloads and
	 * decodes, but the result is not put into the map here.
	 */
	public void GetImageFromURL(final Activity srcActivity, final String url, final int ErrorImageID, final int maxDimSize, final ScaleType scalingParamOveride)
	{
		
		this.expectedKey = url;
		
		final ImageView iv = new ImageView(srcActivity);
		
		
		if(cache.containsKey(url)){
				
				iv.setImageBitmap(cache.get(url));
				iv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
				iv.setScaleType(scalingParamOveride);
				removeAllViews();
				addView(iv);
				
		
		} else {
			
		
			removeAllViews();
			addView(loading);
			
			new Thread(){
				
				public void run(){
					
					byte[] imageData = ConnectionManager.GetImageFromURL(url);
					
					if(imageData == null)
					{
						srcActivity.runOnUiThread(
								new Runnable(){
									
									public void run(){
								
										if(url.equals(expectedKey)){
											SetImage(srcActivity, ErrorImageID);
										}
										
									}
									
								}
						);
					}
					else {
	
						try{
							
							final Bitmap bm = Common.decodeSampledBitmapFromFile(imageData, maxDimSize, maxDimSize);
							
							srcActivity.runOnUiThread(
									new Runnable() {
										public void run() {
											
											if(url.equals(expectedKey)){
												
												iv.setId((int) Math.round(Math.random() * 100000));
																								
												iv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
												iv.setScaleType(scalingParamOveride);
												iv.setImageBitmap(bm);
												removeAllViews();
												addView(iv);
												
												loaded = true;
											
											}
										
										}
									}
							);
						}
						catch (OutOfMemoryError e){
								e.printStackTrace();
						}
					}
				}
				
			}.start();
			
		}
		
	}
	
	
	/**
	 * Also serves as the error fallback for every loader, using the current scalingParam even
	 * where a load was given an override scale type.
	 */
	public void SetImage(Activity srcActivity, int resID)
	{
		// Clearing expectedKey makes any load still in flight fail its equals check, so its result is
		// dropped and this image stays.
		expectedKey = null;
		
		ImageView iv = new ImageView(srcActivity);
		iv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		iv.setScaleType(scalingParam);
		iv.setImageResource(resID);
		removeAllViews();
		addView(iv);
		
	}

	public ScaleType getScalingParam() {
		return scalingParam;
	}

	/**
	 * Affects only image views created after the call. Views already shown keep the scale type
	 * they were given.
	 */
	public void setScalingParam(ScaleType scalingParam) {
		this.scalingParam = scalingParam;
	}
	

	
}
