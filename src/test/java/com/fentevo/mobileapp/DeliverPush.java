/*
 * Reads a push as a sender writes it from the file named by the push system property, turns it
 * into a RemoteMessage and delivers it to a JsonService built by Robolectric. It then reports what
 * the delivery produced. Each activity the service started is opened and its view tree printed
 * once Glide has loaded its images. Each posted notification is listed with its channel, texts,
 * picture and tap target. The other tests reuse message and waitForImages to deliver pushes and to
 * wait for images.
 */
package com.fentevo.mobileapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentevo.mobileapp.firebase.JsonService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

/**
 * The README's start: it plays Firebase's part and no more. It reads an FCM message, as a sender
 * writes it, from the file that -Dpush names, hands it to the JsonService that Robolectric creates,
 * and prints what the phone then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class DeliverPush {

    @Test
    public void deliver() throws Exception {
        // Without -Dpush the property is null and Paths.get throws, so the run fails before
        // anything is delivered.
        String json = new String(Files.readAllBytes(Paths.get(System.getProperty("push"))), StandardCharsets.UTF_8);
        // create() runs the service's onCreate first, as the system would before handing it a
        // message.
        JsonService service = Robolectric.buildService(JsonService.class).create().get();
        service.onMessageReceived(message(json));

        boolean shown = false;
        Intent started;
        // Each getNextStartedActivity call removes one intent from the application's queue, so the
        // loop ends once every started intent has been reported.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            shown = true;
            System.out.println("started: " + describe(started));
            // Only an explicit intent names a class that can be built here; an implicit VIEW
            // intent for a link is printed and nothing more.
            if (started.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                // setup() takes the activity through create, start and resume, so its layout is
                // inflated and laid out before it is printed.
                Activity dialog = Robolectric.buildActivity(type, started).setup().get();
                // Images load asynchronously; printing at once would show "no image" for views
                // whose picture is still on its way.
                waitForImages(dialog.getWindow().getDecorView());
                System.out.println("opened " + type.getSimpleName() + ":");
                print(dialog.findViewById(android.R.id.content), "  ");
            }
        }
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            shown = true;
            Bundle extras = notification.extras;
            // A channel id with no created channel is flagged, because on Android 8 and later a
            // notification posted to a missing channel is not displayed.
            System.out.println("notification on channel " + notification.getChannelId()
                    + (manager.getNotificationChannel(notification.getChannelId()) != null ? "" : " (no such channel)") + ":");
            System.out.println("  title: " + extras.getCharSequence(Notification.EXTRA_TITLE));
            System.out.println("  text: " + extras.getCharSequence(Notification.EXTRA_TEXT));
            System.out.println("  big picture: " + (extras.get(Notification.EXTRA_PICTURE) != null
                    || extras.get(Notification.EXTRA_PICTURE_ICON) != null));
            // The shadow exposes the intent wrapped in the PendingIntent, so the tap target is
            // shown without sending it.
            System.out.println("  tap opens: " + describe(shadowOf(notification.contentIntent).getSavedIntent()));
        }
        // shown stays false only when both loops found nothing, as for a message with an unknown
        // type.
        if (!shown)
            System.out.println("nothing shown");
    }

    /** The RemoteMessage that Firebase makes of a sender's message: its data, and a notification part. */
    public static RemoteMessage message(String json) throws Exception {
        // Android's org.json is lenient and also accepts single-quoted strings, which the tests
        // rely on.
        JSONObject message = new JSONObject(json);
        Bundle bundle = new Bundle();
        JSONObject data = message.optJSONObject("data");
        if (data != null)
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // getString coerces non-string values, so a number in data arrives in the bundle
                // as its text.
                bundle.putString(key, data.getString(key));
            }
        JSONObject notification = message.optJSONObject("notification");
        if (notification != null) {
            // These keys put a notification part into the bundle the way FCM does, so
            // RemoteMessage reads the title and body from them.
            bundle.putString("gcm.n.e", "1");
            // A null default keeps a missing title as null rather than an empty string.
            bundle.putString("gcm.n.title", notification.optString("title", null));
            bundle.putString("gcm.n.body", notification.optString("body", null));
        }
        return new RemoteMessage(bundle);
    }

    /** Runs the main looper, within bounds, until Glide has set every image under the view. */
    public static void waitForImages(View root) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds, so a failed load ends the wait instead
        // of hanging it; the loop stops as soon as every image is set.
        for (int i = 0; i < 100 && !imagesSet(root); i++) {
            Thread.sleep(50);
            // Glide posts its result to the main thread, so the looper must be idled before the
            // drawable reaches the ImageView.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Depth-first check: one ImageView without a drawable makes the whole tree not ready, and a
     * tree with no ImageView is ready at once.
     */
    private static boolean imagesSet(View view) {
        if (view instanceof ImageView)
            return ((ImageView) view).getDrawable() != null;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (!imagesSet(((ViewGroup) view).getChildAt(i)))
                    return false;
        return true;
    }

    private static String describe(Intent intent) {
        return intent.getAction() + " " + intent.getData() + " "
                + (intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getPackage())
                + ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 ? "" : " (without FLAG_ACTIVITY_NEW_TASK)");
    }

    private static void print(View view, String indent) {
        // A view with an id prints its resource entry name, such as lblTitle; a view without one
        // prints its class name.
        String line = indent + (view.getId() == View.NO_ID ? view.getClass().getSimpleName()
                : view.getResources().getResourceEntryName(view.getId()));
        if (view instanceof TextView)
            line += ": \"" + ((TextView) view).getText() + "\"";
        else if (view instanceof ImageView)
            line += ((ImageView) view).getDrawable() == null ? ": no image" : ": image "
                    + ((ImageView) view).getDrawable().getIntrinsicWidth() + "x" + ((ImageView) view).getDrawable().getIntrinsicHeight();
        // isShown is false when the view or any ancestor is not visible, so hidden button slots
        // are marked.
        System.out.println(line + (view.isShown() ? "" : " (hidden)"));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
