/*
 * Turns an activity result from a camera capture (request code 0) or a gallery pick (request code
 * 1) into a picture message for the open conversation. The image is decoded through Common with
 * 960 as the requested bound. It is then scaled so its longer side is exactly 960, given rounded
 * edges, compressed to JPEG at quality 75, Base64 encoded and sent as an "IMAGE" message to the
 * conversation's contact or group. For camera results, getMessageImageURI locates the file named
 * by the activity's lastImage, and is called up to three times with waits of 2 and 4 seconds
 * between calls. Any path that does not return a send result ends in a RuntimeException.
 */
package mci.cnectd.BackgroundTasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;
import com.cyvanix.android.activity.ConversationActivity;
import com.cyvanix.android.utils.Common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;

import mci.cnectd.Base64;
import mci.cnectd.BitmapUtils;
import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

public class ResizeImageBackgroundTask extends BackgroundTask<RemoteResult> {
	/**
	 * Target for the longer side in both branches of doAction; smaller images are scaled up to it
	 * too, so 480x320 becomes 960x640.
	 */
	public static final int _IMAGE_MAX_DIMENSION = 960;
		
	private static final int _DELAY_FOR_RETRY = 2000;

	/**
	 * Request code 0 selects the camera path and 1 the gallery path; any other value, or a result
	 * code other than RESULT_OK, ends in the exception at the end of doAction.
	 */
	int requestCode;
	int resultCode;
	private Intent data;
	private ConversationActivity AppContext;
	private boolean retry;
	@Override
	public boolean isCancelable() {
		return true;
	}

	private static final String TAG = "cyvanix";	

	public ResizeImageBackgroundTask(ConversationActivity AppContext, int requestCode, int resultCode, Intent data, boolean retry)
	{
		this.requestCode  = requestCode;
		this.resultCode = resultCode;
		this.data = data;
		this.AppContext = AppContext;
		this.retry = retry;
	}

	@Override
	public void onFail(final Activity act) {
		HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(act);
		builder.setMessage("Could not generate image.")
				.setCancelable(true).setTitle("Send Message Error");

		// The dialog is created and shown on the conversation activity's UI thread, while act is
		// only set as its owner.
		AppContext.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				Dialog alert = builder.create();
				alert.setOwnerActivity(act);
				alert.show();				
			}
		});	
	}
	

	@Override
	public void onSuccess(final RemoteResult result, final Activity activity) {
		// The message is shown whenever one is present, whatever Success holds, so a result with
		// no message shows nothing.
		if(result.ResultMessage != null)
		{
			activity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					try{
					HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(activity);
					builder.setMessage(result.ResultMessage)
							.setCancelable(true).setTitle("Send Message Error");

					builder.create().show();
					}catch(Exception ex){}
				}

			});
		}
	}

	@Override
	public RemoteResult doAction() {
		// camera capture
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			Uri u = null;

			// u is still null here, so only a non-null return from getMessageImageURI ends the
			// polling early.
			u = getMessageImageURI(u);

			// the captured image may not be available yet, retry after a delay
			if(u == null)
			{
				try{Thread.sleep(_DELAY_FOR_RETRY);}catch(InterruptedException ex){ex.printStackTrace();} 

				u = getMessageImageURI(u);
			}

			if(u == null)
			{
				// Second, longer wait; together the two waits give the capture about 6 seconds to
				// become available.
				try{Thread.sleep(4000);}catch(InterruptedException ex){ex.printStackTrace();} 

				u = getMessageImageURI(u);
			}


			if(u != null)
			{
				// Any exception in decoding, resizing or sending is printed and swallowed; control
				// then passes the gallery check, which cannot match request code 0, and reaches
				// the final throw.
				try{
					File folder = new File(Environment.getExternalStorageDirectory() + "/cyvanixMessageImages");
					// Asks the media scanner to index the captured file; this runs before the
					// folder check below and uses the folder path whether or not the folder exists
					// yet.
					MediaScannerConnection.scanFile(AppContext, new String[] { new File(folder, AppContext.lastImage).getPath() }, null, null);
					String path = Environment.getExternalStorageDirectory().getPath();
					// If the folder is missing and mkdir fails, path stays at the storage root and
					// the image is decoded from there instead.
					if (!folder.exists()) {

						if(folder.mkdir())
							path += "/cyvanixMessageImages/";

					}
					else
						path += "/cyvanixMessageImages/";


					Bitmap toSave = Common.decodeSampledBitmapFromFile(path + AppContext.lastImage, _IMAGE_MAX_DIMENSION, _IMAGE_MAX_DIMENSION);


					int ht = toSave.getHeight();
					int wth = toSave.getWidth();
					int newHt;
					int newWth;
					// Multiplying before dividing keeps integer precision: 1200 high by 800 wide
					// gives 800*960/1200 = 640 wide and 960 high. A square image takes the else
					// branch and becomes 960x960.
					if(ht > wth)
					{
						newWth = wth * _IMAGE_MAX_DIMENSION / ht;
						newHt = _IMAGE_MAX_DIMENSION;
					}
					else
					{
						newHt = ht *_IMAGE_MAX_DIMENSION / wth;
						newWth = _IMAGE_MAX_DIMENSION;
					}

					// The rounded-edge result replaces toSave, so only it is compressed and sent.
					toSave= BitmapUtils.resizeBitmapWithRoundedEdges(toSave, newWth, newHt,  10.0F);


					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// The JPEG bytes stay in memory and are Base64 encoded, so the image travels
					// as text in the message body.
					toSave.compress(Bitmap.CompressFormat.JPEG, 75, stream);
					byte[] bytes = stream.toByteArray();

					String ImageString = Base64.encode(bytes);

					// For a group conversation, getContactID supplies the id passed to
					// SendGroupMessage; the trailing true and null are the same in both calls.
					if(!AppContext.isGroup)
					{
						return ConnectionManager.SendMessage(AppContext, AppContext.getContactID(), ImageString, "IMAGE", true, null);
					}
					else
					{
						return ConnectionManager.SendGroupMessage(AppContext, AppContext.getContactID(), ImageString, "IMAGE", true,null);
					}

				}catch(Exception ex){ex.printStackTrace();}

			}
		} 

		// image picked from the gallery
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {  
			// Gallery picks use the intent's uri directly, with no retry, and decode through the
			// content resolver.
			Uri photoUri = data.getData();
			if (photoUri != null) {

				try {

					Bitmap toSave = Common.decodeSampledBitmapFromFile(photoUri, AppContext.getContentResolver(), _IMAGE_MAX_DIMENSION, _IMAGE_MAX_DIMENSION);


					int ht = toSave.getHeight();
					int wth = toSave.getWidth();
					int newHt;
					int newWth;
					// Same scaling as the camera path: 800 wide by 600 high gives 960 wide and
					// 600*960/800 = 720 high.
					if(ht > wth)
					{
						newWth = wth * _IMAGE_MAX_DIMENSION / ht;
						newHt = _IMAGE_MAX_DIMENSION;
					}
					else
					{
						newHt = ht *_IMAGE_MAX_DIMENSION / wth;
						newWth = _IMAGE_MAX_DIMENSION;
					}

					toSave= BitmapUtils.resizeBitmapWithRoundedEdges(toSave, newWth, newHt,  10.0F);


					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					toSave.compress(Bitmap.CompressFormat.JPEG, 75, stream);
					byte[] bytes = stream.toByteArray();

					String ImageString = Base64.encode(bytes);

					if(!AppContext.isGroup)
					{
						return ConnectionManager.SendMessage(AppContext, AppContext.getContactID(), ImageString, "IMAGE", true, null);
					}
					else
					{
						return ConnectionManager.SendGroupMessage(AppContext, AppContext.getContactID(), ImageString, "IMAGE", true,null);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Reached when the result was not OK, the request code was neither 0 nor 1, no uri was
		// found after the retries, or any step above threw.
		throw new RuntimeException("Image could not be created");
	}

	/**
	 * When Common.hasImageCaptureBug() is true, the lastImage file is inserted into MediaStore and
	 * its new uri is returned. Otherwise the result intent's data uri is returned. The argument is
	 * only overwritten. A missing file, or one MediaStore does not take yet, leaves it as passed
	 * in, which is null at both call sites, and that is what triggers the caller's retries.
	 */
	public Uri getMessageImageURI(Uri u)
	{
		if(Common.hasImageCaptureBug())
		{
			File folder = new File(Environment.getExternalStorageDirectory() + "/cyvanixMessageImages");
			String path = Environment.getExternalStorageDirectory().getPath();
			// Same fallback as in doAction: if mkdir fails, the file is looked for at the storage
			// root.
			if (!folder.exists()) {

				if(folder.mkdir())
					path += "/cyvanixMessageImages/";

			}
			else
				path += "/cyvanixMessageImages/";

			File fi = new File(path, AppContext.lastImage);

			try {
				// insertImage copies the file into the MediaStore images table and returns its
				// content uri as a string, or null when the insert fails; a missing file surfaces
				// as FileNotFoundException.
				String inserted = MediaStore.Images.Media.insertImage(AppContext.getContentResolver(),
						fi.getAbsolutePath(), null, null);
				if(inserted != null)
					u = Uri.parse(inserted);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}   
		}
		else
		{
			// Without the capture bug, the camera intent's own data uri is returned.
			u = data.getData();
		}

		return u;
	}




	@Override
	public String getDialogMessage() {
		// Text for the progress dialog that hasProgressDialog enables.
		return "Processing and Uploading Image. Please wait...";
	}

	@Override
	public boolean hasProgressDialog() {
		return true;
	}

	@Override
	public void onCancel() {


	}

	@Override
	public String getDisplayName() {
		return "Sending image...";
	}

}
