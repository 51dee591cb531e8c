/*
 * A singleton that handles in-app billing through an IabHelper: startPurchase launches a purchase
 * for a SKU, and two listeners receive the helper's results. The inventory listener stores the
 * remove-ads state in AdPrefs. The purchase listener, on the remove-ads SKU, stores true and
 * broadcasts ACTION_REMOVE_ADS_PURCHASED. The context field is shared state: startPurchase sets it
 * to the calling activity, and the inventory listener falls back to the application context when
 * it is null.
 */
package com.norranex.audio.mp3.cutter.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.norranex.audio.mp3.cutter.mp3.cutter.R;

public class BillingManager {
	boolean firstFlag = false;
	boolean secondFlag = false;
	boolean thirdFlag = false;

	boolean removeAdsPurchased = false;
	boolean fifthFlag = false;
	boolean sixthFlag = false;

	private Context context;
	IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d("TEST", "IAP Query inventory finished.");

			// Results are dropped while billingHelper is null.
			if (billingHelper == null) {
				Log.d("TEST", "IAP mBillingHelper null");
				return;
			}

			// Is it a failure?
			if (result.c()) {
				Log.d("TEST", "IAP Failed to query inventory: " + result);
				return;
			}
			Log.d("TEST", "IAP Query inventory was successful.");
			if (context == null) {
				context = AppApplication.getAppContext();
			}
			// Whatever inventory.a returns for the remove-ads SKU overwrites the stored remove_ads
			// flag each time this branch runs, whether true or false.
			if (context != null) {
				removeAdsPurchased = inventory.a("com.norranex.audio.mp3.cutter.mp3.cutter.removeads");
					AdPrefs.setRemoveAds(context, removeAdsPurchased);
					Log.d("TEST", "IAP REMOVE ADS " + removeAdsPurchased);

			}else {
				Log.d("TEST", "IAP mGotInventoryListener context null");
			}
		}
	};
	private AlertDialog dialog;

	IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			// Did we just purchase the premium upgrade?
			if (result.c()) {
				Log.d("TEST", "IAP result.isFailure() ");
				return;
			}
			// Only the remove-ads SKU is acted on, using the context set by startPurchase; the
			// flag is committed before the broadcast, so receivers that read AdPrefs see true.
			if (purchase != null
					&& purchase
							.b()
							.equals("com.norranex.audio.mp3.cutter.mp3.cutter.removeads")) {
				Log.d("TEST", "IAP setPremium1Purchased true ");

				AdPrefs.setRemoveAds(context, true);

				context.sendBroadcast(new Intent(
						"android.action.ACTION_REMOVE_ADS_PURCHASED"));


			}
		}
	};

	private IabHelper billingHelper;

	private boolean loggedIn;

	private BillingManager() {

	}
	public static volatile BillingManager instance;

	/**
	 * Creates the single instance on the first call and returns that same instance afterwards.
	 */
	public static BillingManager getInstance() {
		if (instance == null) {
			instance = new BillingManager();

		}
		return instance;
	}


	public void startPurchase(Activity context, String skuName) {
		// The activity is kept in context for the purchase listener's broadcast; when loggedIn is
		// false, an error alert is shown instead of starting a purchase.
		this.context = context;
		// Start BIlling Process
		if (loggedIn) {
			if (billingHelper != null) {
				billingHelper.a();
				Log.d("TEST", "IAP startPurchaseFlow ");
				billingHelper.a(context, skuName, 1001, purchaseListener);
			}
		} else {
			showAlert(context, context.getResources().getString(R.string.error),
					context.getResources().getString(R.string.login_needed_message));
		}
	}

	public void showAlert(Activity context, String title, String msg) {
		dialog = null;
		// Build new dialog
		try {
			// The theme depends on API level: the Holo light dialog from Honeycomb on and the
			// plain light theme before it; any exception while building or showing the dialog is
			// ignored.
			ContextThemeWrapper wrapper;
			// Pre Honeycomb uses Theme_Light_NoTitleBar
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				wrapper = new ContextThemeWrapper(
						context,
						android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
			} else {
				wrapper = new ContextThemeWrapper(context,
						android.R.style.Theme_Light_NoTitleBar);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
			builder.setMessage(msg).setTitle(title);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			dialog.show();
		} catch (Exception e) {

		}
	}

	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Message 1 clears other queued 1s, sends the remove-ads broadcast and schedules
			// message 2 after 100 ms, which this handler does not act on.
			if (msg.what == 1) {
				BillingManager.this.handler.removeMessages(1);
				context.sendBroadcast(new Intent(
						"android.action.ACTION_REMOVE_ADS_PURCHASED"));

				BillingManager.this.handler.sendEmptyMessageDelayed(2, 100);
			}
		}
	};
}
