/*
 * Exercises MyFirebaseMessagingService under Robolectric by calling its callbacks directly. Token
 * updates are stored and later appear on MainActivity's own-site URLs. A data push carries JSON in
 * its "message" field, and that JSON's ring value picks the channel, vibration, ring volume and
 * insistence. Each shown push also bumps the badge count and broadcasts the reload action. Pushes
 * are dropped while logged out. The bitmap helper is checked against a local HTTP server.
 */
package it.toscana.cfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import it.toscana.cfr.notifications.MyFirebaseMessagingService;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One service instance per test, created once and reused by every push in that test.
     */
    private final MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

    /** Delivers a data push and returns the one notification then posted, or null. */
    private Notification push(String json) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Cancelling first makes the only posted notification the one this push produced.
        manager.cancelAll();
        // The "message" data holds the JSON with title, message and ring. The outer title is a
        // placeholder that the JSON's title overrides.
        service.onMessageReceived(new RemoteMessage.Builder("cfr").addData("title", "raw").addData("message", json).build());
        List<Notification> all = shadowOf(manager).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    @Test
    public void tokenIsStoredAndRidesOnOwnHostUrlsOnly() {
        service.onNewToken("tok123");
        assertEquals("tok123", Utilities.getToken(app));

        MainActivity home = Start.launch(new Intent(app, MainActivity.class)).get();
        // The stored token is appended last on the app's own site.
        assertTrue(shadowOf(home._webview).getLastLoadedUrl().endsWith("&platform=android&token=tok123"));
        assertEquals("https://example.org/?app_version=2.2.0&platform=android", home.setUpUrl("https://example.org/"));
    }

    @Test
    public void dataPushNotifiesOnHighChannelCountsAndBroadcasts() {
        MyFirebaseMessagingService.createChannels(app);
        // Ring 1 goes to the secondary channel, vibrates, is not insistent and still sets a
        // content intent to open the app.
        Notification notification = push("{\"title\":\"A\",\"message\":\"B\",\"ring\":\"1\"}");

        assertEquals("A", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("B", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MyFirebaseMessagingService.SECONDARY_CHANNEL, notification.getChannelId());
        assertEquals(0, notification.flags & Notification.FLAG_INSISTENT);
        assertNotNull(notification.contentIntent);
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertEquals(1, Utilities.getNotificationsBadgeCount(app));
        // The push broadcasts the same action that makes MainActivity reload.
        assertEquals("unique_name", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void ringLevelsPickChannelVolumeAndInsistence() {
        MyFirebaseMessagingService.createChannels(app);
        // Ring 0 uses the primary channel and does not vibrate.
        assertEquals(MyFirebaseMessagingService.PRIMARY_CHANNEL, push("{\"ring\":\"0\"}").getChannelId());
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());

        AudioManager audio = app.getSystemService(AudioManager.class);
        // Ring 2 raises both the ring and notification streams to their maximum volume.
        push("{\"ring\":\"2\"}");
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));

        // Ring 3 sets FLAG_INSISTENT.
        assertTrue((push("{\"ring\":\"3\"}").flags & Notification.FLAG_INSISTENT) != 0);
        // Each of the three pushes in this test counts once, so the badge reaches 3.
        assertEquals(3, Utilities.getNotificationsBadgeCount(app));
    }

    @Test
    public void notificationPayloadGoesTheSameWay() {
        Bundle bundle = new Bundle();
        // Setting gcm.n.e gives the RemoteMessage a notification payload. Its title and body are
        // shown on the same secondary channel as a data push.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Allerta");
        bundle.putString("gcm.n.body", "Codice arancione");
        bundle.putString("gcm.n.sound2", "default");
        service.onMessageReceived(new RemoteMessage(bundle));

        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Allerta", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Codice arancione", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MyFirebaseMessagingService.SECONDARY_CHANNEL, notification.getChannelId());
    }

    @Test
    public void loggedOutShowsAndCountsNothing() {
        // Logged out, the push posts nothing and leaves the badge count at zero.
        Utilities.setLoggedIn(false, app);
        assertNull(push("{\"title\":\"A\",\"message\":\"B\",\"ring\":\"1\"}"));
        assertEquals(0, Utilities.getNotificationsBadgeCount(app));
    }

    @Test
    public void bitmapFromUrlOrNull() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which the URL reads back from the server
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png.toByteArray());
            }
        });
        server.start();
        try {
            Bitmap bitmap = service.getBitmapfromUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png");
            assertEquals(3, bitmap.getWidth());
            assertEquals(2, bitmap.getHeight());
        } finally {
            server.stop(0);
        }
        // A connection that fails yields null instead of an exception.
        assertNull(service.getBitmapfromUrl("http://127.0.0.1:1/icon.png"));
    }
}
