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
     * WRITE_SETTINGS is granted on the system settings screen, not through the runtime dialog.
     * Settings.System.canWrite exists from API 23. It is only reached when the first check fails.
     */
    private static final String[] writeSettingsPermission = new String[] {Manifest.permission.WRITE_SETTINGS};
    private static final String[] writeSettingsPermissionSave =  new String[] {Manifest.permission.WRITE_SETTINGS};
    private static final String[] writeSettingsPermissionRing = new String[] {Manifest.permission.WRITE_SETTINGS};
    
    /**
     * One pending retry per action, and each new request replaces the previous one. The fields are
     * static and outlive the activity, so each retry holds it only weakly.
     */
    private static PendingPermissionAction pendingCutRetry = null;
    private static PendingPermissionAction pendingSaveRetry = null;
    private static PendingPermissionAction pendingRingRetry = null;

    static void requestCutWriteSettings(final RingdroidEditActivity activity, final Uri uri, final int size) {
        if (PermissionChecks.hasSelfPermissions(activity, writeSettingsPermission) || Settings.System.canWrite(activity)) {
            activity.setAlarmTone(uri, size);
        } else {
            // Stored before leaving for the settings screen, so onWriteSettingsResult can redo the
            // action with the same uri and size.
            pendingCutRetry = new CutWriteSettingsRetry(activity, uri, size);
            // Request codes 3, 4 and 5 map to alarm, notification and ringtone.
            // onWriteSettingsResult depends on these values.
            activity.startActivityForResult(
                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.getPackageName())),
                    3);
        }
    }
    static void requestSaveWriteSettings(final RingdroidEditActivity activity, final Uri uri, final int size) {
        if (PermissionChecks.hasSelfPermissions(activity, writeSettingsPermissionSave) || Settings.System.canWrite(activity)) {
        	activity.setNotificationTone(uri, size);
        } else {
            pendingSaveRetry = new SaveWriteSettingsRetry(activity, uri, size);
            activity.startActivityForResult(
                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.getPackageName())),
                    4);
        }
    }
    static void requestRingWriteSettings(final RingdroidEditActivity activity, final Uri uri, final int size) {
        if (PermissionChecks.hasSelfPermissions(activity, writeSettingsPermissionRing) || Settings.System.canWrite(activity)) {
        	activity.setRingtone(uri, size);
        } else {
            pendingRingRetry = new RingWriteSettingsRetry(activity, uri, size);
            activity.startActivityForResult(
                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.getPackageName())),
                    5);
        }
    }

    /**
     * Call this from onActivityResult. The result code is not read; the permission is checked
     * again instead.
     */
    static void onWriteSettingsResult(final RingdroidEditActivity activity, final int requestCode) {
        switch (requestCode) {
            // Re-check the permission after returning from the settings screen.
            case 3:
                if (PermissionChecks.hasSelfPermissions(activity, writeSettingsPermission) || Settings.System.canWrite(activity)) {
                    if (pendingCutRetry != null) {
                        pendingCutRetry.proceed();
                    }
                } else {
                    if (PermissionChecks.shouldShowRationale(activity, writeSettingsPermission)) {
                        activity.showWriteSettingsError();
                    } else {
                        activity.showWriteSettingsWarning();
                    }
                }
                // Cleared whether or not the action ran, so a later return with the same code
                // cannot repeat it.
                pendingCutRetry = null;
                break;
                case 4:
                	if (PermissionChecks.hasSelfPermissions(activity, writeSettingsPermissionSave) || Settings.System.canWrite(activity)) {
                        if (pendingSaveRetry != null) {
                            pendingSaveRetry.proceed();
                        }
                    } else {
                        if (PermissionChecks.shouldShowRationale(activity, writeSettingsPermissionSave)) {
                            activity.showWriteSettingsError();
                        } else {
                            activity.showWriteSettingsWarning();
                        }
                    }
                    // Cleared on every return with code 4, granted or not.
                    pendingSaveRetry = null;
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
                        // Cleared on every return with code 5, granted or not.
                        pendingRingRetry = null;
                        break;
            default:
                break;
        }
    }

    /**
     * Holds the activity weakly so the static field does not keep it alive. If it has been
     * collected, proceed does nothing.
     */
    private static final class CutWriteSettingsRetry implements PendingPermissionAction {

        private final WeakReference<RingdroidEditActivity> activityRef;
        private final Uri uri; 
        private final int size;

        private CutWriteSettingsRetry(final RingdroidEditActivity activity, final Uri uri, final int size) {
            activityRef = new WeakReference<RingdroidEditActivity>(activity);
            this.uri = uri;
            this.size = size;
        }

        @Override
        public void proceed() {
            RingdroidEditActivity activity = activityRef.get();
            if (activity != null) {
                activity.setAlarmTone(uri, size);
            }
        }
    }
    /**
     * Same pattern as CutWriteSettingsRetry, but runs setNotificationTone.
     */
    private static final class SaveWriteSettingsRetry implements PendingPermissionAction {

        private final WeakReference<RingdroidEditActivity> activityRef;
        private final Uri uri; 
        private final int size;

        private SaveWriteSettingsRetry(final RingdroidEditActivity activity, final Uri uri, final int size) {
            activityRef = new WeakReference<RingdroidEditActivity>(activity);
            this.uri = uri;
            this.size = size;
        }

        @Override
        public void proceed() {
            RingdroidEditActivity activity = activityRef.get();
            if (activity != null) {
            	activity.setNotificationTone(uri, size);
            }
        }
    }
    /**
     * Same pattern as CutWriteSettingsRetry, but runs setRingtone.
     */
    private static final class RingWriteSettingsRetry implements PendingPermissionAction {

        private final WeakReference<RingdroidEditActivity> activityRef;
        private final Uri uri; 
        private final int size;

        private RingWriteSettingsRetry(final RingdroidEditActivity activity, final Uri uri, final int size) {
            activityRef = new WeakReference<RingdroidEditActivity>(activity);
            this.uri = uri;
            this.size = size;
        }

        @Override
        public void proceed() {
            RingdroidEditActivity activity = activityRef.get();
            if (activity != null) {
            	activity.setRingtone(uri, size);
            }
        }
    }

    
}
