/*
 * Shows chat messages in a list on top of ArrayAdapter, which holds the messages. getItemViewType
 * sorts each message by its getType value, and getView fills the irclistelement layout either with
 * sender, separator and text or with the text alone. Types outside 1 to 3 fall back to
 * ArrayAdapter's own row built from the constructor's resource, and a null item gets a blank View.
 * Text goes through Common's smiley conversion, and every shown field takes the message's colour.
 */
package com.cyvanix.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyvanix.android.utils.Common;

import java.util.Collection;

import mci.cnectd.R;

public class IRCAdaptor extends ArrayAdapter<IRCMessage> {
	/**
	 * Held as an Activity for getLayoutInflater; the constructor casts the given Context, so it
	 * must be an Activity.
	 */
	private Activity AppContext;

	public IRCAdaptor(Context context, int resource) {
		// The default row writes the item's text into irc_message, as the row layout is no
		// TextView of its own.
		super(context, resource, R.id.irc_message);
		AppContext = (Activity) context;
	}

	public void add(IRCMessage message) {
		super.add(message);
	}
	
	@Override
	public IRCMessage getItem(int position){
		return super.getItem(position);
	}
	
	@Override
	public int getItemViewType(int position) 
	{
		IRCMessage item = getItem(position);
	
		// Null items report -1; getView then takes its null branch, which builds a blank View
		// without using the type.
		if(item == null)
			return -1;
		
	   // Types outside 1..3 take the default row as view type 0, inside the count of 4.
	   return item.getType() >= 1 && item.getType() <= 3 ? item.getType() : 0;
	}
	
	@Override
	public int getViewTypeCount() 
	{
		// types 1..3 are used, so the count must cover index 3
		return 4;
	}
	

	public void addAll(Collection<? extends IRCMessage> messages) {
		super.addAll(messages);
	}


	public void addAll(IRCMessage... items) {
		super.addAll(items);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = null;
		IRCMessage item = getItem(position);
		int type = getItemViewType(position);
		
		//get rid of empty messages
		if(item != null)
		{
			LayoutInflater mInflater = AppContext.getLayoutInflater();
			// Types 1, 2 and 3 all inflate irclistelement, so a recycled row may come from either
			// layout use; each branch therefore sets all three visibilities again.
			switch (type)
			{
				case 2:
					// message with sender shown
					if (convertView == null)
					{
						convertView = mInflater.inflate(R.layout.irclistelement, null);
					}
					TextView fromField = (TextView) convertView.findViewById(R.id.irc_fromuser);
					TextView messageField = (TextView) convertView.findViewById(R.id.irc_message);
					TextView separator = (TextView) convertView.findViewById(R.id.irc_separator);
	
					if(fromField == null || messageField == null || separator == null)
					{
						return v;
					}
	
	
					fromField.setVisibility(View.VISIBLE);
					messageField.setVisibility(View.VISIBLE);
					separator.setVisibility(View.VISIBLE);
					fromField.setTextColor(item.getColor());
					messageField.setTextColor(item.getColor());
					separator.setTextColor(item.getColor());
					
					fromField.setText(Common.getSpannableStringWithSmileys(item.getFrom(), fromField.getTextSize(), AppContext.getResources()));
					messageField.setText(Common.getSpannableStringWithSmileys(item.getMessage(), messageField.getTextSize(), AppContext.getResources()));
	
					v = convertView;
				break;
			
				case 1:
				case 3:
					// message text only
					if (convertView == null)
					{
						convertView = mInflater.inflate(R.layout.irclistelement, null);
					}

					fromField = (TextView) convertView.findViewById(R.id.irc_fromuser);
					messageField = (TextView) convertView.findViewById(R.id.irc_message);
					separator = (TextView) convertView.findViewById(R.id.irc_separator);

					if(fromField == null || messageField == null || separator == null)
					{
						return v;
					}

					
					fromField.setVisibility(View.GONE);
					messageField.setVisibility(View.VISIBLE);
					separator.setVisibility(View.GONE);
					fromField.setTextColor(item.getColor());
					messageField.setTextColor(item.getColor());
					separator.setTextColor(item.getColor());

					messageField.setText(Common.getSpannableStringWithSmileys(item.getMessage(), messageField.getTextSize(), AppContext.getResources()));

					v = convertView;
				break;
				
				default:
					// Type 0 rows are built by ArrayAdapter from the constructor's resource
					// layout.
					v =  super.getView(position, convertView, parent);
			}
		}
		else
		{
			// an empty message gets an empty row, as the list needs a view for every position
			v = new View(AppContext);
		}
		return v;
	}


	@Override
	public void notifyDataSetChanged() 
	{
		super.notifyDataSetChanged();
	}

	/**
	 * Every row counts as selectable; isEnabled defers to ArrayAdapter.
	 */
	public boolean areAllItemsEnabled()
	{
		return true;
	}

	@Override
	public boolean isEnabled(int position) 
	{
		return super.isEnabled(position);
	}
}
