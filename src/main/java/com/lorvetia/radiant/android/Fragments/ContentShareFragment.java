package com.lorvetia.radiant.android.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvetia.radiant.android.Adapters.AdapterGroups;
import com.lorvetia.radiant.android.Adapters.AdapterUsers;
import com.lorvetia.radiant.android.CloudServices.CloudSync;
import com.lorvetia.radiant.android.Comparators.GroupComparator;
import com.lorvetia.radiant.android.R;
import com.lorvetia.radiant.shared.Constants;
import com.lorvetia.radiant.shared.Group;
import com.lorvetia.radiant.shared.SharedContent;
import com.lorvetia.radiant.shared.User;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for picking target users and groups and posting a SharedContent record. The host activity
 * must implement OnContentShareListener.
 */
public class ContentShareFragment extends RADIANTDialogFragment{
	/**
	 * These are read from the arguments Bundle that newInstance fills, so each dialog shares its
	 * own item, also when Android recreates it.
	 */
	String key;
	Constants.CONTENT_TYPE contentType;
	
	OnContentShareListener mListener;
	AutoCompleteTextView txtShareUsers, txtShareGroups;
	ArrayAdapter<String> userAdapter;
	ArrayAdapter<Group> groupAdapter;
	TextView txtShareMessage;
	ImageButton imgbtnFindUsers, imgbtnFindGroups,btnAddTargetUser, btnAddTargetGroup;
	NumberPicker numPickerDollars,numPickerCents;
	CheckBox chkMakePublic;
	ListView lstTargetUsers, lstTargetGroups;
	Button btnShareNow;
	
	AdapterGroups targetGroupAdapter;
	AdapterUsers targetUserAdapter;
	// The chosen targets, kept while the dialog lives; each onResume's adapters show them.
	List<User> targetUsers = new ArrayList<User>();
	List<Group> targetGroups = new ArrayList<Group>();
	
	public interface OnContentShareListener
	{
		public void onContentShareListener();
	}

	/**
	 * The content type and key go into the arguments Bundle, beside "num".
	 */
	public static ContentShareFragment newInstance(int num, Constants.CONTENT_TYPE mContentType, String mKey) 
	{
		ContentShareFragment f = new ContentShareFragment();

        Bundle args = new Bundle();
        args.putInt("num", num);
        args.putInt("content_type", Constants.CONTENT_TYPE.toInteger(mContentType));
        args.putString("key", mKey);
        f.setArguments(args);

        return f;
    }
	
	@Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented the callback interface.
        // If not, it throws an exception
        try {
            mListener = (OnContentShareListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnContentShareListener");
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		contentType = Constants.CONTENT_TYPE.fromInteger(getArguments().getInt("content_type"));
		key = getArguments().getString("key");
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// The price range is 0.00 to 24.99: 0..24 dollars and 0..99 cents.
		numPickerDollars.setMinValue(0);
		numPickerDollars.setMaxValue(24);
		numPickerCents.setMinValue(0);
		numPickerCents.setMaxValue(99);
		
		//Show leading zeros
		numPickerCents.setFormatter(
			    new NumberPicker.Formatter() {
			        @Override
			        public String format(int value) {
			            // Pads to two digits, so 5 shows as "05".
			            return String.format("%02d", value);
			        }
			});
		
		// The pickers are enabled while the public box is checked; its listener follows changes.
		numPickerDollars.setEnabled(chkMakePublic.isChecked());
		numPickerCents.setEnabled(chkMakePublic.isChecked());
		
		//Setup txtShareGroups functionality
		AdapterGroups adapterGroups = 
			new AdapterGroups(radiant.getmCurrentUser().getGroupsOwnOrAdmin(),R.layout.group_search_row,this.getActivity());
		adapterGroups.sort(new GroupComparator());
		
		this.txtShareGroups.setAdapter(adapterGroups);
		txtShareGroups.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	        {
	            Group g = (Group) parent.getAdapter().getItem(position);
	            if(g != null)
	            {
	            	txtShareGroups.setText(g.get_title());
	            	// The row's txtGroupName tag moves to btnAddTargetGroup, whose click handler
	            	// casts it to Group.
	            	btnAddTargetGroup.setTag(view.findViewById(R.id.txtGroupName).getTag());
	            }
	        }
	    });
		
		//Setup txtShareUsers functionality
		txtShareUsers.addTextChangedListener(new TextWatcher(){

			public void afterTextChanged(Editable s)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				// Any edit drops a user picked from the dropdown, so the add button builds a User
				// from the typed text instead.
				btnAddTargetUser.setTag(null);
				
				try
				{
					// Reads the character now at start. If nothing is there, such as after
					// deleting the last character, subSequence throws and the catch ignores it.
					// Only an "@" just typed counts: a deletion inserts nothing, and this watcher's
					// own setText inserts more than one character, so it does not fire again.
					String c = s.subSequence(start, start + 1).toString();
					if(count == 1 && "@".equalsIgnoreCase(c))
					{
						// Typing "@" appends "gmail.com" and selects those 9 characters so further
						// typing replaces them. For "bob@", "@" is at index 3 and the selection is
						// 4..13.
						txtShareUsers.setText(s + "gmail.com");
						txtShareUsers.setSelection(start + 1, start + 10);
					}
				}
				catch(IndexOutOfBoundsException e){}
			}
			 
		 });
		
		txtShareUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	        {
	            User u = (User) parent.getAdapter().getItem(position);
	            if(u != null)
	            {
	            	txtShareUsers.setText(u.getUserID());
	            	// The row's txtUserID tag moves to btnAddTargetUser, whose click handler casts
	            	// it to User.
	            	btnAddTargetUser.setTag(view.findViewById(R.id.txtUserID).getTag());
	            }
	        }
	    });
		
		btnAddTargetUser.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if(!TextUtils.isEmpty(txtShareUsers.getText()))
				{
					//This checks for ex: XX.XX@XX.XXX
					if(Patterns.EMAIL_ADDRESS.matcher(txtShareUsers.getText().toString().trim()).matches())
					{
						// A user picked from the dropdown is used as is. Otherwise a User is built
						// from the trimmed typed address.
						User u = (User) btnAddTargetUser.getTag();
						if(u == null)
							u = new User(txtShareUsers.getText().toString().trim());
						
						if(targetUserAdapter.getPosition(u) != -1)
						{
							Toast.makeText(getActivity(), "Can't add the same user twice.", Toast.LENGTH_SHORT).show();
						}
						else
						{
							// The user is added only after the cloud lookup, run in the background,
							// reports it exists.
							final User target = u;
							new CloudSync.VerifyUserExists(u.getUserID())
							{
								@Override
								protected void onPostExecute(Boolean exists)
								{
									if(exists) //User exists in the cloud
									{
										targetUserAdapter.add(target);
										targetUserAdapter.notifyDataSetChanged();
										// The new user is the last row, so count - 1 checks it.
										lstTargetUsers.setItemChecked(lstTargetUsers.getCount() - 1, true);
									}
									else //User doesn't exist in the cloud
									{
										Toast.makeText(radiant, target.getUserID() + " is not a registered user."
											, Toast.LENGTH_LONG).show();
									}
								}
							}.execute();
						}

						// The field is cleared once the lookup starts or the user is rejected as a
						// duplicate. An invalid address format leaves the text in place.
						txtShareUsers.setText(null);
					}
					else
					{
						Toast.makeText(getActivity(), txtShareUsers.getText() + " is not a valid email address format."
								, Toast.LENGTH_LONG).show();
					}
				}
				// Clearing the tag on every click stops an earlier dropdown pick from being
				// reused.
				btnAddTargetUser.setTag(null);
			}
		});
		
		//Setup lstUsers
		targetUserAdapter = 
			new AdapterUsers(targetUsers,R.layout.user_row,this.getActivity());
		// The click handler above reads targetUserAdapter when clicked, so it sees this adapter.
		// Each onResume's adapters show the targets already chosen.
		lstTargetUsers.setAdapter(targetUserAdapter);
		
		//Setup chkMakePublic
		chkMakePublic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
	    {
			@Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                    if (isChecked)
                    {
                    	numPickerDollars.setEnabled(true);
                		numPickerCents.setEnabled(true);
                    }
                    else
                    {
                    	numPickerDollars.setEnabled(false);
             			numPickerCents.setEnabled(false);
                    }
            }
	    });
		
		//Setup lstGroups 
				targetGroupAdapter = 
					new AdapterGroups(targetGroups,R.layout.group_search_row,this.getActivity());
				targetGroupAdapter.setButtonVisibility(false);
				targetGroupAdapter.setCanRemove(true);
				targetGroupAdapter.sort(new GroupComparator());
				lstTargetGroups.setAdapter(targetGroupAdapter );
		
		//Setup btnAddTargetGroup
		btnAddTargetGroup.setOnClickListener(new View.OnClickListener() 
	    {
			@Override
            public void onClick(View v)
            {
				if(!TextUtils.isEmpty(txtShareGroups.getText()))
				{
	            	// A group is added only after it is picked from the dropdown. Typed text
	            	// without a tagged Group does nothing.
	            	Group g = (Group)btnAddTargetGroup.getTag();
	            	if(g != null)
	        		{
	            		if(targetGroupAdapter.getPosition(g) != -1)
						{
							Toast.makeText(getActivity(), "Can't add the same group twice.", Toast.LENGTH_SHORT).show();
						}
	            		else
	            		{
	        				// Existence is checked by the typed title, in the background, but the
	        				// tagged Group object is what gets added.
	        				new CloudSync.VerifyGroupExists(txtShareGroups.getText().toString().trim())
	        				{
	        					@Override
	        					protected void onPostExecute(Boolean exists)
	        					{
	        						if(exists) //Group exists in the cloud
	        						{
	        							targetGroupAdapter.add(g);
	        							targetGroupAdapter.notifyDataSetChanged();
	        							// Unlike the user field, the group field is cleared only when
	        							// the group was added.
	        							txtShareGroups.setText(null);
	        						}
	        						else //Group doesn't exist in the cloud
	        						{
	        							Toast.makeText(radiant, txtShareGroups.getText().toString().
	        									trim() + " doesn't seem to be a valid group.", Toast.LENGTH_LONG).show();
	        						}
	        					}
	        				}.execute();
	            		}
	        		}  
				}
				btnAddTargetGroup.setTag(null);
            }
	    });

		//Setup imgbtnFindUsers
		imgbtnFindUsers.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if(!TextUtils.isEmpty(txtShareUsers.getText()))
				{
					CloudSync.FetchUserSearchResults searchTask = 
						new CloudSync.FetchUserSearchResults(txtShareUsers.getText().toString().trim());
					searchTask.setOnFetchUserSearchListener(new CloudSync.FetchUserSearchResults.OnFetchUserSearchListener()
					{
						@Override
						public void onFetchUserSearch(List<User> results)
						{
							AdapterUsers adapter = 
									new AdapterUsers(results,R.layout.user_row,getActivity());
							// Each search replaces the dropdown adapter with its results.
							txtShareUsers.setAdapter(adapter);
							

							adapter.notifyDataSetChanged();
							txtShareUsers.showDropDown();
						}
					});
					searchTask.execute();
				}
			}
		});
		
		//Setup btnShareNow
		btnShareNow.setOnClickListener(new View.OnClickListener() 
	    {
			@Override
            public void onClick(View v)
            {
            	// At least one target user or group is required.
            	if(targetGroupAdapter.getCount() + targetUserAdapter.getCount() != 0)
            	{
            		SharedContent content = new SharedContent ();
            		content.set_owner(radiant.getmCurrentUser().getUserID());
            		if(txtShareMessage.getText().length() != 0)
            			content.set_message(txtShareMessage.getText().toString().trim());
            		else
            			content.set_message("Check this out!");
            		content.set_typeOfContent(contentType);
            		content.set_key(key);
            		
            		//Add users
            		for(int i = 0; i < targetUserAdapter.getCount(); ++i)
            		{
            			content.addTargetUser(targetUserAdapter.getItem(i).getUserID());
            		}
            		
            		//Add groups
            		for(int i=0; i<targetGroupAdapter.getCount(); i++)
            		{
            			content.addTargetGroup(targetGroupAdapter.getItem(i).get_key());
            		}
            		
            		if(chkMakePublic.isChecked()) //Public sharing
            		{
            			content.set_makePublic(true);
            			// Price in cents, e.g. 3 dollars and 7 cents gives 307. The public flag
            			// and price are set only when the box is checked.
            			content.set_priceCents( numPickerDollars.getValue()*100 + numPickerCents.getValue());
            		}
            		
            		// The post runs in the background and answers with an HTTP status code.
            		new CloudSync.PostSharedContent(content)
    				{
    					@Override
    					protected void onPostExecute(Integer httpStatus)
    					{
    						switch(httpStatus)
    						{
    							case HttpURLConnection.HTTP_UNAUTHORIZED: // 401 - bad credentials
    								Toast.makeText(radiant, "You don't have permission from the owner"
    										+ " to share this content."
    										, Toast.LENGTH_LONG).show();
    								break;
    							case HttpURLConnection.HTTP_OK: //200
    								Toast.makeText(radiant, "Content shared!"
    										, Toast.LENGTH_LONG).show();
    								break;
    							default:
    								Toast.makeText(radiant, "An unknown error occurred (" + httpStatus + ")."
    										+ " Content likely not shared."
    										, Toast.LENGTH_LONG).show();
    								break;
    						}
    						
    						// The dialog closes after any status code, error codes included, unless it was
    						// cancelled meanwhile.
    						if(getDialog() != null)
    							getDialog().dismiss();
    					}
    				}.execute();
            	}
            	else
            		Toast.makeText(radiant, "No users or groups were entered!"
    						, Toast.LENGTH_LONG).show();
            }
	    });
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
    {
        // Views are looked up here. onResume, which runs afterwards, sets their values and
        // listeners.
        super.onCreateView(inflater,container,savedInstanceState);
        
        // Inflate the layout containing a title and body text.
        View v = inflater.inflate(R.layout.fragment_content_share, container, false);
     
        //layout variables
        imgbtnFindUsers = (ImageButton)v.findViewById(R.id.imgbtnFindUsers);
        imgbtnFindGroups = (ImageButton)v.findViewById(R.id.imgbtnFindGroups);
        numPickerDollars = (NumberPicker)v.findViewById(R.id.numpicDollar);
        numPickerCents = (NumberPicker)v.findViewById(R.id.numpicCents);
        chkMakePublic = (CheckBox)v.findViewById(R.id.chkMakePublic);
        btnAddTargetUser = (ImageButton)v.findViewById(R.id.btnAddTargetUser);
        btnAddTargetGroup = (ImageButton)v.findViewById(R.id.btnAddTargetGroup);
        btnShareNow = (Button)v.findViewById(R.id.btnShareNow);
        lstTargetUsers = (ListView)v.findViewById(R.id.lstTargetUsers);
        lstTargetGroups = (ListView)v.findViewById(R.id.lstTargetGroups);
        txtShareUsers = (AutoCompleteTextView)v.findViewById(R.id.txtShareUsers);
        txtShareGroups = (AutoCompleteTextView)v.findViewById(R.id.txtShareGroups);
        txtShareMessage = (TextView)v.findViewById(R.id.txtShareMessage);
        
        getDialog().setTitle("Share content:");
        getDialog().setCancelable(true);
        
        return v;
    }
}
