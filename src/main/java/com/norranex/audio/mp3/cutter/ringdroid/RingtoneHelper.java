/*
 * Applies a media content URI as the device's default ringtone, notification or alarm sound
 * through RingtoneManager, and shows related dialogs and a toast. Each setter has two forms: one
 * takes a Uri, the other parses the contentUri string of a RingdroidSelectActivity.Ringtone. Both
 * forms skip null input, set the default and then mark the media row with a boolean column through
 * setRingtoneFlag. Only the ringtone setters also record a saved flag in the private setting
 * preferences. The dialog helpers build an AlertDialog from a string resource, and one of them can
 * open this app's system settings page.
 */
package com.norranex.audio.mp3.cutter.ringdroid;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.norranex.audio.mp3.cutter.mp3.cutter.R;

public class RingtoneHelper {

	public static void setRingtone(Context context, RingdroidSelectActivity.Ringtone item) {
		// Setting the default, flagging the row and saving the preference share one try block, so
		// an exception in an earlier step skips the later ones and is only printed.
		if (item != null && item.contentUri != null) {
			try {
				RingtoneManager.setActualDefaultRingtoneUri(context,
                        RingtoneManager.TYPE_RINGTONE,
                        Uri.parse(item.contentUri));
	            setRingtoneFlag(context, "is_ringtone", Uri.parse(item.contentUri));
				SharedPreferences shared = context.getSharedPreferences(
						"setting", Context.MODE_PRIVATE);
				// commit() writes the saved flag synchronously before returning.
				shared.edit().putBoolean("saved", true).commit();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

	}


	public static void setRingtone(Context context, Uri uri) {
		if (uri != null) {
			try {
				RingtoneManager.setActualDefaultRingtoneUri(context,
                        RingtoneManager.TYPE_RINGTONE,
                        uri);
				setRingtoneFlag(context, "is_ringtone", uri);
				SharedPreferences shared = context.getSharedPreferences(
						"setting", Context.MODE_PRIVATE);
				shared.edit().putBoolean("saved", true).commit();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Sets the given column to true on every row the URI matches, since no selection is given; any
	 * exception is swallowed, so the caller's later steps still run.
	 */
	public static void setRingtoneFlag(Context context, String column, Uri uri) {
		try {
			ContentValues values = new ContentValues();
			values.put(column, true);
			context.getContentResolver().update(uri, values, null, null);
		} catch (Exception e) {
		}
	}
	/**
	 * Set the specified sound file as the system notification sound.
	 *
	 * @param context The current context.
	 * @param uri The URI for the sound file.
	 */
	public static void setNotification(Context context, Uri uri) {
		// Unlike the ringtone setters, the notification and alarm setters do not write the saved
		// preference.
		if (uri != null) {
			try {
				RingtoneManager.setActualDefaultRingtoneUri(context,
						RingtoneManager.TYPE_NOTIFICATION, uri);
				setRingtoneFlag(context, "is_notification", uri);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void showAlarmTip(Context context) {
		// Shows the alarmtip string as a long toast.
		Toast.makeText(context, R.string.alarmtip, Toast.LENGTH_LONG).show();
	}


	/**
	 * Set the specified sound file as the system alarm sound.
	 *
	 * @param context The current context.
	 * @param uri The URI for the sound file.
	 */
	public static void setAlarm(Context context, Uri uri) {
		if (uri != null) {

			try {
				RingtoneManager.setActualDefaultRingtoneUri(context,
						RingtoneManager.TYPE_ALARM, uri);
				setRingtoneFlag(context, "is_alarm", uri);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Follows the same steps as setNotification(Context, Uri), with the URI parsed from the item's
     * contentUri string.
     */
    public static void setNotification(Context context, RingdroidSelectActivity.Ringtone item) {
        if (item != null && item.contentUri != null) {
            try {
				RingtoneManager.setActualDefaultRingtoneUri(context,
                        RingtoneManager.TYPE_NOTIFICATION,
                        Uri.parse(item.contentUri));
				setRingtoneFlag(context, "is_notification", Uri.parse(item.contentUri));
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

    }

    public static void setAlarm(Context context, RingdroidSelectActivity.Ringtone item) {
        if (item != null && item.contentUri != null) {
            try {
                RingtoneManager.setActualDefaultRingtoneUri(context,
                        RingtoneManager.TYPE_ALARM,
                        Uri.parse(item.contentUri));
                setRingtoneFlag(context, "is_alarm", Uri.parse(item.contentUri));
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
	 * Display a modal alert box on the screen.
	 *
	 * @param context The current context.
	 * @param messageId The ID of the string resource for the message.
	 */
	public static void showErrorDialog(final Context context,
                                       int messageId) {
		// OK only dismisses the dialog, and any exception from dismiss is ignored.
		AlertDialog alert = new AlertDialog.Builder(context).
			setMessage(context.getText(messageId))
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface mInterface,
											int idx) {
							try {
								mInterface.dismiss();
							} catch (Exception e) {
							}
						}
					})
			.create();
		alert.show();
	}

    public static void showErrorWithSettings(final Context context,
    										 int messageId) {

		// The message is the resource text followed by a blank line and the wantopensetting
		// prompt.
		AlertDialog alert = new AlertDialog.Builder(context)
			.setMessage(context.getText(messageId)
                + "\n\n" + context.getText(R.string.wantopensetting))
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface mInterface,
							int idx) {
							try {
								mInterface.dismiss();
								// OK dismisses the dialog and then opens the settings screen; an
								// exception from either step is swallowed.
								openAppSettings(context);
							} catch (Exception e) {
							}
					    }
					})
			.setNegativeButton(android.R.string.cancel,
			        new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface mInterface,
							int idx) {
			                mInterface.dismiss();
			            }
			    })
			.create();
		alert.show();
	}

	static void openAppSettings(final Context context) {


		Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// Builds a package-scheme URI with this app's package name, which the application details
		// settings action uses to choose the app to show.
		Uri uri = Uri.fromParts("package", context.getPackageName(), null);
		intent.setData(uri);
		context.startActivity(intent);
	}
}
