/*
 * A serializable bundle passed through one sync exchange. It carries user, device and token, three
 * inventories (device, cloud, shared), a servlet response code with error messages, and lists of
 * images, devices, shared and market content. Every list and inventory starts non-null, so the add
 * methods work on a fresh package, while each setter replaces its target wholesale. Images go into
 * two RADIANTImage lists, one built from SHA-256 strings alone and one filled with whole image
 * objects, alongside a separate SeriesImage list.
 */
package com.lorvetia.radiant.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CloudSyncPackage implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	User user;
	Device device;
	String token;
	/**
	 * Created eagerly, so the inventory getters return null only after a setter has stored null.
	 */
	Inventory deviceInventory = new Inventory();
	Inventory cloudInventory = new Inventory();
	Inventory sharedInventory = new Inventory();
	Constants.SERVLET_RESPONSE servletResponse;
	List<String> errorMessages = new ArrayList<String>();
	/**
	 * This list has two setters, set_ImagesSHA256Only and setImagesSHA256Only, and two getters,
	 * getImagesSHAOnly and getImagesSHA256Only, all acting on the same field; imagesSHAandBlob
	 * likewise has two setters.
	 */
	List<RADIANTImage> imagesSHA256Only = new ArrayList<RADIANTImage>();
	List<RADIANTImage> imagesSHAandBlob = new ArrayList<RADIANTImage>();
	List<SeriesImage> images = new ArrayList<SeriesImage>();
	List<Device> devices = new ArrayList<Device>();
	List<SharedContent> sharedWithMe = new ArrayList<SharedContent>();
	List<MarketContent> marketContent = new ArrayList<MarketContent>();
	SharedContent sharedContent;
	/**
	 * Set only through setNumImages; nothing here keeps it in step with the sizes of the image
	 * lists.
	 */
	Integer numImages = 0;
	Boolean deleteImages = false;

	
	public CloudSyncPackage(){}
	
	/**
	 * Sets the response code and appends the message; a null message is still added as a null
	 * entry.
	 */
	public CloudSyncPackage(Constants.SERVLET_RESPONSE mServletResponse, String mErrorMessage)
	{
		this.setServletResponse(mServletResponse);
		this.addErrorMessage(mErrorMessage);		
	}
	
	public CloudSyncPackage(User mUser)
	{
		this.user = mUser;
	}
	
	public CloudSyncPackage(User mUser, Device mDevice)
	{
		this.user = mUser;
		this.device = mDevice;
	}
	
	public CloudSyncPackage(User mUser, Device mDevice, String mToken)
	{
		this.user = mUser;
		this.device = mDevice;
		this.token = mToken;
	}
	
	public String getToken() {
		return token;
	}	
	public void setToken(String token) {
		this.token = token;
	}

	public Constants.SERVLET_RESPONSE getServletResponse() {
		return servletResponse;
	}

	public void setServletResponse(Constants.SERVLET_RESPONSE servletResponse) {
		this.servletResponse = servletResponse;
	}

	public List<String> getErrorMessages() {
		return errorMessages;
	}

	public void addErrorMessage(String errorMessage) {
		this.errorMessages.add(errorMessage);
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}	

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	/**
	 * Wraps the hash in a new RADIANTImage with no duplicate check, so adding the same hash twice
	 * gives two entries.
	 */
	public void addNewSHA256(String sha256)
	{
		imagesSHA256Only.add(new RADIANTImage(sha256));
	}
	
	/**
	 * Null or empty input does nothing; otherwise each string passes through addNewSHA256 in
	 * order. For example ["a","b"] raises getSHA256Count by 2.
	 */
	public void addNewListSHA256(List<String> images)
	{
		if (images != null)
		{
			if (!images.isEmpty())
			{
					for (String s : images)
					{
						this.addNewSHA256(s);
					}
					
			}
		}
	}
	
	/**
	 * Unlike addNewListSHA256, there is no null check, so a null list throws NullPointerException.
	 * The given objects themselves go into the hash-only list.
	 */
	public void addSHA256FromRadiantImageList(List<RADIANTImage> images)
	{
		for (RADIANTImage image : images)
		{
			this.imagesSHA256Only.add(image);
		}
	}
	
	/**
	 * Sizes are read live, so they include entries added through any add method or setter.
	 */
	public int getSHA256Count()
	{
		return this.imagesSHA256Only.size();
	}
	
	public int getSHA256andBlobCount()
	{
		return this.imagesSHAandBlob.size();
	}
	
	public void addNewSHAandBlob(RADIANTImage image)
	{
		this.imagesSHAandBlob.add(image);
	}
	
	/**
	 * No null check: a null list throws NullPointerException.
	 */
	public void addNewListSHAandBlob(List<RADIANTImage> images)
	{
		for (RADIANTImage image : images)
		{
			this.imagesSHAandBlob.add(image);
		}
	}
	
	public List<RADIANTImage> getImagesSHAOnly()
	{
		return imagesSHA256Only;
	}
	
	public List<RADIANTImage> getImagesSHAandBlob()
	{
		return imagesSHAandBlob;
	}
	
	public void set_ImagesSHAandBlob(List<RADIANTImage> imagesSHAandBlob)
	{
		this.imagesSHAandBlob = imagesSHAandBlob;
	}
	
	public void set_ImagesSHA256Only(List<RADIANTImage> imagesSHA256Only)
	{
		this.imagesSHA256Only = imagesSHA256Only;
	}

	public List<Device> getDevices() {
		return devices;
	}

	public void setDevices(List<Device> devices) {
		this.devices = devices;
	}
	
	/**
	 * Appends to whatever list is currently stored; after setDevices(null) this throws
	 * NullPointerException, as do the other add methods after their setters store null.
	 */
	public void addDevice(Device device) {
		this.devices.add(device);
	}

	public List<SeriesImage> getImages() {
		return images;
	}

	public void setImages(List<SeriesImage> images) {
		this.images = images;
	}
	
	public void addImage(SeriesImage image) {
		 this.images.add(image);
	}

	public Integer getNumImages() {
		return numImages;
	}

	public void setNumImages(Integer numImages) {
		this.numImages = numImages;
	}

	public List<RADIANTImage> getImagesSHA256Only() {
		return imagesSHA256Only;
	}

	public void setImagesSHA256Only(List<RADIANTImage> imagesSHA256Only) {
		this.imagesSHA256Only = imagesSHA256Only;
	}

	public void setImagesSHAandBlob(List<RADIANTImage> imagesSHAandBlob) {
		this.imagesSHAandBlob = imagesSHAandBlob;
	}

	public SharedContent getSharedContent() {
		return sharedContent;
	}

	public void setSharedContent(SharedContent sharedContent) {
		this.sharedContent = sharedContent;
	}

	public List<SharedContent> getSharedWithMe() {
		return sharedWithMe;
	}

	public void setSharedWithMe(List<SharedContent> sharedWithMe) {
		this.sharedWithMe = sharedWithMe;
	}
	
	public void addSharedWithMe(SharedContent sharedContent) {
		this.sharedWithMe.add(sharedContent);
	}

	public Boolean getDeleteImages() {
		return deleteImages;
	}

	public void setDeleteImages(Boolean deleteImages) {
		this.deleteImages = deleteImages;
	}

	public List<MarketContent> getMarketContent() {
		return marketContent;
	}

	public void setMarketContent(List<MarketContent> marketContent) {
		this.marketContent = marketContent;
	}
	
	public void addMarketContent(MarketContent mContent) {
		this.marketContent.add(mContent);
	}

	public Inventory getCloudInventory() {
		return cloudInventory;
	}

	public void setCloudInventory(Inventory cloudInventory) {
		this.cloudInventory = cloudInventory;
	}

	public void setDeviceInventory(Inventory deviceInventory) {
		this.deviceInventory = deviceInventory;
	}

	public Inventory getDeviceInventory() {
		return deviceInventory;
	}

	public Inventory getSharedInventory() {
		return sharedInventory;
	}

	public void setSharedInventory(Inventory sharedInventory) {
		this.sharedInventory = sharedInventory;
	}
}
