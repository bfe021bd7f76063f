/*
 * Checks how JsonService turns a push's type into an action. Store, social and website types start
 * a VIEW intent in a new task, built from link and sometimes aimed at one package. The open type
 * posts a notification, and any other message does nothing. Each test creates a fresh service,
 * delivers messages through DeliverPush.message, and reads the results from the application's
 * queue of started activities and the notification manager's shadow. The fallback tests first
 * change the shadowed package manager.
 */
package com.fentevo.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.fentevo.mobileapp.activity.HomeActivity;
import com.fentevo.mobileapp.firebase.JsonService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.net.ServerSocket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JsonServiceTest {

    private JsonService service;
    private ShadowApplication app;

    @Before
    public void setUp() {
        service = Robolectric.buildService(JsonService.class).create().get();
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * Gives the first activity started by the delivery, or null if nothing was started.
     */
    private Intent push(String json) throws Exception {
        service.onMessageReceived(DeliverPush.message(json));
        return app.getNextStartedActivity();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<Notification> notifications() {
        return shadowOf(notificationManager()).getAllNotifications();
    }

    private static void assertView(String uri, String pkg, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
        // An expected null package means an implicit intent that any handler may take.
        assertEquals(pkg, intent.getPackage());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void googlePlayOpensThePlayStore() throws Exception {
        // link holds a package name, which is appended to the store's details URL after id=.
        assertView("https://play.google.com/store/apps/details?id=com.example.game", "com.android.vending",
                push("{'data': {'type': 'googleplay', 'link': 'com.example.game'}}"));
    }

    @Test
    public void googlePlayFallsBackToAnyHandlerWithoutThePlayStore() throws Exception {
        String page = "https://play.google.com/store/apps/details?id=com.example.game";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Registers a browser that can open the page, while no Play Store package is known.
        shadowOf(service.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        // With checking on, startActivity throws for an intent that no activity resolves. Success
        // with a null package therefore shows that the service fell back to an intent without a
        // package.
        app.checkActivities(true);

        assertView(page, null, push("{'data': {'type': 'googleplay', 'link': 'com.example.game'}}"));
    }

    @Test
    public void cafeBazaarOpensTheDetailsPage() throws Exception {
        // The type is spelled cafebazzar as the service expects; the link becomes the id of a
        // bazaar details URI.
        assertView("bazaar://details?id=com.example.game", null,
                push("{'data': {'type': 'cafebazzar', 'link': 'com.example.game'}}"));
    }

    @Test
    public void instagramOpensTheProfile() throws Exception {
        assertView("instagram://user?username=fentevo", null,
                push("{'data': {'type': 'instagram', 'link': 'fentevo'}}"));
    }

    @Test
    public void telegramOpensTheOfficialClientInANewTask() throws Exception {
        assertView("https://telegram.me/fentevo", "org.telegram.messenger", push("{'data': {'type': 'telegram', 'link': 'fentevo'}}"));
    }

    @Test
    public void telegramTakesAnInstalledAlternativeWithoutTheOfficialClient() throws Exception {
        PackageInfo alternative = new PackageInfo();
        // Installing this package and not the official client changes the expected target package
        // to it.
        alternative.packageName = "ir.felegram";
        shadowOf(service.getPackageManager()).installPackage(alternative);

        assertView("https://telegram.me/fentevo", "ir.felegram", push("{'data': {'type': 'telegram', 'link': 'fentevo'}}"));
    }

    @Test
    public void websiteOpensTheLink() throws Exception {
        assertView("https://example.com/news", null, push("{'data': {'type': 'website', 'link': 'https://example.com/news'}}"));
    }

    @Test
    public void messagesWithoutAKnownTypeDoNothing() throws Exception {
        // Three cases start nothing: a push with only a notification part, data with no type, and
        // an unknown type. The check after them shows that none of them posts a notification
        // either.
        assertNull(push("{'notification': {'title': 'T', 'body': 'B'}}"));
        assertNull(push("{'data': {'link': 'com.example.game'}}"));
        assertNull(push("{'data': {'type': 'unknown', 'link': 'com.example.game'}}"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void openPostsANotificationWhoseTapOpensHome() throws Exception {
        // The server is stopped right after the push, yet the picture is present below, so it must
        // be fetched during onMessageReceived.
        try (ImageServer images = new ImageServer()) {
            push("{'notification': {'title': 'Weekly news', 'body': 'Five new games'}, 'data': {'type': 'open', 'bigpicture': '"
                    + images.url("/image.png") + "'}}");
        }
        Notification notification = notifications().get(0);
        // The service must also create the channel, or on newer Android the notification would not
        // be displayed.
        assertEquals("fcm_default_channel", notification.getChannelId());
        assertNotNull(notificationManager().getNotificationChannel("fcm_default_channel"));
        assertEquals("Weekly news", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Five new games", notification.extras.getString(Notification.EXTRA_TEXT));
        // The body is used both as the text and as the summary text.
        assertEquals("Five new games", notification.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());

        // Sending the PendingIntent starts its wrapped intent, which then appears in the queue
        // like any started activity.
        notification.contentIntent.send();
        assertEquals(HomeActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openWithoutAPictureShowsNoneFromAnEarlierPush() throws Exception {
        try (ImageServer images = new ImageServer()) {
            push("{'notification': {'title': 'First', 'body': 'B'}, 'data': {'type': 'open', 'bigpicture': '"
                    + images.url("/image.png") + "'}}");
            push("{'notification': {'title': 'Second', 'body': 'B'}, 'data': {'type': 'open'}}");
        }

        // The first notification listed carries the second push's title, and it must have no
        // picture even though the push before it had one.
        Notification second = notifications().get(0);
        assertEquals("Second", second.extras.getString(Notification.EXTRA_TITLE));
        assertNull(second.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void openWithoutANotificationPartPostsNothing() throws Exception {
        push("{'data': {'type': 'open'}}");
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void getBitmapFromURLGivesNullForAMissingOrUnreachableImage() throws Exception {
        try (ImageServer images = new ImageServer()) {
            // A 404 from the server gives null and no exception.
            assertNull(JsonService.getBitmapFromURL(images.url("/missing.png")));
        }
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a port with no listener, so the
        // connection below is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertNull(JsonService.getBitmapFromURL("http://127.0.0.1:" + closedPort + "/image.png"));
    }
}
