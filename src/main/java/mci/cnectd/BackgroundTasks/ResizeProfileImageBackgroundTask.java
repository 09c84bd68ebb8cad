/*
 * Uploads a chosen bitmap, in two sizes, as the picture of the contact or group shown on a
 * ProfileEditable screen. A thumbnail whose longer side is 100 pixels is sent first. Only when
 * that upload succeeds is a 960-pixel version sent, after which the cached contact image is
 * replaced and the profile is reloaded. Both sizes get rounded edges, JPEG quality 75 and Base64
 * encoding, and the last upload argument is false for the thumbnail and true for the large one.
 * The screen's loading indicator is hidden on every exit, and any exception shows a toast and is
 * rethrown as a RuntimeException.
 */
package mci.cnectd.BackgroundTasks;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;
import com.cyvanix.android.utils.Common;

import java.io.ByteArrayOutputStream;

import mci.cnectd.Base64;
import mci.cnectd.BitmapUtils;
import mci.cnectd.Profile.ProfileEditable;
import mci.cnectd.remote.ConnectionManager;
import mci.cnectd.remote.RemoteResult;

public class ResizeProfileImageBackgroundTask extends BackgroundTask<String> {
	static final int _MAX_CONTACT_BIG_DIM = 960;
	private static final int _DELAY_FOR_RETRY = 2000;
	private static final int _MAX_CONTACT_THUMBNAIL_DIM = 100;

	private Bitmap image;
	private ProfileEditable profileEditable;
	@Override
	public boolean isCancelable() {
		return true;
	}

	private static final String TAG = "cyvanix";	

	public ResizeProfileImageBackgroundTask(ProfileEditable profileEditable, Bitmap image)
	{
		this.profileEditable = profileEditable;
		this.image = image;
	}

	@Override
	public void onFail(final Activity act) {
		HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(act);
		builder.setMessage("Could not generate image.")
				.setCancelable(true).setTitle("Send Message Error");

		// The builder is made on the calling thread, and the dialog is created and shown on the
		// profile screen's UI thread.
		profileEditable.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				Dialog alert = builder.create();
				alert.setOwnerActivity(act);
				alert.show();				
			}
		});	
	}

	@Override
	public void onSuccess(String result, Activity activity) {
	}

	@Override
	public String doAction() {


		try
		{
			// upload a thumbnail first, then the large version
			int ht = image.getHeight();
			int wth = image.getWidth();
			int newHt;
			int newWth;
			// For an image 400 wide by 300 high, the else branch gives a 100x75 thumbnail
			// (300*100/400 = 75), and the large pass below gives 960x720.
			if(ht > wth)
			{
				newWth = wth *  _MAX_CONTACT_THUMBNAIL_DIM / ht;
				newHt = _MAX_CONTACT_THUMBNAIL_DIM;
			}
			else
			{
				newHt = ht *  _MAX_CONTACT_THUMBNAIL_DIM / wth;
				newWth = _MAX_CONTACT_THUMBNAIL_DIM;
			}

			Bitmap newContactImage = BitmapUtils.resizeBitmapWithRoundedEdges(image, newWth, newHt,  5.0F);

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			newContactImage.compress(Bitmap.CompressFormat.JPEG, 75, stream);
			byte[] bytes = stream.toByteArray();

			String ImageString = Base64.encode(bytes);

			RemoteResult result = null;
			if(profileEditable.IsGroup)
				result = ConnectionManager.UploadGroupImage(profileEditable, profileEditable.ProfileContactID, ImageString, false);
			else
				result = ConnectionManager.UploadContactImage(profileEditable, profileEditable.ProfileContactID, ImageString, false);

			// A failed thumbnail upload stops here: no large upload, no cache update, and a toast
			// only if the server sent a message.
			if(result.Success)
			{
				ht = image.getHeight();
				wth = image.getWidth();

				if(ht > wth)
				{
					newWth = wth *  _MAX_CONTACT_BIG_DIM / ht;
					newHt = _MAX_CONTACT_BIG_DIM;
				}
				else
				{
					newHt = ht *  _MAX_CONTACT_BIG_DIM / wth;
					newWth = _MAX_CONTACT_BIG_DIM;
				}

				newContactImage = BitmapUtils.resizeBitmapWithRoundedEdges(image, newWth, newHt,  5.0F);

				// Only the large encode and upload catch OutOfMemoryError; the cache below is
				// still updated with the resized large bitmap even when that upload did not
				// finish.
				try{
					ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
					newContactImage.compress(Bitmap.CompressFormat.JPEG, 75, stream1);
					ImageString = Base64.encode(stream1.toByteArray());
					if(profileEditable.IsGroup)
					{
						ConnectionManager.UploadGroupImage(profileEditable, profileEditable.ProfileContactID, ImageString, true);
						profileEditable.showToast("Group image updated.");
					}
					else
					{
						ConnectionManager.UploadContactImage(profileEditable, profileEditable.ProfileContactID, ImageString, true);
						profileEditable.showToast("Contact image updated.");
					}
				}catch(java.lang.OutOfMemoryError ex)
				{
					profileEditable.showToast("Could not upload large version of image. Please try again later");
				}

				Common.updateContactImageInCache(profileEditable.ProfileContactID, newContactImage);

				profileEditable.ReloadFromJSON();				
			}
			else if(result.ResultMessage != null)
				profileEditable.showToast(result.ResultMessage);
		
		}catch(Exception ex){ex.printStackTrace(); profileEditable.showToast("Contact image was not updated."); throw new RuntimeException("Image could not be created"); }
		finally
		{
			// Runs on every path, including the rethrown exception and any Error not caught above.
			profileEditable.hideProfileImageLoading();	
		}

		// Constant result; onSuccess ignores it.
		return "Success";
	}

	@Override
	public String getDialogMessage() {
		return "Processing Image. Please wait...";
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
		return "Resizing image...";
	}

}
