/*
 * Manages the write-system-settings permission for three tone actions in RingdroidEditActivity:
 * alarm, notification and ringtone. Each request method runs the activity's tone setter at once
 * when either the permission check or Settings.System.canWrite passes. Otherwise it stores a retry
 * object in that action's static slot and opens the system write-settings screen for this package,
 * using request code 3, 4 or 5. The stored action runs only if the activity hands that returned
 * request code to onWriteSettingsResult. That method re-checks the permission, runs or drops the
 * retry, and always empties the slot for that code.
 */
package com.norranex.audio.mp3.cutter.ringdroid;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.norranex.audio.mp3.cutter.util.permission.PendingPermissionAction;
import com.norranex.audio.mp3.cutter.util.permission.PermissionChecks;

import java.lang.ref.WeakReference;

/**
 * WRITE_SETTINGS handling for {@link RingdroidEditActivity}: when the permission is
 * missing, the system settings screen is opened and the action is retried on return.
 */
final class EditWriteSettingsPermission {

    /**
     * All three arrays hold the same single permission; each action checks and reports through its
     * own array.
     */
    private static final String[] writeSettingsPermissionAlarm = new String[] {Manifest.permission.WRITE_SETTINGS};
    private static final String[] writeSettingsPermissionNotification =  new String[] {Manifest.permission.WRITE_SETTINGS};
    private static final String[] writeSettingsPermissionRing = new String[] {Manifest.permission.WRITE_SETTINGS};
    
    /**
     * One slot per action, set only when the settings screen is opened; a second request of the
     * same kind before the screen returns replaces the first retry.
     */
    private static PendingPermissionAction pendingAlarmRetry = null;
    private static PendingPermissionAction pendingNotificationRetry = null;
    private static PendingPermissionAction pendingRingRetry = null;

    /**
     * Either check passing counts as permission; then setAlarmTone runs now and no retry is
     * stored.
     */
    static void requestAlarmWriteSettings(final RingdroidEditActivity activity, final Uri uri, final int successImageId) {
        if (PermissionChecks.hasSelfPermissions(activity, writeSettingsPermissionAlarm) || Settings.System.canWrite(activity)) {
            activity.setAlarmTone(uri, successImageId);
        } else {
            // Stored before leaving for the settings screen, so onWriteSettingsResult can redo the
            // action with the same uri and successImageId.
            pendingAlarmRetry = new AlarmWriteSettingsRetry(activity, uri, successImageId);
            // The package: uri opens the write-settings page for this app; code 3 must match case
            // 3 in onWriteSettingsResult or the stored retry never runs.
            activity.startActivityForResult(
                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.getPackageName())),
                    3);
        }
    }
    /**
     * Same flow as the alarm request, but it runs setNotificationTone and returns through code 4.
     */
    static void requestNotificationWriteSettings(final RingdroidEditActivity activity, final Uri uri, final int successImageId) {
        if (PermissionChecks.hasSelfPermissions(activity, writeSettingsPermissionNotification) || Settings.System.canWrite(activity)) {
        	activity.setNotificationTone(uri, successImageId);
        } else {
            pendingNotificationRetry = new NotificationWriteSettingsRetry(activity, uri, successImageId);
            activity.startActivityForResult(
                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.getPackageName())),
                    4);
        }
    }
    /**
     * Same flow again, but it runs setRingtone and returns through code 5.
     */
    static void requestRingWriteSettings(final RingdroidEditActivity activity, final Uri uri, final int successImageId) {
        if (PermissionChecks.hasSelfPermissions(activity, writeSettingsPermissionRing) || Settings.System.canWrite(activity)) {
        	activity.setRingtone(uri, successImageId);
        } else {
            pendingRingRetry = new RingWriteSettingsRetry(activity, uri, successImageId);
            activity.startActivityForResult(
                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.getPackageName())),
                    5);
        }
    }

    /**
     * Codes other than 3, 4 and 5 fall to default and leave every slot untouched. For a matching
     * code, a granted permission runs the pending retry if there is one; a denial shows either an
     * error or a warning.
     */
    static void onWriteSettingsResult(final RingdroidEditActivity activity, final int requestCode) {
        switch (requestCode) {
            // Re-check the permission after returning from the settings screen.
            case 3:
                if (PermissionChecks.hasSelfPermissions(activity, writeSettingsPermissionAlarm) || Settings.System.canWrite(activity)) {
                    if (pendingAlarmRetry != null) {
                        pendingAlarmRetry.proceed();
                    }
                } else {
                    // With a rationale available the error is shown; without one the warning is
                    // shown instead.
                    if (PermissionChecks.shouldShowRationale(activity, writeSettingsPermissionAlarm)) {
                        activity.showWriteSettingsError();
                    } else {
                        activity.showWriteSettingsWarning();
                    }
                }
                // Cleared after both outcomes, so a later result with code 3 and no new request
                // finds null and runs nothing.
                pendingAlarmRetry = null;
                break;
                case 4:
                	if (PermissionChecks.hasSelfPermissions(activity, writeSettingsPermissionNotification) || Settings.System.canWrite(activity)) {
                        if (pendingNotificationRetry != null) {
                            pendingNotificationRetry.proceed();
                        }
                    } else {
                        if (PermissionChecks.shouldShowRationale(activity, writeSettingsPermissionNotification)) {
                            activity.showWriteSettingsError();
                        } else {
                            activity.showWriteSettingsWarning();
                        }
                    }
                    // Cleared whether or not the notification retry ran.
                    pendingNotificationRetry = null;
                    break;
                    case 5:
                    	if (PermissionChecks.hasSelfPermissions(activity, writeSettingsPermissionRing) || Settings.System.canWrite(activity)) {
                            if (pendingRingRetry != null) {
                                pendingRingRetry.proceed();
                            }
                        } else {
                            if (PermissionChecks.shouldShowRationale(activity, writeSettingsPermissionRing)) {
                                activity.showWriteSettingsError();
                            } else {
                                activity.showWriteSettingsWarning();
                            }
                        }
                        // Cleared whether or not the ringtone retry ran.
                        pendingRingRetry = null;
                        break;
            default:
                break;
        }
    }

    /**
     * Keeps the uri and image id from the original request so that proceed repeats the same call.
     * The activity is held weakly, so the static slot does not keep a finished activity alive.
     */
    private static final class AlarmWriteSettingsRetry implements PendingPermissionAction {

        private final WeakReference<RingdroidEditActivity> activityRef;
        private final Uri uri; 
        private final int successImageId;

        private AlarmWriteSettingsRetry(final RingdroidEditActivity activity, final Uri uri, final int successImageId) {
            activityRef = new WeakReference<RingdroidEditActivity>(activity);
            this.uri = uri;
            this.successImageId = successImageId;
        }

        @Override
        public void proceed() {
            // get returns null once the activity has been collected; proceed then does nothing and
            // the tone is not set.
            RingdroidEditActivity activity = activityRef.get();
            if (activity != null) {
                activity.setAlarmTone(uri, successImageId);
            }
        }
    }
    /**
     * Same pattern as AlarmWriteSettingsRetry, but runs setNotificationTone.
     */
    private static final class NotificationWriteSettingsRetry implements PendingPermissionAction {

        private final WeakReference<RingdroidEditActivity> activityRef;
        private final Uri uri; 
        private final int successImageId;

        private NotificationWriteSettingsRetry(final RingdroidEditActivity activity, final Uri uri, final int successImageId) {
            activityRef = new WeakReference<RingdroidEditActivity>(activity);
            this.uri = uri;
            this.successImageId = successImageId;
        }

        @Override
        public void proceed() {
            // A null activity here skips setNotificationTone silently.
            RingdroidEditActivity activity = activityRef.get();
            if (activity != null) {
            	activity.setNotificationTone(uri, successImageId);
            }
        }
    }
    /**
     * Same pattern as AlarmWriteSettingsRetry, but runs setRingtone.
     */
    private static final class RingWriteSettingsRetry implements PendingPermissionAction {

        private final WeakReference<RingdroidEditActivity> activityRef;
        private final Uri uri; 
        private final int successImageId;

        private RingWriteSettingsRetry(final RingdroidEditActivity activity, final Uri uri, final int successImageId) {
            activityRef = new WeakReference<RingdroidEditActivity>(activity);
            this.uri = uri;
            this.successImageId = successImageId;
        }

        @Override
        public void proceed() {
            // A null activity here skips setRingtone silently.
            RingdroidEditActivity activity = activityRef.get();
            if (activity != null) {
            	activity.setRingtone(uri, successImageId);
            }
        }
    }

    
}
