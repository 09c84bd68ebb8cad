/*
 * Backs an Android list of chat, group or contact rows whose data is not kept here but fetched
 * through Common on every getList call, chosen by the list type given to the constructor. getList
 * can narrow that source by a lowercase name filter set through filterResults. getCount, getItem
 * and getItemViewType all read through getList, so each sees the current source and filter.
 * getItemViewType maps each ContactItem kind to one of six row types, and getView inflates or
 * reuses the matching layout and fills it. Header and placeholder rows are kept unselectable
 * through isEnabled.
 */
package com.cyvanix.android.adapter;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvanix.android.model.ContactItem;
import com.cyvanix.android.utils.Common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import mci.cnectd.ContactList.WebImageView;
import mci.cnectd.R;

public class CustomAdapter extends BaseAdapter
{

	/**
	 * Row type ids returned by getItemViewType; the list view needs them to lie in 0 to
	 * getViewTypeCount()-1, which TYPE_COUNT of 6 covers.
	 */
	public static final int TYPE_HEADER = 0;
	public static final int TYPE_ITEM_CONTACTS = 1;
	public static final int TYPE_CHATS_READ = 2;
	public static final int TYPE_CHATS_UNREAD = 3;
	public static final int TYPE_EMPTY = 4;
	public static final int TYPE_ITEM_NOTIF = 5;


	/**
	 * Set together with filterText by filterResults; getList applies the filter only when this is
	 * true and filterText is not blank.
	 */
	public boolean filtering = false;

	LayoutInflater mInflater;
	/**
	 * Held already trimmed and lowercased, because filter compares it against lowercased names
	 * without converting it again.
	 */
	private String filterText = "";
	private Filter mFilter;
	Activity mActivity;
	private int TYPE_COUNT = 6;
	/**
	 * Compared against Common.TYPE_CHATS, TYPE_GROUPS and TYPE_CONTACT to pick the source list;
	 * any other value yields an empty list.
	 */
	private int listType;

	public CustomAdapter(Activity context, int type)
	{
		listType = type;
		mActivity = context;
		mInflater = mActivity.getLayoutInflater();
	}

	/**
	 * Header and placeholder rows cannot be selected; since getItemViewType also answers
	 * TYPE_EMPTY past the end, positions beyond the list are disabled too.
	 */
	@Override
	public boolean isEnabled(int position) 
	{ 
		if(getItemViewType(position)==TYPE_HEADER)
			return false;
		if(getItemViewType(position) == TYPE_EMPTY)
			return false;
		return true; 
	}

	/**
	 * Returning false makes the list view ask isEnabled for each position, which the disabled
	 * header and placeholder rows rely on.
	 */
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public int getCount()
	{
		return getList().size();
	}

	@Override
	public int getViewTypeCount() 
	{
		return TYPE_COUNT;
	}

	/**
	 * True when the list holds nothing but headers, placeholders and the KIND_ME entry; for
	 * example a header plus the KIND_ME item still counts as no entries, while one further contact
	 * makes it false.
	 */
	public boolean hasNoEntries()
	{
		if(getList() != null)
		{
			for(int i = 0; i < getCount(); i++)
			{
				if(getItemViewType(i) != TYPE_HEADER && getItemViewType(i) != TYPE_EMPTY) 
				{
					ContactItem item = getItem(i);
					if(!item.kind.equals(ContactItem.KIND_ME))
						return false;
				}
			}
		}
		return true;
	}

	@Override
	public int getItemViewType(int position) 
	{
		
		// Positions past the end are answered with TYPE_EMPTY instead of failing, matching
		// getItem, which returns null there.
		if (position > getList().size() - 1) 
		{
			return TYPE_EMPTY;
		}
	
		
		ContactItem item = getItem(position);
		// A null entry asks the list to redraw and is drawn as an empty placeholder meanwhile.
		if(item == null)
		{
			notifyDataSetChanged();
			return TYPE_EMPTY;
		}
		// 0 --> Header
		if(item.kind.equals(ContactItem.KIND_HEADER))
			return TYPE_HEADER;
		
		// 4 --> Empty
		if(item.kind.equals(ContactItem.KIND_EMPTY)) 
		{
			return TYPE_EMPTY;
		}
		
		// Chat rows split on isRead so read and unread chats recycle separate layouts.
		if(item.kind.equals(ContactItem.KIND_CHATS))
		{
			return getItem(position).isRead?TYPE_CHATS_READ:TYPE_CHATS_UNREAD;
		}
		if(item.kind.equals(ContactItem.KIND_NOTIF))
			return TYPE_ITEM_NOTIF;
		
		// 1 --> Reglärt kontaktobjekt
		return TYPE_ITEM_CONTACTS;
	}

	@Override
	public ContactItem getItem(int position)
	{
		// Returns null rather than reaching the list's get for positions at or past the end.
		if(position > getList().size() - 1) return null;
		return getList().get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	/**
	 * Each case reuses convertView as the list view hands it back for the same view type, and
	 * inflates the matching layout only when none is given.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Records whether this call started without a view, so the catch below knows whether a
		// retry with a fresh view can help.
		boolean viewNull = false;
		if(convertView == null) 
		{
			viewNull = true;
		}

		try
		{
			switch (getItemViewType(position)) 
			{
				case TYPE_HEADER:
					final ContactItem itemHeader = getItem(position);
					if(convertView == null)
						convertView = mInflater.inflate(R.layout.item_contact_title, null);
					TextView type = (TextView)convertView.findViewById(R.id.contact_type_name);
					TextView count = (TextView)convertView.findViewById(R.id.contact_count);

					type.setTypeface(Common.getRobotoTypeface(mActivity));
					
					type.setText(itemHeader.label.toUpperCase());
					// A count of -1 hides the counter; INVISIBLE rather than GONE keeps its space
					// in the header layout.
					if(itemHeader.numContacts == -1)
					{
						count.setVisibility(View.INVISIBLE);
					}
					else
					{
						count.setVisibility(View.VISIBLE);
						// numContacts 12 shows 12, a space, then the text of the string resource
						// titleUnit names.
						count.setText("" + itemHeader.numContacts +" "+ mActivity.getString(itemHeader.titleUnit));
					}

					convertView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() 
					{
						@Override
						public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
						{
							
						}
					});
					break;
					
				case TYPE_ITEM_CONTACTS:
					
					final ContactItem item = getItem(position);
					if(convertView == null)
						convertView = mInflater.inflate(R.layout.item_contact, null);
					
					final TextView name = (TextView)convertView.findViewById(R.id.contact_name);
					if(name == null)
						return null;
					name.setTypeface(Common.getRobotoTypeface(mActivity));
					
					final TextView message = (TextView)convertView.findViewById(R.id.contact_message);
					message.setTypeface(Common.getRobotoTypeface(mActivity));
					final ImageView pic = (ImageView)convertView.findViewById(R.id.contact_pic);
					pic.setScaleType(ImageView.ScaleType.CENTER_CROP);

					name.setText(Common.getSpannableStringWithSmileys(item.name, name.getTextSize(), mActivity.getResources()));
					// A null or empty message hides the second line; since rows are recycled, the
					// other branch must set it VISIBLE again for rows that have a message.
					if(item.message == null || item.message.equals(""))
					{
						message.setVisibility(View.GONE);
					}
					else
					{
						message.setVisibility(View.VISIBLE);
						message.setText(Common.getSpannableStringWithSmileys(item.message, message.getTextSize(), mActivity.getResources()));
					}
					pic.setImageBitmap(Common.getContactImage(item.ContactID, mActivity.getApplicationContext()));
					// The tag carries the bound ContactItem so code given only the image view can
					// reach its contact.
					pic.setTag(item);
					
					break;
					
				// Notification rows reuse the contact row layout, including its contact_web_pic
				// view.
				case TYPE_ITEM_NOTIF:
					
					final ContactItem notif = getItem(position);
					if(convertView == null)
						convertView = mInflater.inflate(R.layout.item_contact, null);
					
					final TextView notifMessageName = (TextView)convertView.findViewById(R.id.contact_name);
					notifMessageName.setTypeface(Common.getRobotoTypeface(mActivity));
					final TextView notifMessage = (TextView)convertView.findViewById(R.id.contact_message);
					notifMessage.setTypeface(Common.getRobotoTypeface(mActivity));
					final ImageView notifPic = (ImageView)convertView.findViewById(R.id.contact_pic);
					final WebImageView notifWebPic = (WebImageView)convertView.findViewById(R.id.contact_web_pic);					

					notifMessageName.setText(Common.getSpannableStringWithSmileys(notif.name, notifMessageName.getTextSize(), mActivity.getResources()));
					if(notif.message == null || notif.message.equals(""))
					{
						notifMessage.setVisibility(View.GONE);
					}
					else
					{
						notifMessage.setVisibility(View.VISIBLE);
						notifMessage.setText(Common.getSpannableStringWithSmileys(notif.message, notifMessage.getTextSize(), mActivity.getResources()));
					}
					
					// Picture order: resource id (-1 means none), then bitmap, then URL through
					// WebImageView, then the notif201 drawable. A recycled row may still show a URL
					// picture, so the plain image view is shown first and only the URL case swaps.
					notifPic.setVisibility(View.VISIBLE);
					notifWebPic.setVisibility(View.GONE);
					if(notif.resPic!=-1)
					{
						notifPic.setImageResource(notif.resPic);
					}else
					{
						if(notif.resPicImage!=null)
						{
							notifPic.setVisibility(View.VISIBLE);
							notifPic.setImageBitmap(notif.resPicImage);
							notifWebPic.setVisibility(View.GONE);
						}else
						{
							if(notif.resPicUrl !=null && !notif.resPicUrl.trim().isEmpty())
							{
								notifPic.setVisibility(View.GONE);
								notifWebPic.setVisibility(View.VISIBLE);
								notifWebPic.GetImageFromURL(mActivity,
										notif.resPicUrl, R.drawable.notif201,50,ImageView.ScaleType.CENTER_INSIDE );
							}else notifPic.setImageResource(R.drawable.notif201);
						}
					}
					
					break;
					
				// Read and unread chat rows bind the same fields and differ only in the layout
				// they inflate.
				case TYPE_CHATS_READ:

					final ContactItem itemChatsRead = getItem(position);
					if(convertView == null)
						convertView = mInflater.inflate(R.layout.item_chats_read, null);

					final TextView chatsname = (TextView)convertView.findViewById(R.id.chats_name);
					chatsname.setTypeface(Common.getRobotoTypeface(mActivity));
					final TextView chatscount = (TextView)convertView.findViewById(R.id.chats_count);
					final TextView chatsmessage = (TextView)convertView.findViewById(R.id.chats_message);
					chatsmessage.setTypeface(Common.getRobotoTypeface(mActivity));
					final TextView chatsdate = (TextView)convertView.findViewById(R.id.chats_date);
					final ImageView chatspic = (ImageView)convertView.findViewById(R.id.contact_pic);

					chatsname.setText(Common.getSpannableStringWithSmileys(itemChatsRead.name, chatsname.getTextSize(), mActivity.getResources()));
					if (itemChatsRead.count == 0)
					{
						chatscount.setVisibility(View.GONE);
					}
					else
					{
						chatscount.setVisibility(View.VISIBLE);
						chatscount.setText("" + itemChatsRead.count);
					}
					chatscount.setText(""+itemChatsRead.count);
					chatsmessage.setText(Common.getSpannableStringWithSmileys(itemChatsRead.message, chatsmessage.getTextSize(), mActivity.getResources()));
					chatsdate.setText(itemChatsRead.date);
					chatspic.setImageBitmap(Common.getContactImage(itemChatsRead.ContactID, mActivity.getApplicationContext()));
					chatspic.setTag(itemChatsRead);
					break;

				case TYPE_CHATS_UNREAD:

					final ContactItem itemChatsUnread = getItem(position);
					if(convertView == null)
						convertView = mInflater.inflate(R.layout.item_chats_unread, null);

					final TextView chatsnameUnread = (TextView)convertView.findViewById(R.id.chats_name);
					chatsnameUnread.setTypeface(Common.getRobotoTypeface(mActivity));
					final TextView chatscountUnread = (TextView)convertView.findViewById(R.id.chats_count);
					final TextView chatsmessageUnread = (TextView)convertView.findViewById(R.id.chats_message);
					chatsmessageUnread.setTypeface(Common.getRobotoTypeface(mActivity));
					final TextView chatsdateUnread = (TextView)convertView.findViewById(R.id.chats_date);
					final ImageView chatspicUnread = (ImageView)convertView.findViewById(R.id.contact_pic);

					chatsnameUnread.setText(Common.getSpannableStringWithSmileys(itemChatsUnread.name, chatsnameUnread.getTextSize(), mActivity.getResources()));
					
					if(itemChatsUnread.count == 0)
					{
						chatscountUnread.setVisibility(View.GONE);
					}
					else
					{
						chatscountUnread.setVisibility(View.VISIBLE);
						chatscountUnread.setText("" + itemChatsUnread.count);
					}
					
					chatsmessageUnread.setText(Common.getSpannableStringWithSmileys(itemChatsUnread.message, chatsmessageUnread.getTextSize(), mActivity.getResources()));
					chatsdateUnread.setText(itemChatsUnread.date);
					chatspicUnread.setImageBitmap(Common.getContactImage(itemChatsUnread.ContactID, mActivity.getApplicationContext()));
					chatspicUnread.setTag(itemChatsUnread);
					break;

				// Placeholders are bare Views with no content, giving the list something to draw
				// for null, KIND_EMPTY and out-of-range positions.
				case TYPE_EMPTY:
					if(convertView == null)
						convertView = new View(mActivity);
					break;
			}
		}
		catch(NullPointerException ex)
		{
			ex.printStackTrace();
			// A recycled view whose children do not fit this row type throws here and is retried
			// once with a null convertView so a fresh layout is inflated; if the view was already
			// fresh a retry would fail the same way, so the exception is rethrown.
			if(viewNull) throw ex;
			convertView = getView(position, null, parent);
		}
		return convertView;
	}

	/**
	 * Each call fetches the list again from Common and, while filtering, builds a new ArrayList,
	 * so getCount, getItem and getItemViewType within one getView may each repeat this work;
	 * source changes show on the next call.
	 */
	public List<ContactItem> getList()
	{
		
		// list type: 0 = chats, 1 = contacts, 2 = groups
		if(filtering && filterText != null && filterText.trim().length() > 0)
		{
		
			if(listType == Common.TYPE_CHATS)
				return filter(Common.getChatsList(mActivity), filterText);
			else if(listType == Common.TYPE_GROUPS)
				return filter(Common.getGroupsList(mActivity), filterText);
			else if(listType == Common.TYPE_CONTACT)
				return filter(Common.getContactsList(mActivity), filterText);
			// An unknown listType gives an empty list, so getCount is 0 rather than failing.
			return new ArrayList<ContactItem>();
		}
		else
		{
			if(listType == Common.TYPE_CHATS)
				return Common.getChatsList(mActivity);
			else if(listType == Common.TYPE_GROUPS)
				return Common.getGroupsList(mActivity);
			else if(listType == Common.TYPE_CONTACT)
				return Common.getContactsList(mActivity);
			return new ArrayList<ContactItem>();
		}
		
	}

	/**
	 * Keeps items whose lowercased name contains text, in source order, dropping null items and
	 * items without a name; text jo keeps John and Majo but not Anna. text must already be
	 * lowercase, as filterResults ensures.
	 */
	private List<ContactItem> filter(
			Vector<ContactItem> source, String text) 
	{
		ArrayList<ContactItem> list = new ArrayList<ContactItem>();
		for (Iterator<ContactItem> iterator = source.iterator(); iterator.hasNext();) 
		{
			ContactItem contactItem = iterator.next();
			if(contactItem != null && contactItem.name != null && 
					contactItem.name.toLowerCase().contains(text))
			{
				list.add(contactItem);
			}
		}
		return list;
	}
	
	/**
	 * Null or blank text turns filtering off; otherwise the trimmed, lowercased text is stored, so
	 * " Jo " filters on jo. notifyDataSetChanged then makes the list rebuild from getList.
	 */
	public void filterResults(String text) 
	{
		if(text == null || text.trim().length() == 0)
		{
			filtering = false;
			filterText = "";
		}
		else
		{
			filtering = true;
			filterText = text.trim().toLowerCase();
		}
		notifyDataSetChanged();
	}


}
