/*
 * Receives push messages and turns each data payload into one action chosen by its "type" entry.
 * That action opens a store page, profile, channel or web address through a view intent, starts
 * one of three dialog activities with payload values copied into extras, or posts a notification
 * that opens the home screen. A message whose data map is empty is ignored. An exception from any
 * handler that lacks its own catch ends in the catch of onMessageReceived, where it is printed.
 * The "open" path stores the optional image address in a field, and sendNotification then reads it
 * to choose an image or a plain notification.
 */
package com.fentevo.mobileapp.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fentevo.mobileapp.R;
import com.fentevo.mobileapp.activity.HomeActivity;
import com.fentevo.mobileapp.firebase.dialogs.DialogFullScreen;
import com.fentevo.mobileapp.firebase.dialogs.DialogNormal;
import com.fentevo.mobileapp.firebase.dialogs.DialogText;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class JsonService extends FirebaseMessagingService {

    String myAppID = "YOUR_FIREBASE_APP_ID";

    /**
     * Image address for the notification being built: the "open" case writes it and
     * sendNotification reads it, so the two must run in that order for the same message.
     */
    String bigpicture;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Only data entries are looked at; a message with no data entries does nothing here, even
        // when it carries a notification part.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            try {
                // Switching on a null string throws NullPointerException, so a payload without
                // "type" lands in the catch below; a type that matches no case does nothing.
                switch (data.get("type")){
                    case "googleplay":
                        // Link-based handlers receive only the "link" value, while the dialog
                        // handlers get the whole map because they forward several keys.
                        handleGooglePlay(data.get("link"));
                        break;
                    case "cafebazzar":
                        handleCafebazaar(data.get("link"));
                        break;
                    case "instagram":
                        handleInstagram(data.get("link"));
                        break;
                    case "telegram":
                        handleTelegram(data.get("link"));
                        break;
                    case "website":
                        handleWebsite(data.get("link"));
                        break;
                    case "dialog_text":
                        handleTextDialog(data);
                        break;
                    case "dialog_normal":
                        handleNormalDialog(data);
                        break;
                    case "dialog_fullscreen":
                        handleFullDialog(data);
                        break;
                    case "open":
                        // setFlags replaces any earlier flags; sendNotification later adds
                        // CLEAR_TOP, so a home screen already in the task is reused with the
                        // activities above it closed.
                        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Read for each message, so that one without "bigpicture" shows no image.
                        bigpicture = data.get("bigpicture");
                        // getNotification() returns null for a message without a notification
                        // part, and the resulting exception is caught below, so "open" needs both
                        // parts. The id is fixed at 1, so each new "open" notification replaces
                        // one still on screen.
                        sendNotification(remoteMessage.getNotification().getTitle(),remoteMessage.getNotification().getBody(),intent, 0x01);
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds and posts one notification whose tap starts intent; when bigpicture is set, the image
     * is downloaded on the calling thread first, so this call waits for that download to finish or
     * fail.
     */
    private void sendNotification(String title, String messageBody, Intent intent, int id) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // ONE_SHOT lets this pending intent fire only once, so the launch it wraps happens at most
        // one time.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setColor(Color.GRAY)
                        .setContentIntent(pendingIntent);

        // Any non-null address selects the expanded image style, with the body repeated as its
        // summary line, even when the download returns null.
        if (bigpicture != null) {
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(getBitmapFromURL(this.bigpicture))/*Notification with Image*/
                    .setSummaryText(messageBody));
        } else {
            notificationBuilder.setContentText(messageBody);
        }
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if( notificationManager != null) {
            // Android 8.0 and later drop a notification whose channel does not exist.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists keeps the settings the user chose for
                // it, so this can run before every notify; the id doubles as the channel's visible
                // name.
                notificationManager.createNotificationChannel(
                        new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
            }
            notificationManager.notify(id, notificationBuilder.build());
        }
    }

    /**
     * Downloads src and decodes it into a bitmap, returning null when the address is malformed
     * (MalformedURLException is an IOException), the connection fails, or decodeStream cannot read
     * the bytes as an image. The finally block disconnects whenever a connection was opened.
     */
    public static Bitmap getBitmapFromURL(String src) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            return myBitmap;
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    //open Dialogs
    private void handleNormalDialog(Map<String, String> data)
    {
        // Forwards seven payload keys under the same names; a key missing from the payload becomes
        // a null extra that DialogNormal reads back as null.
        try {
            Intent intent = new Intent(getApplicationContext(), DialogNormal.class);
            // A start from a service context needs NEW_TASK; without it startActivity throws
            // instead of opening the dialog.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("icon", data.get("icon"));
            intent.putExtra("banner", data.get("banner"));
            intent.putExtra("btn_icon", data.get("btn_icon"));
            intent.putExtra("name", data.get("name"));
            intent.putExtra("text", data.get("text"));
            intent.putExtra("btn_text", data.get("btn_text"));
            intent.putExtra("link", data.get("link"));
            startActivity(intent);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Same forwarding as handleNormalDialog plus "btn_bg", the image DialogFullScreen shows behind
     * its action button.
     */
    private void handleFullDialog(Map<String, String> data)
    {
        try {
            Intent intent = new Intent(getApplicationContext(), DialogFullScreen.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("icon", data.get("icon"));
            intent.putExtra("banner", data.get("banner"));
            intent.putExtra("btn_icon", data.get("btn_icon"));
            intent.putExtra("name", data.get("name"));
            intent.putExtra("text", data.get("text"));
            intent.putExtra("btn_text", data.get("btn_text"));
            intent.putExtra("btn_bg", data.get("btn_bg"));
            intent.putExtra("link", data.get("link"));
            startActivity(intent);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Only the presence of "btn_link2" picks the two-button layout: a payload with "btn_text2" but
     * no "btn_link2" gets the one-button form. Errors here are dropped without being printed.
     */
    private void handleTextDialog(Map<String, String> data)
    {
        try {
            Intent intent = new Intent(getApplicationContext(), DialogText.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (data.get("btn_link2") != null)
            {
                intent.putExtra("hasTwo", true);
                intent.putExtra("btn_text2", data.get("btn_text2"));
                intent.putExtra("btn_link2", data.get("btn_link2"));
            }
            else
            {
                intent.putExtra("hasTwo", false);
            }
            intent.putExtra("title", data.get("title"));
            intent.putExtra("text", data.get("text"));
            intent.putExtra("btn_text1", data.get("btn_text1"));
            intent.putExtra("btn_link1", data.get("btn_link1"));
            startActivity(intent);
        } catch (Exception ignored) {

        }
    }

    //open queries
    private void handleTelegram(String id)
    {
        // A missing link makes id.toString() throw NullPointerException, which the
        // ActivityNotFoundException catch below does not handle, so it reaches the catch in
        // onMessageReceived.
        Uri uri = Uri.parse("https://telegram.me/" + id.toString());
        Intent intent  = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("org.telegram.messenger");

        // If the first package is absent, the first installed entry in this list takes its place.
        // If none is installed, the intent still names the absent package, startActivity throws
        // ActivityNotFoundException, and the message is dropped without output.
        if(!appInstalledOrNot("org.telegram.messenger"))
        {
            if(appInstalledOrNot("com.hanista.mobogram"))
                intent.setPackage("com.hanista.mobogram");
            else if(appInstalledOrNot("ir.persianfox.messenger"))
                intent.setPackage("ir.persianfox.messenger");
            else if(appInstalledOrNot("ir.ilmili.telegraph"))
                intent.setPackage("ir.ilmili.telegraph");
            else if(appInstalledOrNot("com.mehrdad.blacktelegram"))
                intent.setPackage("com.mehrdad.blacktelegram");
            else if(appInstalledOrNot("com.baranak.turbogramf"))
                intent.setPackage("com.baranak.turbogramf");
            else if(appInstalledOrNot("com.telegram.hame.mohamad"))
                intent.setPackage("com.telegram.hame.mohamad");
            else if(appInstalledOrNot("ir.felegram"))
                intent.setPackage("ir.felegram");
            else if(appInstalledOrNot("ir.rrgc.telegram"))
                intent.setPackage("ir.rrgc.telegram");
            else if(appInstalledOrNot("ir.rrgc.telegram"))
                intent.setPackage("ir.rrgc.telegram");
            else if(appInstalledOrNot("com.avina.tg"))
                intent.setPackage("com.avina.tg");
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch(ActivityNotFoundException e) {

        }
    }
    /**
     * No local catch: when no app handles this scheme, ActivityNotFoundException propagates to
     * onMessageReceived and is printed there.
     */
    private void handleInstagram(String id)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("instagram://user?username=" + id));
        startActivity(intent);
    }
    /**
     * As with handleInstagram, a missing handler for the bazaar scheme surfaces in the catch of
     * onMessageReceived.
     */
    private void handleCafebazaar(String id)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("bazaar://details?id=" + id));
        startActivity(intent);
    }
    /**
     * Tries the store package first; if that start throws, the same address is opened with no
     * package set, so any handler, such as a browser, may take it. A failure of the retry
     * propagates to onMessageReceived.
     */
    private void handleGooglePlay(String id)
    {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + id));
            intent.setPackage("com.android.vending");
            startActivity(intent);
        } catch (Exception exc){
            Intent intent2 = new Intent(Intent.ACTION_VIEW);
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent2.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + id));
            startActivity(intent2);
        }
    }
    private void handleWebsite(String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Uri.parse throws NullPointerException for a null string, so a "website" message without
        // "link" ends in the outer catch.
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    //check if application is installed
    private boolean appInstalledOrNot(String packageName)
    {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try
        {
            // getPackageInfo returns only when the package is present and throws
            // NameNotFoundException otherwise; the returned info is discarded.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            app_installed = false;
        }
        return app_installed;
    }
}
