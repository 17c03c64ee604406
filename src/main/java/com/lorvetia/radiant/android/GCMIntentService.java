/*
 * Receives Google Cloud Messaging callbacks. A registration or unregistration id is handed to a
 * matching CloudSync task. A message posts a notification and starts a chain: UpdateCloudInventory
 * fetches data, its listener starts Common.ProcessInventoryUpdate to write the data to the
 * database, and that task's listener receives the invalid-image count. The error,
 * registration-result and final-count callbacks do nothing.
 */
package com.lorvetia.radiant.android;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.lorvetia.radiant.android.CloudServices.CloudSync;
import com.lorvetia.radiant.shared.CloudSyncPackage;

public class GCMIntentService extends GCMBaseIntentService implements
	CloudSync.RegisterGCM.OnGCMRegistrationListener,
	CloudSync.UnregisterGCM.OnGCMUnregistrationListener, 
	CloudSync.UpdateCloudInventory.OnUpdateCloudInventoryListener, 
	Common.ProcessInventoryUpdate.OnProcessInventoryUpdateListener{


	/**
	 * The system creates the service through this public no-argument constructor, which passes a
	 * fixed sender id to the base class.
	 */
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	protected GCMIntentService(String senderId) {
		super(senderId);
	}

	@Override
	protected void onError(Context context, String errorID) {

	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// The notification is posted before the fetch starts.
		generateNotification(context, "Local GCM data updated");
		CloudSync.UpdateCloudInventory getUpdatedData = new CloudSync.UpdateCloudInventory();
		getUpdatedData.setUpdateCloudInventoryListener(this);
		getUpdatedData.execute();
	}

	private void generateNotification(Context context, String message) {
		RADIANT radiant = (RADIANT) context.getApplicationContext();
		// Id 3 is separate from the scan service's id 0, so cancelling the scan notification
		// leaves this one in place.
		radiant.sendNotification("Radiant CloudMessage", message, 3);
	}

	@Override
	protected void onRegistered(Context context, String regId) {

		// The new registration id is passed to the task, which reports back to
		// onGCMRegistrationListener.
		CloudSync.RegisterGCM registerGCM = new CloudSync.RegisterGCM(regId);
		registerGCM.setGCMRegistrationListener(this);
		registerGCM.execute();

	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		CloudSync.UnregisterGCM unregisterGCM = new CloudSync.UnregisterGCM(regId);
		unregisterGCM.setGCMUnregistrationListener(this);
		unregisterGCM.execute();
	}

	@Override
	public void onGCMRegistrationListener(CloudSyncPackage results) {

	}

	@Override
	public void onGCMUnregistrationListener(CloudSyncPackage results) {

	}

	@Override
	public void onUpdateCloudInventoryListener(CloudSyncPackage results) {
		// Cloud results are written to the database in a background task, and its count then comes
		// back to onProcessInventoryUpdateListener.
		Common.ProcessInventoryUpdate processUpdates = new Common.ProcessInventoryUpdate(results);
		processUpdates.setProcessInventoryUpdateListener(this);
		processUpdates.execute();		
	}

	@Override
	public void onProcessInventoryUpdateListener(Integer invalidImages) {

	}
}
