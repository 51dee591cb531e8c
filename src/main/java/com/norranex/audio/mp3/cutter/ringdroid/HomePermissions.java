/*
 * Asks for storage read access on behalf of HomeActivity for three separate actions, each with its
 * own request code: 0, 1 or 2. Each request method calls that action's success callback at once if
 * the permission is already held. Otherwise it raises the system permission dialog. The activity
 * must pass the dialog's result to onStoragePermissionResult, which uses the request code to pick
 * the callback. The checks run in a fixed order: a pre-M target lacking the permission, then all
 * results granted, then rationale available, then never-ask-again.
 */
package com.norranex.audio.mp3.cutter.ringdroid;

import android.Manifest;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.norranex.audio.mp3.cutter.util.permission.PermissionChecks;

/**
 * Runtime permission requests and their results for {@link HomeActivity}.
 */
final class HomePermissions {
    
    /**
     * All three arrays, including the "Write" and "Media" ones, hold READ_EXTERNAL_STORAGE; the
     * separate codes only choose which success callback runs.
     */
    private static final String[] storagePermission = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};
    private static final String[] storagePermissionWrite = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};
    private static final String[] storagePermissionMedia = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};

    static void requestStorageRead(final HomeActivity activity) {
        if (PermissionChecks.hasSelfPermissions(activity, storagePermission)) {
            activity.onStorageReadGranted();
        } else {
            // Code 0 ties this request to case 0 of onStoragePermissionResult.
            ActivityCompat.requestPermissions(activity, storagePermission, 0);
        }
    }

    static void requestStorageWrite(final HomeActivity activity) {
        if (PermissionChecks.hasSelfPermissions(activity, storagePermissionWrite)) {
            activity.onStorageWriteGranted();
        } else {
            ActivityCompat.requestPermissions(activity, storagePermissionWrite, 1);
        }
    }
    static void requestStorageMedia(final HomeActivity activity) {
        if (PermissionChecks.hasSelfPermissions(activity, storagePermissionMedia)) {
            activity.onStorageMediaGranted();
        } else {
            ActivityCompat.requestPermissions(activity, storagePermissionMedia, 2);
        }
    }
    
    /**
     * grantResults is read only after the pre-M check fails; unknown codes reach default and are
     * ignored.
     */
    static void onStoragePermissionResult(final HomeActivity activity, final int requestCode,
            final int[] grantResults) {
        switch (requestCode) {
        case 0: {
            // For a target below M, the live permission state is checked first, and a missing
            // permission is reported as denied no matter what grantResults holds.
            if (PermissionChecks.getTargetSdkVersion(activity) < Build.VERSION_CODES.M
                    && !PermissionChecks.hasSelfPermissions(activity, storagePermission)) {
                activity.onStoragePermissionDenied();
            } else if (PermissionChecks.allGranted(grantResults)) {
                // permission granted
                activity.onStorageReadGranted();
            } else if (PermissionChecks.shouldShowRationale(activity, storagePermission)) {
                // denied, but can still be asked again
                activity.onStoragePermissionDenied();
            } else {
                // Denied and no rationale offered; the activity is told the user will not be asked
                // again.
                activity.onStoragePermissionNeverAskAgain();
            }
            break;
        }
        case 1: {
            // Same decision order as case 0, but success runs onStorageWriteGranted.
            if (PermissionChecks.getTargetSdkVersion(activity) < Build.VERSION_CODES.M
                    && !PermissionChecks.hasSelfPermissions(activity, storagePermissionWrite)) {
                activity.onStoragePermissionDenied();
            } else if (PermissionChecks.allGranted(grantResults)) {
                // permission granted
                activity.onStorageWriteGranted();
            } else if (PermissionChecks.shouldShowRationale(activity, storagePermissionWrite)) {
                // denied, but can still be asked again
                activity.onStoragePermissionDenied();
            } else {
                activity.onStoragePermissionNeverAskAgain();
            }
            break;
        }
        case 2: {
            // Same decision order as case 0, but success runs onStorageMediaGranted.
            if (PermissionChecks.getTargetSdkVersion(activity) < Build.VERSION_CODES.M
                    && !PermissionChecks.hasSelfPermissions(activity, storagePermissionMedia)) {
                activity.onStoragePermissionDenied();
            } else if (PermissionChecks.allGranted(grantResults)) {
                // permission granted
                activity.onStorageMediaGranted();
            } else if (PermissionChecks.shouldShowRationale(activity, storagePermissionMedia)) {
                // denied, but can still be asked again
                activity.onStoragePermissionDenied();
            } else {
                activity.onStoragePermissionNeverAskAgain();
            }
            break;
        }
        default:
            break;
        }
    }
}
