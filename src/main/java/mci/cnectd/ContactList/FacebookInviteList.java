/*
 * Shows the user's Facebook friends whose graph data carries an installed property as a checkable
 * list, and posts an invitation to the feed of each checked friend. On first creation GetNewUsers
 * reads the cached friend list on a worker thread and queues every adapter change onto the UI
 * thread. It uses LoadingStatic and NoneFound placeholder rows, which the adapter, comparator,
 * click handler and posting loop all treat apart. The adapter, with each contact's checked flag,
 * is handed across configuration changes and picked up again in onCreate. The invite menu item
 * reauthorizes the session for publishing, then posts to checked friends one at a time; the
 * StopInvites flag is shared by the UI thread, the worker and the callbacks, and ends a run early.
 */
package mci.cnectd.ContactList;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvanix.android.utils.Common;
import com.facebook.GraphUser;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import mci.cnectd.BackgroundTasks.BackgroundTasks;
import mci.cnectd.R;
import mci.cnectd.constants.Constants;
import mci.cnectd.facebook.FacebookWallPostParameters;

import org.json.JSONObject;

public class FacebookInviteList extends Activity
{
	/**
	 * Menu id used both when adding the invite item and when matching it in onOptionsItemSelected.
	 */
	private static final int MENU_ADD_CONTACTS = Menu.FIRST;

	/**
	 * Name of the private shared preferences file that holds the stored UserID.
	 */
	private static final String TAG					= "cyvanix";

    
    /**
     * Count of friends queued for adding in the latest GetNewUsers run, written on its worker
     * thread; zero there selects the NoneFound row.
     */
    protected int contactsAdded;
    /**
     * Invite progress dialog, created and dismissed on the UI thread; null until a run shows it
     * and again after it is dismissed.
     */
    private ProgressDialog pd;
    
    
    /**
     * Adapter backing the list and also the object retained across configuration changes, so its
     * items and their checked flags outlive a rotation.
     */
    NewContactsListAdapter facebookAdapter;

    
    boolean notCyvanixFetching = true;
    

	/**
	 * Tag passed to BackgroundTasks in onPause and onResume to pick this screen's progress
	 * dialogs.
	 */
	static final String TaskType = "FacebookInviteList";


    
    /**
     * One list row holding the friend's name, id and raw graph JSON, plus the checked flag that
     * the row checkbox and the invite loop both read and write. With a null user every field keeps
     * its default, which is how the placeholder subclasses are built.
     */
    class FBContact
    {
    	public boolean checked = false;
    	
    	String FBName;
    	String FBUserID;
		Bitmap contactImage;
		JSONObject ContactJSON;
		
    	@Override
    	public String toString()
    	{
    		// The list's text filter matches on this string, so rows are found by friend name.
    		return FBName;
    	}
    	
    	public FBContact(GraphUser user)
    	{
    		if( user != null )
    		{
    			ContactJSON = user.getInnerJSONObject();
    			FBName = user.getName();
    			FBUserID = user.getId();
    		}
    	}
    }
    
    /**
     * Placeholder row shown when no friend qualifies; the posting loop skips it and the comparator
     * sorts it last.
     */
    class NoneFound extends FBContact
    {
    	public NoneFound()
    	{
    		super(null);
    	}

    	@Override
    	public String toString()
    	{
    		return "None Found";
    	}
    }
    
    /**
     * Placeholder row shown while GetNewUsers runs; removed when the first friend is added or the
     * load ends.
     */
    class LoadingStatic extends FBContact
    {
    	public LoadingStatic()
    	{
    		super(null);
    	}

    	@Override
    	public String toString()
    	{
    		return "Loading";
    	}
    }

	class NewContactsListAdapter extends ArrayAdapter<FBContact> implements Filterable
    {
		private LayoutInflater mInflater;
		private NewContactsListAdapter adaptor = this;

		private Filter mFilter;
	

		/**
		 * Drops the object when any held item has the same FBUserID, so a friend appears at most
		 * once however often it is queued. The check scans every item, so adding n friends costs
		 * on the order of n squared comparisons.
		 */
		public void add( FBContact object )
		{
			for( int i=0; i < this.getCount(); i++ )
			{
				if( this.getItem(i) != null )
				{
					if( object.FBUserID.equals(this.getItem(i).FBUserID) )
					{
						return;
					}
				}
			}
			
			super.add(object);
		}
		
		
		public NewContactsListAdapter( Context context, int textViewResourceId )
		{
			super(context, textViewResourceId );
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		
		@Override
		public int getViewTypeCount()
		{
			// Must match the three values getItemViewType returns, so the list recycles a view
			// only into a row of the same kind and layout.
			return 3;
		}

		@Override
		public int getItemViewType(int position)
		{
			if( getItem(position) instanceof LoadingStatic  )
				return 1;

			else if( getItem(position) instanceof NoneFound )
					return 2;
			else
				return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent)
		{
            View view;
			final FBContact contact = getItem(position);

			// A recycled convertView is reused as is, since getItemViewType guarantees it came
			// from the same layout.
			if( contact instanceof NoneFound )
			{
				if (convertView == null)
					view = mInflater.inflate(R.layout.listempty, parent, false);
				else
					view = convertView;
			}
			else if( contact instanceof LoadingStatic)
			{
				if (convertView == null)
	                view = mInflater.inflate(R.layout.listloading, parent, false);
				else
					view = convertView;
			}
			else
			{
				if (convertView == null)
					view = mInflater.inflate(R.layout.contactlist_item_facebook_single_line, parent, false);
				else
					view = convertView;

                if(contact.FBName != null  )
	            {
	                TextView tv1 = (TextView) view.findViewById (R.id.fblistname);
	                tv1.setText( contact.FBName );
	                
	                
	                CheckBox check = (CheckBox) view.findViewById(R.id.fbchecked);
					// Clearing the listener first stops setChecked on a recycled view from writing
					// into the contact that view showed before.
					check.setOnCheckedChangeListener(null);
	             	check.setChecked(contact.checked);
	             	
	             	check.setOnCheckedChangeListener(
	             			new CompoundButton.OnCheckedChangeListener()
	             			{
	             				@Override
	             				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	             				{
	             					contact.checked = isChecked;
	             				}
	             			}
	             		);
	             	// The box takes no clicks or focus, so a tap reaches the list's onItemClick,
	             	// which toggles the box and, through this listener, the contact.
	             	check.setFocusable(false);
	             	check.setClickable(false);
	                
	            	
	                WebImageView iv = (WebImageView)view.findViewById(R.id.FBImageView);
	                // The picture URL is built from the friend's user id and passed with a default
	                // drawable id.
	                iv.GetContactImageFromURL(FacebookInviteList.this, "http://graph.facebook.com/" + contact.FBUserID + "/picture", R.drawable.thumb_default);
	            }
			}
			
            return view;
		}
    }

	

	/**
	 * Sorts real contacts by name, with both placeholder kinds after them. Names use
	 * case-sensitive String.compareTo, so "Bob" comes before "alice" because 'B' (66) is less than
	 * 'a' (97).
	 */
	class ContactComparator implements Comparator<FBContact>
	{
		public int compare(FBContact object1, FBContact object2)
		{
			int returnValue = 1;
			
			// When both sides are placeholders the result is 1 whichever way round they come.
			if( (object1 instanceof NoneFound) )
				returnValue = 1;
			else if( (object2 instanceof NoneFound) ) 
				returnValue = -1;
			else if( (object1 instanceof LoadingStatic) )
				returnValue = 1;
			else if( (object2 instanceof LoadingStatic) )
				returnValue = -1;
			else
				returnValue = object1.FBName.compareTo(object2.FBName);

			return returnValue;
		}		
	}

	
	
		@Override
		protected void onDestroy()
		{
			// Only a real exit clears the cached friend list in Common; a destroy for rotation
			// keeps it along with the retained adapter.
			if( this.isFinishing() )
			{
				Common.setFacebookUsers(null, null);
			}
			
			super.onDestroy();
		}
	
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(1, MENU_ADD_CONTACTS, 1, "Invite Selected Contacts").setIcon(R.drawable.invitefriend02);
        return true;
    }

    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean returnValue = false;
        
        switch (item.getItemId())
        {
            case MENU_ADD_CONTACTS:
            	
            	// A cancel or decline of an earlier run stopped that run only.
            	StopInvites = false;
        		// Posting runs off the UI thread because each request below blocks in
        		// executeAndWait.
        		new Thread()
            	{
            		public void run()
            		{
						// Stored user id, appended to the invite message below.
						String mUserID = getSharedPreferences(TAG,MODE_PRIVATE).getString("UserID",null);
						
						final Bundle parameters = new Bundle();
						FacebookWallPostParameters params = new FacebookWallPostParameters();
						
						params.setToInviteWallPost();
						
						parameters.putString("message", params.message + mUserID);
						parameters.putString("link", params.linkUrl);
						parameters.putString("picture", params.pictureURL);
						parameters.putString("name", params.linkName);
						parameters.putString("caption", params.linkCaption);
						parameters.putString("description", params.linkDescription);
						parameters.putString("source", params.sourceURL);

            			
						
						// Show a progress dialog of some sort
						// Reauthorize to publish to friends
	    				runOnUiThread( new Runnable(){public void run(){
	    					// The dialog is skipped if the activity is already finishing;
	    					// cancelling it calls CancelPD, which stops the loop before its next
	    					// post.
	    					if( !isFinishing())
	    					{
		    					pd = ProgressDialog.show(FacebookInviteList.this, "", "Sending invites...", true);
		   						pd.setOwnerActivity(FacebookInviteList.this);
		   						pd.setCancelable(true);
		   						
		   						pd.setOnCancelListener(new DialogInterface.OnCancelListener()
								{
		   							public void onCancel(DialogInterface dialog)
		   							{
		   								CancelPD();
		   							}
								});
	    					}
	    						
	    				}});
			
	    				
						// Asks for the write permissions; all posting runs in this callback, so
						// nothing is sent until the session answers.
						Common.getFacebookSession().reauthorizeForPublish(new Session.ReauthorizeRequest(FacebookInviteList.this, Arrays.asList(Constants._FACEBOOK_PERMISSIONS_ARRAY_WRITE))
    							.setCallback(new Session.StatusCallback()
							{
								public void call(Session session, SessionState state, Exception exception)
								{
									// A declined or failed reauthorization sends nothing and keeps
									// the selections, as a cancel before the first post does.
									if( exception != null || !session.isOpened() )
									{
										StopInvites = true;
									}

									// The flag is rechecked before each contact, so a cancel
									// during one post stops before the next, and contacts not yet
									// reached keep their checks.
									for( int i=0; i < facebookAdapter.getCount() && !StopInvites; i++ )
									{
										FBContact currContact = facebookAdapter.getItem(i);
										
										if( currContact instanceof NoneFound || currContact instanceof LoadingStatic )
										{
											// ignore
										}
										else if( currContact.checked )
										{
											try
							            	{
												Request request = new Request(session, currContact.FBUserID + "/feed", parameters, HttpMethod.POST, new Request.Callback()
												{
													public void onCompleted(Response response)
													{
														if( response.getError() != null )
														{
															// A failed post keeps its contact selected and
															// stops the run, so the screen stays open.
															currContact.checked = true;
															StopInvites = true;
														}
													}
												});
												
												// Cleared before the blocking post so a contact that
												// succeeds is not sent again on a later run; the
												// error callback sets it back on failure.
												currContact.checked = false;
												request.executeAndWait();
											}
											catch(Exception e)
											{
												// A thrown exception is printed and the loop goes on
												// with that contact left unchecked.
												e.printStackTrace();
											}
										}
									}
									
									runOnUiThread( new Runnable(){public void run(){
										try
										{
											pd.dismiss();
											pd = null;
											
										// A run that ends without a stop closes the screen; a
										// stopped run stays and redraws, so the rows show which
										// contacts are still checked.
										if( !FacebookInviteList.this.isFinishing() && !StopInvites )
										{
								            FacebookInviteList.this.finish();
										}
										else if( StopInvites )
										{
								            facebookAdapter.notifyDataSetChanged();
										}
										}
										catch (Exception e )
										{
										}
									}
									});
								}
							})
    						);
            		}
            	}
            	.start();
            	returnValue = true;
                break;
        }
        
        return returnValue;
    }
    
    
    /**
     * Set by CancelPD, a failed reauthorization or a failed post; read by the posting loop and the
     * closing UI step, and reset when a run starts.
     */
    private boolean StopInvites = false;
    
    /**
     * Called from the progress dialog's cancel listener on the UI thread.
     */
    protected void CancelPD()
	{
		this.StopInvites = true;
	}



	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
	}



   
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Reports every context item as handled without acting on it.
		return true;
	}
	


	// Cache a reference to the list adapter on config changes
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        return facebookAdapter;
    }



     
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contactlist_search);

        
        // Hold a reference to the adapter
        facebookAdapter = (NewContactsListAdapter) getLastNonConfigurationInstance();

        // The search button of the shared layout is hidden; the list relies on its text filter
        // instead.
        findViewById(R.id.SearchButton).setVisibility(View.GONE);
        showContacts();
		
    }
    
    




	void showContacts()
	{
		final ListView theList = (ListView) findViewById (R.id.list);

        
		// Only a fresh adapter triggers a load; a retained one already holds the rows and checked
		// flags.
		if (facebookAdapter == null)
		{
			facebookAdapter = new NewContactsListAdapter(this, 0);
			theList.setAdapter(facebookAdapter);
			GetNewUsers(facebookAdapter, true);
		}
		else
		{
			theList.setAdapter(facebookAdapter);
		}
		

		
		// Typing filters through ArrayAdapter's filter, which matches on each item's toString.
		theList.setTextFilterEnabled(true);
		theList.setClickable(false);
		theList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				final FBContact currContact = facebookAdapter.getItem(position);

				if( currContact instanceof NoneFound )
				{
					// ignore
				}
				else if( currContact instanceof LoadingStatic )
				{
					// ignore
				}
				else
				{
	                // Toggling the row's box fires the change listener set in getView, which
	                // updates currContact.checked.
	                CheckBox check = (CheckBox) view.findViewById (R.id.fbchecked);
	             	check.setChecked(!currContact.checked);
				}
			}
		});
           
	}


	
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		
		// Drops WebImageView's cached images.
		WebImageView.ResetCache();
	}




	/**
	 * Load the Facebook friends that have the app installed into the adapter
	 * on a background thread.
	 * 
	 * @param adapter
	 */
	void GetNewUsers(final NewContactsListAdapter adapter, final boolean ShowNotCyvanix)
	{
		// Worker that reads the cached friend list and posts each adapter change with
		// runOnUiThread; those runnables run in posting order, so the Loading row is in place
		// before any friend arrives.
		new Thread()
    	{
			// Touched only inside the posted runnables, so only on the UI thread; true while the
			// Loading row is in the adapter.
			boolean hasLoading = false;
			public void run()
			{
		        final LoadingStatic Loading = new LoadingStatic();
		        
		        runOnUiThread(new Runnable()
		        {
					public void run()
					{
						adapter.add(Loading);
						hasLoading = true;
					}
		        });
		        
		        
		        getSharedPreferences(TAG,MODE_PRIVATE);
		        
				contactsAdded = 0;
				
	            try
				{
					List<GraphUser> friends = Common.getFacebookUsers();

					Comparator<String> comparator = new Comparator<String>()
						{
							public int compare( String object1, String object2 )
							{
								return object1.compareTo(object2);
							}
						};
						

	                    if( friends.size() > 0 )
						{
			                // first, add all contacts that have FB installed
			                for( int i=0; i < friends.size(); i++ )
							{
								try
								{
									final GraphUser friend = friends.get(i);
									
									// if installed, then add
									if( friend.getProperty("installed") != null )
									{
										contactsAdded++;
										
										runOnUiThread(new Runnable()
								        {
											public void run()
											{
												adapter.add(new FBContact(friend));
												
												// The first friend added removes the Loading row;
												// later ones find hasLoading false.
												if( hasLoading )
												{
													try
													{
														adapter.remove(Loading);
														hasLoading = false;
													}
													catch(Exception e)
													{
													}
												}
											}
								        });
									}
								}
								catch (Exception e)
								{
									// A failure on one friend is printed and the loop moves on to
									// the next.
									e.printStackTrace();
								}
							}
	                    	
	                    	// contactsAdded counts queued adds, so with 3 qualifying friends it is
	                    	// 3 here even while those adds still wait on the UI thread.
	                    	if( contactsAdded == 0 )
	                    	{
			                    runOnUiThread(new Runnable()
						        {
									public void run()
									{
										if( hasLoading )
										{
											try
											{
												adapter.remove(Loading);
												hasLoading = false;
											}
											catch(Exception e)
											{
											}
										}
										adapter.add(new NoneFound());
			        					adapter.sort(new ContactComparator());
									}
						        });
			                    
			                    return;
	                    	}
	                    	else
	                    	{
			                    runOnUiThread(new Runnable()
						        {
									public void run()
									{
										if( hasLoading )
										{
											try
											{
												adapter.remove(Loading);
												hasLoading = false;
											}
											catch(Exception e)
											{
											}
										}
			        					// Sorts the friends by name; their adds were all queued
			        					// ahead of this runnable, so every one is present.
			        					adapter.sort(new ContactComparator());
									}
						        });
	                    	}
			        }
					else
			        {
	                    // An empty friend list shows NoneFound with no sort needed.
	                    runOnUiThread(new Runnable()
				        {
							public void run()
							{
								if( hasLoading )
								{
									try
									{
										adapter.remove(Loading);
										hasLoading = false;
									}
									catch(Exception e)
									{
									}
								}
			        			adapter.add(new NoneFound());
							}
				        });
			        }
				}
	            catch (Exception e)
				{
					// Any other exception is printed and the list stays as it stands, Loading row
					// included.
					e.printStackTrace();
				}
			}
    	}
    	.start();

	}



	@Override
    protected void onPause()
    {
        super.onPause();
        
        // Hides progress dialogs registered with BackgroundTasks under this screen's TaskType
        // while paused; onResume shows them again.
        BackgroundTasks.DismissAllProgressDialogs(this, TaskType);
    }



	@Override
	protected void onResume()
    {
        super.onResume();
        
        BackgroundTasks.RedisplayAllProgressDialogs(this, TaskType);
    }
	
	
}
