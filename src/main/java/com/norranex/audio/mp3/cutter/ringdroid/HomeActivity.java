/*
 * Home screen that leads to the library, the user's saved work and ringtone management, shows a
 * banner ad and now and then asks for a store rating. The three entry buttons each go through
 * HomePermissions first, and permission results are handed back to it. The package-private
 * onStorage methods are where each outcome leads. A receiver registered in onCreate and
 * unregistered in onDestroy reloads the banner when the remove-ads purchase action arrives. Launch
 * and rating counts persist in the "setting" preferences.
 */
package com.norranex.audio.mp3.cutter.ringdroid;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norranex.audio.mp3.cutter.mp3.cutter.R;
import com.norranex.audio.mp3.cutter.util.AdHelper;
import com.norranex.audio.mp3.cutter.util.BillingManager;
import com.norranex.audio.mp3.cutter.waveview.WaveView;
import com.norranex.audio.mp3.cutter.waveview.WaveViewController;

public class HomeActivity extends AppCompatActivity {

    private Context context;
    private int screenWidthDp;
    private int screenHeightDp;
    private WaveView waveView;
    private WaveViewController waveAnimator;
    private SharedPreferences prefs;
    private int borderColor = Color.parseColor("#44FFFFFF");
    private int borderWidth = 10;
    /**
     * Non-null only between registerActionReceiver and unregisterActionReceiver.
     */
    private ActionBroadcastListener actionReceiver;

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_layout);
        context = this;
        // Must follow setContentView because every lookup in setupViews uses the inflated layout.
        setupViews();
        registerActionReceiver();
        showAdBanner();
    }

    private void setupViews() {
        prefs = getSharedPreferences("setting", Context.MODE_PRIVATE);
        updateScreenSize();
        // Each entry button asks HomePermissions for a different storage access instead of opening
        // its screen directly. The library button asks for read, saved work asks for write, and
        // ringtone manager asks for media.
        findViewById(R.id.systemlib).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomePermissions.requestStorageRead(HomeActivity.this);
            }
        } );
        findViewById(R.id.mywork).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomePermissions.requestStorageWrite( HomeActivity.this );
            }
        });
        findViewById(R.id.privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdHelper.openUrl(context, "https://apps.example/privacy.html");
            }
        } );
        findViewById(R.id.ringtonmanager).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomePermissions.requestStorageMedia( HomeActivity.this );
            }
        } );
        findViewById(R.id.pop_up_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPopupButtonClick(v);
            }
        });

        setupWaveAndUsage();
    }

    /**
     * Builds the overflow menu with the remove-ads item hidden. Clicks are dispatched by comparing
     * the item title, ignoring case, against each string resource in turn. A title that matches
     * nothing falls through and is still reported as handled.
     */
    public void onPopupButtonClick(View button) {
        PopupMenu popup = new PopupMenu(this, button);
        popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
        popup.getMenu().findItem(R.id.menu_remove_ads).setVisible(false);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Matching is by visible text, so two titles that resolve to the same string both
                // take the first matching branch.
                String title = (String)item.getTitle();
                if(title.equalsIgnoreCase(getString(R.string.about))){
                    AdHelper.showAbout(context);
                }else if(title.equalsIgnoreCase(getString(R.string.more_app))){
                    AdHelper.showMoreApps(context);
                }else if(title.equalsIgnoreCase(getString(R.string.update))){
                    AdHelper.checkUpdate(context);
                }else if(title.equalsIgnoreCase(getString(R.string.rate_app))){
                    AdHelper.rateApp(context);
                }else if(title.equalsIgnoreCase(getString(R.string.feedback))){
                    AdHelper.sendFeedback(context);
                }else if(title.equalsIgnoreCase(getString(R.string.remove_ads))){
                    BillingManager.getInstance().startPurchase(HomeActivity.this, "com.norranex.audio.mp3.cutter.mp3.cutter.removeads");
                }else if(title.equalsIgnoreCase(getString(R.string.privacy_policy))){
                    AdHelper.openUrl(context,  "https://apps.example/privacy.html");
                }
                return true;
            }
        });
        popup.show();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Brings the bottom container to the front so the banner is drawn above the rest of the
     * layout, then asks AdHelper to load a banner into it. Runs once on create and again on each
     * purchase broadcast.
     */
    private void showAdBanner(){
        RelativeLayout root = (RelativeLayout) findViewById(R.id.bottom_ads_view);
        root.bringToFront();
        AdHelper.loadBanner(context, root, "YOUR_AD_UNIT_ID");
    }

    /**
     * Listens only for the remove-ads purchase action. The receiver stays registered until
     * onDestroy.
     */
    private void registerActionReceiver(){
        actionReceiver = new ActionBroadcastListener();
        IntentFilter intent = new IntentFilter();
        intent.addAction("android.action.ACTION_REMOVE_ADS_PURCHASED");
        registerReceiver(actionReceiver, intent);
    }

    /**
     * Clearing the field after unregistering turns a second call into a no-op instead of a second
     * unregister.
     */
    private void unregisterActionReceiver(){
        if(actionReceiver != null){
            context.unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }
    }

    /**
     * Inner class so it can call showAdBanner on the owning activity. Any other action is ignored.
     */
    public class ActionBroadcastListener extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("TEST","onReceive");
            // context is set in onCreate before the receiver is registered.
            if(HomeActivity.this.context != null){
                if(action.equals("android.action.ACTION_REMOVE_ADS_PURCHASED")){
                    showAdBanner();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        unregisterActionReceiver();
        super.onDestroy();
    }

    private void setupWaveAndUsage(){
        waveView = (WaveView) findViewById(R.id.wave);
        waveView.setBorder(borderWidth, borderColor);
        waveAnimator = new WaveViewController(waveView);
        waveView.setShapeType(WaveView.ShapeType.SQUARE);
        waveView.setBorder(0, 0);
        waveView.setWaveColor(Color.parseColor("#006064"), Color.parseColor("#80deea"));

        ((TextView)findViewById(R.id.appname)).setTextColor(Color.WHITE);
        TextView appver = (TextView)findViewById(R.id.appver);
        appver.setTextColor(Color.WHITE);
        try {
            // If the package lookup fails, the label keeps its layout text.
            String str = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            appver.setText("Ver "+ str);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The counter is incremented and saved before the check, so the first launch stores 1.
        // Launch 5 raises ratetime to 1 and shows the dialog. Launch 10 raises it to 2 and shows
        // it again. Launch 15 finds ratetime at 2 and skips. Either stored flag stops the prompts
        // earlier.
        int usetime=prefs.getInt("usetime",0);
        int ratetime=prefs.getInt("ratetime",0);
        // commit writes synchronously, so the count is saved even if the screen closes right
        // after.
        prefs.edit().putInt("usetime",++usetime).commit();

        // Ask for a rating on every fifth launch, at most twice.
        if(usetime%5==0){
            if(!prefs.getBoolean("rate",false) ){
                if(!prefs.getBoolean("norate",false)){
                    if(ratetime<2){
                        prefs.edit().putInt("ratetime",++ratetime).commit();
                        showRateDialog();
                    }
                }
            }
        }
    }

    /**
     * Truncated dp width and height of the default display, using the same conversion as
     * dpFromPixels.
     */
    void updateScreenSize() {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);

        screenWidthDp = dpFromPixels(displayMetrics.widthPixels);
        screenHeightDp = dpFromPixels(displayMetrics.heightPixels);
        System.out.println("heigth : " + displayMetrics.heightPixels);
        System.out.println("width : " + displayMetrics.widthPixels);
    }


    private int dpFromPixels(int px) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (px / density);
    }
    /**
     * OK opens the store and stores "rate", and cancel stores "norate". Either flag blocks later
     * prompts. If anything in the OK block throws, the exception is swallowed and "rate" is not
     * stored.
     */
    public void showRateDialog(){
        AlertDialog.Builder aDialog = new AlertDialog.Builder(this).setMessage(getText(R.string.thanks));
        aDialog.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    openStorePage();
                    dialog.dismiss();
                    prefs.edit().putBoolean("rate",true).commit();
                } catch (Exception e) {
                }
            }
        });
        aDialog.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                prefs.edit().putBoolean("norate",true).commit();
            }
        });
        aDialog.create().show();
    }

    /**
     * Tries the store app's market URI first. If starting it throws, for example when no app
     * handles that scheme, it falls back to the store's web page. A second failure is only logged.
     */
    private void openStorePage() {
        try {
            Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+getPackageName()));
            startActivity(intent);
        }catch (Exception e){
            try {
                e.printStackTrace();
                Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id="+getPackageName()));
                startActivity(intent);
            }catch (Exception e1){
                e1.printStackTrace();
            }
        }
    }

    /**
     * Both denial paths show the missing-permission message. The never-ask-again path uses
     * showErrorWithSettings instead of showErrorDialog.
     */
    void onStoragePermissionDenied() {
        RingtoneHelper.showErrorDialog(this, R.string.missingexternalpermission);
    }

    void onStoragePermissionNeverAskAgain() {
        RingtoneHelper.showErrorWithSettings(this, R.string.missingexternalpermission);
    }

    /**
     * Read and write both open RingdroidSelectActivity with different extras. Read passes filter
     * 1, my false and itemaction 1. Write passes filter 5, my true and itemaction 0.
     */
    void onStorageReadGranted() {
        Intent intent = new Intent(this, RingdroidSelectActivity.class);
        intent.putExtra("filter", 1);
        intent.putExtra("my", false);
        intent.putExtra("itemaction", 1);
        startActivity(intent);
    }

    void onStorageWriteGranted() {
        Intent intent = new Intent(this, RingdroidSelectActivity.class);
        intent.putExtra("filter", 5);
        intent.putExtra("my", true);
        intent.putExtra("itemaction", 0);
        startActivity(intent);
    }

    void onStorageMediaGranted() {
        Intent intent = new Intent(this, RingtongManagerActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Hands the request code and results to HomePermissions, since the requests were made through
     * it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        HomePermissions.onStoragePermissionResult(this, requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the wave animation on every resume. waveAnimator is created during onCreate by
        // setupViews.
        waveAnimator.start();
    }
}
