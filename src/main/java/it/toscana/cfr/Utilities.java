/*
 * Keeps small pieces of app state in the default shared preferences: login flag, device id, badge
 * count and push token. It also builds the warning dialogs the app shows. The settings dialogs
 * share one pattern: the positive button opens system settings, and an OK button that runs the
 * caller's Callable appears only when the dialog is cancelable. Callable exceptions are printed
 * and swallowed, so a failing callback still closes the dialog.
 */
package it.toscana.cfr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

import me.leolin.shortcutbadger.ShortcutBadger;

public class Utilities {
    /**
     * Read by the messaging service, which posts nothing while this flag is false.
     */
    public static void setLoggedIn(boolean loggedIn, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("LOGGED",loggedIn).apply();
    }
    /**
     * Defaults to true, so a device that never called setLoggedIn counts as logged in.
     */
    public static boolean isLoggedIn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("LOGGED", true);
    }

    /**
     * Creates a random UUID on the first call and stores it, so later calls return the same id
     * until app data is cleared.
     */
    public static String getDeviceId(Context context) {
        String deviceId = PreferenceManager.getDefaultSharedPreferences(context).getString("DEVICE_ID", null);
        if(deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("DEVICE_ID",deviceId).apply();
        }
        return deviceId;
    }

    /**
     * The context must be an Activity, since the settings button casts it to start the settings
     * screen with request code 123. cancelable must not be null because it is unboxed.
     */
    public static void showMissingPermission(Context mContext, final Callable<Void> cancelAction, Boolean cancelable ) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getResources().getString(R.string.attenzione));
        builder.setMessage(mContext.getResources().getString(R.string.phone_state_rationale)).setPositiveButton("Impostazioni", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((Activity)mContext).startActivityForResult(new Intent(Settings.ACTION_SETTINGS),123);
                dialog.cancel();
            }
        });

        // A non-cancelable dialog gets no OK button and ignores back and outside taps, so the
        // settings button is the only way out.
        builder.setCancelable(cancelable);
        if(cancelable) {
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(cancelAction != null) {
                        try {
                            cancelAction.call();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    dialog.cancel();
                }
            });
        }
        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Same flow as showMissingPermission, with the background-restriction text as the message.
     */
    public static void showBackgroundRestricted(Context mContext, final Callable<Void> cancelAction,  Boolean cancelable) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getResources().getString(R.string.attenzione));
        builder.setMessage(mContext.getResources().getString(R.string.background_restricted)).setPositiveButton("Impostazioni", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((Activity)mContext).startActivityForResult(new Intent(Settings.ACTION_SETTINGS),123);
                dialog.cancel();
            }
        });

        builder.setCancelable(cancelable);
        if(cancelable) {
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(cancelAction != null) {
                        try {
                            cancelAction.call();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    dialog.cancel();
                }
            });
        }
        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Returns 0 when no count has been stored yet.
     */
    public static int getNotificationsBadgeCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("BADGE", 0);
    }
    public static void setNotificationsBadgeCount(Context context, int n) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("BADGE",n).apply();
    }

    /**
     * Any positive stored count is reset to 0, and then the launcher badge is removed; for a
     * stored 5, both the preference and the badge end at zero.
     */
    public static void decrementNotificationsBadgeCount(Context context) {
        int badge = getNotificationsBadgeCount(context);
        if(badge > 0) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("BADGE",0).apply();
            badge = 0;
        }
        if(badge <= 0) {
               //no badge
            ShortcutBadger.removeCount(context);
        } else {
            ShortcutBadger.applyCount(context,badge);
        }
    }

    /**
     * Reports the user's per-app notification switch as NotificationManagerCompat sees it.
     */
    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Informational only: the OK button just closes the dialog.
     */
    public static void showMissingNotifications(Context context) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.notifications));
        builder.setMessage(context.getResources().getString(R.string.alert_notification_disabled)).setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Builds the id from day of month, hour, minute and second. For the 5th at 14:03:09, the text
     * "05140309" parses to 5140309, and the largest value, 31235959, fits in an int.
     */
    public static int createID(){
        return Integer.parseInt(new SimpleDateFormat("ddHHmmss",  Locale.ITALY).format(new Date()));
    }

    public static String getToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("TOKEN_PUSH", null);
    }
    public static void setToken(Context context, String token) {
        // commit writes synchronously, so the token is stored before the method returns, unlike
        // the apply calls elsewhere.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("TOKEN_PUSH",token).commit();
    }

    /**
     * The retry button appears only when retry is non-null, and the continue button only when
     * cancelable is true. With retry null and cancelable false, the dialog has no buttons and the
     * user cannot dismiss it.
     */
    public static void showConnectionError(Context context, final Callable<Void> retry, Boolean cancelable, final Callable<Void> continueAction) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.errore_connessione));
        builder.setMessage(context.getResources().getString(R.string.errore_connessione_details));
        if(retry != null) {
            builder.setPositiveButton(context.getResources().getString(R.string.alert_retry), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        retry.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog.cancel();
                }
            });
        }
        // cancelable is unboxed here, so it must not be null.
        builder.setCancelable(cancelable);
        if(cancelable) {
            builder.setNegativeButton(context.getResources().getString(R.string.alert_continue), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(continueAction != null) {
                        try {
                            continueAction.call();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    dialog.cancel();
                }
            });
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
