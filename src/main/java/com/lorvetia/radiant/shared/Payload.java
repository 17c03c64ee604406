/*
 * Carries the data for a purchase: user, SKU, purchase key and content key. Four constructors fill
 * different subsets, and any field not given stays null until its setter is called.
 */
package com.lorvetia.radiant.shared;

/**
 * Payload object describing a purchase: user, purchase SKU, purchase key and content key.
 */
public class Payload
{
	private String mUser;
	private String mPurchaseSKU;
	private String mPurchaseKey;
	private String mContentKey;

	public Payload() {}
	
	/**
	 * Argument order differs from the four-argument form: here the third argument is the purchase
	 * key, while there the purchase key comes fourth, after the content key.
	 */
	public Payload(String user, String purchaseSKU, String purchaseKey) {
		this.mUser = user;
		this.mPurchaseSKU = purchaseSKU;
		this.mPurchaseKey = purchaseKey;
	}

	public Payload(String user, String purchaseSKU, String contentKey, String purchaseKey) {
		this.mUser = user;
		this.mPurchaseSKU = purchaseSKU;
		this.mContentKey = contentKey;
		this.mPurchaseKey = purchaseKey;
	}
	
	public Payload(String purchaseSKU, String contentKey) {
		this.setPurchaseSKU(purchaseSKU);
		this.setContentKey(contentKey);
	}
	
	/**
	 * Only the SKU is set; user, purchase key and content key stay null.
	 */
	public Payload(String purchaseSKU) {
		this.setPurchaseSKU(purchaseSKU);
	}
	
	public String getUser() {
		return mUser;
	}

	public void setUser(String user) {
		this.mUser = user;
	}

	public String getPurchaseSKU() {
		return mPurchaseSKU;
	}

	public void setPurchaseSKU(String purchaseSKU) {
		this.mPurchaseSKU = purchaseSKU;
	}

	public String getContentKey() {
		return mContentKey;
	}

	public void setContentKey(String key) {
		this.mContentKey = key;
	}

	public String getPurchaseKey() {
		return mPurchaseKey;
	}

	public void setPurchaseKey(String key) {
		this.mPurchaseKey = key;
	}

	
}
