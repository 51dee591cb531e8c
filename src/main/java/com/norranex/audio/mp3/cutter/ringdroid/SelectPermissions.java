/*
 * Handles permissions for RingdroidSelectActivity. Write-system-settings gates setting a ringtone
 * as ringtone, notification or alarm, using settings-screen codes 6, 7 and 8. READ_CONTACTS gates
 * assigning a ringtone to a contact, using runtime-dialog code 9. Each request runs its action at
 * once when allowed; otherwise it parks a retry in a static slot and leaves for the settings
 * screen or the permission dialog. The activity must route activity results to
 * onWriteSettingsResult and permission results to onContactsPermissionResult. There the retry runs
 * on grant or a denial message is shown, and in most branches the slot is cleared.
 */
package com.norranex.audio.mp3.cutter.ringdroid;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.norranex.audio.mp3.cutter.util.permission.PendingPermissionAction;
import com.norranex.audio.mp3.cutter.util.permission.PermissionChecks;

import java.lang.ref.WeakReference;

/**
 * WRITE_SETTINGS and READ_CONTACTS handling for {@link RingdroidSelectActivity}.
 */
final class SelectPermissions {

    /**
     * The three write-settings arrays hold the same permission; each action checks and reports
     * through its own array.
     */
    private static final String[] writeSettingsPermissionRing = new String[] {Manifest.permission.WRITE_SETTINGS};
    private static final String[] writeSettingsPermissionNotification = new String[] {Manifest.permission.WRITE_SETTINGS};
    private static final String[] writeSettingsPermissionAlarm =new String[] {Manifest.permission.WRITE_SETTINGS};
    private static final String[] contactsPermission = new String[] {Manifest.permission.READ_CONTACTS};
        
    /**
     * One slot per action, filled only when the app must leave to ask; a repeated request of the
     * same kind overwrites the earlier retry.
     */
    private static PendingPermissionAction pendingRingRetry = null;
    private static PendingPermissionAction pendingNotificationRetry = null;
    private static PendingPermissionAction pendingAlarmRetry = null;
    private static PendingPermissionAction pendingContactsRetry = null;
    
    
    /**
     * finishAfter is passed unchanged to setAsRingtone, whether it runs now or on return with
     * code 6.
     */
    static void requestRingWriteSettings(final RingdroidSelectActivity activity, final RingdroidSelectActivity.Ringtone ringDroidRingtone, final boolean finishAfter) {
        // Either check passing lets setAsRingtone run now; otherwise the ringtone and flag are
        // parked and the settings screen opens.
        if (PermissionChecks.hasSelfPermissions(activity, writeSettingsPermissionRing) || Settings.System.canWrite(activity)) {
        	activity.setAsRingtone(ringDroidRingtone, finishAfter);
        } else {
            pendingRingRetry = new RingWriteSettingsRetry(activity, ringDroidRingtone, finishAfter);
            // Code 6 links the return to case 6 of onWriteSettingsResult.
            activity.startActivityForResult(
                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.getPackageName())),
                    6);
        }
    }
    /**
     * Same flow for setAsNotification, with finishAfter passed through unchanged and code 7 on
     * return.
     */
    static void requestNotificationWriteSettings(final RingdroidSelectActivity activity, final RingdroidSelectActivity.Ringtone ringDroidRingtone, final boolean finishAfter) {
        if (PermissionChecks.hasSelfPermissions(activity, writeSettingsPermissionNotification) || Settings.System.canWrite(activity)) {
        	activity.setAsNotification(ringDroidRingtone, finishAfter);
        } else {
            pendingNotificationRetry = new NotificationWriteSettingsRetry(activity, ringDroidRingtone, finishAfter);
            activity.startActivityForResult(
                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.getPackageName())),
                    7);
        }
    }
    
    /**
     * Same flow for setAsAlarm, with code 8 on return.
     */
    static void requestAlarmWriteSettings(final RingdroidSelectActivity activity, final RingdroidSelectActivity.Ringtone ringDroidRingtone, final boolean finishAfter) {
        if (PermissionChecks.hasSelfPermissions(activity, writeSettingsPermissionAlarm) || Settings.System.canWrite(activity)) {
        	activity.setAsAlarm(ringDroidRingtone, finishAfter);
        } else {
            pendingAlarmRetry = new AlarmWriteSettingsRetry(activity, ringDroidRingtone, finishAfter);
            activity.startActivityForResult(
                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.getPackageName())),
                    8);
        }
    }
    
    /**
     * Uses the runtime permission dialog rather than the settings screen, so the result comes back
     * through onContactsPermissionResult with code 9.
     */
    static void requestContacts(final RingdroidSelectActivity activity, final RingdroidSelectActivity.Ringtone ringtone) {
        if (PermissionChecks.hasSelfPermissions(activity, contactsPermission)) {
        	activity.assignToContact(ringtone);
        } else {
            pendingContactsRetry = new ContactsRetry(activity, ringtone);
            ActivityCompat.requestPermissions(activity, contactsPermission, 9);
        }
    }
    
    /**
     * Only code 9 is handled. A pre-M target lacking the permission is reported as denied. A full
     * grant runs the parked assignToContact retry. A denial with a rationale shows the denied
     * message, and a denial without one calls showContactsPermissionRationale.
     */
    static void onContactsPermissionResult(final RingdroidSelectActivity activity, final int requestCode,
            final int[] grantResults) {
        switch (requestCode) {
            case 9:
                if (PermissionChecks.getTargetSdkVersion(activity) < Build.VERSION_CODES.M
                        && !PermissionChecks.hasSelfPermissions(activity, contactsPermission)) {
                    activity.showContactsPermissionDenied();
                    // the pending retry is kept in this case
                    break;
                } else if (PermissionChecks.allGranted(grantResults)) {
                    if (pendingContactsRetry != null) {
                        pendingContactsRetry.proceed();
                    }
                } else if (PermissionChecks.shouldShowRationale(activity, contactsPermission)) {
                    activity.showContactsPermissionDenied();
                } else {
                    activity.showContactsPermissionRationale();
                }
                // Reached after a grant and after both denial branches, but not after the pre-M
                // branch, which breaks early.
                pendingContactsRetry = null;
                break;
            default:
                break;
        }
    }
    
    
    /**
     * Handles codes 6, 7 and 8 after the settings screen returns; any other code is ignored and
     * leaves every slot as it was.
     */
    static void onWriteSettingsResult(final RingdroidSelectActivity activity, final int requestCode) {
        switch (requestCode) {
            // Re-check the permission after returning from the settings screen.
            case 6:
                if (PermissionChecks.hasSelfPermissions(activity, writeSettingsPermissionRing) || Settings.System.canWrite(activity)) {
                    if (pendingRingRetry != null) {
                        pendingRingRetry.proceed();
                    }
                } else {
                    // With a rationale, showWriteSettingsPermissionDenied is shown; without one,
                    // showWriteSettingsPermissionRetry is shown.
                    if (PermissionChecks.shouldShowRationale(activity, writeSettingsPermissionRing)) {
                        activity.showWriteSettingsPermissionDenied();
                    } else {
                        activity.showWriteSettingsPermissionRetry();
                    }
                }
                // Cleared after both outcomes, so the same ringtone is never applied twice by one
                // stored retry.
                pendingRingRetry = null;
                break;
            case 7:
                if (PermissionChecks.hasSelfPermissions(activity, writeSettingsPermissionNotification) || Settings.System.canWrite(activity)) {
                    if (pendingNotificationRetry != null) {
                        pendingNotificationRetry.proceed();
                    }
                } else {
                    if (PermissionChecks.shouldShowRationale(activity, writeSettingsPermissionNotification)) {
                        activity.showWriteSettingsPermissionDenied();
                    } else {
                        activity.showWriteSettingsPermissionRetry();
                    }
                }
                // Cleared whether or not the notification retry ran.
                pendingNotificationRetry = null;
                break;
            case 8:
            
                if (PermissionChecks.hasSelfPermissions(activity, writeSettingsPermissionAlarm) || Settings.System.canWrite(activity)) {
                    if (pendingAlarmRetry != null) {
                        pendingAlarmRetry.proceed();
                    }
                } else {
                    if (PermissionChecks.shouldShowRationale(activity, writeSettingsPermissionAlarm)) {
                        activity.showWriteSettingsPermissionDenied();
                    } else {
                        activity.showWriteSettingsPermissionRetry();
                    }
                }
                
                // Cleared whether or not the alarm retry ran.
                pendingAlarmRetry = null;
                break;
            
            
            default:
                break;
        }
    }

    /**
     * Keeps the ringtone and finishAfter from the original request so that proceed repeats the
     * same setAsRingtone call. The activity is held weakly, so the static slot does not keep it
     * alive.
     */
    private static final class RingWriteSettingsRetry implements PendingPermissionAction {

        private final WeakReference<RingdroidSelectActivity> activityRef;
        private final boolean finishAfter; 
        private final RingdroidSelectActivity.Ringtone ringDroidRingtone;

        private RingWriteSettingsRetry(final RingdroidSelectActivity activity, final RingdroidSelectActivity.Ringtone ringDroidRingtone, final boolean finishAfter) {
            activityRef = new WeakReference<RingdroidSelectActivity>(activity);
            this.ringDroidRingtone = ringDroidRingtone;
            this.finishAfter = finishAfter;
        }

        @Override
        public void proceed() {
            // A collected activity yields null, and the ringtone is then not set.
            RingdroidSelectActivity activity = activityRef.get();
            if (activity != null) {
            	activity.setAsRingtone(ringDroidRingtone, finishAfter);
            }
        }
    }
    
    private static final class NotificationWriteSettingsRetry implements PendingPermissionAction {

        private final WeakReference<RingdroidSelectActivity> activityRef;
        private final boolean finishAfter; 
        private final RingdroidSelectActivity.Ringtone ringDroidRingtone;

        private NotificationWriteSettingsRetry(final RingdroidSelectActivity activity, final RingdroidSelectActivity.Ringtone ringDroidRingtone, final boolean finishAfter) {
            activityRef = new WeakReference<RingdroidSelectActivity>(activity);
            this.ringDroidRingtone = ringDroidRingtone;
            this.finishAfter = finishAfter;
        }

        @Override
        public void proceed() {
            // A null activity here skips setAsNotification silently.
            RingdroidSelectActivity activity = activityRef.get();
            if (activity != null) {
            	activity.setAsNotification(ringDroidRingtone, finishAfter);
            }
        }
    }
    
    private static final class AlarmWriteSettingsRetry implements PendingPermissionAction {

        private final WeakReference<RingdroidSelectActivity> activityRef;
        private final boolean finishAfter; 
        private final RingdroidSelectActivity.Ringtone ringDroidRingtone;

        private AlarmWriteSettingsRetry(final RingdroidSelectActivity activity, final RingdroidSelectActivity.Ringtone ringDroidRingtone, final boolean finishAfter) {
            activityRef = new WeakReference<RingdroidSelectActivity>(activity);
            this.ringDroidRingtone = ringDroidRingtone;
            this.finishAfter = finishAfter;
        }

        @Override
        public void proceed() {
            // A null activity here skips setAsAlarm silently.
            RingdroidSelectActivity activity = activityRef.get();
            if (activity != null) {
            	activity.setAsAlarm(ringDroidRingtone, finishAfter);
            }
        }
    }
    
    /**
     * Like the write-settings retries, but it has no finishAfter and it repeats assignToContact.
     */
    private static final class ContactsRetry implements PendingPermissionAction {

        private final WeakReference<RingdroidSelectActivity> activityRef;
        private final RingdroidSelectActivity.Ringtone ringDroidRingtone;

        private ContactsRetry(final RingdroidSelectActivity activity, final RingdroidSelectActivity.Ringtone ringDroidRingtone) {
            activityRef = new WeakReference<RingdroidSelectActivity>(activity);
            this.ringDroidRingtone = ringDroidRingtone;
        }

        @Override
        public void proceed() {
            RingdroidSelectActivity activity = activityRef.get();
            if (activity != null) {
            	activity.assignToContact(ringDroidRingtone);
            }
        }
    }
    
    
}
