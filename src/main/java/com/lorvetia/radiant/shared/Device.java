/*
 * Describes a device: its Android ID, brand, model, mGCMRegID string, a servlet response status,
 * and counts of cases, teaching files, case packs, tests and series. The counts are primitive
 * ints, so they start at 0 rather than null. getCurrentDevice reads the running device's identity
 * from the Android platform.
 */
package com.lorvetia.radiant.shared;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.Serializable;

public class Device implements Serializable
{
	private static final long serialVersionUID = 1L;
	int caseCount;
	int teachingFileCount;
	String mDeviceBrand;
	String mDeviceModel;
	String mDeviceID;
	String mGCMRegID;
	Constants.SERVLET_RESPONSE status;
	int casePackCount;
	/**
	 * All counts are set only through their setters; nothing here derives them.
	 */
	int testCount;
	
	int seriesCount;
	
	public Constants.SERVLET_RESPONSE getStatus() {
		return status;
	}

	public void setStatus(Constants.SERVLET_RESPONSE status) {
		this.status = status;
	}


	public Device()
	{
		super();
	}
	
	/**
	 * Parameter order is ID, brand, model, which getCurrentDevice relies on when passing its
	 * values.
	 */
	public Device(String mDeviceID, String mDeviceBrand, String mDeviceModel)
	{
		super();
		this.mDeviceID = mDeviceID;
		this.mDeviceBrand = mDeviceBrand;
		this.mDeviceModel = mDeviceModel;
	}
	
	public Device(String mDeviceID)
	{
		super();
		this.mDeviceID = mDeviceID;
	}
	
	/**
	 * An instance method that ignores this object's fields. It builds a new Device from
	 * Settings.Secure.ANDROID_ID, read through the context's content resolver, plus Build.BRAND
	 * and Build.MODEL. It needs a non-null context.
	 */
	public Device getCurrentDevice(Context context)
	{
		return new Device(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), Build.BRAND, Build.MODEL);
	}

	public String getDeviceID() {
		return mDeviceID;
	}

	public void setDeviceID(String mDeviceID) {
		this.mDeviceID = mDeviceID;
	}

	public String getDeviceModel() {
		return mDeviceModel;
	}

	public void setDeviceModel(String mDeviceModel) {
		this.mDeviceModel = mDeviceModel;
	}

	public String getDeviceBrand() {
		return mDeviceBrand;
	}

	public void setDeviceBrand(String mDeviceBrand) {
		this.mDeviceBrand = mDeviceBrand;
	}
	
	public int getSeriesCount() {
		return seriesCount;
	}

	public void setSeriesCount(int seriesCount) {
		this.seriesCount = seriesCount;
	}
	
	public int getCaseCount() {
		return caseCount;
	}

	public void setCaseCount(int caseCount) {
		this.caseCount = caseCount;
	}
	
	public int getTeachingFileCount() {
		return teachingFileCount;
	}

	public void setTeachingFileCount(int teachingFileCount) {
		this.teachingFileCount = teachingFileCount;
	}

	/**
	 * The accessor names keep the field's m prefix, unlike the ID, brand and model accessors.
	 */
	public String getmGCMRegID() {
		return mGCMRegID;
	}

	public void setmGCMRegID(String mGCMRegID) {
		this.mGCMRegID = mGCMRegID;
	}
	
	public int getCasePackCount() {
		return casePackCount;
	}

	public void setCasePackCount(int casePackCount) {
		this.casePackCount = casePackCount;
	}
	
	public int getTestCount() {
		return testCount;
	}

	public void setTestCount(int testCount) {
		this.testCount = testCount;
	}
}
