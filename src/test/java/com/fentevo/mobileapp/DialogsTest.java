/*
 * Checks the three dialog activities that JsonService starts for dialog pushes. Each push must
 * start the expected activity in a new task. The titles, texts and button labels must match the
 * data, a tap on a button must open its link as a VIEW intent, and the close image must finish the
 * dialog. Pushes are built with DeliverPush.message, and the image dialogs load their pictures
 * from a local ImageServer.
 */
package com.fentevo.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentevo.mobileapp.firebase.JsonService;
import com.fentevo.mobileapp.firebase.dialogs.DialogFullScreen;
import com.fentevo.mobileapp.firebase.dialogs.DialogNormal;
import com.fentevo.mobileapp.firebase.dialogs.DialogText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * Shadow of the application; pushes and taps land in its queue of started activities.
     */
    private ShadowApplication app;

    @Before
    public void setUp() {
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    /** Delivers the push to JsonService and opens the dialog from the intent that it started. */
    private <T extends Activity> T open(Class<T> type, String data) throws Exception {
        // data is spliced into single-quoted JSON, for example "'type': 'dialog_text'", and
        // delivered to a freshly created service.
        Robolectric.buildService(JsonService.class).create().get().onMessageReceived(DeliverPush.message("{'data': {" + data + "}}"));
        Intent intent = app.getNextStartedActivity();
        // If the push started nothing, intent is null and this line throws, which also fails the
        // test.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The dialog is started from a service context, which requires the new-task flag.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Taps the view and gives the link of the VIEW intent that the tap started, or null. */
    private String tap(Activity dialog, int id) {
        dialog.findViewById(id).performClick();
        // A tap that starts nothing, such as a button with no link, gives null; anything that is
        // started must be a VIEW intent.
        Intent started = app.getNextStartedActivity();
        if (started == null)
            return null;
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getDataString();
    }

    private static void assertCloses(Activity dialog) {
        // Checking first proves that the close tap, and no earlier step, finished the dialog.
        assertFalse(dialog.isFinishing());
        dialog.findViewById(R.id.imgClose).performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void textDialogWithTwoButtonsOpensBothLinks() throws Exception {
        DialogText dialog = open(DialogText.class, "'type': 'dialog_text', 'title': 'New season', 'text': 'Ten levels',"
                + " 'btn_text1': 'Play', 'btn_link1': 'https://example.com/play', 'btn_text2': 'Later', 'btn_link2': 'https://example.com/later'");

        assertEquals("New season", text(dialog, R.id.lblTitle));
        assertEquals("Ten levels", text(dialog, R.id.lblDesc));
        assertEquals("Play", text(dialog, R.id.lblBtn_1));
        assertEquals("Later", text(dialog, R.id.lblBtn_2));
        assertTrue(dialog.findViewById(R.id.lblBtn_1).isShown());
        assertTrue(dialog.findViewById(R.id.lblBtn_2).isShown());
        // With two buttons, the first two slots show and the single-button slot lblBtn_3 stays
        // hidden; the next test checks the reverse.
        assertFalse(dialog.findViewById(R.id.lblBtn_3).isShown());
        assertEquals("https://example.com/play", tap(dialog, R.id.lblBtn_1));
        assertEquals("https://example.com/later", tap(dialog, R.id.lblBtn_2));
        assertCloses(dialog);
    }

    @Test
    public void textDialogWithOneButtonShowsOnlyTheThird() throws Exception {
        DialogText dialog = open(DialogText.class, "'type': 'dialog_text', 'title': 'New season', 'text': 'Ten levels',"
                + " 'btn_text1': 'Play', 'btn_link1': 'https://example.com/play'");

        // Given only btn_text1 and btn_link1, the dialog puts them in the third slot and hides the
        // pair.
        assertFalse(dialog.findViewById(R.id.lblBtn_1).isShown());
        assertFalse(dialog.findViewById(R.id.lblBtn_2).isShown());
        assertTrue(dialog.findViewById(R.id.lblBtn_3).isShown());
        assertEquals("Play", text(dialog, R.id.lblBtn_3));
        assertEquals("https://example.com/play", tap(dialog, R.id.lblBtn_3));
    }

    /** Pushes an image dialog, then checks that Glide set the given images, the texts, the link and close. */
    private void assertImageDialog(Class<? extends Activity> type, String pushType, int... images) throws Exception {
        // Every image must load while the server runs; try-with-resources stops it after the
        // assertions.
        try (ImageServer server = new ImageServer()) {
            String image = server.url("/image.png");
            // The same URL fills all four image fields, since the server answers only this path.
            Activity dialog = open(type, "'type': '" + pushType + "', 'icon': '" + image + "', 'banner': '" + image
                    + "', 'btn_icon': '" + image + "', 'btn_bg': '" + image + "', 'name': 'Fentevo', 'text': 'New app',"
                    + " 'btn_text': 'Install', 'link': 'https://example.com/app'");
            DeliverPush.waitForImages(dialog.getWindow().getDecorView());

            // Only the listed ids must hold a drawable: the normal dialog checks three, and the
            // full-screen dialog adds imgBgBtn.
            for (int id : images)
                assertNotNull(((ImageView) dialog.findViewById(id)).getDrawable());
            assertEquals("Fentevo", text(dialog, R.id.lblTitle));
            assertEquals("New app", text(dialog, R.id.lblDesc));
            assertEquals("Install", text(dialog, R.id.lblBtn));
            // The link opens from a tap on relAction, the area around the button label.
            assertEquals("https://example.com/app", tap(dialog, R.id.relAction));
            assertCloses(dialog);
        }
    }

    @Test
    public void normalDialogShowsItsImagesAndTextsAndOpensItsLink() throws Exception {
        assertImageDialog(DialogNormal.class, "dialog_normal", R.id.imgLogo, R.id.imgBanner, R.id.imgBtn);
    }

    @Test
    public void fullScreenDialogAlsoShowsTheButtonBackground() throws Exception {
        assertImageDialog(DialogFullScreen.class, "dialog_fullscreen", R.id.imgLogo, R.id.imgBanner, R.id.imgBtn, R.id.imgBgBtn);
    }

    @Test
    public void aTapWithoutALinkLeavesTheDialogOpen() throws Exception {
        // No link field is given, so the tap on the button has nothing to open.
        DialogNormal dialog = open(DialogNormal.class, "'type': 'dialog_normal', 'name': 'Fentevo', 'btn_text': 'Install'");

        assertNull(tap(dialog, R.id.relAction));
        assertFalse(dialog.isFinishing());
    }
}
