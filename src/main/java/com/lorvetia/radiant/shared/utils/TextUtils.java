/*
 * Reports whether a character sequence is null or has length zero.
 */
package com.lorvetia.radiant.shared.utils;

public class TextUtils 
{
	public static boolean isEmpty(CharSequence str) 
	{
	    if (str == null || str.length() == 0)
	        return true;
	    else
	        return false;
	}
	
	
}
