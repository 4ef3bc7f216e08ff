/*
 * Robolectric tests of the main activity's tab host. They cover which tabs exist and in what
 * order, how the hidden start tab, the back button and the exit question interact, what a page
 * renders, and how links inside a page are handed to other activities. Each test starts the app
 * with launchToMain from AppTest. It then drives views directly through performClick or
 * onBackPressed and reads the outcome through Robolectric shadows rather than the screen.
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
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import de.alrovik.benthaus.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Tabs, pages and page links. */
public class MainActivityTest extends AppTest {

    /**
     * The tab host is found under the framework id android.R.id.tabhost, not an app id, and the
     * tests read the current tab from it by index or by tag.
     */
    private static TabHost host(Activity main) {
        return (TabHost) main.findViewById(android.R.id.tabhost);
    }

    /**
     * Reads the HTML from the WebView shadow's last loadDataWithBaseURL call, so it reflects only
     * the most recent load into the page's document view.
     */
    private static String html(View page) {
        return shadowOf((WebView) page.findViewById(R.id.page_document)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void tabsShowAHiddenStartTabThePagesAndThePointsOfInterest() throws Exception {
        Activity main = launchToMain();

        // Tags and visible titles are collected in tab order so that both sequences can be
        // compared as whole strings.
        List<String> tags = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (TabHost.TabSpec tab : tabs(main)) {
            tags.add(tab.getTag());
            titles.add(((TextView) indicator(tab).findViewById(R.id.tab_text)).getText().toString());
        }
        // Page numbering skips the points-of-interest tab, so after it the tab index and the page
        // number differ: index 4 holds page_2.
        assertEquals("[start, page_0, page_1, points_of_interest, page_2, page_3]", tags.toString());
        // The start tab has an empty title. These titles are German even under the default
        // configuration, in which page_0's content later renders in English.
        assertEquals("[, Willkommen, Geschichte, Orte, Kontakt, Über]", titles.toString());
        // The start tab keeps index 0 but its indicator is GONE, so it never shows in the tab
        // strip.
        assertEquals(View.GONE, indicator(tabs(main).get(0)).getVisibility());
        // The first page's icon arrives asynchronously and is waited for; the points-of-interest
        // icon is then checked without waiting.
        waitFor(() -> ((ImageView) indicator(tabs(main).get(1)).findViewById(R.id.tab_icon)).getDrawable() != null);
        assertNotNull(((ImageView) indicator(tabs(main).get(3)).findViewById(R.id.tab_icon)).getDrawable());
    }

    @Test
    public void aTapOnTheStartTabMovesOnAndBackReturnsToIt() throws Exception {
        Activity main = launchToMain();
        // Clicking the start tab's own view moves on to index 1, the first visible page.
        openTab(main, "start").getView().performClick();
        assertEquals(1, host(main).getCurrentTab());

        // Back from the first page returns to the start tab instead of finishing or opening the
        // exit question.
        main.onBackPressed();

        assertEquals("start", host(main).getCurrentTabTag());
    }

    @Test
    public void backOnTheStartTabAsksToExit() throws Exception {
        Activity main = launchToMain();
        // Back on the start tab does not finish the activity; it shows a DialogFragment tagged
        // "exit", looked up after the wait.
        main.onBackPressed();
        waitFor(() -> true);
        Dialog question = ((DialogFragment) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag("exit")).getDialog();

        // Answering no closes the question and leaves the activity running, so a second back must
        // be able to ask again.
        question.findViewById(R.id.exit_no_button).performClick();
        assertFalse(question.isShowing());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        waitFor(() -> true);
        ((DialogFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("exit"))
                .getDialog().findViewById(R.id.exit_yes_button).performClick();
        // Only the yes button finishes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void aPageShowsItsHeaderAndStyledTextInTheDeviceLanguage() throws Exception {
        Activity main = launchToMain();
        View page = openTab(main, "page_0").getView();

        // The page HTML carries its heading and paragraph in the device language, plus an inline
        // font-face for the bundled font and the heading colour.
        String html = html(page);
        assertTrue(html, html.contains("<h1>Welcome</h1><p>Welcome to our town!"));
        assertTrue(html, html.contains("src: url(\"GOTHIC.TTF\")"));
        assertTrue(html, html.contains("h1 {color: #1A4C80;"));
        ImageView header = (ImageView) page.findViewById(R.id.page_headerImage);
        // The header picture is set asynchronously, after the HTML.
        waitFor(() -> header.getDrawable() != null);
        // Ordinary pages hide the update button; only the about page shows it.
        assertEquals(View.GONE, page.findViewById(R.id.button_update).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPageWhoseHeaderPictureIsMissingCanBeLeft() throws Exception {
        // The header file is deleted from the app's data directory before launch, so the page
        // opens with no header picture.
        Files.delete(data.toPath().resolve("files/images/page2_header.png"));
        Activity main = launchToMain();
        Fragment page = openTab(main, "page_1");

        // Even with the picture missing, back leaves the page and the page fragment's view is
        // destroyed.
        main.onBackPressed();
        waitFor(() -> true);

        assertEquals("start", host(main).getCurrentTabTag());
        assertNull(page.getView());
    }

    @Test
    @Config(qualifiers = "fr")
    public void aPageFallsBackToGerman() throws Exception {
        // Under a French locale, which has no page text, the page falls back to German.
        Activity main = launchToMain();

        assertTrue(html(openTab(main, "page_0").getView()).contains("<h1>Willkommen</h1>"));
    }

    @Test
    public void theAboutPageShowsVersionLastUpdateAndTheUpdateButton() throws Exception {
        Activity main = launchToMain();
        View page = openTab(main, "page_3").getView();

        // The about page writes the version and the last-update time as labelled text.
        assertEquals("Version: 1.0+1", ((TextView) page.findViewById(R.id.page_version)).getText().toString());
        assertEquals("Letzte Aktualisierung: 01.12.2025 08:00",
                ((TextView) page.findViewById(R.id.page_timestamp)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.button_update).getVisibility());
    }

    @Test
    public void aContactLinkOpensTheDownloadedCardAndOtherLinksOpenOutside() throws Exception {
        Activity main = launchToMain();
        WebView web = (WebView) openTab(main, "page_2").getView().findViewById(R.id.page_document);

        // Calls the WebViewClient hook directly; a true return means the app handled the link
        // itself and the WebView does not load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "http://localhost:8085/contacts/rathaus.vcf"));
        // The card is fetched before the view intent starts, so the test waits for the intent to
        // appear.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent card = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, card.getAction());
        assertEquals("text/x-vcard", card.getType());
        // The intent points at a local file; reading it as UTF-8 and checking the vCard header
        // shows the downloaded content was stored.
        assertTrue(new String(Files.readAllBytes(new File(card.getData().getPath()).toPath()), "UTF-8")
                .startsWith("BEGIN:VCARD"));

        // Any other link is also handled by the app and is opened outside at once, with its URL
        // passed unchanged as the intent data.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://www.example.org/stadtgeschichte"));
        Intent outside = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://www.example.org/stadtgeschichte", outside.getDataString());
    }
}
