/*
 * Lets the user pick one or more devices whose content to retrieve from the cloud, plus an
 * all-content row when a cloud inventory exists, and reports the picks to the host activity.
 * newInstance copies the device list into the arguments, and onCreate reads it back. onCreateView
 * turns each device into a two-line row through buildData and putData. Row positions follow the
 * device list, with the all-content row appended last. The Sync button maps the checked positions
 * back to device IDs for the listener, while Don't Sync passes null.
 */
package com.lorvetia.radiant.android.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lorvetia.radiant.android.R;
import com.lorvetia.radiant.shared.Device;
import com.lorvetia.radiant.shared.Inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceSyncChooserFragment extends RADIANTDialogFragment
{
	/* The current devices. */
	List<Device> currentDevices;
	
	Button btnSync, btnDontSync;
	
	SimpleAdapter adapter;
	ListView listDevices;
	
	/**
	 * Filled by the Sync button from the checked rows and then handed to the listener.
	 */
	List<String> selectedDeviceIDs = new ArrayList<String>();
	
	public interface OnDeviceSyncListener
	{
		/**
		 * Receives device IDs, with "{ALL CONTENT}" standing for the all-content row, or null when
		 * the user chose not to sync.
		 */
		public void onDeviceSyncListener(List<String> selectedIDs);
	}
	
	OnDeviceSyncListener mListener;
	
	public static DeviceSyncChooserFragment newInstance(int action, List<Device> devices)
	{
		DeviceSyncChooserFragment f = new DeviceSyncChooserFragment();
        
        Bundle args = new Bundle();
        args.putInt("num", action);
        // In the arguments, so each dialog shows its own list, also when Android recreates it.
        args.putSerializable("devices", new ArrayList<Device>(devices));
        f.setArguments(args);
       
        return f;
	}
	
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        
        // The check runs before the cast, so a host without the interface gets this message rather
        // than a bare cast failure.
        if (!(activity instanceof OnDeviceSyncListener))
            throw new ClassCastException(activity.toString() + 
            		" must implement OnDeviceSyncListener");
        
        mListener = (OnDeviceSyncListener)activity;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setRetainInstance(true);
		currentDevices = (List<Device>) getArguments().getSerializable("devices");
	}
	
	/**
	 * Builds one map per row in device order, so a row's position equals its index in
	 * currentDevices, and the all-content row, when present, sits at currentDevices.size(). For
	 * example, two devices give rows 0 and 1, and all content is row 2.
	 */
	private ArrayList<Map<String,String>> buildData()
	{
		ArrayList<Map<String,String>> list = new ArrayList<Map<String,String>>();

		String device, inventory;
		
		//Put in devices
		for(Device d:currentDevices)
		{
			device = d.getDeviceBrand().toUpperCase() + 
					" " + d.getDeviceModel().toUpperCase();
			inventory = "Cases: " + d.getCaseCount()
					+ "; Series: " + d.getSeriesCount()
					+ "; Teaching Files: " + d.getTeachingFileCount();
			
			list.add(putData(device, inventory));
		}

		//Put in 'All Devices'
		if(radiant.getmCloudInventory() != null)
		{
			device = "{ALL CONTENT}";
			Inventory inv = radiant.getmCloudInventory().getCloudInventory();
			inventory = "Cases: " + inv.getCases().size()
					+ "; Series: " + inv.getSeries().size()
					+ "; Teaching Files: " + inv.getTeachingFiles().size();
	
			list.add(putData(device, inventory));
		}
		
		return list;
	}
	
	/**
	 * The keys must match the from array in onCreateView, which maps "device" to text1 and
	 * "inventory" to text2.
	 */
	private HashMap<String, String> putData(String device, String inventory) 
	{
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("device",device);
		item.put("inventory", inventory);
		return item;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
    {
        View v = inflater.inflate(R.layout.device_sync_dialog, container, false);
     
        getDialog().setTitle("Retrieve cloud inventory:");
        getDialog().setCancelable(true);
        
        listDevices = (ListView) v.findViewById(R.id.lstDevices);
        btnSync = (Button) v.findViewById(R.id.btnSync);
        btnDontSync = (Button) v.findViewById(R.id.btnDontSync);
        
        ArrayList<Map<String,String>> deviceList = buildData();
        String[] from = {"device","inventory"};
        
        adapter = new SimpleAdapter(v.getContext(), deviceList, android.R.layout.simple_list_item_activated_2,from,
        	new int[]{android.R.id.text1,android.R.id.text2});
        
        listDevices.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listDevices.setAdapter(adapter);
        listDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3)
			{
				// Sync is enabled only while at least one row is checked, and it starts disabled
				// below.
				btnSync.setEnabled(listDevices.getCheckedItemCount() > 0);
			}
		});
        
        
        //Setup the buttons
        btnSync.setEnabled(false);
        btnSync.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				// The array can keep false entries for rows that were checked and then unchecked
				// again, so only true values are used.
				SparseBooleanArray checkedDevices = listDevices.getCheckedItemPositions();
				if(checkedDevices != null)
				{
					for(int i = 0; i < checkedDevices.size(); i++)
						if(checkedDevices.valueAt(i))
						{
							// A checked position past the end of the device list can only be the
							// all-content row, so the out-of-range lookup stands for it. With two
							// devices, position 2 throws here and adds "{ALL CONTENT}".
							try
								{selectedDeviceIDs.add(currentDevices.get(checkedDevices.keyAt(i)).getDeviceID());}
							//User selected 'All Devices', which is the last device in the list
							catch(IndexOutOfBoundsException e)
								{selectedDeviceIDs.add("{ALL CONTENT}");}
						}
				}
				mListener.onDeviceSyncListener(selectedDeviceIDs);
				getDialog().dismiss();
			}
		});
        
        btnDontSync.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				mListener.onDeviceSyncListener(null);
				getDialog().dismiss();
			}
		});
        
        return v;
    }
}
