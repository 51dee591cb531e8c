/*
 * Opens the contact ringtone manager in RingtongManagerActivity when READ_CONTACTS is held;
 * otherwise it asks for the permission with code 10 and, once the result reaches
 * onContactsPermissionResult, opens the manager on grant or shows a denial dialog or message.
 */
package com.norranex.audio.mp3.cutter.ringdroid;

import android.Manifest;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.norranex.audio.mp3.cutter.util.permission.PermissionChecks;

/**
 * READ_CONTACTS handling for {@link RingtongManagerActivity}.
 */
final class RingtoneContactsPermission {

    private static final String[] readContactsPermission = new String[] {Manifest.permission.READ_CONTACTS};


    static void requestContacts(final RingtongManagerActivity activity) {
        if (PermissionChecks.hasSelfPermissions(activity, readContactsPermission)) {
            activity.openContactRingtoneManager();
        } else {
            // Code 10 must match the case in onContactsPermissionResult for the manager to open
            // after a grant.
            ActivityCompat.requestPermissions(activity, readContactsPermission, 10);
        }
    }

    static void onContactsPermissionResult(final RingtongManagerActivity activity, final int requestCode,
            final int[] grantResults) {
        switch (requestCode) {
            case 10:
                // A pre-M target lacking the permission gets the dialog. Otherwise a full grant
                // opens the manager, a denial with a rationale gets the dialog, and a denial
                // without one gets the message.
                if (PermissionChecks.getTargetSdkVersion(activity) < Build.VERSION_CODES.M
                        && !PermissionChecks.hasSelfPermissions(activity, readContactsPermission)) {
                    activity.showMissingContactsPermissionDialog();
                } else if (PermissionChecks.allGranted(grantResults)) {
                    activity.openContactRingtoneManager();
                } else if (PermissionChecks.shouldShowRationale(activity, readContactsPermission)) {
                    activity.showMissingContactsPermissionDialog();
                } else {
                    activity.showMissingPermissionMessage();
                }
                break;
            default:
                break;
        }
    }
}
