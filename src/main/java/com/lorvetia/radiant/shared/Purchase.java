package com.lorvetia.radiant.shared;

/**
 * A store purchase record, sent as JSON to the backend for verification.
 */
public class Purchase {
	String sku;
	String orderId;
	String token;
	long purchaseTime;
	int purchaseState;
	String signature;
}
