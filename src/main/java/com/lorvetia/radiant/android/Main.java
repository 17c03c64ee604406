package com.lorvetia.radiant.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.lorvetia.radiant.android.Fragments.ApprovedUsersFragment;
import com.lorvetia.radiant.android.Fragments.ContentShareFragment;
import com.lorvetia.radiant.android.Fragments.ItemDetailFragment;
import com.lorvetia.radiant.android.Fragments.MessagingFragment;

/**
 * The dashboard, opened by Splash once start-up is done. ItemDetailFragment shows the user, the
 * filters and the inventory pages, and owns the dashboard menu; this activity hosts the dialogs
 * that the dashboard opens and handles the menu items that lead elsewhere.
 */
public class Main extends RADIANTActivity implements
	ContentShareFragment.OnContentShareListener,
	MessagingFragment.OnMessagingFragmentListener,
	ApprovedUsersFragment.OnApprovedUsersEditedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_detail);
		
		// The fragment retains itself, so after a recreation the fragment manager already holds it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
				.add(R.id.item_detail_container, new ItemDetailFragment())
				.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.groups:
			startActivity(new Intent(this, ManageGroups.class));
			return true;
		case R.id.preferences:
			showDashboardDialog(ApprovedUsersFragment.newInstance(0));
			return true;
		case R.id.badge:
			// With no messages the badge sits in the overflow menu, where its action view is not
			// shown, so the tap arrives here instead of at the icon's listener.
			showDashboardDialog(MessagingFragment.newInstance(1));
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Shows the dialog under the "dialog" tag, replacing any dialog already there, as the
	 * dashboard's fragments and adapters do.
	 */
	private void showDashboardDialog(DialogFragment dialog) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		dialog.show(ft, "dialog");
	}

	/**
	 * ContentShareFragment posts the share itself; nothing is left to do here.
	 */
	@Override
	public void onContentShareListener() {
	}

	/**
	 * Messages read, answered or deleted in the dialog change the user's message list, so the
	 * menu is rebuilt to refresh the badge count.
	 */
	@Override
	public void onMessagingFragmentListener() {
		invalidateOptionsMenu();
	}

	/**
	 * ApprovedUsersFragment posts the edited list itself; nothing is left to do here.
	 */
	@Override
	public void onApprovedUsersEditedListener() {
	}
}
