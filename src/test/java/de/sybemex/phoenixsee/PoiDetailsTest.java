/*
 * Tests for the details fragment of a point of interest: its HTML text, picture and gallery
 * button, the way back to the list, and sharing. The email button starts a chooser whose wrapped
 * send intent carries text and picture files. The Facebook and Twitter buttons open dialogs whose
 * send buttons record posts in the static SocialAuthAdapter.POSTS, which is cleared before each
 * test so index 0 is always this test's post. Both dialogs live in the details fragment's child
 * manager under the same tag "twitter". Three entries are used: the Rathaus with pictures and a
 * logo in its text, the Hafenpromenade with a picture but no logo, and the Dom without pictures.
 */
package de.sybemex.phoenixsee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.alrovik.benthaus.R;

import java.nio.file.Files;
import java.util.List;

import org.brickred.socialauth.android.SocialAuthAdapter;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The details of an entry and its sharing. */
public class PoiDetailsTest extends AppTest {

    /**
     * Titles as shown in the list; the tests use the Rathaus for an entry with pictures and the
     * Dom for one without.
     */
    private static final String RATHAUS = "Rathaus";
    private static final String DOM = "Dom St. Peter";

    private Activity main;

    /**
     * POSTS is static and would otherwise keep posts from earlier tests, which would break the
     * checks on index 0 and isEmpty.
     */
    @Before
    public void clearPosts() {
        SocialAuthAdapter.POSTS.clear();
    }

    /**
     * Sets the shared activity field as a side effect; chooser() relies on it.
     */
    private Fragment open(String title) throws ClassNotFoundException {
        main = launchToMain();
        return details(poiList(main), title);
    }

    /**
     * Sharing by email starts an ACTION_CHOOSER, possibly after a delay; the real mail intent is
     * the one wrapped in its EXTRA_INTENT.
     */
    private Intent chooser() {
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Both sharing dialogs are stored under the tag "twitter", so this one lookup serves Facebook
     * and Twitter alike.
     */
    private static Dialog dialog(Fragment details) {
        waitFor(() -> details.getChildFragmentManager().findFragmentByTag("twitter") != null);
        return ((DialogFragment) details.getChildFragmentManager().findFragmentByTag("twitter")).getDialog();
    }

    /** Opens the Rathaus, waits for its picture and signs in to Facebook. */
    private Dialog facebookDialog() throws ClassNotFoundException {
        Fragment details = open(RATHAUS);
        ImageView image = (ImageView) details.getView().findViewById(R.id.pd_imageView);
        // The Facebook button is clicked only after the entry's picture has been shown.
        waitFor(() -> image.getDrawable() != null);
        details.getView().findViewById(R.id.pm_button_facebook).performClick();
        return dialog(details);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The picture that a dialog's image view shows; it holds a BitmapDrawable even without one. */
    private static Bitmap picture(Dialog dialog, int id) {
        return ((BitmapDrawable) ((ImageView) dialog.findViewById(id)).getDrawable()).getBitmap();
    }

    @Test
    public void aTappedEntryShowsItsTextImageAndGalleryButtonAndBackReturnsToTheList() throws Exception {
        Fragment details = open(RATHAUS);
        View view = details.getView();

        String html = shadowOf((WebView) view.findViewById(R.id.pd_document)).getLastLoadDataWithBaseURL().data;
        // The stored text begins with its own paragraph tag, so the HTML holds two opening p tags
        // in a row after the heading.
        assertTrue(html, html.contains("<h1>Das historische Rathaus</h1><p><p>Das Rathaus wurde 1350 erbaut."));
        waitFor(() -> ((ImageView) view.findViewById(R.id.pd_imageView)).getDrawable() != null);
        assertEquals(View.VISIBLE, view.findViewById(R.id.button_diashow).getVisibility());

        view.findViewById(R.id.pd_button_back).performClick();
        // Back removes the details fragment and shows the fragment tagged "list" in the parent's
        // child manager again.
        waitFor(() -> details.getParentFragment().getChildFragmentManager().findFragmentByTag("list").isVisible());
        assertFalse(details.isAdded());
    }

    @Test
    public void anEntryWithoutPicturesHasNoGalleryButton() throws Exception {
        // With no pictures the gallery button is GONE, not just disabled.
        assertEquals(View.GONE, open(DOM).getView().findViewById(R.id.button_diashow).getVisibility());
    }

    @Test
    public void anEmailWithALogoInTheTextAttachesTheFirstPictureAndTheLogo() throws Exception {
        open(RATHAUS).getView().findViewById(R.id.pm_button_email).performClick();

        Intent mail = chooser();
        // A logo in the text switches to ACTION_SEND_MULTIPLE with a list of streams: the first
        // picture first, then the logo.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals(context().getString(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The mail text starts with the greeting, a newline, the entry title and another newline,
        // and it still contains text from further down the entry.
        assertTrue(text, text.startsWith(context().getString(R.string.email_greeting) + "\nDas historische Rathaus\n"));
        assertTrue(text, text.contains("Führungen jeden Samstag."));
        List<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(files.get(0).getPath().endsWith("/images/image/P1_pic1.png"));
        assertTrue(files.get(1).getPath().endsWith("/images/logo/logo.png"));
    }

    @Test
    public void anEmailWithoutALogoAttachesTheFirstPicture() throws Exception {
        open("Hafenpromenade").getView().findViewById(R.id.pm_button_email).performClick();

        Intent mail = chooser();
        // Without a logo there is one attachment, so the intent is ACTION_SEND with a single Uri
        // stream.
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/images/image/P2_pic1.png"));
    }

    @Test
    public void facebookShowsTheEntryAndSendsTheStory() throws Exception {
        Dialog dialog = facebookDialog();
        assertEquals("Das historische Rathaus", text(dialog, R.id.facebook_name));
        assertEquals(context().getString(R.string.facebook_caption), text(dialog, R.id.facebook_caption));
        assertTrue(text(dialog, R.id.facebook_description).startsWith("Das Rathaus wurde 1350 erbaut."));
        assertNotNull(picture(dialog, R.id.facebook_image));
        ((EditText) dialog.findViewById(R.id.edit_facebook)).setText("Sehenswert!");
        dialog.findViewById(R.id.send_facebook).performClick();

        // Each recorded post holds the provider, the method name and its arguments in call order:
        // the user's message at 0, the title at 1 and the header picture URL at 5.
        SocialAuthAdapter.Post post = SocialAuthAdapter.POSTS.get(0);
        assertEquals("facebook", post.provider);
        assertEquals("updateStory", post.method);
        assertEquals("Sehenswert!", post.arguments.get(0));
        assertEquals("Das historische Rathaus", post.arguments.get(1));
        assertEquals("http://localhost:8085/images/P1_header.png", post.arguments.get(5));
        // Success is reported by a toast of the share_success text, a colon and the provider name.
        assertEquals(context().getString(R.string.share_success) + ": facebook", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aTurnOfTheDeviceKeepsTheDetailsAndTheFacebookDialog() throws Exception {
        facebookDialog();
        // After recreation the details are restored inside the points-of-interest tab, and the
        // open dialog is restored with the same entry text.
        Activity turned = controller.recreate().get();
        waitFor(() -> tabs(turned).size() > 1);
        FragmentManager children = openTab(turned, "points_of_interest").getChildFragmentManager();
        waitFor(() -> children.findFragmentByTag("details") != null && children.findFragmentByTag("details").isVisible());

        Dialog dialog = dialog(children.findFragmentByTag("details"));
        assertEquals("Das historische Rathaus", text(dialog, R.id.facebook_name));
        assertTrue(text(dialog, R.id.facebook_description).startsWith("Das Rathaus wurde 1350 erbaut."));
    }

    @Test
    public void facebookCancelClosesTheDialogWithoutPosting() throws Exception {
        Dialog dialog = facebookDialog();
        dialog.findViewById(R.id.cancel_facebook).performClick();

        assertFalse(dialog.isShowing());
        // Cancel closes the dialog without recording any call.
        assertTrue(SocialAuthAdapter.POSTS.isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void facebookWithoutTheHeaderPictureShowsTheEntryAndSendsTheStory() throws Exception {
        // Deleting the Dom's header file means the dialog's image view holds no bitmap; the story
        // is still sent.
        Files.delete(data.toPath().resolve("files/images/P3_header.png"));
        Fragment details = open(DOM);
        details.getView().findViewById(R.id.pm_button_facebook).performClick();

        Dialog dialog = dialog(details);
        assertEquals("Der Dom St. Peter", text(dialog, R.id.facebook_name));
        assertNull(picture(dialog, R.id.facebook_image));
        dialog.findViewById(R.id.send_facebook).performClick();

        assertEquals("updateStory", SocialAuthAdapter.POSTS.get(0).method);
        assertEquals(context().getString(R.string.share_success) + ": facebook", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void twitterShowsTheFirstPictureWithTitleAndLinkAndUploadsIt() throws Exception {
        Fragment details = open(RATHAUS);
        details.getView().findViewById(R.id.pm_button_twitter).performClick();

        Dialog dialog = dialog(details);
        String tweet = text(dialog, R.id.edit_tweet);
        // The tweet is the title, one space and the callback URL string.
        assertEquals("Das historische Rathaus " + context().getString(R.string.twitter_callback_url), tweet);
        assertNotNull(picture(dialog, R.id.tweet_image));
        dialog.findViewById(R.id.send_tweet).performClick();

        SocialAuthAdapter.Post post = SocialAuthAdapter.POSTS.get(0);
        assertEquals("twitter", post.provider);
        // With a picture, Twitter gets uploadImageAsync with the tweet, the picture's server URL
        // and a non-null third argument.
        assertEquals("uploadImageAsync", post.method);
        assertEquals(tweet, post.arguments.get(0));
        assertEquals("http://localhost:8085/images/P1_pic1.png", post.arguments.get(1));
        assertNotNull(post.arguments.get(2));
        assertEquals(context().getString(R.string.share_success) + ": twitter", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void twitterForAnEntryWithoutPicturesSendsTheTextAsAStatus() throws Exception {
        Fragment details = open(DOM);
        details.getView().findViewById(R.id.pm_button_twitter).performClick();

        Dialog dialog = dialog(details);
        String tweet = text(dialog, R.id.edit_tweet);
        assertEquals("Der Dom St. Peter " + context().getString(R.string.twitter_callback_url), tweet);
        assertNull(picture(dialog, R.id.tweet_image));
        dialog.findViewById(R.id.send_tweet).performClick();

        SocialAuthAdapter.Post post = SocialAuthAdapter.POSTS.get(0);
        // Without a picture, only the text is sent, through updateStatus.
        assertEquals("updateStatus", post.method);
        assertEquals(tweet, post.arguments.get(0));
        assertEquals(context().getString(R.string.share_success) + ": twitter", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTweetIsCutAt140Characters() throws Exception {
        // The title grows from 23 to 173 characters; together with the space and the callback URL
        // the tweet would exceed 140, so the dialog cuts it to exactly 140.
        edit("3-project_details.tsv", "Das historische Rathaus", "Das historische Rathaus" + "!".repeat(150));
        Fragment details = open(RATHAUS);
        details.getView().findViewById(R.id.pm_button_twitter).performClick();

        assertEquals(140, text(dialog(details), R.id.edit_tweet).length());
    }

    @Test
    public void withoutAConnectionNeitherSignsIn() throws Exception {
        Fragment details = open(RATHAUS);
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as no connection for both sharing buttons.
        shadowOf(manager).setActiveNetworkInfo(null);
        // Earlier toasts are cleared so the count covers only the two clicks below.
        ShadowToast.reset();

        details.getView().findViewById(R.id.pm_button_facebook).performClick();
        details.getView().findViewById(R.id.pm_button_twitter).performClick();
        waitFor(() -> true);

        // Neither click opens a dialog; each shows one toast, and the latest is the no-connection
        // text.
        assertNull(details.getChildFragmentManager().findFragmentByTag("twitter"));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(context().getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
    }
}
