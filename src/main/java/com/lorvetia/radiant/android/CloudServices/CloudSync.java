/*
 * Holds one AsyncTask subclass per server call, used to sync the current user's content, images,
 * groups, messages, preferences and purchases with a cloud backend. Each task builds a
 * form-encoded POST whose fields are plain strings or Gson JSON of shared model objects such as
 * User and CloudSyncPackage. It runs that POST on a worker thread through the HTTP client from the
 * static radiant field, then turns the reply into a Boolean, a status code or a parsed object.
 * Most tasks snapshot the current user and device in field initializers, so they capture state as
 * it was when the task object was created, not when it runs. Tasks with a listener interface pass
 * their result to it from onPostExecute on the main thread. Failures are caught inside
 * doInBackground and come back as null, false, an empty list or a fixed code.
 */
package com.lorvetia.radiant.android.CloudServices;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorvetia.radiant.android.Common;
import com.lorvetia.radiant.android.RADIANTActivity;
import com.lorvetia.radiant.shared.CloudSyncPackage;
import com.lorvetia.radiant.shared.Constants;
import com.lorvetia.radiant.shared.Device;
import com.lorvetia.radiant.shared.Group;
import com.lorvetia.radiant.shared.Message;
import com.lorvetia.radiant.shared.Purchase;
import com.lorvetia.radiant.shared.RADIANTBase;
import com.lorvetia.radiant.shared.RADIANTImage;
import com.lorvetia.radiant.shared.SharedContent;
import com.lorvetia.radiant.shared.SkuHolder;
import com.lorvetia.radiant.shared.User;

import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Serves only as a container: every nested task is static and reaches app state through the static
 * radiant field, never through an instance of this activity, so tasks can be created and run from
 * anywhere in the app.
 */
public class CloudSync extends RADIANTActivity {
	
	@Override
    public void onResume() {
        super.onResume();
    }
	
    /**
     * Sends the current user ID as JSON. On a 200 reply that parses to a user, it copies only the
     * accepted-agreement flag back into the current user and returns true. Any other status, a
     * body that parses to null, or an exception yields false.
     */
    public static class AcceptUserAgreement extends AsyncTask<Void, Void, Boolean>
    {
    	String TAG = "AcceptUserAgreement";
    	Gson gson = new Gson();
		/**
		 * Built when the task object is constructed, so it carries the user ID current at that
		 * moment; only the ID is given to the new User.
		 */
		User user = new User(radiant.getmCurrentUser().getUserID());
    	
		@Override
		protected Boolean doInBackground(Void... params) 
		{
			try
			{
				HttpPost post = new HttpPost("http://cloud-backend.example/acceptUserAgreement");				
				List<NameValuePair> nvp = new ArrayList<NameValuePair>(1);				
				nvp.add(new BasicNameValuePair("User", gson.toJson(user)));
		   		post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
				HttpResponse response = radiant.getClient().execute(post);
				HttpEntity responseEntity = response.getEntity();
				switch(response.getStatusLine().getStatusCode())
				{
					case HttpStatus.SC_OK:
						gson = new Gson();
						user = gson.fromJson(EntityUtils.toString(responseEntity), User.class);
						// A null parse breaks out of the switch to consumeContent and the final
						// return false, so true means the flag was actually copied.
						if(user != null)
						{
							radiant.getmCurrentUser().setmAcceptedUserAgreement(user.getmAcceptedUserAgreement());
						}
						else
							break;
						return true;
				}
				// Reached only after a non-200 status or a null parse, because the successful path
				// returns inside the switch.
				responseEntity.consumeContent();
			}
			catch(Exception e)
			{
				return false;
			}
			return false;
		}
    }
	
    /**
     * Sends the image list that the local database returns from getImagesNotUploadedYet and hands
     * the server's reply package to the listener. The listener gets null when there is nothing to
     * send, no body comes back, or the call throws.
     */
    public static class CheckSHA256List extends AsyncTask<Void, Void, CloudSyncPackage>
    {
		User user = new User(radiant.getmCurrentUser().getUserID());
    	/**
    	 * Snapshot of the current device taken at construction, like the user above, so later
    	 * device changes don't reach a task that was already built.
    	 */
    	Device device = new Device().getCurrentDevice(radiant);

    	
        public interface OnCheckSHA256ListListener
        {
          public void onCheckSHA256List(CloudSyncPackage results);
        }
        
        OnCheckSHA256ListListener mListener;

        // Constructor
        public CheckSHA256List()
        {

        }
        
        public void setCheckSHA256Listener(OnCheckSHA256ListListener listener) 
        {
         mListener = listener;
        }

    	@Override
		protected CloudSyncPackage doInBackground(Void... params) 
    	{
			CloudSyncPackage results = null;
			HttpPost post = null;
			Gson gson = new Gson();
			radiant.sendNotification("RADIANT CloudSync", "Checking image inventory...", 0);
			// Unlike the user and device fields, Common.currentToken is read here, when the task
			// runs, so a token refreshed after construction is still picked up.
			CloudSyncPackage uploadPackage = new CloudSyncPackage(user, device, Common.currentToken);
			uploadPackage.addNewListSHA256(radiant.getmDb().getImagesNotUploadedYet());
			// When getImagesSHAOnly is null, the whole request block is skipped, including the
			// cancelNotifications call in its finally. The method then returns null.
			if(uploadPackage.getImagesSHAOnly() != null)
			{
				List<NameValuePair> nvp = new ArrayList<NameValuePair>();
				nvp.add(new BasicNameValuePair("CloudSyncPackage", gson.toJson(uploadPackage)));
				try
				{
					post = new HttpPost("http://cloud-backend.example/checkSHA256List");
					post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
					HttpEntity responseEntity = radiant.getClient().execute(post).getEntity();
					if(responseEntity != null)
					{
						// EntityUtils.toString reads the whole body, and Gson parses it as one
						// CloudSyncPackage. The inventory notice is posted only when a body was
						// present.
						results = gson.fromJson(EntityUtils.toString(responseEntity), CloudSyncPackage.class);			
						radiant.sendNotification("RADIANT CloudSync", "Image inventory updates received.", 0);
					}
			
					responseEntity.consumeContent();
				}
				catch (Exception e)
				{

				}
				finally
				{
					// Runs after success, after an exception and after the returns inside the try
					// alike, so notification 0 is cancelled whenever a request was attempted.
					radiant.cancelNotifications(0);
				}
			}

			return results;
		}
    	
		@Override
		protected void onPostExecute(final CloudSyncPackage results)
		{
			// Runs on the main thread with the value doInBackground returned. There is no null
			// check, so setCheckSHA256Listener must be called before execute.
			mListener.onCheckSHA256List(results);
		}
    }
  
    
    /*
     * CheckUserAndDevice retrieves all cloud data after user has logged in & verified. 
     * If user or device can't be found on server, it will be added.
     */
    public static class CheckUserAndDevice extends AsyncTask<Void, Void, CloudSyncPackage>
    {
    	/**
    	 * Fetches the full cloud inventory for the logged-in user and device. The server adds a
    	 * missing user or device and answers with a status for each, which this task turns into
    	 * notifications.
    	 */
    	User user = new User(radiant.getmCurrentUser().getUserID());
    	Device device;
    	
        public interface OnUserDeviceCheckListener
        {
          public void onUserDeviceCheckListener(CloudSyncPackage results);
        }
        
        OnUserDeviceCheckListener mListener;

        // Constructor
        public CheckUserAndDevice()
        {
        	// The constructor copies names, privacy level, training level, training status and
        	// approved users onto the ID-only user. The server therefore receives the profile as
        	// it stood when the task was built.
        	user.setGivenName(radiant.getmCurrentUser().getGivenName());
        	user.setFamilyName(radiant.getmCurrentUser().getFamilyName());
        	user.setmPrivacyLevel(radiant.getmCurrentUser().getmPrivacyLevel());
        	user.setmTrainingLevel(radiant.getmCurrentUser().getmTrainingLevel());
        	user.setmTrainingStatus(radiant.getmCurrentUser().getmTrainingStatus());
        	user.setApprovedUsers(radiant.getmCurrentUser().getApprovedUsers());
			device = new Device().getCurrentDevice(radiant);
        }
        
        public void setUserDeviceCheckListener(OnUserDeviceCheckListener listener) 
        {
         mListener = listener;
        }
        
        
		@Override
		protected void onPostExecute(final CloudSyncPackage results)
		{
			mListener.onUserDeviceCheckListener(results);
		}

		@Override
		protected CloudSyncPackage doInBackground(Void... params) 
		{
			CloudSyncPackage results = null;
			HttpPost post = null;
			Boolean checkDevice = false;
			// The same notification ID 0 that the finally block cancels. The user and device
			// results use IDs 1 and 2, which the finally block does not cancel.
			radiant.sendNotification("Verifying user and device", "Verifying user info...", 0);
			try
			{
				post = new HttpPost("http://cloud-backend.example/getInventory");
				Gson gson = new Gson();
				CloudSyncPackage uploadPackage = new CloudSyncPackage(user, device, Common.currentToken);
				List<NameValuePair> nvp = new ArrayList<NameValuePair>();
				nvp.add(new BasicNameValuePair("CloudSyncPackage", gson.toJson(uploadPackage)));
				post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
				HttpEntity responseEntity = radiant.getClient().execute(post).getEntity();
				if(responseEntity != null)
				{
					results = gson.fromJson(EntityUtils.toString(responseEntity), CloudSyncPackage.class);
					// Only VALID and ADDED go on to the device check. For example, user ADDED with
					// device OK posts "User successfully added" and then the linked-device notice.
					// INACTIVE, NOTFOUND and ANONYMOUS each post their own notice and leave the
					// device status unread.
					switch(results.getUser().getStatus())
					{
						case VALID:
							checkDevice = true;
							break;
						case ADDED:
							checkDevice = true;
							radiant.sendNotification(user.getUserID(), "User successfully added", 1);
							break;
						case INACTIVE:
							radiant.sendNotification(user.getUserID() + " is inactive", "Please contact RADIANT to re-activate.", 1);
							break;
						case NOTFOUND:
							radiant.sendNotification(user.getUserID() + " could not be found or created", "Please contact RADIANT to resolve this.", 1);
							break;
						case ANONYMOUS:
							radiant.sendNotification("Anonymous user", "Certain functions will be disabled.", 1);
							break;
					}

					if(checkDevice)
					{
						switch(results.getDevice().getStatus())
						{
							case OK:
								// The link notice appears only for a user added in this call. A
								// VALID user with an OK device gets no device notification at all.
								if(results.getUser().getStatus() == Constants.SERVLET_RESPONSE.ADDED)
									radiant.sendNotification(device.getDeviceModel().toUpperCase(), "is now linked to " + user.getUserID(), 2);
								break;
							// Any device status other than OK, paired with a VALID or ADDED user,
							// is reported as device not found.
							default:
								radiant.sendNotification(device.getDeviceModel().toUpperCase() + " not found", "Please contact RADIANT to resolve this.", 2);
						}
							
					} 					
				}
				responseEntity.consumeContent();
			}
			catch (Exception e)
			{

			}
			finally
			{
				radiant.cancelNotifications(0);
			}
			// The parsed package is returned whatever the user status, so the listener has to
			// check the statuses itself. Null means no body or a failure.
			return results;
		}
    }
    
    /*
     * Checks on the server whether the given user exists.
     */
    public static class VerifyUserExists extends AsyncTask<Void, Void, Boolean>
    {
    	String userName;
    	
    	public VerifyUserExists(String userName)
    	{
    		this.userName = userName;
    	}
    	
		/**
		 * Returns true only for HTTP 200. Any other status or an exception gives false, so false
		 * does not separate an unknown user from a failed call.
		 */
		@Override
		protected Boolean doInBackground(Void... params) 
    	{
    		HttpPost post = null;
    		try
    		{
    			post = new HttpPost("http://cloud-backend.example/verifyUserExists");
    			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
    			// Both the asking user's ID and the name to check go as separate plain form fields
    			// rather than as JSON.
    			nvp.add(new BasicNameValuePair("RequestingUser", radiant.getmCurrentUser().getUserID()));
    			nvp.add(new BasicNameValuePair("UserName", userName));
    	   		post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
    			HttpResponse response = radiant.getClient().execute(post);
    			// The answer is read, so the client's connection is free for the next request.
    			response.getEntity().consumeContent();
    			switch(response.getStatusLine().getStatusCode())
    			{
					case HttpStatus.SC_OK:
						return true;
						
    			}
    		}
    		catch(Exception e){}
    		return false;
    	}
    }
    
    
    
    /*
     * FetchCloudInventory gets an overview list of available content 
     */
    public static class FetchCloudInventory extends AsyncTask<Void, Void, CloudSyncPackage>
    {
    	
    	/**
    	 * Because results is a field, it lives on the task object. AsyncTask allows one execute
    	 * per instance, so each run starts with it null.
    	 */
    	CloudSyncPackage results = null;
    	User user = new User(radiant.getmCurrentUser().getUserID());
    	Device device = new Device().getCurrentDevice(radiant);
    	
	    public interface OnFetchCloudInventoryListener
	    {
	      public void onFetchCloudInventoryListener(CloudSyncPackage results);
	    }
	    
	    OnFetchCloudInventoryListener mListener;
	     
	    // Constructor
	    public FetchCloudInventory()
	    {

	    }
	    
	    public void setFetchCloudInventoryListener(OnFetchCloudInventoryListener listener) 
	    {
	     mListener = listener;
	    }
    	
	    
		@Override
		protected void onPostExecute(final CloudSyncPackage results)
		{
			// Unlike the other listener calls in this file, this one checks for null, so the task
			// may run with no listener set.
			if(mListener != null)
				mListener.onFetchCloudInventoryListener(results);
		}
    	
		@Override
		protected CloudSyncPackage doInBackground(Void... params) 
    	{    		
			HttpPost post = null;
			radiant.sendNotification("RADIANT CloudSync", "Retrieving cloud inventory...", 0);
	        try
	        {
	            post =  new HttpPost("http://cloud-backend.example/fetchCloudInventory");
	            Gson gson = new Gson();
	            CloudSyncPackage uploadPackage = new CloudSyncPackage(user, device, Common.currentToken);
	            // Puts the local database's list of base objects into the device inventory, so the
	            // request carries what this device already holds.
	            uploadPackage.getDeviceInventory().setBaseObjects(radiant.getmDb().getListLocalRADIANTBase());
	            List<NameValuePair> nvp = new ArrayList<NameValuePair>();
	            nvp.add(new BasicNameValuePair("CloudSyncPackage", gson.toJson(uploadPackage)));
				post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
	            HttpResponse response = radiant.getClient().execute(post);
	            HttpEntity responseEntity = response.getEntity();
	            if(responseEntity != null)
	            {
	            	results = gson.fromJson(EntityUtils.toString(responseEntity), CloudSyncPackage.class);
	            }    
	            responseEntity.consumeContent();
	        }   
	        catch(Exception e){}
			finally
			{
				radiant.cancelNotifications(0);
			}
	        return results;
    	}
    }

    /**
     * Asks the server for a download address for the given images. If one comes back, it queues
     * the download with the system DownloadManager and records the download ID against key in the
     * local database. It returns true only once the download is queued.
     */
    public static class FetchGCSImages extends AsyncTask<Void, Void, Boolean>
    {
    	
    	CloudSyncPackage uploadPackage = new CloudSyncPackage(new User(radiant.getmCurrentUser().getUserID()), new Device().getCurrentDevice(radiant), Common.currentToken);
		String key;
		
    	public FetchGCSImages(List<RADIANTImage> missingImages, String key)
    	{
    		// The caller's list goes into a package that the field initializer has already built,
    		// because initializers run before the constructor body.
    		uploadPackage.set_ImagesSHA256Only(missingImages);
    		this.key = key;
    	}
    	
    	
		@Override
		protected Boolean doInBackground(Void... params) 
    	{    		
			HttpPost post = null;
			Gson gson = new Gson();			
			radiant.sendNotification("RADIANT CloudSync", "Checking for missing images...", 0);
			if(uploadPackage.getImagesSHA256Only() != null)
			{				
				List<NameValuePair> nvp = new ArrayList<NameValuePair>();
				nvp.add(new BasicNameValuePair("CloudSyncPackage", gson.toJson(uploadPackage)));
				try
				{
					post = new HttpPost("http://cloud-backend.example/fetchGCSImages");
					post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
					HttpEntity responseEntity = radiant.getClient().execute(post).getEntity();
					if(responseEntity != null)
					{
						String response = EntityUtils.toString(responseEntity);
						// Any body other than the exact text error is handed to Uri.parse and
						// treated as the download address.
						if(!"error".equals(response))
						{
					        DownloadManager dm = (DownloadManager) radiant.getSystemService(Context.DOWNLOAD_SERVICE);
					        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(response));
					        req.setMimeType("application/zip");
					        req.setAllowedOverRoaming(false);
					        // The wifiOnly preference, default false, limits the download to
					        // Wi-Fi; otherwise mobile and Wi-Fi are both allowed. Roaming is
					        // refused in both cases.
					        if(radiant.getSharedPrefManager().getBoolean("wifiOnly", false))
					        	req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
					        else
					        	req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
					        // enqueue returns as soon as the request is queued. The download
					        // itself runs in the system service after this task has finished.
					        long downloadID = dm.enqueue(req);
					        // Pairs the queued download's ID with key in the local database, so
					        // that row is the only link from the finished download back to the
					        // requested content.
					        radiant.getmDb().addDownload(downloadID, key);
					        return true;
						 }           
					}    			
				}
				catch (Exception e)
				{
					
				}
				finally
				{
					// Runs even after the return true above, so notification 0 is cancelled once
					// the download is queued, not once it completes.
					radiant.cancelNotifications(0);
				}
			}

			return false;
		}
    }    
    
    /**
     * Completes a package the caller built, sends it with a CopySharedContent flag, and passes the
     * parsed reply, or null, to the listener.
     */
    public static class FetchContentByKeys extends AsyncTask<Void, Void, CloudSyncPackage>
    {
    	
    	CloudSyncPackage uploadPackage = null;
    	CloudSyncPackage results = null;
    	User user = new User(radiant.getmCurrentUser().getUserID());
    	Device device = new Device().getCurrentDevice(radiant);
    	
	    public interface OnFetchContentByKeysListener
	    {
	      public void onFetchContentByKeysListener(CloudSyncPackage results);
	    }
	    
	    OnFetchContentByKeysListener mListener;

	    Boolean copySharedContent = false;
	    
	    // Constructor
	    public FetchContentByKeys(CloudSyncPackage uploadPackage, Boolean copySharedContent)
	    {
	    	this.uploadPackage = uploadPackage;
	    	this.copySharedContent = copySharedContent;
	    }
	    
	    public void setFetchContentByKeysListener(OnFetchContentByKeysListener listener) 
	    {
		     mListener = listener;
	    }
	    	    
		@Override
		protected void onPostExecute(final CloudSyncPackage results)
		{
			mListener.onFetchContentByKeysListener(results);
		}
    	
		@Override
		protected CloudSyncPackage doInBackground(Void... params) 
    	{    		
			HttpPost post = null;
			radiant.sendNotification("RADIANT FetchContent", "Retrieving selected content...", 0);
	        try
	        {		                        
	            post =  new HttpPost("http://cloud-backend.example/fetchContentByKeys");	           
	            Gson gson = new Gson();
	            // Overwrites any user, device and token the caller set, so only the package's
	            // other contents come from the caller. The caller's object is changed in place.
	            uploadPackage.setUser(user);
	            uploadPackage.setDevice(device);
	            uploadPackage.setToken(Common.currentToken);
	            List<NameValuePair> nvp = new ArrayList<NameValuePair>();
	            nvp.add(new BasicNameValuePair("CloudSyncPackage", gson.toJson(uploadPackage)));
	            // Sent as the text true or false next to the JSON package, not inside it.
	            nvp.add(new BasicNameValuePair("CopySharedContent", Boolean.toString(copySharedContent)));
				post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
	            HttpResponse response = radiant.getClient().execute(post);
	            HttpEntity responseEntity = response.getEntity();
	            if(responseEntity != null)
	            {
	            	results = gson.fromJson(EntityUtils.toString(responseEntity), CloudSyncPackage.class);
	            }      
	            responseEntity.consumeContent();
	        }   
	        catch(Exception e)
	        {

	        }
			finally
			{
				radiant.cancelNotifications(0);
			}
	        return results;
    	}
    }

    /**
     * Returns the group parsed from a 200 reply. Any other status or an exception gives null.
     */
    public static class FetchGroupInfo extends AsyncTask<Void, Void, Group>
    {
    	Gson gson = new Gson();
		String groupKey;
		Boolean includeMembers;
		Boolean includeRelationships;
    	Group g;

    	/**
    	 * Arguments come in the order key, relationships, members, while the form fields list
    	 * members before relationships. Swapping the two Booleans at a call site changes which
    	 * data the server is asked for.
    	 */
    	public FetchGroupInfo(String mGroupKey, Boolean mIncludeRelationships, Boolean mIncludeMembers)
    	{
    		groupKey = mGroupKey;
    		includeMembers = mIncludeMembers;
    		includeRelationships = mIncludeRelationships;
    	}
    	
    	@Override
		protected Group doInBackground(Void... params) 
    	{
    		try
    		{
    			HttpPost post = new HttpPost("http://cloud-backend.example/fetchGroupInfo");
    			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
    			nvp.add(new BasicNameValuePair("GroupKey", groupKey));
    			nvp.add(new BasicNameValuePair("IncludeMembers", Boolean.toString(includeMembers)));
    			nvp.add(new BasicNameValuePair("IncludeRelationships", Boolean.toString(includeRelationships)));
    	   		post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
    			HttpResponse response = radiant.getClient().execute(post);
    			HttpEntity responseEntity = response.getEntity();
    			switch(response.getStatusLine().getStatusCode())
    			{
					case HttpStatus.SC_OK:
						gson = new Gson();
					    g = gson.fromJson(EntityUtils.toString(responseEntity), Group.class);
					    return g;					    
    			}	
    		}
    		catch(Exception e){}
			return null;
    	}
    }   
    
    
    /**
     * Requests a zip of the missing images and unpacks it into the Downloaded folder under
     * external storage. The listener gets true only when a zip reply was unpacked, and false in
     * every other case.
     */
    public static class FetchMissingImages extends AsyncTask<Void, Void, Boolean>
    {
	    
	    public interface OnFetchMissingImagesListener
	    {
	      public void onFetchMissingImages(Boolean result);
	    }
	    
	    OnFetchMissingImagesListener mListener;
	    
		User user = new User(radiant.getmCurrentUser().getUserID());
		Device device = new Device().getCurrentDevice(radiant);
		/**
		 * Field initializers run in order, so user and device exist before this package is built,
		 * and the package exists before either constructor body sets its image list.
		 */
		CloudSyncPackage uploadPackage = new CloudSyncPackage(user, device, Common.currentToken);
	    
	    public void setFetchMissingImagesListener(OnFetchMissingImagesListener listener) 
	    {
	     mListener = listener;
	    }
    	
    	/**
    	 * The no-argument form asks the local database for the missing image list at construction
    	 * time, not when the task runs.
    	 */
    	public FetchMissingImages()
    	{
    		uploadPackage.set_ImagesSHA256Only(radiant.getmDb().getMissingImageList());
    	}
    	/**
    	 * This form takes the caller's list instead of the database's.
    	 */
    	public FetchMissingImages(List<RADIANTImage> missingImages)
    	{
    		uploadPackage.set_ImagesSHA256Only(missingImages);
    	}
    	
		@Override
		protected Boolean doInBackground(Void... params) 
    	{    		
			
			HttpPost post = null;
			Gson gson = new Gson();
			radiant.sendNotification("RADIANT CloudSync", "Checking for missing images...", 0);
			if(uploadPackage.getImagesSHAOnly() != null)
			{
				List<NameValuePair> nvp = new ArrayList<NameValuePair>();
				nvp.add(new BasicNameValuePair("CloudSyncPackage", gson.toJson(uploadPackage)));
				try
				{
					post = new HttpPost("http://cloud-backend.example/fetchMissingImages");
					post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
					HttpResponse response = radiant.getClient().execute(post);
					// Only a reply whose Content-Type equals application/zip, ignoring case, is
					// unpacked. If the header is absent, getFirstHeader returns null and the
					// resulting exception ends in the catch with false.
					if(response.getFirstHeader("Content-Type").getValue().equalsIgnoreCase("application/zip"))
					{
						// Creates the target folder and any missing parent folders before
						// unpacking.
						File myDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RADIANT Content/Downloaded");
						if(!myDir.exists())
							myDir.mkdirs();
						InputStream in = response.getEntity().getContent();
						ZipInputStream zin = new ZipInputStream(in);
						// Decompress receives the zip stream and the folder's absolute path. Both
						// streams are closed after unzip returns.
						Decompress d = new Decompress(zin, myDir.getAbsolutePath());
						d.unzip();
						zin.close();
						in.close();			    
						radiant.sendNotification("RADIANT CloudSync", "Image zip file received.", 0);							
						return true;
					}
				}
				catch (Exception e)
				{

				}
				finally
				{
					radiant.cancelNotifications(0);
				}
			}
			// Reached when there is no image list, when the reply is not a zip, or after an
			// exception.
			return false;
		}
		
		@Override
		protected void onPostExecute(final Boolean result)
		{			
			mListener.onFetchMissingImages(result);
		}

    }
   
    /*
     * Fetches the groups that match the search string.
     */
    
    public static class FetchGroupSearchResults extends AsyncTask<Void, Void, List<Group>>
    {
    	/**
    	 * Sends the search text with the current user's ID. A 200 reply is parsed as a JSON array
    	 * of groups and given to the listener.
    	 */
    	String searchString;
    	
	    
	    public interface OnFetchGroupSearchListener
	    {
	      public void onFetchGroupSearch(List<Group> groups);
	    }
	    
	    OnFetchGroupSearchListener mListener;
	    
    	public FetchGroupSearchResults(String searchString)
    	{
    		this.searchString = searchString;
    	}
    	
		@Override
		protected List<Group> doInBackground(Void... params) 
    	{
			// Starts as an empty list, so a non-200 reply or an exception before parsing still
			// gives the listener a list rather than null.
			List<Group> groups = new ArrayList<Group>();
    		try
    		{
    			HttpPost post = new HttpPost("http://cloud-backend.example/fetchGroupSearchResults");
    			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
    			nvp.add(new BasicNameValuePair("SearchString", searchString));
    			nvp.add(new BasicNameValuePair("UserName", radiant.getmCurrentUser().getUserID()));
    	   		post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
    			HttpResponse response = radiant.getClient().execute(post);
    			HttpEntity responseEntity = response.getEntity();
    			switch(response.getStatusLine().getStatusCode())
    			{
					case HttpStatus.SC_OK:
					    Gson gson = new Gson();
					    // The TypeToken keeps the generic element type at run time, so Gson builds
					    // Group objects rather than untyped maps.
					    groups = gson.fromJson(EntityUtils.toString(responseEntity), new TypeToken<List<Group>>(){}.getType());					    
    			}	
    		}
    		catch(Exception e){}
			// The single case has no break, which makes no difference here because it is the
			// switch's last statement.
			return groups;
    	}

    	public void setOnFetchGroupSearchListener(OnFetchGroupSearchListener listener) 
    	{
    	 mListener = listener;
    	}

    	@Override
    	protected void onPostExecute(final List<Group> results)
    	{
    		mListener.onFetchGroupSearch(results);
    	}
    }

    
    /*
     * Get list of SKU designations for available in-app purchases, both subscriptions and in-app purchases
     */
    public static class FetchProductSkus extends AsyncTask<Void, Void, SkuHolder>
    {
    	/**
    	 * skus stays null unless a 200 reply parses, and the listener receives that null for any
    	 * other status or failure.
    	 */
    	String user;
    	SkuHolder skus = null;
    	
        public interface OnFetchSkusListener
        {
          public void onFetchSkusListener(SkuHolder skus);
        }
        
        OnFetchSkusListener mListener;

        // Constructor
        public FetchProductSkus(String userName)
        {
        	user = userName;
        }
        
        public void setOnFetchSkusListener(OnFetchSkusListener listener) 
        {
         mListener = listener;
        }
        
        
		@Override
		protected void onPostExecute(final SkuHolder skus)
		{
			mListener.onFetchSkusListener(skus);
		}

    	/**
    	 * Lacks the annotation but still overrides AsyncTask's method, so it runs on the worker
    	 * thread like the others.
    	 */
    	protected SkuHolder doInBackground(Void... params) 
    	{
    		HttpPost post = null;
    		try
    		{
    			post = new HttpPost("http://cloud-backend.example/fetchProductSkus");
    			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
    			nvp.add(new BasicNameValuePair("UserName", user));
    	   		post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
    			HttpResponse response = radiant.getClient().execute(post);
    			HttpEntity responseEntity = response.getEntity();
    			switch(response.getStatusLine().getStatusCode())
    			{
					case HttpStatus.SC_OK:
					    Gson gson = new Gson();
					    skus = gson.fromJson(EntityUtils.toString(responseEntity), SkuHolder.class);					    
    			}  
		        responseEntity.consumeContent();
    		}
    		catch(Exception e)
    		{

    		}
			return skus;
    	}
    }


    /**
     * Same flow as the group search, but the reply is parsed as a list of users. The listener must
     * be set before execute because onPostExecute does not check it.
     */
    public static class FetchUserSearchResults extends AsyncTask<Void, Void, List<User>>
    {
    	String searchString;
    	
        public interface OnFetchUserSearchListener
        {
          public void onFetchUserSearch(List<User> users);
        }
        
        OnFetchUserSearchListener mListener;
         
        public void setOnFetchUserSearchListener(OnFetchUserSearchListener listener)
        {
        	mListener = listener;
        }
    	
    	public FetchUserSearchResults(String searchString)
    	{
    		this.searchString = searchString;
    	}
    	
		@Override
		protected List<User> doInBackground(Void... params) 
    	{
			List<NameValuePair> nvp = new ArrayList<NameValuePair>(); 
			List<User> users = new ArrayList<User>();
    		HttpPost post = null;
    		try
    		{
    			post = new HttpPost("http://cloud-backend.example/fetchUserSearchResults");
    			nvp.add(new BasicNameValuePair("SearchString", searchString));
    			nvp.add(new BasicNameValuePair("UserName", radiant.getmCurrentUser().getUserID()));
    	   		post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
    			HttpResponse response = radiant.getClient().execute(post);
    			HttpEntity responseEntity = response.getEntity();
    			switch(response.getStatusLine().getStatusCode())
    			{
					case HttpStatus.SC_OK:
					    Gson gson = new Gson();
					    users = gson.fromJson(EntityUtils.toString(responseEntity), new TypeToken<List<User>>(){}.getType());					    
    			}	
    		}
    		catch(Exception e)
    		{

    		}
			// An empty list, not null, comes back when the status is not 200 or the call throws
			// before parsing.
			return users;
    	}

		@Override
		protected void onPostExecute(final List<User> results)
		{
			mListener.onFetchUserSearch(results);
		}

    }

    /*
     * Retrieves a nonce for the current user to access the shared content with the given key.
     */ 
    
    public static class GetNonce extends AsyncTask<Void, Void, String>
    {
    	/**
    	 * Asks the server for a nonce that lets the current user open the shared content with the
    	 * given key.
    	 */
    	String key;
    	
    	public GetNonce(String contentKey)
    	{
    		key = contentKey;
    	}
    	
    	protected String doInBackground(Void... params) 
    	{
    		String nonce = null;
    		try
    		{
    			HttpPost post = new HttpPost("http://cloud-backend.example/getNonce");
    			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
    			nvp.add(new BasicNameValuePair("UserName", radiant.getmCurrentUser().getUserID()));
    			nvp.add(new BasicNameValuePair("ContentKey", key));
    	   		post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
    			HttpResponse response = radiant.getClient().execute(post);
    			HttpEntity responseEntity = response.getEntity();
				// The body is returned as the nonce whatever the HTTP status, so a non-200 reply's
				// text comes back as well.
				nonce = EntityUtils.toString(responseEntity);
    		}
    		catch(Exception e)
    		{
    			// Null is returned only when an exception is thrown, and that case is logged with
    			// its stack trace.
    			Log.e("GetNonce", "Nonce request failed", e);
    		}
			return nonce;
    	}
    }

    /**
     * Sends the given user as JSON for a group membership request. The reply body is discarded,
     * and only status 200 counts as success.
     */
    public static class GroupMembershipRequest extends AsyncTask<Void, Void, Boolean>
    {
    	Gson gson = new Gson();
    	User user;
    	
    	public GroupMembershipRequest(User mUser)
    	{
    		user = mUser;
    	}
    	
		@Override
		protected Boolean doInBackground(Void... params) 
    	{
			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
    		try
    		{
    			HttpPost post = new HttpPost("http://cloud-backend.example/membershipRequest");
    			nvp.add(new BasicNameValuePair("User", gson.toJson(user)));
    	   		post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
    			HttpResponse response = radiant.getClient().execute(post);
    			// The answer is read, so the client's connection is free for the next request.
    			response.getEntity().consumeContent();
    			switch(response.getStatusLine().getStatusCode())
    			{
					case HttpStatus.SC_OK:
						return true;
    			}
    		}
    		catch(Exception e){}
    		return false;
    	}
    }

    
    /**
     * Sends the current device plus one Device per given ID, and hands the parsed backup package
     * to the listener.
     */
    public static class NewDeviceSync extends AsyncTask<Void, Void, CloudSyncPackage>
    {
    	
        public interface OnNewDeviceSyncListener
        {
          public void onNewDeviceSyncListener(CloudSyncPackage results);
        }
        
        OnNewDeviceSyncListener mListener;
		
    	CloudSyncPackage results = null;
    	User user = new User(radiant.getmCurrentUser().getUserID());
    	Device device = new Device().getCurrentDevice(radiant);
    	List<String> deviceIDs;
    	
		public void setNewDeviceSyncListener(OnNewDeviceSyncListener listener) 
    	{
    		mListener = listener;
    	}
    	
    	public NewDeviceSync(List<String> deviceIDs)
    	{
    		this.deviceIDs = deviceIDs;
    	}
    	
		@Override
		protected void onPostExecute(final CloudSyncPackage results)
		{
			mListener.onNewDeviceSyncListener(results);
		}
    	
		@Override
		protected CloudSyncPackage doInBackground(Void... params) 
    	{
			HttpPost post = null;
			radiant.sendNotification("RADIANT DeviceSync", "Retrieving cloud backup...", 0);
			try
	        {
	            post =  new HttpPost("http://cloud-backend.example/newDeviceSync");
	            Gson gson = new Gson();
	            CloudSyncPackage uploadPackage = new CloudSyncPackage(user, device, Common.currentToken);
	            // Each ID becomes a new Device holding only that ID. An empty list sends just the
	            // current device, and a null list throws into the catch, so the result is null.
	            for(String id: deviceIDs)
	            {
	            	uploadPackage.addDevice(new Device(id));
	            }
	            List<NameValuePair> nvp = new ArrayList<NameValuePair>();
	            nvp.add(new BasicNameValuePair("CloudSyncPackage", gson.toJson(uploadPackage)));
				post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
	            HttpEntity responseEntity = radiant.getClient().execute(post).getEntity();
	            if(responseEntity != null)
	            {
	            	results = gson.fromJson(EntityUtils.toString(responseEntity), CloudSyncPackage.class);
	            }
	            responseEntity.consumeContent();
	        }   
	        catch(Exception e)
	        {

	        }
			finally
			{
				radiant.cancelNotifications(0);
			}
	        return results;
    	}
    }
    
    
    /**
     * Uploads local edits to the cloud for users whose subscription allows backup. It returns the
     * server's reply package, or null when blocked, when there is nothing to send, or on failure.
     */
    public static class PersistDeviceEdits extends AsyncTask<Void, Void, CloudSyncPackage>
    {
    	
        public interface OnPersistDeviceEditsListener
        {
          public void onPersistDeviceEdits(CloudSyncPackage results);
        }
        
        OnPersistDeviceEditsListener mListener;
    	
    	User user = new User(radiant.getmCurrentUser().getUserID());
    	Device device;
    	String TAG = "PersistDeviceEdits";
    	
    	public PersistDeviceEdits()
    	{
    		// Copies only the names onto the ID-only user, unlike CheckUserAndDevice, which also
    		// copies privacy and training data.
    		user.setGivenName(radiant.getmCurrentUser().getGivenName());
    		user.setFamilyName(radiant.getmCurrentUser().getFamilyName());
			device = new Device().getCurrentDevice(radiant);
    	}
    	
		public void setPersistDeviceEditsListener(OnPersistDeviceEditsListener listener) 
    	{
    		mListener = listener;
    	}
	    
		@Override
		protected void onPostExecute(final CloudSyncPackage results)
		{
			mListener.onPersistDeviceEdits(results);
		}

		@Override
		protected CloudSyncPackage doInBackground(Void... params) 
    	{
			CloudSyncPackage results = null;
			// EXCEEDED, EXPIRED and FREE return null before any notification or request. VALID,
			// and any value not listed, fall through and continue to the upload.
			switch(radiant.getmCurrentUser().getSubscription_status())
			{
				case VALID: Log.e(TAG, "Cloud backup allowed. Valid subscription."); break;
				case EXCEEDED: Log.e(TAG, "Cloud backup blocked. Free account limits exceeded."); return results;
				case EXPIRED: Log.e(TAG, "Cloud backup blocked. Subscription expired."); return results;
				case FREE: Log.e(TAG, "Cloud backup blocked. Free subscription."); return results;
				default: Log.e(TAG, "Cloud backup allowed. Unknown subscription state. Give benefit of doubt."); break;
			}			
    		
			HttpPost post = null;
			radiant.sendNotification("RADIANT CloudSync", "Building update package...", 0);
	        try
	        {
	            post =  new HttpPost("http://cloud-backend.example/persistDeviceEdits");
	            Gson gson = new Gson();
	            CloudSyncPackage uploadPackage = new CloudSyncPackage(user, device, Common.currentToken);
	            // getLocalData is called with true as its second argument, and the package it
	            // returns replaces the one built above.
	            uploadPackage = radiant.getmDb().getLocalData(uploadPackage, true);
	            // With no cases, no series and no teaching files, the method returns null without
	            // contacting the server. The finally block still cancels notification 0.
	            if(uploadPackage.getDeviceInventory().getCases().isEmpty() && uploadPackage.getDeviceInventory().getSeries().isEmpty() && uploadPackage.getDeviceInventory().getTeachingFiles().isEmpty())
	            	return null;
	            List<NameValuePair> nvp = new ArrayList<NameValuePair>();
	            nvp.add(new BasicNameValuePair("CloudSyncPackage", gson.toJson(uploadPackage)));
	            post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
	            HttpEntity responseEntity = radiant.getClient().execute(post).getEntity();
	            if(responseEntity != null)
	            {
	            	results = gson.fromJson(EntityUtils.toString(responseEntity), CloudSyncPackage.class);
	            	radiant.sendNotification("Cloud data updated!", "Update complete!", 0);
	            }
	            responseEntity.consumeContent();
	        }   
	        catch(Exception e)
	        {

	        }
			finally
			{
				radiant.cancelNotifications(0);
			}
	        return results;
    	}
    }
 
    /**
     * Posts the approved-user list, with the privacy level taken from preferences, and copies the
     * server's approved list back into the current user.
     */
    public static class PostApprovedUsers extends AsyncTask<Void, Void, Boolean>
    {
    	Gson gson = new Gson();
		User user;
		String TAG = "PostApprovedUsers";

		public PostApprovedUsers(List<User> users)
		{
			user = new User(radiant.getmCurrentUser().getUserID());
			user.setApprovedUsers(users);
			// The privacyLevel preference is stored as text and falls back to the current user's
			// level. A value that is not a decimal integer makes parseInt throw here, in the
			// constructor, outside doInBackground's catch.
			user.setmPrivacyLevel(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(radiant).getString("privacyLevel", Integer.toString(radiant.getmCurrentUser().getmPrivacyLevel()))));
		}
		
    	
		@Override
		protected Boolean doInBackground(Void... params) 
		{
			try
			{
				HttpPost post = new HttpPost("http://cloud-backend.example/postApprovedUsers");				
				List<NameValuePair> nvp = new ArrayList<NameValuePair>(1);				
				nvp.add(new BasicNameValuePair("User", gson.toJson(user)));
		   		post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
				HttpResponse response = radiant.getClient().execute(post);
				HttpEntity responseEntity = response.getEntity();
				gson = new Gson();
				// The body is parsed whatever the HTTP status, so any reply that parses to a
				// non-null user counts as success.
				user = gson.fromJson(EntityUtils.toString(responseEntity), User.class);
				if(user != null)
				{
					// The server's list replaces the local approved users, so entries the server
					// dropped disappear locally as well.
					radiant.getmCurrentUser().setApprovedUsers(user.getApprovedUsers());
					return true;
				}
				responseEntity.consumeContent();
			}
			catch(Exception e){}
			return false;
		}
    }
    
    /*
     * Posts the hashes of images not uploaded yet to the cloud.
     */
    public static class PostImageData extends AsyncTask<Void, Void, Void>
    {
    	/**
    	 * Posts the list of not-yet-uploaded images to the server for users whose subscription
    	 * allows it. Its result type is Void and onPostExecute is empty, so callers get nothing
    	 * back.
    	 */
    	Device device = new Device().getCurrentDevice(radiant);
    	User user = new User(radiant.getmCurrentUser().getUserID());
    	String TAG = "Post image data";
    	
		@Override
		protected void onPostExecute(final Void params)
		{
			
		}
    	
		/**
		 * Maps each image to its get_key value in list order. An empty list gives an empty result.
		 */
		protected List<String> getListOfSha256(List<RADIANTImage> images)
		{
			List<String> sha256 = new ArrayList<String>();
			
			for(RADIANTImage i: images)
			{
				sha256.add(i.get_key());
			}
			return sha256;
		}
    	
		@Override
		protected Void doInBackground(Void... params) 
    	{
			// Same gate as the other upload tasks: the three blocked states return before any
			// request, and VALID or any unlisted value continues.
			switch(radiant.getmCurrentUser().getSubscription_status())
			{
				case VALID: Log.e(TAG, "Post image data allowed. Valid subscription."); break;
				case EXCEEDED: Log.e(TAG, "Post image data blocked. Free account limits exceeded."); return null;
				case EXPIRED: Log.e(TAG, "Post image data blocked. Subscription expired."); return null;
				case FREE: Log.e(TAG, "Post image data blocked. Free subscription."); return null;
				default: Log.e(TAG, "Post image data allowed. Unknown subscription state. Benefit of doubt."); break;
			}

			HttpPost post = null;
			radiant.sendNotification("RADIANT CloudSync", "Updating local data...", 0);
	        try
	        {
	            post =  new HttpPost("http://cloud-backend.example/cloudSync");
	            Gson gson = new Gson();
	            // Built with no token, unlike most packages in this file, which pass
	            // Common.currentToken.
	            CloudSyncPackage uploadPackage = new CloudSyncPackage(user, device);
	            uploadPackage.addNewListSHA256(radiant.getmDb().getImagesNotUploadedYet());
	            // Something is sent only when the count is above zero. With nothing to upload, the
	            // task ends after the first notification and the finally cancel.
	            if(uploadPackage.getSHA256Count() > 0)
	            {
	            	radiant.sendNotification("RADIANT CloudSync", uploadPackage.getSHA256Count() + " records to update.", 0);
		            List<NameValuePair> nvp = new ArrayList<NameValuePair>();
		            nvp.add(new BasicNameValuePair("CloudSyncPackage", gson.toJson(uploadPackage)));
		            post =  new HttpPost("http://cloud-backend.example/cloudSync");
		            post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
		            HttpEntity responseEntity = radiant.getClient().execute(post).getEntity();
		            if(responseEntity != null)
		            {
		            	// The reply replaces the local uploadPackage variable, and the task
		            	// returns null afterwards.
		            	uploadPackage = gson.fromJson(EntityUtils.toString(responseEntity), CloudSyncPackage.class);
		            }  
		            responseEntity.consumeContent();
	            }
	        }   
	        catch(Exception e)
	        {
	        	e.printStackTrace();
	        }
			finally
			{
				radiant.cancelNotifications(0);
			}
	        return null;
    	}
    }

    /**
     * Wraps the new group in an ID-only user's owned-or-admin list and posts it. On 200 it copies
     * the server's membership and owned groups back into the current user.
     */
    public static class PostNewGroup extends AsyncTask<Void, Void, Boolean>
    {
    	Gson gson = new Gson();
		User user;
		String TAG = "PostNewGroup";

		public PostNewGroup(Group g)
		{
			user = new User(radiant.getmCurrentUser().getUserID());
			// The group travels inside the user's JSON rather than as its own form field.
			user.addGroupOwnOrAdmin(g);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) 
		{
			try
			{
				HttpPost post = new HttpPost("http://cloud-backend.example/postNewGroup");
				List<NameValuePair> nvp = new ArrayList<NameValuePair>(1);
				nvp.add(new BasicNameValuePair("User", gson.toJson(user)));
		   		post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
				HttpResponse response = radiant.getClient().execute(post);
				HttpEntity responseEntity = response.getEntity();
				switch(response.getStatusLine().getStatusCode())
				{
					case HttpStatus.SC_OK:
						gson = new Gson();
					    user = gson.fromJson(EntityUtils.toString(responseEntity), User.class);
						if(user != null)
						{
							radiant.getmCurrentUser().setGroupMembership(user.getGroupMembership());
							radiant.getmCurrentUser().setGroupsOwnOrAdmin(user.getGroupsOwnOrAdmin());
						}
						// Returns true for any 200, including a body that parses to null and
						// leaves the local groups untouched.
						return true;
				}
				responseEntity.consumeContent();
			}
			catch(Exception e) {}
			return false;
		}
		
    }
    
    
    public static class PostNewMessage extends AsyncTask<Void, Void, Boolean>
    {
    	Gson gson = new Gson();
		Message message;
		String TAG = "PostNewMessage";
		
		public PostNewMessage(Message message)
		{
			this.message = message;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) 
		{
			try
			{
				HttpPost post = new HttpPost("http://cloud-backend.example/postNewMessage");
				List<NameValuePair> nvp = new ArrayList<NameValuePair>(1);
				// The message is serialised whole, and the reply body is discarded; only the
				// status matters.
				nvp.add(new BasicNameValuePair("Message", gson.toJson(message)));
		   		post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
				HttpResponse response = radiant.getClient().execute(post);
				HttpEntity responseEntity = response.getEntity();
				// The answer is read before returning, so the client's connection is free again.
				responseEntity.consumeContent();
				switch(response.getStatusLine().getStatusCode())
				{
					case HttpStatus.SC_OK:
						return true;
				}
			}
			catch(Exception e) {}
			return false;
		}
		
    }
    
    /**
     * Returns the HTTP status code itself rather than a Boolean. Blocked subscriptions give null,
     * and any exception gives the fixed value 420.
     */
    public static class PostSharedContent extends AsyncTask<Void, Void, Integer>
    {
    	
    	/**
    	 * Created with the no-argument constructor. The caller's shared content is set now, while
    	 * user, device and token are attached only when the task runs.
    	 */
    	CloudSyncPackage uploadPackage = new CloudSyncPackage();
    	User user = new User(radiant.getmCurrentUser().getUserID());
    	Device device = new Device().getCurrentDevice(radiant);
    	String TAG = "PostSharedContent";
    	
    	public PostSharedContent(SharedContent sharedContent)
    	{
    		uploadPackage.setSharedContent(sharedContent);
    	}
    	
    	@Override
		protected Integer doInBackground(Void... params) 
    	{
			// Blocked states return null as the Integer result, not a status code. VALID and any
			// unlisted value continue.
			switch(radiant.getmCurrentUser().getSubscription_status())
			{
				case VALID: Log.e(TAG, "Sharing allowed. Valid subscription."); break;
				case EXCEEDED: Log.e(TAG, "Sharing blocked. Free account limits exceeded."); return null;
				case EXPIRED: Log.e(TAG, "Sharing blocked. Subscription expired."); return null;
				case FREE: Log.e(TAG, "Sharing blocked. Free subscription."); return null;
				default: Log.e(TAG, "Sharing allowed. Unknown subscription state. Benefit of doubt."); break;
			}
			
			HttpPost post = null;
			radiant.sendNotification("RADIANT ShareContent", "Posting shared content...", 0);
	        try
	        {
	            post =  new HttpPost("http://cloud-backend.example/postSharedContent");
	            Gson gson = new Gson();
	            uploadPackage.setUser(user);
	            uploadPackage.setDevice(device);
	            uploadPackage.setToken(Common.currentToken);
	            List<NameValuePair> nvp = new ArrayList<NameValuePair>();
	            nvp.add(new BasicNameValuePair("CloudSyncPackage", gson.toJson(uploadPackage)));
				post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
				HttpResponse response = radiant.getClient().execute(post);
				// The answer is read, so the client's connection is free for the next request.
				response.getEntity().consumeContent();
				// Returning from inside the try still runs the finally block, so the notification
				// is cancelled after the status has been read.
				return response.getStatusLine().getStatusCode();
	        }   
	        catch(Exception e)
	        {
	        	// Every exception, from building the body to executing the request, maps to this
	        	// one value.
	        	return 420;
	        }
			finally
			{
				radiant.cancelNotifications(0);
			}
    	}
    	
    }
	
    /**
     * Posts privacy level, keep-in-sync setting, training level and training status for the
     * current user. Only status 200 counts as success, and the reply body is never parsed.
     */
    public static class PostUserPreferences extends AsyncTask<Void, Void, Boolean>
    {
    	Gson gson = new Gson();
		User user = new User(radiant.getmCurrentUser().getUserID());
		String TAG = "PostUserPreferences";
		
		public PostUserPreferences()
		{
			// The same text-to-integer read as PostApprovedUsers: a non-numeric stored value
			// throws during construction.
			user.setmPrivacyLevel(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(radiant).getString("privacyLevel", Integer.toString(radiant.getmCurrentUser().getmPrivacyLevel()))));
			user.setmKeepDevicesInSync(radiant.getmCurrentUser().getmKeepDevicesInSync());
			user.setmTrainingLevel(radiant.getmCurrentUser().getmTrainingLevel());
			user.setmTrainingStatus(radiant.getmCurrentUser().getmTrainingStatus());
		}
		
    	
		@Override
		protected Boolean doInBackground(Void... params) 
		{
			try
			{
				HttpPost post = new HttpPost("http://cloud-backend.example/postUserPreferences");				
				List<NameValuePair> nvp = new ArrayList<NameValuePair>(1);				
				nvp.add(new BasicNameValuePair("User", gson.toJson(user)));
		   		post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
				HttpResponse response = radiant.getClient().execute(post);
				HttpEntity responseEntity = response.getEntity();
				switch(response.getStatusLine().getStatusCode())
				{
					case HttpStatus.SC_OK:
						return true;
				}
				responseEntity.consumeContent();
			}
			catch(Exception e)
			{
				
			}
			return false;
		}
		
    }
    
    // posts the image zip file to the cloud
    public static class PostZippedImages extends AsyncTask<Void, Void, CloudSyncPackage>
    {

    	
        /**
         * Uploads temp.zip from the app's internal files folder as a multipart request. For users
         * whose subscription allows it, it passes the parsed reply to the listener; the listener
         * receives null when the upload is blocked or fails.
         */
        public interface OnPostZippedImagesListener
        {
          public void onPostZippedImages(CloudSyncPackage results);
        }
        
        OnPostZippedImagesListener mListener;
    	
    	User user = new User(radiant.getmCurrentUser().getUserID());
    	Device device = new Device().getCurrentDevice(radiant);
    	String TAG = "PostZippedImages";
    	
    	public void setPostZippedImagesListener(OnPostZippedImagesListener listener) 
    	{
    		mListener = listener;
    	}
    	
    	@Override
		protected void onPostExecute(final CloudSyncPackage result)
		{
			mListener.onPostZippedImages(result);
		}
    	
    	/**
    	 * Formats a byte count with a 1024-based unit, keeping at most one decimal.
    	 */
    	public static String readableFileSize(long size)
    	{
		    // Zero or negative sizes print as "0", which covers the negative length an entity
		    // reports when its size is unknown.
		    if(size <= 0) return "0";
		    final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		    // digitGroups is the whole part of log base 1024 of size. For 1536 that is 1.06, so 1,
		    // and 1536/1024 prints as 1.5 KB. For 500 it is 0, so the result is 500 B.
		    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
		    // The pattern groups digits in the default locale's style and keeps at most one
		    // decimal, so 1023 bytes prints as 1,023 B.
		    return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
		}
    	    	
		@Override
		protected CloudSyncPackage doInBackground(Void... params) 
    	{
			CloudSyncPackage results = null;
			switch(radiant.getmCurrentUser().getSubscription_status())
			{
				case VALID: Log.e(TAG, "Post zipped images allowed. Valid subscription."); break;
				case EXCEEDED: Log.e(TAG, "Post zipped images blocked. Free account limits exceeded."); return results;
				case EXPIRED: Log.e(TAG, "Post zipped images blocked. Subscription expired."); return results;
				case FREE: Log.e(TAG, "Post zipped images blocked. Free subscription."); return results;
				default: Log.e(TAG, "Post zipped images allowed. Unknown subscription state. Benefit of doubt."); break;
			}
			HttpPost post = null;
			results = null;
			File zipFile;
			radiant.sendNotification("RADIANT CloudSync", "Uploading image zip file...", 0);
	        try
	        {
	        	// Reads the zip from temp.zip in the app's internal files folder; nothing in this
	        	// task creates that file.
	        	zipFile = new File(radiant.getFilesDir() + "/temp.zip");
	            post =  new HttpPost("http://cloud-backend.example/postZippedImages");
	            Gson gson = new Gson();
	            MultipartEntity reqEntity = new MultipartEntity();
	            // The request has exactly two parts: the file under zipFile and the user ID as
	            // text under userName. No device or token is sent.
	            reqEntity.addPart("zipFile", new FileBody(zipFile));
	    		reqEntity.addPart("userName", new StringBody(user.getUserID()));
	            post.setEntity(reqEntity);
	            // getContentLength is read before sending, so the notice shows the size of the
	            // whole multipart body, file plus part headers.
	            radiant.sendNotification("RADIANT CloudSync", "Uploading image zip file: " + readableFileSize(reqEntity.getContentLength()), 0);
	            HttpEntity responseEntity = radiant.getClient().execute(post).getEntity();
	            if(responseEntity != null)
	            {
	            	radiant.sendNotification("RADIANT CloudSync", "Images uploaded!", 0);
	            	// The success notice is posted before parsing, so it appears even if the body
	            	// then fails to parse.
	            	results = gson.fromJson(EntityUtils.toString(responseEntity), CloudSyncPackage.class);
	            }      
	            responseEntity.consumeContent();
	        }   
	        catch(Exception e)
	        {

	        }
			finally
			{
				radiant.cancelNotifications(0);
			}
	        return results;
    	}
    }
    
    /**
     * Sends the device with the given registration ID set, plus user and token, and passes the
     * parsed reply to the listener. No notifications are shown.
     */
    public static class RegisterGCM extends AsyncTask<Void, Void, CloudSyncPackage>
    {
    	
	    
	    public interface OnGCMRegistrationListener
	    {
	      public void onGCMRegistrationListener(CloudSyncPackage results);
	    }
	    
	    OnGCMRegistrationListener mListener;
	    
    	CloudSyncPackage results = null;
    	User user = new User(radiant.getmCurrentUser().getUserID());
    	Device device = new Device().getCurrentDevice(radiant);
    	
    	public RegisterGCM(String regID)
    	{
    		// Sets the ID on the device snapshot that the field initializer has already built
    		// before this constructor body runs.
    		device.setmGCMRegID(regID);
    	}
    	
    	public void setGCMRegistrationListener(OnGCMRegistrationListener listener) 
    	{
    		mListener = listener;
    	}	    
	    
		@Override
		protected void onPostExecute(final CloudSyncPackage results)
		{
			mListener.onGCMRegistrationListener(results);
		}
    	
		@Override
		protected CloudSyncPackage doInBackground(Void... params) 
    	{
			HttpPost post = null;
	        try
	        {
	            post =  new HttpPost("http://cloud-backend.example/gcmRegistration");
	            Gson gson = new Gson();
	            CloudSyncPackage uploadPackage = new CloudSyncPackage(user, device, Common.currentToken);
	            List<NameValuePair> nvp = new ArrayList<NameValuePair>();
	            nvp.add(new BasicNameValuePair("CloudSyncPackage", gson.toJson(uploadPackage)));
				post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
	            HttpEntity responseEntity = radiant.getClient().execute(post).getEntity();
	            if(responseEntity != null)
	            {
	            	results = gson.fromJson(EntityUtils.toString(responseEntity), CloudSyncPackage.class);
	            }    
	            responseEntity.consumeContent();
	        }   
	        catch(Exception e){}
	        return results;
    	}
    }
 
// Requests the cloud backup for the current user and device
    public static class RetrieveSyncAllDevices extends AsyncTask<Void, Void, Void>
    {
    	
    	/**
    	 * Requests the cloud backup for the current user and device. The task's result type is
    	 * Void and it returns null in every case.
    	 */
    	User user = new User(radiant.getmCurrentUser().getUserID());
    	Device device = new Device().getCurrentDevice(radiant);
    	
		@Override
		protected Void doInBackground(Void... params) 
    	{
			HttpPost post = null;
			radiant.sendNotification("RADIANT CloudSync Backup", "Retrieving cloud backup...", 0);
	        try
	        {
	            post =  new HttpPost("http://cloud-backend.example/retrieveBackup");
	            Gson gson = new Gson();
	            // The two-argument constructor takes no token, so the token is added separately on
	            // the next line.
	            CloudSyncPackage uploadPackage = new CloudSyncPackage(user, device);
	            uploadPackage.setToken(Common.currentToken);
	            List<NameValuePair> nvp = new ArrayList<NameValuePair>();
	            nvp.add(new BasicNameValuePair("CloudSyncPackage", gson.toJson(uploadPackage)));
				post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
	            HttpEntity responseEntity = radiant.getClient().execute(post).getEntity();
	            if(responseEntity != null)
	            {
	            	uploadPackage = gson.fromJson(EntityUtils.toString(responseEntity), CloudSyncPackage.class);
	            }    
	            responseEntity.consumeContent();
	        }   
	        catch(Exception e){}

			finally
			{
				radiant.cancelNotifications(0);
			}
	        return null;
    	}
    }
    
    
    
    /**
     * Mirrors RegisterGCM with the unregistration request: the given ID is set on the device, and
     * the parsed reply or null goes to the listener.
     */
    public static class UnregisterGCM extends AsyncTask<Void, Void, CloudSyncPackage>
    {
	    public interface OnGCMUnregistrationListener
	    {
	      public void onGCMUnregistrationListener(CloudSyncPackage results);
	    }
	    
	    OnGCMUnregistrationListener mListener;
	    
    	CloudSyncPackage results = null;
    	User user = new User(radiant.getmCurrentUser().getUserID());
    	Device device = new Device().getCurrentDevice(radiant);
    	
    	public UnregisterGCM(String regID)
    	{
    		// The ID the server should drop travels on the device snapshot, just as in
    		// registration.
    		device.setmGCMRegID(regID);
    	}
    	
    	public void setGCMUnregistrationListener(OnGCMUnregistrationListener listener) 
    	{
    		mListener = listener;
    	}	    
	    
		@Override
		protected void onPostExecute(final CloudSyncPackage results)
		{
			mListener.onGCMUnregistrationListener(results);
		}
    	
		@Override
		protected CloudSyncPackage doInBackground(Void... params) 
    	{
			HttpPost post = null;
	        try
	        {
	            post =  new HttpPost("http://cloud-backend.example/gcmUnregistration");
	            Gson gson = new Gson();
	            CloudSyncPackage uploadPackage = new CloudSyncPackage(user, device, Common.currentToken);
	            List<NameValuePair> nvp = new ArrayList<NameValuePair>();
	            nvp.add(new BasicNameValuePair("CloudSyncPackage", gson.toJson(uploadPackage)));
				post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
	            HttpEntity responseEntity = radiant.getClient().execute(post).getEntity();
	            if(responseEntity != null)
	            {
	            	results = gson.fromJson(EntityUtils.toString(responseEntity), CloudSyncPackage.class);
	            }    
	            responseEntity.consumeContent();
	        }   
	        catch(Exception e){}
	        return results;
    	}
    }
   
    
    /**
     * Sends the local inventory to the cloud and passes the server's reply to the listener. On a
     * reply it also records the time of the last sync.
     */
    public static class UpdateCloudInventory extends AsyncTask<Void, Void, CloudSyncPackage>
    {
    	User user = new User(radiant.getmCurrentUser().getUserID());
    	Device device = new Device().getCurrentDevice(radiant);
    	    	
        public interface OnUpdateCloudInventoryListener
        {
          public void onUpdateCloudInventoryListener(CloudSyncPackage results);
        }
        
        OnUpdateCloudInventoryListener mListener;

        // Constructor
        public UpdateCloudInventory()
        {

        }
        
        public void setUpdateCloudInventoryListener(OnUpdateCloudInventoryListener listener) 
        {
         mListener = listener;
        }
        
        
		@Override
		protected void onPostExecute(final CloudSyncPackage results)
		{
			mListener.onUpdateCloudInventoryListener(results);
		}

		@Override
		protected CloudSyncPackage doInBackground(Void... params) 
		{
			CloudSyncPackage results = null;
			HttpPost post = null;
			radiant.sendNotification("RADIANT CloudSync", "Sync device content...", 0);
			try
			{
				post = new HttpPost("http://cloud-backend.example/updateCloudInventory");
				Gson gson = new Gson();
				CloudSyncPackage uploadPackage = new CloudSyncPackage(user, device, Common.currentToken);
				// The package returned by getLocalInventory, called with false, replaces the one
				// built above. Its base object list decides whether anything is sent.
				uploadPackage = radiant.getmDb().getLocalInventory(uploadPackage, false);
				// With no local base objects, the method posts a notice and returns null without
				// contacting the server. The finally block still runs.
				if(uploadPackage.getDeviceInventory().getBaseObjects().isEmpty())
				{
					radiant.sendNotification("RADIANT CloudSync", "No local cases, series, or teaching files found!", 0);
					return null;
				}
				List<NameValuePair> nvp = new ArrayList<NameValuePair>();
				nvp.add(new BasicNameValuePair("CloudSyncPackage", gson.toJson(uploadPackage)));
				post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
				HttpEntity responseEntity = radiant.getClient().execute(post).getEntity();
				if(responseEntity != null)
				{
					results = gson.fromJson(EntityUtils.toString(responseEntity), CloudSyncPackage.class);
					radiant.sendNotification("Cloud inventory updated!", "Inventory check complete!", 0);
					// The last-sync time is stored in epoch milliseconds, and only when a reply
					// body arrived.
					radiant.setmLastSync(System.currentTimeMillis());
				}
				responseEntity.consumeContent();
			}
			catch (Exception e)
			{

			}
			finally
			{
				radiant.cancelNotifications(0);
			}
			return results;
		}
    }

    /**
     * Returns true only for HTTP 200. Any other status or an exception gives false.
     */
    public static class VerifyGroupExists extends AsyncTask<Void, Void, Boolean>
    {
    	String group;
    	
    	public VerifyGroupExists(String group)
    	{
    		this.group = group;
    	}
    	
		@Override
		protected Boolean doInBackground(Void... params) 
    	{
    		HttpPost post = null;
    		try
    		{
    			post = new HttpPost("http://cloud-backend.example/verifyGroupExists");
    			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
    			// Only the group name is sent; no user identity goes with this check.
    			nvp.add(new BasicNameValuePair("GroupName", group));
    	   		post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
    			HttpResponse response = radiant.getClient().execute(post);
    			// The answer is read, so the client's connection is free for the next request.
    			response.getEntity().consumeContent();
    			switch(response.getStatusLine().getStatusCode())
    			{
					case HttpStatus.SC_OK:
						return true;
    			}
    		}
    		catch(Exception e){}
    		return false;
    	}

    }
    
    /*
     * Asks the cloud server to verify the purchase.
     */
    public static class VerifyPurchase extends AsyncTask<Void, Void, Boolean>
    {
    	/**
    	 * Starts false and becomes true only on a 200 reply. Both return statements give this
    	 * field, so an exception before the status check yields false.
    	 */
    	Boolean purchaseVerified = false;
    	Gson gson = new Gson();
    	Purchase purchase;
    	
    	public VerifyPurchase(Purchase p)
    	{
    		purchase = p;
    	}

		@Override
		protected Boolean doInBackground(Void... params) 
    	{
			HttpPost post = null;
	        try
	        {
	            post =  new HttpPost("http://cloud-backend.example/verifyPurchase");
	            List<NameValuePair> nvp = new ArrayList<NameValuePair>();
	            nvp.add(new BasicNameValuePair("Purchase", gson.toJson(purchase)));
				post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
		        HttpResponse response = radiant.getClient().execute(post);
		        HttpEntity responseEntity = response.getEntity();
		        switch(response.getStatusLine().getStatusCode())
		        {
					case HttpStatus.SC_OK:
						purchaseVerified = true;
						break;
		        }
		        responseEntity.consumeContent();
	            return purchaseVerified;
	        }
	        catch(Exception e){}
	        return purchaseVerified;
    	}
    }

 
    /*
     * Retrieves the user data from the cloud and updates the current user, including the subscription status.
     */
    public static class VerifyUser extends AsyncTask<Void, Void, Boolean>
    {
    	/**
    	 * Holds the user name to look up. Inside the 200 branch it is shadowed by the parsed
    	 * reply.
    	 */
    	String user;
    	
    	public VerifyUser(String user)
    	{
    		this.user = user;
    	}
    	
    	
    	protected Boolean doInBackground(Void... params) 
    	{
    		HttpPost post = null;
    		try
    		{
    			post = new HttpPost("http://cloud-backend.example/verifyUser");
    			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
    			nvp.add(new BasicNameValuePair("UserName", user));
    	   		post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
    			HttpResponse response = radiant.getClient().execute(post);
    			HttpEntity responseEntity = response.getEntity();
    			switch(response.getStatusLine().getStatusCode())
    			{
					case HttpStatus.SC_OK:
						Gson gson = new Gson();
						// This local User hides the field above, so from here on user means the
						// server's reply.
						User user = gson.fromJson(EntityUtils.toString(responseEntity), User.class);
						if(user != null)
						{
							// Names are overwritten only when the reply holds them, so a null name
							// in the reply keeps the local value.
							if(user.getFamilyName() != null)
								radiant.getmCurrentUser().setFamilyName(user.getFamilyName());
							if(user.getGivenName() != null)
								radiant.getmCurrentUser().setGivenName(user.getGivenName());
							// Group lists replace the local ones only when the reply has at least
							// one entry, so an empty reply list keeps the existing groups.
							if(user.getGroupMembership().size() > 0)
								radiant.getmCurrentUser().setGroupMembership(user.getGroupMembership());
							if(user.getGroupsOwnOrAdmin().size() > 0)
								radiant.getmCurrentUser().setGroupsOwnOrAdmin(user.getGroupsOwnOrAdmin());
							// Subscription status, agreement flag, approved users and messages are
							// replaced with whatever the reply holds, with no null or empty check.
							radiant.getmCurrentUser().setSubscription_status(user.getSubscription_status());
							radiant.getmCurrentUser().setmAcceptedUserAgreement(user.getmAcceptedUserAgreement());
							radiant.getmCurrentUser().setApprovedUsers(user.getApprovedUsers());
							radiant.getmCurrentUser().setMessages(user.getMessages());
						}
						// Any 200 returns true, including a body that parses to null, in which
						// case nothing is updated.
						return true;
						
    			}
    			
    			responseEntity.consumeContent();
    		}
    		catch(Exception e){}
    		return false;
    	}
    }
    
    /*
     * Reports to the server that the current user has consumed the content shared by the given owner.
     */
    public static class ConsumeSharedContent extends AsyncTask<Void, Void, Boolean>
    {
    	/**
    	 * Sends the current user's ID, the sharer's name and the content key as plain form fields.
    	 * Only status 200 counts as success.
    	 */
    	Gson gson = new Gson();
    	String TAG = "ConsumeSharedContent";
    	String key;
    	String contentOwner;
    	
    	public ConsumeSharedContent(String contentOwner, String key)
    	{
    		this.contentOwner = contentOwner;
    		this.key = key;
    	}
    	
    	protected Boolean doInBackground(Void... params) 
    	{
    		try
    		{
    			HttpPost post = new HttpPost("http://cloud-backend.example/consumeSharedContent");
    			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
    			nvp.add(new BasicNameValuePair("UserName", radiant.getmCurrentUser().getUserID()));
    			nvp.add(new BasicNameValuePair("SharerName", contentOwner));
    			// The key identifies the shared item, and SharerName names its owner on the server
    			// side of the request.
    			nvp.add(new BasicNameValuePair("ContentKey", key));
    	   		post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
    			HttpResponse response = radiant.getClient().execute(post);
    			HttpEntity responseEntity = response.getEntity();
    			// The answer is read before returning, so the client's connection is free again.
    			responseEntity.consumeContent();
    			switch(response.getStatusLine().getStatusCode())
    			{
					case HttpStatus.SC_OK:
						return true;
    			}
    		}
    		catch(Exception e)
    		{
    			
    		}
    		return false;
    	}
    }
    
    
    /**
     * Sends the current user's ID and a message key. Only status 200 counts as success, and the
     * reply body is discarded.
     */
    public static class ConsumeMessage extends AsyncTask<Void, Void, Boolean>
    {
    	Gson gson = new Gson();
    	String TAG = "ConsumeMessage";
    	String key;
    	
    	public ConsumeMessage(String key)
    	{
    		this.key = key;
    	}
    	
    	protected Boolean doInBackground(Void... params) 
    	{
    		try
    		{
    			HttpPost post = new HttpPost("http://cloud-backend.example/consumeMessage");
    			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
    			nvp.add(new BasicNameValuePair("UserName", radiant.getmCurrentUser().getUserID()));
    			nvp.add(new BasicNameValuePair("MessageKey", key));
    	   		post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
    			HttpResponse response = radiant.getClient().execute(post);
    			HttpEntity responseEntity = response.getEntity();
    			// The answer is read before returning, so the client's connection is free again.
    			responseEntity.consumeContent();
    			switch(response.getStatusLine().getStatusCode())
    			{
					case HttpStatus.SC_OK:
						return true;
    			}
    		}
    		catch(Exception e)
    		{
    			
    		}
    		return false;
    	}
    }

    
    /**
     * Asks the server to delete one content item, and optionally its images, for users whose
     * subscription allows it.
     */
    public static class DeleteCloudContent extends AsyncTask<Void, Void, Boolean>
    {
    	/**
    	 * The package carries only the current user's ID, with no device or token.
    	 */
    	CloudSyncPackage uploadPackage = new CloudSyncPackage(new User(radiant.getmCurrentUser().getUserID()));
    	String TAG = "DeleteCloudContent";
        
    	public DeleteCloudContent(String key, Constants.CONTENT_TYPE contentType, Boolean deleteImages)
    	{
    		uploadPackage.setDeleteImages(deleteImages);
    		// The package holds just this one base object, built from key and the integer form of
    		// contentType with false as the third argument.
    		uploadPackage.getDeviceInventory().addBaseObject(new RADIANTBase(key, Constants.CONTENT_TYPE.toInteger(contentType), false));
    	}
    	
		@Override
		protected Boolean doInBackground(Void... params) 
    	{
    		// Blocked states return false rather than null, so callers see the same value as a
    		// failed request.
    		switch(radiant.getmCurrentUser().getSubscription_status())
			{
				case VALID: Log.e(TAG, "Delete cloud content allowed. Valid subscription."); break;
				case EXCEEDED: Log.e(TAG, "Delete cloud content blocked. Free account limits exceeded."); return false;
				case EXPIRED: Log.e(TAG, "Delete cloud content blocked. Subscription expired."); return false;
				case FREE: Log.e(TAG, "Delete cloud content blocked. Free subscription."); return false;
				default: Log.e(TAG, "Delete cloud content allowed. Unknown subscription state. Benefit of doubt."); break;
			}
			
			HttpPost post = null;
	        try
	        {
	            post =  new HttpPost("http://cloud-backend.example/deleteContent");
	            Gson gson = new Gson();
	            List<NameValuePair> nvp = new ArrayList<NameValuePair>();
	            nvp.add(new BasicNameValuePair("CloudSyncPackage", gson.toJson(uploadPackage)));
				post.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
				HttpResponse response = radiant.getClient().execute(post);
				// The answer is read, so the client's connection is free for the next request.
				response.getEntity().consumeContent();
				switch(response.getStatusLine().getStatusCode())
				{
					case HttpStatus.SC_OK:
						return true;
				}
				
	        }   
	        catch(Exception e){}
	        return false;
    	}
    }    
    
 
}
