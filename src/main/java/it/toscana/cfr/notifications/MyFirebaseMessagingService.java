/*
 * Receives push messages and tokens from Firebase Cloud Messaging and turns each message into a
 * system notification. Data and notification payloads are both brought into one string map whose
 * "message" entry may hold a JSON NotificationModel. sendNotification reads title, text and ring
 * level from that map, bumps the launcher badge, picks a channel, adjusts volume and vibration,
 * and posts with a time-based id. On Android 8 and later, createChannels needs to have run first,
 * because notifications name their channel by id.
 */
package it.toscana.cfr.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import it.toscana.cfr.NotificationModel;
import it.toscana.cfr.R;
import it.toscana.cfr.Utilities;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Ids of the two channels made by createChannels; sendNotification uses SECONDARY for ring
     * level 1 and above and PRIMARY otherwise.
     */
    public static final String PRIMARY_CHANNEL = "default";
    public static final String SECONDARY_CHANNEL = "second";

    /**
     * The refreshed token is only saved to preferences through Utilities.setToken.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
        Utilities.setToken(getBaseContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Gson gson = new Gson();

        // A data payload wins over a notification payload when both are present; a message with
        // neither posts nothing.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            sendNotification(remoteMessage.getData());
        } else  if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            Map<String, String> map = new HashMap<String, String>();
            map.put("title", remoteMessage.getNotification().getTitle());
            map.put("message", remoteMessage.getNotification().getBody());
            map.put("ring", remoteMessage.getNotification().getSound());
            // The map is serialised before this put, so the JSON holds title, body and sound. It
            // replaces the plain body so that sendNotification can parse it as a
            // NotificationModel.
            map.put("message", gson.toJson(map));
            sendNotification(map);
        }

    }

    private void sendNotification(Map<String, String> msg) {

        // Logged-out users get no notification, no badge change and no volume change.
        if(!Utilities.isLoggedIn(this)) return;

        // Each posted message adds one to the stored badge count, which is then shown on the
        // launcher icon; for example, a stored 2 becomes 3.
        int badgeCount = Utilities.getNotificationsBadgeCount(this)+1;

        if (badgeCount == 0) {
            ShortcutBadger.removeCount(this);
        }else{
            Utilities.setNotificationsBadgeCount(this,  badgeCount);
            ShortcutBadger.applyCount(this, badgeCount);
        }


        String _title = msg.get("title");
        String _message = msg.get("message");


        Log.d("msg", String.valueOf(_message));

        String channel;

        // When the map has no message entry, Gson returns null for the null string, and the raw
        // map title and message are kept.
        NotificationModel notification = new Gson().fromJson(_message, NotificationModel.class);

        // Ring levels: 0 uses the default channel; 1 or more uses the high channel and vibrates;
        // above 1 raises the ring and notification volumes to max; 3 also sets insistent. A
        // missing or non-numeric ring (a notification payload's sound name) counts as 1.
        int ring = 1;
        if(notification != null) {

            if(notification.getTitle() != null)
                _title = notification.getTitle();

            if(notification.getMessage() != null)
                _message = notification.getMessage();

            if(notification.getRing() != null)
                try {
                    ring = Integer.valueOf(notification.getRing());
                } catch (NumberFormatException e) {
                }

        }

        Uri defaultRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // On Android 8 and later the device vibrates here directly, once (repeat index -1). The
        // pattern waits 100 ms, then alternates on and off durations.
        if(ring >= 1) {

            //l'utente ha selezionato almeno il livello 1
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                long[] pattern = {100, 200, 300, 400, 500, 400, 300, 200, 400};
                v.vibrate(VibrationEffect.createWaveform(pattern, -1));
            }
            channel = SECONDARY_CHANNEL;
        }else{
            channel = PRIMARY_CHANNEL;
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channel)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(_title)
                .setContentText(_message)
                .setColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null))
                .setAutoCancel(true);

        // Tapping opens the app's launcher activity; FLAG_IMMUTABLE prevents the wrapped intent
        // from being altered when the PendingIntent is sent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


        // Without a notification manager the method stops before touching volume, so nothing is
        // posted.
        if (notificationManager == null) return;

        /*---------------------- begin setup volume ------------------------------*/

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // A ring level above 1 forces normal ringer mode and sets the ring and notification
            // streams to their maxima, which changes the device volume beyond this one
            // notification.
            if (ring > 1) {
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    int max = am.getStreamMaxVolume(AudioManager.STREAM_RING);
                    am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    am.setStreamVolume(AudioManager.STREAM_RING, max, 0);
                    am.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                    am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
                }

            }

        }else{

             // Before Android 8 there are no channels, so sound and vibration go on the builder.
             // Level 1 and above use the bundled raw sound and a vibration pattern; level 0 uses
             // the default notification tone.
             if(ring >= 1) {
                 if (ring > 1) {
                     AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                     if (am != null) {
                         int max = am.getStreamMaxVolume(AudioManager.STREAM_RING);
                         am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                         am.setStreamVolume(AudioManager.STREAM_RING, max, 0);
                         am.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                         am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
                     }

                 }
                 notificationBuilder.setVibrate(new long[]{100, 500, 500, 500, 500, 500, 500, 500, 500});
                 notificationBuilder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.sound));

            } else {
                notificationBuilder.setSound(defaultRingtone);
            }
            notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
        }

        /*---------------------- end setup volume ------------------------------*/


        Notification notification1 = notificationBuilder.build();
        // FLAG_INSISTENT makes the sound repeat until the notification is cancelled or the
        // notification shade is opened.
        if (ring == 3) {
             notification1.flags |= Notification.FLAG_INSISTENT;
        }

        // Broadcasts before posting so that a receiver listening for this action can refresh.
        updateMyActivity(this, null);

        notificationManager.notify(Utilities.createID() /* ID of notification */, notification1);
    }



    /**
     * Downloads and decodes an image on the calling thread. Any exception is printed and gives
     * null, and decodeStream also yields null for data it cannot decode.
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;

        } catch (Exception e) {
            e.printStackTrace();
            return null;

        }
    }


    /**
     * Sends a broadcast carrying only the action "unique_name", with no extras.
     */
    static void updateMyActivity(Context context, String message) {
        Intent intent = new Intent("unique_name");
        context.sendBroadcast(intent);
    }

    /**
     * Does nothing below Android 8. Once a channel exists, the system keeps its sound, vibration
     * and importance, so edits here reach only devices where the channel has not been created yet.
     */
    public static void createChannels(Context context){

        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager == null) return;

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            NotificationChannel secondaryChannel =
                    new NotificationChannel(SECONDARY_CHANNEL, "High",
                            NotificationManager.IMPORTANCE_HIGH);

            secondaryChannel.enableLights(true);
            secondaryChannel.enableVibration(true);

            long[] pattern = {100, 200, 300, 400, 500, 400, 300, 200, 400};
            secondaryChannel.setVibrationPattern(pattern);

            // Points at the raw resource by its numeric id inside this package, the same URI the
            // pre-Android-8 branch sets on the builder.
            secondaryChannel.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                    "://" + context.getPackageName() + "/" + R.raw.sound), audioAttributes);

            notificationManager.createNotificationChannel(secondaryChannel);

            Uri defaultRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The default channel uses the system notification tone at default importance and
            // serves ring level 0.
            NotificationChannel primaryChannel =
                    new NotificationChannel(PRIMARY_CHANNEL, "Default",
                            NotificationManager.IMPORTANCE_DEFAULT);

            primaryChannel.setSound(defaultRingtone, audioAttributes);
            // add the channel to the notification manager
            notificationManager.createNotificationChannel(primaryChannel);

        }
    }



    private int getNotificationIcon() {
        return R.drawable.ic_notifications_2;
    }
}
