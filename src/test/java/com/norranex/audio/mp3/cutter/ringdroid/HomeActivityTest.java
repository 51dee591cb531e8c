/*
 * Tests the home screen: its start state and the launch-count rating prompt. It also covers the
 * buttons and the storage permission checks in front of them, the popup menu, and the ad banner
 * tied to the remove-ads purchase. Each test builds a fresh activity, while state that outlives
 * one, such as the launch count and rating flag, lives in the shared preferences file named
 * setting. Screens the activity starts are checked through its shadow's queue of started intents.
 */
package com.norranex.audio.mp3.cutter.ringdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norranex.audio.mp3.cutter.mp3.cutter.R;
import com.norranex.audio.mp3.cutter.util.AdPrefs;
import com.norranex.audio.mp3.cutter.util.BillingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeActivityTest {

    static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;

    /**
     * setup runs the full start, so each call is one more launch for the stored usetime count.
     */
    static HomeActivity start() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("setting", 0);
    }

    static String message(Dialog dialog) {
        // The rating prompt and the permission dialogs both put their text in the platform message
        // view, so one lookup serves them all.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void startsWithVersionWaveAndRatingPromptOnFifthLaunch() {
        // A stored count of 3 gives no prompt on the next start but the rating prompt on the one
        // after, as the two starts below check.
        prefs().edit().putInt("usetime", 3).commit();
        HomeActivity activity = start();
        assertEquals("Ver 1.0", ((TextView) activity.findViewById(R.id.appver)).getText().toString());
        View wave = activity.findViewById(R.id.wave);
        Bitmap bitmap = Bitmap.createBitmap(wave.getWidth(), wave.getHeight(), Bitmap.Config.ARGB_8888);
        wave.draw(new Canvas(bitmap));
        // The wave sits at the bottom of its view: the row just below the top stays transparent
        // while a row near the bottom is painted.
        assertEquals(0, bitmap.getPixel(wave.getWidth() / 2, 1));
        assertNotEquals(0, bitmap.getPixel(wave.getWidth() / 2, wave.getHeight() - 2));
        assertNull(ShadowDialog.getLatestDialog());

        activity = start();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.thanks), message(rate));
        ((android.support.v7.app.AlertDialog) rate).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean("rate", false));
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void buttonsOpenTheirScreensWhenStorageIsGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);
        HomeActivity activity = start();
        activity.findViewById(R.id.systemlib).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingdroidSelectActivity.class.getName(), intent.getComponent().getClassName());
        // The system library opens the select screen with filter 1, not limited to own files, and
        // item action 1; my work below uses filter 5, own files and item action 0.
        assertEquals(1, intent.getIntExtra("filter", 0));
        assertFalse(intent.getBooleanExtra("my", true));
        assertEquals(1, intent.getIntExtra("itemaction", 0));
        activity.findViewById(R.id.mywork).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(5, intent.getIntExtra("filter", 0));
        assertTrue(intent.getBooleanExtra("my", false));
        assertEquals(0, intent.getIntExtra("itemaction", 1));
        activity.findViewById(R.id.ringtonmanager).performClick();
        assertEquals(RingtongManagerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storagePermissionResultBranches() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ);
        HomeActivity activity = start();
        activity.findViewById(R.id.systemlib).performClick();
        // With storage denied, the tap starts a permission request instead of the select screen.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        String[] permissions = {READ};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        String plain = activity.getString(R.string.missingexternalpermission);

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
        // When a rationale may be shown, the denial gives the plain missing-permission message.
        activity.onRequestPermissionsResult(0, permissions, denied);
        assertEquals(plain, message(ShadowDialog.getLatestDialog()));

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ, false);
        // Without a rationale the user chose not to be asked again, so the message ends by
        // offering to open the settings.
        activity.onRequestPermissionsResult(1, permissions, denied);
        assertTrue(message(ShadowDialog.getLatestDialog()).endsWith(activity.getString(R.string.wantopensetting)));

        // A grant for request code 2 opens the ringtone manager, so the request code decides which
        // screen opens after a grant.
        activity.onRequestPermissionsResult(2, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(RingtongManagerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Below target 23 the permission state decides, whatever the results say.
        activity.getApplicationInfo().targetSdkVersion = 22;
        // The results say granted, but the permission itself is still denied, so the plain message
        // shows again and nothing starts.
        activity.onRequestPermissionsResult(0, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(plain, message(ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void popupMenuShowsAboutAndRatesInTheStore() {
        HomeActivity activity = start();
        activity.findViewById(R.id.pop_up_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        // The remove-ads item stays hidden in this state.
        assertFalse(menu.findItem(R.id.menu_remove_ads).isVisible());
        PopupMenu.OnMenuItemClickListener listener = shadowOf(popup).getOnMenuItemClickListener();
        // The first item shows the app name and version in a dialog; the fourth, below, opens the
        // same store page as the rating prompt.
        listener.onMenuItemClick(menu.getItem(0));
        assertEquals(activity.getString(R.string.app_name) + "\nVer 1.0", message(ShadowDialog.getLatestDialog()));
        listener.onMenuItemClick(menu.getItem(3));
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void bannerFollowsTheRemoveAdsPurchase() {
        HomeActivity activity = start();
        RelativeLayout banner = activity.findViewById(R.id.bottom_ads_view);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Before the purchase the visible banner holds one ad view; afterwards it is gone and
        // emptied.
        assertEquals(1, banner.getChildCount());
        AdPrefs.setRemoveAds(activity, true);
        // The remove-ads preference is written before the broadcast the screen listens for; idling
        // delivers the broadcast on the main looper.
        activity.sendBroadcast(new Intent("android.action.ACTION_REMOVE_ADS_PURCHASED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void purchaseWithoutLoginShowsTheLoginAlert() {
        HomeActivity activity = start();
        // With no account signed in, starting the purchase shows the login alert and leaves the
        // remove-ads flag unset.
        BillingManager.getInstance().startPurchase(activity, "com.norranex.audio.mp3.cutter.mp3.cutter.removeads");
        assertEquals(activity.getString(R.string.login_needed_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(AdPrefs.isRemoveAds(activity));
    }
}
