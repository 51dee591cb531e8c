/*
 * Stores ad-related flags in the mp3_pref preferences. Whether ads should show is read from its
 * own key and defaults to true. The remove-ads purchase flag is written with commit and read with
 * a default of false.
 */
package com.norranex.audio.mp3.cutter.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AdPrefs {

	public static boolean shouldShowAds(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"mp3_pref", 0);
		boolean adsState = prefs.getBoolean("is_ads_needs_to_show", true);
		
		return (adsState) ;
	}
	public static void setRemoveAds(Context context, boolean isRemoveAdsPurchassed) {
		SharedPreferences prefs = context.getSharedPreferences(
				"mp3_pref", 0);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("remove_ads", isRemoveAdsPurchassed);
		edit.commit();
		
	
	}
	public static boolean isRemoveAds(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"mp3_pref", 0);
		return prefs.getBoolean("remove_ads", false);
		
	}
}
