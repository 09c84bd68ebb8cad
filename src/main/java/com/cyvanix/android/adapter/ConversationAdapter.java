/*
 * Shows one conversation as a chat list, with rows for text, image and location messages, each
 * split by whether the current user sent it. The message list is never held here: every count,
 * item and remove call asks Common.getConversation for the list of the contact or group given to
 * the constructor. getView picks one of six row layouts from the item's type and fills in avatar,
 * date and delivery status. Drawing an unread item marks it read. Tapping an image saves it as a
 * JPEG on external storage and opens it in a gallery viewer, falling back to an in-app zoomable
 * dialog; tapping a location opens a map app or a static map web page.
 */
package com.cyvanix.android.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;
import com.ahmad.TouchImageView;
import com.cyvanix.android.model.ConversationItem;
import com.cyvanix.android.utils.Common;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import mci.cnectd.R;

import org.json.JSONObject;

/**
 * List adapter whose six row layouts map one-to-one to the TYPE_CHATS_* constants. ListView only
 * recycles a row for a position that reports the same view type, so each case in getView may
 * assume convertView came from its own layout.
 */
public class ConversationAdapter extends BaseAdapter {
    public static final String TAG = "cyvanix";
    /**
     * These values are returned as is from getItemViewType, so every ConversationItem.type must be
     * one of 0 to 5, below TYPE_COUNT.
     */
    public static final int TYPE_CHATS_HIS = 0;
    public static final int TYPE_CHATS_MY = 1;
    public static final int TYPE_CHATS_HIS_IMAGE = 2;
    public static final int TYPE_CHATS_MY_IMAGE = 3;
    public static final int TYPE_CHATS_HIS_LOCATION = 4;
    public static final int TYPE_CHATS_MY_LOCATION = 5;
    /**
     * Must equal the number of TYPE_CHATS_* constants, six here. ListView sizes its recycler from
     * this value and rejects view types outside 0 to TYPE_COUNT - 1.
     */
    private int TYPE_COUNT = 6;
    ConcurrentHashMap<String, Integer> groupUserBackgroundColors = new ConcurrentHashMap<String, Integer>();
    LayoutInflater mInflater;
    Activity mActivity;
    /**
     * Written by ExpandImage just before it starts a gallery viewer, or reset when a new file is
     * written. null and -1 are the values before any image has been opened.
     */
    public String lastGalleryImageMessageID = null;
    public long lastGalleryImageID = -1;
    private boolean isGroup = false;
    private String contactID;
    /**
     * contactID and isGroup are only used as the key for Common.getConversation and to choose
     * group or single-contact avatars. Nothing is cached, so later changes to that list show up on
     * the next call.
     */
    public ConversationAdapter(Activity activity, String contactID, boolean isGroup) {
        mActivity = activity;
        mInflater = activity.getLayoutInflater();
        this.isGroup = isGroup;
        this.contactID = contactID;
    }

    @Override
    public int getCount() {
        // Fetches the conversation again on every call, so the count always follows the current
        // list.
        return Common.getConversation(contactID, isGroup, mActivity).conversationList.size();
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        final ConversationItem item = getItem(position);
        return (item == null ? TYPE_CHATS_MY : item.type);
    }


    @Override
    public ConversationItem getItem(final int position) {
        ConversationItem item = null;
        // Any failure here, such as a position past the end of the list after it shrank, is
        // printed and turned into a null return. Callers have to handle null.
        try {
            item = Common.getConversation(contactID, isGroup, mActivity).conversationList.get(position);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return item;
    }

    @Override
    public long getItemId(final int position) {
        // Every row reports id 0, so row ids can't tell items apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            int type = getItemViewType(position);
            final ConversationItem item = getItem(position);
            // Returning null skips binding when the list changed under the adapter.
            if (item == null)
                return null;
            // The flag is cleared before Common.markAsRead, so drawing the same row again doesn't
            // report the message a second time. Reading happens as a side effect of the row being
            // drawn.
            if (item.unread) {
                item.unread = false;
                Common.markAsRead(item.contactID, item.messageID, mActivity);
            }
            switch (type) {
                case TYPE_CHATS_HIS:
                    // Inflated with no parent. A recycled convertView is reused without inflating,
                    // which is safe because getItemViewType keeps recycling within one layout.
                    if (convertView == null) convertView = mInflater.inflate(R.layout.item_conversation_his, null);
                    // Only incoming rows get this hook call; own rows skip it.
                    setGroupColor(convertView,item);
                    TextView messageH = (TextView) convertView.findViewById(R.id.conversation_message);
                    ImageView picH = (ImageView) convertView.findViewById(R.id.conversation_pic);
                    TextView dateH = (TextView) convertView.findViewById(R.id.conversation_date);
                    // The text size is passed so smiley images in the spannable are scaled to the
                    // line height of this TextView.
                    messageH.setText(Common.getSpannableStringWithSmileys(item.message, messageH.getTextSize(), mActivity.getResources()));
                    // In a group the avatar is looked up by sender and group id; in a one-to-one
                    // chat it comes from the sender's contact image.
                    if (isGroup)
                        picH.setImageBitmap(Common.getContactImageForGroup(item.contactID, contactID, mActivity));
                    else
                        picH.setImageBitmap(Common.getContactImage(item.contactID, mActivity.getApplicationContext(), true));
                    // The avatar view carries its message item, so code that gets only the view
                    // can reach the message.
                    picH.setTag(item);
                    dateH.setText(Common.getSpannableStringWithSmileys(item.date, dateH.getTextSize(), mActivity.getResources()));
                    break;
                case TYPE_CHATS_MY:
                    if (convertView == null) convertView = mInflater.inflate(R.layout.item_conversation_mine, null);
                    TextView messageM = (TextView) convertView.findViewById(R.id.conversation_message);
                    ImageView picM = (ImageView) convertView.findViewById(R.id.conversation_pic);
                    ImageView statuM = (ImageView) convertView.findViewById(R.id.conversation_statu);
                    TextView dateM = (TextView) convertView.findViewById(R.id.conversation_date);
                    messageM.setText(Common.getSpannableStringWithSmileys(item.message, messageM.getTextSize(), mActivity.getResources()));
                    picM.setImageBitmap(Common.getContactImage(item.contactID, mActivity.getApplicationContext(), true));
                    picM.setTag(item);
                    // Made visible first because a recycled row may have been hidden by code
                    // STATU_NONE.
                    statuM.setVisibility(View.VISIBLE);
                    // message delivery status codes
                    switch (item.statu) {
                        // Each code maps to a status drawable; STATU_NONE hides the icon, and any other
                        // code keeps whatever image the view already shows.
                        case ConversationItem.STATU_SENDING:
                            statuM.setImageResource(R.drawable.clock);
                            break;
                        case ConversationItem.STATU_FAILED:
                            statuM.setImageResource(R.drawable.fail);
                            break;
                        case ConversationItem.STATU_SENT:
                            statuM.setImageResource(R.drawable.icon_sent);
                            break;
                        case ConversationItem.STATU_DILIVERED:
                            statuM.setImageResource(R.drawable.icon_delivered);
                            break;
                        case ConversationItem.STATU_READ:
                            statuM.setImageResource(R.drawable.icon_read);
                            break;
                        case ConversationItem.STATU_NONE:
                            statuM.setVisibility(View.GONE);
                        default:
                            break;
                    }
                    dateM.setText(Common.getSpannableStringWithSmileys(item.date, dateM.getTextSize(), mActivity.getResources()));
                    break;
                case TYPE_CHATS_HIS_IMAGE:
                    if (convertView == null)
                        convertView = mInflater.inflate(R.layout.item_conversation_his_image, null);
                    setGroupColor(convertView,item);
                    ImageView imageHI = (ImageView) convertView.findViewById(R.id.message_image);
                    ImageView picHI = (ImageView) convertView.findViewById(R.id.conversation_pic);
                    TextView dateHI = (TextView) convertView.findViewById(R.id.conversation_date);
                    // The thumbnail is fetched with false as the last argument; the click handler
                    // asks again with true. If no bitmap comes back, no click handler is attached
                    // in this pass.
                    final Bitmap bmp = Common.getImageForMessageID(item.messageID, contactID, mActivity, item._id,false);
                    if (bmp != null) {
                        imageHI.setImageBitmap(bmp);
                        imageHI.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The save name is built as contactID + "_" + messageID + ".jpg".
                                // For example, contact "ab" and message "m-1" give "ab_m-1.jpg",
                                // which ExpandImage later cleans to "abm1.jpg".
                                ExpandImage(Common.getImageForMessageID(item.messageID, contactID, mActivity, item._id,true), contactID + "_" + item.messageID + ".jpg", item.messageID, mActivity,item._id);
                            }
                        });
                    }
                    if (isGroup)
                        picHI.setImageBitmap(Common.getContactImageForGroup(item.contactID, contactID, mActivity));
                    else
                        picHI.setImageBitmap(Common.getContactImage(item.contactID, mActivity.getApplicationContext(), true));
                    picHI.setTag(item);
                    dateHI.setText(Common.getSpannableStringWithSmileys(item.date, dateHI.getTextSize(), mActivity.getResources()));
                    break;
                case TYPE_CHATS_MY_IMAGE:
                    if (convertView == null)
                        convertView = mInflater.inflate(R.layout.item_conversation_mine_image, null);
                    ImageView imageMI = (ImageView) convertView.findViewById(R.id.message_image);
                    ImageView picMI = (ImageView) convertView.findViewById(R.id.conversation_pic);
                    ImageView statuMI = (ImageView) convertView.findViewById(R.id.conversation_statu);
                    TextView dateMI = (TextView) convertView.findViewById(R.id.conversation_date);
                    // Same thumbnail and tap-to-expand handling as the incoming image row, with
                    // the delivery status icon added below.
                    final Bitmap bmpMI = Common.getImageForMessageID(item.messageID, contactID, mActivity, item._id,false);
                    if (bmpMI != null) {
                        imageMI.setImageBitmap(bmpMI);
                        imageMI.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ExpandImage(Common.getImageForMessageID(item.messageID, contactID, mActivity, item._id,true), contactID + "_" + item.messageID + ".jpg", item.messageID, mActivity,item._id);
                            }
                        });
                    }
                    if (isGroup)
                        picMI.setImageBitmap(Common.getContactImageForGroup(item.contactID, contactID, mActivity));
                    else
                        picMI.setImageBitmap(Common.getContactImage(item.contactID, mActivity.getApplicationContext(), true));
                    picMI.setTag(item);
                    // Like the text row, the status icon is made visible again before the switch,
                    // because a recycled row may have hidden it for STATU_NONE.
                    statuMI.setVisibility(View.VISIBLE);
                    switch (item.statu) {
                        case ConversationItem.STATU_SENDING:
                            statuMI.setImageResource(R.drawable.clock);
                            break;
                        case ConversationItem.STATU_FAILED:
                            statuMI.setImageResource(R.drawable.fail);
                            break;
                        case ConversationItem.STATU_SENT:
                            statuMI.setImageResource(R.drawable.icon_sent);
                            break;
                        case ConversationItem.STATU_DILIVERED:
                            statuMI.setImageResource(R.drawable.icon_delivered);
                            break;
                        case ConversationItem.STATU_READ:
                            statuMI.setImageResource(R.drawable.icon_read);
                            break;
                        case ConversationItem.STATU_NONE:
                            statuMI.setVisibility(View.GONE);
                        default:
                            break;
                    }
                    dateMI.setText(Common.getSpannableStringWithSmileys(item.date, dateMI.getTextSize(), mActivity.getResources()));
                    break;
                case TYPE_CHATS_MY_LOCATION:
                    if (convertView == null)
                        convertView = mInflater.inflate(R.layout.item_conversation_mine_location, null);
                    // A pending or failed own location is not stored yet, so its row reads the
                    // text it is sent with.
                    JSONObject stored = Common.getMessageJSON(item.messageID, mActivity);
                    // JSONObject.put declares JSONException; any failure here falls to the outer
                    // catch and leaves the row half bound.
                    JSONObject json = stored != null ? Common.decryptStored(stored, mActivity) : new JSONObject().put("Message", item.message);
                    // "Message" is expected to hold latitude and longitude separated by one space.
                    // "35.7 51.4" splits to {"35.7", "51.4"}. The "Unknown" default splits to a
                    // single element, which the click handler treats as an invalid location.
                    String locStr = json.optString("Message", "Unknown");
                    final String[] locArr = locStr.split(" ");
                    Button button = (Button) convertView.findViewById(R.id.openmapbutton);
                    // With no background the button shows only its label, underlined below, so it
                    // reads like a link.
                    button.setBackgroundDrawable(null);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only the first two parts are used; any extra parts after the second
                            // space are ignored.
                            if (locArr != null && locArr.length >= 2) {
                                // For {"35.7","51.4"} and no FromDisplayName this builds
                                // "geo:35.7,51.4?z=13&q=35.7,51.4(me)", a pin labelled with the
                                // sender at zoom 13.
                                Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:" + locArr[0] + "," + locArr[1] + "?z=13&q=" + locArr[0] + "," + locArr[1] + "(" + json.optString("FromDisplayName", "me") + ")"));
                                try {
                                    mActivity.startActivity(myIntent);
                                } catch (ActivityNotFoundException ex) {
                                    WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
                                    Display display = wm.getDefaultDisplay();
                                    int width = display.getWidth();
                                    int height = display.getHeight();
                                    Intent mywebIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps/api/staticmap?center=" + locArr[0] + "," + locArr[1] + "&zoom=12&size=" + width + "x" + height + "&maptype=hybrid&markers=color:blue|label:" + item.contactID + "|" + locArr[0] + "," + locArr[1] + "&sensor=false"));
                                    mActivity.startActivity(mywebIntent);
                                }
                            } else {
                                // The click already runs on the UI thread, so this shows the error
                                // dialog straight away. A failure to show it is swallowed.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            HoloAlertDialogBuilder alertDialogBuilder = new HoloAlertDialogBuilder(mActivity);
                                            alertDialogBuilder.setMessage("Invalid Location!").setCancelable(true).setTitle("View Location Error");
                                            alertDialogBuilder.create().show();
                                        } catch (Exception e) {

                                        }
                                    }
                                });
                            }
                        }
                    });
                    // The "place, country" label is set only when both keys exist; otherwise the
                    // button keeps the text it already had.
                    if (json.has("LocName") && json.has("CountryName")) {
                        SpannableString content = new SpannableString(json.optString("LocName") + ", " + json.optString("CountryName"));
                        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                        button.setText(content);
                    }
                    ImageView picML = (ImageView) convertView.findViewById(R.id.conversation_pic);
                    ImageView statuML = (ImageView) convertView.findViewById(R.id.conversation_statu);
                    TextView dateML = (TextView) convertView.findViewById(R.id.conversation_date);
                    if (isGroup)
                        picML.setImageBitmap(Common.getContactImageForGroup(item.contactID, contactID, mActivity));
                    else
                        picML.setImageBitmap(Common.getContactImage(item.contactID, mActivity.getApplicationContext(), true));
                    picML.setTag(item);
                    statuML.setVisibility(View.VISIBLE);
                    switch (item.statu) {
                        case ConversationItem.STATU_SENDING:
                            statuML.setImageResource(R.drawable.clock);
                            break;
                        case ConversationItem.STATU_FAILED:
                            statuML.setImageResource(R.drawable.fail);
                            break;
                        case ConversationItem.STATU_SENT:
                            statuML.setImageResource(R.drawable.icon_sent);
                            break;
                        case ConversationItem.STATU_DILIVERED:
                            statuML.setImageResource(R.drawable.icon_delivered);
                            break;
                        case ConversationItem.STATU_READ:
                            statuML.setImageResource(R.drawable.icon_read);
                            break;
                        case ConversationItem.STATU_NONE:
                            statuML.setVisibility(View.GONE);
                        default:
                            break;
                    }
                    dateML.setText(Common.getSpannableStringWithSmileys(item.date, dateML.getTextSize(), mActivity.getResources()));
                    break;
                case TYPE_CHATS_HIS_LOCATION:
                    if (convertView == null)
                        convertView = mInflater.inflate(R.layout.item_conversation_his_location, null);
                    setGroupColor(convertView,item);
                    // Incoming locations have no fallback to item.message. A stored record is
                    // always read and decrypted, and any failure there lands in the outer catch.
                    JSONObject json_h = Common.decryptStored(Common.getMessageJSON(item.messageID, mActivity), mActivity);
                    String locStr_h = json_h.optString("Message", "Unknown");
                    final String[] locArr_h = locStr_h.split(" ");
                    Button button_h = (Button) convertView.findViewById(R.id.openmapbutton);
                    button_h.setBackgroundDrawable(null);
                    button_h.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (locArr_h != null && locArr_h.length >= 2) {
                                // Same as the own-location handler, except zoom 17 is used both in
                                // the geo URI and in the static map fallback.
                                Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:" + locArr_h[0] + "," + locArr_h[1] + "?z=17&q=" + locArr_h[0] + "," + locArr_h[1] + "(" + json_h.optString("FromDisplayName", "me") + ")"));
                                try {
                                    mActivity.startActivity(myIntent);
                                } catch (ActivityNotFoundException ex) {
                                    WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
                                    Display display = wm.getDefaultDisplay();
                                    final int width = display.getWidth();
                                    final int height = display.getHeight();
                                    Intent mywebIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps/api/staticmap?center=" + locArr_h[0] + "," + locArr_h[1] + "&zoom=17&size=" + width + "x" + height + "&maptype=hybrid&markers=color:blue|label:" + item.contactID + "|" + locArr_h[0] + "," + locArr_h[1] + "&sensor=false"));
                                    mActivity.startActivity(mywebIntent);
                                }
                            } else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            HoloAlertDialogBuilder alertDialogBuilder = new HoloAlertDialogBuilder(mActivity);
                                            alertDialogBuilder.setMessage("Invalid Location!").setCancelable(true).setTitle("View Location Error");
                                            alertDialogBuilder.create().show();
                                        } catch (Exception e) {

                                        }
                                    }
                                });
                            }
                        }
                    });
                    if (json_h.has("LocName") && json_h.has("CountryName")) {
                        SpannableString content = new SpannableString(json_h.optString("LocName") + ", " + json_h.optString("CountryName"));
                        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                        button_h.setText(content);
                    }
                    ImageView picH_h = (ImageView) convertView.findViewById(R.id.conversation_pic);
                    TextView dateH_h = (TextView) convertView.findViewById(R.id.conversation_date);
                    if (isGroup)
                        picH_h.setImageBitmap(Common.getContactImageForGroup(item.contactID, contactID, mActivity));
                    else
                        picH_h.setImageBitmap(Common.getContactImage(item.contactID, mActivity.getApplicationContext(), true));
                    picH_h.setTag(item);
                    dateH_h.setText(Common.getSpannableStringWithSmileys(item.date, dateH_h.getTextSize(), mActivity.getResources()));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Empty here and called only for incoming rows (text, image, location), so an override can
     * style a row by its sender before it is filled.
     */
    public void setGroupColor(View convertView, ConversationItem item) {

    }

    /**
     * Flow: get a bitmap, check that external storage is mounted for writing, and reuse or write
     * the JPEG under cyvanixImages. Then open it with an ACTION_VIEW intent. With no writable
     * storage or on any error, the image is shown in the in-app dialog instead.
     */
    public void ExpandImage(Bitmap bmp, String filenameToSave, final String MessageID, Activity activity,final long _id) {
        Bitmap bmpToEnlarge = bmp;
        // If the caller passed no bitmap, the full image is fetched again by message id; if that
        // also fails, nothing happens.
        if (bmpToEnlarge == null)
            bmpToEnlarge = Common.getImageForMessageID(MessageID, contactID, activity, _id,true);
        if (bmpToEnlarge != null) {
            String state = Environment.getExternalStorageState();
            boolean mExternalStorageAvailable = false;
            boolean mExternalStorageWriteable = false;
            // Only MEDIA_MOUNTED allows writing. Read-only and all other states lead to the custom
            // viewer below.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                mExternalStorageAvailable = mExternalStorageWriteable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can only read the media
                mExternalStorageAvailable = true;
                mExternalStorageWriteable = false;
            } else {
                // Something else is wrong. It may be one of many other states, but all we need
                //  to know is we can neither read nor write
                mExternalStorageAvailable = mExternalStorageWriteable = false;
            }
            if (!(mExternalStorageAvailable && mExternalStorageWriteable)) {
                Toast.makeText(activity, "External Storage not available! Using custom viewer.", Toast.LENGTH_LONG).show();
                openMethodInCustomViewer(bmp, activity);
            } else {
                try {
                    String path = Environment.getExternalStorageDirectory().getPath();
                    final int quality = 100;
                    // The folder sits directly under the external storage root.
                    File dir = new File(Environment.getExternalStorageDirectory() + "/cyvanixImages");
                    // fall back to the storage root when the folder cannot be created
                    if (!dir.exists()) {
                        if (dir.mkdir()) {
                            path += "/cyvanixImages";
                        }
                    } else {
                        path += "/cyvanixImages";
                    }
                    // Lowercases the name and strips '-', '_' and '&' from it. For example,
                    // "AB_m-1.jpg" becomes "abm1.jpg". The name is built from message ids, so
                    // opening the same message again maps to the same file.
                    String filename = path + "/" + filenameToSave.toLowerCase().replace("-", "").replace("_", "").replace("&", "");
                    System.out.println("Saving image to" + filename);
                    // An image saved before is not written again. It is opened directly with plain
                    // startActivity, with no request code.
                    if (new File(filename).exists()) {

                        lastGalleryImageMessageID = MessageID;
                        lastGalleryImageID = _id;
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(new File(filename)), "image/jpg");
                        activity.startActivity(intent);
                    } else {
                        // Only the message id is cleared here. Both fields are set again once the
                        // viewer is about to open.
                        lastGalleryImageMessageID = null;
                        FileOutputStream fOut = new FileOutputStream(filename);
                        BufferedOutputStream bos = new BufferedOutputStream(fOut);
                        // JPEG at quality 100, the least lossy setting, written through a buffer
                        // into the file.
                        bmpToEnlarge.compress(Bitmap.CompressFormat.JPEG, quality, bos);
                        // The stream is flushed and closed before the media scan starts, so the
                        // scanner reads a complete file.
                        bos.flush();
                        bos.close();
                        fOut.close();
                        Toast.makeText(activity, "Image saved to gallery", Toast.LENGTH_SHORT).show();
                        File f = new File(filename);
                        try {
                            final boolean saved = (MediaScannerConnection.class != null);
                            if (saved) {
                                // The file is added to the media store first. The viewer is
                                // started only from the scan callback, with request code 102, so
                                // the gallery can find the new file.
                                MediaScannerConnection.scanFile(mActivity, new String[]{filename}, null,
                                        new MediaScannerConnection.OnScanCompletedListener() {
                                            public void onScanCompleted(String path, Uri uri) {
                                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                                Log.i("ExternalStorage", "-> uri=" + uri);
                                                try {
                                                    lastGalleryImageID = _id;
                                                    lastGalleryImageMessageID = MessageID;
                                                    Intent intent = new Intent();
                                                    intent.setAction(Intent.ACTION_VIEW);
                                                    intent.setDataAndType(Uri.fromFile(new File(filename)), "image/jpg");
                                                    activity.startActivityForResult(intent, 102);

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                            }
                        } catch (NoClassDefFoundError ex) {
                            ex.printStackTrace();
                            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                            lastGalleryImageID = _id;
                            lastGalleryImageMessageID = MessageID;
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(new File(filename)), "image/jpg");
                            activity.startActivityForResult(intent, 102);

                        }

                    }
                } catch (FileNotFoundException e) {
                    Toast.makeText(activity, "Could not find image on device!", 5000).show();
                    e.printStackTrace();
                    openMethodInCustomViewer(bmp, activity);
                } catch (IOException e) {
                    Toast.makeText(activity, "Could not access image on device!", 5000).show();
                    e.printStackTrace();
                    openMethodInCustomViewer(bmp, activity);
                } catch (Exception e) {
                    Toast.makeText(activity, "Could not access image on device!", 5000).show();
                    e.printStackTrace();
                    openMethodInCustomViewer(bmp, activity);
                }
            }
        }
    }

    /**
     * Loads the full image for a message id, using the same true flag as the tap handlers, then
     * shows it in the dialog.
     */
    public void openMethodInCustomViewer(String messageID, Activity activity,long _id) {
        Bitmap bmpToEnlarge = Common.getImageForMessageID(messageID, contactID, activity, _id,true);
        openMethodInCustomViewer(bmpToEnlarge, activity);
    }

    public void openMethodInCustomViewer(Bitmap bmp, Activity activity) {
        // A full-screen dialog with no title bar holds a pinch-zoom image view. It can be closed
        // with back because it is cancelable.
        final Dialog imgDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        imgDialog.setTitle("Image");
        TouchImageView iv = new TouchImageView(activity);
        iv.setClickable(false);
        // With no bitmap, a stock "image missing" icon is shown instead of an empty dialog.
        if (bmp == null)
            iv.setImageResource(android.R.drawable.ic_menu_report_image);
        else {
            WindowManager wm = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();
            // The display size is passed so the zoom view can fit the bitmap to the screen.
            iv.setImage(bmp, width, height);
        }
        imgDialog.setCancelable(true);
        imgDialog.setContentView(iv);
        // Showing is posted to the UI thread, so this method can also be called from a background
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imgDialog.show();
            }
        });
    }

    /**
     * Removes the item from the list returned by Common.getConversation and refreshes the list
     * view. It returns the removed item; a position out of range throws, since nothing catches it
     * here.
     */
    public ConversationItem remove(int position) {
        ConversationItem ci = Common.getConversation(contactID, isGroup, mActivity).conversationList.remove(position);
        notifyDataSetChanged();
        return ci;
    }
}
