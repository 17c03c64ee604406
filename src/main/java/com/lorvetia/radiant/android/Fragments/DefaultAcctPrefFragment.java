/*
 * Asks the signed-in user, through a two-item list dialog titled with their user ID, whether their
 * account should become the default, and writes the answer to the default shared preferences.
 * onAttach fetches the preferences and checks that the host activity implements the callback,
 * onCreateDialog builds the list, a tap on an item writes two keys, and onDismiss then notifies
 * the host.
 */
package com.lorvetia.radiant.android.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class DefaultAcctPrefFragment extends RADIANTDialogFragment
{
    SharedPreferences prefs;
    OnDefaultAcctPrefListener mListener;
    Boolean setDefault = false;
    
    public interface OnDefaultAcctPrefListener
    {
    	public void onDefaultAcctPrefListener();
    }
	
	public static DefaultAcctPrefFragment newInstance(int action)
	{
		DefaultAcctPrefFragment f = new DefaultAcctPrefFragment();

        Bundle args = new Bundle();
        args.putInt("num", action);
        f.setArguments(args);

        return f;
	}
	
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        
        // The preferences are fetched here, before onCreateDialog runs, so the item click handler
        // can always edit them.
        prefs = PreferenceManager.getDefaultSharedPreferences(radiant);

        // This makes sure that the container activity has implemented the callback interface. If not,it throws an exception
        try
        {
            mListener = (OnDefaultAcctPrefListener)activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()+ " must implement OnDefaultAcctPrefListener");
        }
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setTitle(radiant.getmCurrentUser().getUserID())
    	.setCancelable(false)
            .setItems(new String[] { "Set as default account", "Always prompt me to choose an account" }, new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which)
                {
            	
                	SharedPreferences.Editor e = prefs.edit();
                	// Item 0 ("Set as default account") stores false and the current user ID. Item
                	// 1 stores true and an empty account, so which = 1 gives promptChooseAccount
                	// true and defaultAccount "".
                	e.putBoolean("promptChooseAccount", which != 0);
                	e.putString("defaultAccount", which == 0 ? radiant.getmCurrentUser().getUserID() : "");
                	// commit writes the edits synchronously, so both keys are saved before the
                	// call returns.
                	e.commit();
                }
            })
            	;
    	return builder.create();
    }
    
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // The host is told on every dismissal, whether or not an item was tapped.
        mListener.onDefaultAcctPrefListener();
        try
        {
            dismiss();
        }
        catch(NullPointerException e){}
    }
}
