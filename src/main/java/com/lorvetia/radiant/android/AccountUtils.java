package com.lorvetia.radiant.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Keeps the name of the account chosen for sharing, and finds the device's Google account by name.
 */
public class AccountUtils {

	private static final String PREF_ACCOUNT_NAME = "accountName";

	public static void setAccountName(Context context, String accountName) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_ACCOUNT_NAME, accountName).commit();
	}

	/**
	 * Null when no account was chosen.
	 */
	public static String getAccountName(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_ACCOUNT_NAME, null);
	}

	/**
	 * Null when the device has no Google account of that name.
	 */
	public static Account getGoogleAccountByName(Context context, String accountName) {
		for (Account account : AccountManager.get(context).getAccountsByType("com.google"))
			if (account.name.equals(accountName))
				return account;
		return null;
	}

	public static void removeAccount(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PREF_ACCOUNT_NAME).commit();
	}
}
