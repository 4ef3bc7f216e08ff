/*
 * Runs the update activity against the served test data and checks the database, the downloaded
 * pictures, the stored update date and which activity starts next. runUpdate launches the activity
 * and waits until it finishes, and dateBack moves the stored date back a day, so a second
 * runUpdate counts as a later day. Between runs, tests change the served layer files and pictures
 * under data to check what a later update fetches, keeps or replaces. The last two tests start
 * from the main activity and use the About page's button, which restarts the update with a force
 * flag.
 */
package de.sybemex.phoenixsee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.alrovik.benthaus.R;
import de.sybemex.phoenixsee.activities.MainActivity;
import de.sybemex.phoenixsee.activities.UpdateActivity;
import de.sybemex.phoenixsee.database.DatabaseOpenHelper;
import de.sybemex.phoenixsee.update.ImageManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The data update from the launcher and from the About page. */
public class UpdateTest extends AppTest {

    /**
     * Base address of the picture URLs in the served data; ImageManager.getImagePath maps a
     * category and such a URL to the local file.
     */
    private static final String IMAGES = "http://localhost:8085/images/";

    private static SQLiteDatabase db() {
        // Opens a new helper on each call, so every query sees what the last update wrote.
        return new DatabaseOpenHelper(context()).getReadableDatabase();
    }

    private static String query(String sql, String... args) {
        // stringForQuery returns the first column of the first row as a string.
        return DatabaseUtils.stringForQuery(db(), sql, args);
    }

    private static Set<String> projectIds() {
        // A TreeSet sorts the ids, so the comparisons do not depend on row order; "K'4" sorts
        // before "P1" because 'K' comes before 'P'.
        Set<String> ids = new TreeSet<>();
        try (Cursor c = db().rawQuery("SELECT project_id FROM project", null)) {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        }
        return ids;
    }

    private static Activity runUpdate() throws ClassNotFoundException {
        final Activity update = launch();
        // The update activity finishes itself once its work is done, so waiting on isFinishing
        // waits for the whole update.
        waitFor(update::isFinishing);
        return update;
    }

    /** Moves the stored update date to yesterday, so the next start is a later day's. */
    private static void dateBack(Activity update) {
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US);
        // commit writes at once, so the next launch reads the date 86,400,000 ms (24 * 3600 *
        // 1000L) before now. The L makes that product long.
        update.getPreferences(Context.MODE_PRIVATE).edit().putString(UpdateActivity.PREFERENCE_DATE,
                format.format(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L))).commit();
    }

    @Test
    public void firstStartLoadsEverythingAndOpensTheMainActivity() throws Exception {
        Activity update = runUpdate();

        // A first start announces the update with a toast and ends on the picture download step.
        assertTrue(ShadowToast.showedToast(context().getString(R.string.announce_update)));
        assertEquals(context().getString(R.string.update_images),
                ((TextView) update.findViewById(R.id.update_text)).getText().toString());
        // Four pages with two languages each give the eight page_content rows.
        assertEquals("4", query("SELECT count(*) FROM page"));
        assertEquals("8", query("SELECT count(*) FROM page_content"));
        assertEquals("[K'4, P1, P2, P3]", projectIds().toString());
        assertEquals("4", query("SELECT count(*) FROM image"));
        assertEquals("last_updated_at", query("SELECT attribute FROM config"));
        // P1 gets its coordinates from the geometry layer.
        assertEquals(52.0, Double.parseDouble(query("SELECT latitude FROM project WHERE project_id = 'P1'")), 1e-6);
        assertEquals(8.0, Double.parseDouble(query("SELECT longitude FROM project WHERE project_id = 'P1'")), 1e-6);
        assertTrue(new File(ImageManager.getImagePath("page", IMAGES + "page1_header.png")).isFile());
        assertTrue(new File(ImageManager.getImagePath("project", IMAGES + "P1_list.png")).isFile());
        // The stored date is what lets the same day skip the next update.
        assertNotNull(update.getPreferences(Context.MODE_PRIVATE).getString(UpdateActivity.PREFERENCE_DATE, null));
        assertEquals(MainActivity.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSameDayGoesStraightToTheMainActivity() throws Exception {
        runUpdate();
        ShadowToast.reset();

        Activity again = launch();

        // Checked straight after launch, without waiting: on the same day the activity finishes at
        // once and shows no toast.
        assertTrue(again.isFinishing());
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLaterDayBringsOnlyWhatChangedOnline() throws Exception {
        Activity first = runUpdate();
        String pageRowOfP1 = query("SELECT _id FROM project WHERE project_id = 'P1'");
        File header = new File(ImageManager.getImagePath("page", IMAGES + "page2_header.png"));
        byte[] newHeader = Files.readAllBytes(data.toPath().resolve("files/images/page1_header.png"));
        Files.write(data.toPath().resolve("files/images/page2_header.png"), newHeader);
        // Raising the edit time of the page layer row marks it as changed online. Its new value,
        // 1765000000000, is greater than 1764547200000.
        edit("0-page.tsv", "1764547200000\tredaktion\t1", "1765000000000\tredaktion\t1");
        edit("1-page_content.tsv", "\t2\tde\tGeschichte\t", "\t2\tde\tStadtgeschichte\t");
        // P3 is replaced in the project layer by P5, with its own details and geometry rows added
        // below.
        edit("2-project.tsv", "3\tP3\t", "9\tP5\t");
        edit("3-project_details.tsv", "Die Kunsthalle", "Die Kunsthalle\n5\tP5\tde\tNeu\t<p>Neu</p>\tNeu\tNeu");
        edit("7-geometry.tsv", "3\tP3\t", "5\tP5\t");
        // The date goes back only after the data edits, so the next run counts as a later day.
        dateBack(first);

        runUpdate();

        assertEquals("Stadtgeschichte", query("SELECT title FROM page_content WHERE page_id = '2' AND lang = 'de'"));
        // The English row was not edited and keeps its old title.
        assertEquals("History", query("SELECT title FROM page_content WHERE page_id = '2' AND lang = 'en'"));
        assertEquals("[K'4, P1, P2, P5]", projectIds().toString());
        // P3 is gone online, so its details are removed as well.
        assertEquals("0", query("SELECT count(*) FROM project_details WHERE project_id = 'P3'"));
        assertEquals("Neu", query("SELECT title_list FROM project_details WHERE project_id = 'P5'"));
        assertEquals(51.99, Double.parseDouble(query("SELECT latitude FROM project WHERE project_id = 'P5'")), 1e-6);
        // P1 keeps its row id, so an unchanged entry is kept, not deleted and inserted again.
        assertEquals(pageRowOfP1, query("SELECT _id FROM project WHERE project_id = 'P1'"));
        // The page 2 header picture changed on the server and is downloaded again.
        assertArrayEquals(newHeader, Files.readAllBytes(header.toPath()));
    }

    @Test
    public void aLaterDayWhoseQueryFailsKeepsTheStoredEntries() throws Exception {
        Activity first = runUpdate();
        // Without the project layer, the project query fails.
        Files.delete(data.toPath().resolve("layers/2-project.tsv"));
        dateBack(first);

        Activity update = runUpdate();

        // A failed query leaves the stored projects and their four details in place, and the main
        // activity still starts.
        assertEquals("[K'4, P1, P2, P3]", projectIds().toString());
        assertEquals("4", query("SELECT count(*) FROM project_details"));
        assertEquals(MainActivity.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pagesAndEntriesWithoutPictureUrlsAreLoadedAndShownWithoutPictures() throws Exception {
        edit("0-page.tsv", IMAGES + "page2_header.png", "");
        // One tab replaces both K'4 picture URLs and their separator, so both fields are empty.
        edit("2-project.tsv", IMAGES + "K4_list.png\t" + IMAGES + "K4_header.png", "\t");

        Activity main = launchToMain();

        Fragment poiList = poiList(main);
        ListView list = list(poiList);
        int position = titles(poiList).indexOf("Kunsthalle");
        // A row whose entry has no picture keeps its image view but hides it.
        assertEquals(View.INVISIBLE, list.getAdapter().getView(position, null, list).findViewById(R.id.listImage).getVisibility());
        // Opening the details and the first page tab must work without pictures.
        details(poiList, "Kunsthalle");
        openTab(main, "page_1");
    }

    @Test
    public void withoutAConnectionTheUpdateScreenStays() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection.
        shadowOf(manager).setActiveNetworkInfo(null);

        Activity update = launch();
        waitFor(() -> true);

        // Without a connection, the update screen neither finishes nor starts another activity.
        assertFalse(update.isFinishing());
        assertNull(shadowOf(update).getNextStartedActivity());
    }

    @Test
    public void theAboutPageForcesAFullUpdate() throws Exception {
        Activity main = launchToMain();
        edit("3-project_details.tsv", "Das historische Rathaus", "Das alte Rathaus");
        byte[] newPicture = Files.readAllBytes(data.toPath().resolve("files/images/P2_list.png"));
        Files.write(data.toPath().resolve("files/images/P1_list.png"), newPicture);
        // A later edit time marks the project layer as changed, and the P1 list picture now has
        // P2's bytes.
        edit("2-project.tsv", "1764547200000\tredaktion\t20240315", "1765000000000\tredaktion\t20240315");
        // The new config value is what the About page should show after the update.
        edit("6-config.tsv", "01.12.2025 08:00", "16.12.2025 09:30");
        ShadowToast.reset();

        openTab(main, "page_3").getView().findViewById(R.id.button_update).performClick();

        // The button closes the main activity and starts the update with the force flag set.
        assertTrue(main.isFinishing());
        Intent intent = shadowOf(main).peekNextStartedActivity();
        assertTrue(intent.getBooleanExtra(IntentNames.INTENT_FORCE_UPDATE, false));
        Activity update = follow(main);
        waitFor(update::isFinishing);
        // A forced update shows no announcement toast.
        assertFalse(ShadowToast.showedToast(context().getString(R.string.announce_update)));
        assertEquals("Das alte Rathaus", query("SELECT title_detail FROM project_details WHERE project_id = 'P1'"));
        // Still four pages, so reloading does not add duplicates.
        assertEquals("4", query("SELECT count(*) FROM page"));
        assertArrayEquals(newPicture, Files.readAllBytes(Paths.get(ImageManager.getImagePath("project", IMAGES + "P1_list.png"))));
        Activity again = follow(update);
        // Waits until the restarted main activity has built its page tabs before opening the About
        // tab.
        waitFor(() -> tabs(again).size() > 1);
        assertEquals("Letzte Aktualisierung: 16.12.2025 09:30",
                ((TextView) openTab(again, "page_3").getView().findViewById(R.id.page_timestamp)).getText().toString());
    }

    @Test
    public void theAboutPageWithoutAConnectionShowsAToast() throws Exception {
        Activity main = launchToMain();
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);

        openTab(main, "page_3").getView().findViewById(R.id.button_update).performClick();

        // Without a connection, the main activity stays open and only a toast reports it.
        assertFalse(main.isFinishing());
        assertEquals(context().getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
    }
}
