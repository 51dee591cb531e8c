/*
 * Gathers the app's outward actions: banner ads and the links behind its menu. Store links try the
 * store app's market scheme and, when that fails, fall back to the web page through openUrl.
 * loadBanner asks shouldShowInterstitial whether ads are on, then either fills the layout with one
 * AdView or empties and hides it. Update and rating both open this app's own store page, found by
 * package name. Each startActivity call is wrapped so a missing handler only logs.
 */
package com.norranex.audio.mp3.cutter.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.norranex.audio.mp3.cutter.mp3.cutter.R;

/**
 * Banner ads and the home menu's store, mail and web links.
 */
public class AdHelper {

    private static final String PUBLISHER = "Norranex";
    private static final String FEEDBACK_ADDRESS = "feedback@apps.example";

    /**
     * Opens the address in whatever can view it; when nothing can, only logs.
     */
    public static void openUrl(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Log.e("AdHelper", "Couldn't open " + url, e);
        }
    }

    public static void showAbout(Context context) {
        // Stays empty when the package info can't be read, so the dialog then shows "Ver " with
        // nothing after it.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.about)
                .setMessage(context.getString(R.string.app_name) + "\nVer " + version)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    public static void showMoreApps(Context context) {
        // Searches the store by publisher name rather than opening one app's page.
        openStore(context, "market://search?q=pub:" + PUBLISHER,
                "https://play.google.com/store/search?q=pub:" + PUBLISHER);
    }

    public static void checkUpdate(Context context) {
        openStorePage(context);
    }

    public static void rateApp(Context context) {
        openStorePage(context);
    }

    public static void sendFeedback(Context context) {
        // ACTION_SENDTO with a mailto URI offers only apps that handle mail; the subject is the
        // app name.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + FEEDBACK_ADDRESS));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e("AdHelper", "Couldn't send feedback", e);
        }
    }

    /**
     * While ads are on, the layout shows one banner; otherwise it is emptied and hidden.
     */
    public static void loadBanner(Context context, RelativeLayout layout, String adUnitId) {
        if (!shouldShowInterstitial(context)) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
            return;
        }
        layout.setVisibility(View.VISIBLE);
        // The child check keeps repeated calls from stacking banners or reloading one already
        // shown.
        if (layout.getChildCount() == 0) {
            AdView adView = new AdView(context);
            adView.setAdUnitId(adUnitId);
            layout.addView(adView);
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Ads are on unless they were switched off or removed by the purchase.
     */
    public static boolean shouldShowInterstitial(Context context) {
        // The banner uses this same rule, so once ads are off the next loadBanner call hides it.
        return AdPrefs.shouldShowAds(context) && !AdPrefs.isRemoveAds(context);
    }

    private static void openStorePage(Context context) {
        String id = context.getPackageName();
        openStore(context, "market://details?id=" + id, "https://play.google.com/store/apps/details?id=" + id);
    }

    /**
     * Tries the store app's market scheme first and falls back to the store's web page.
     */
    private static void openStore(Context context, String marketUri, String webUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
        } catch (Exception e) {
            openUrl(context, webUrl);
        }
    }
}
