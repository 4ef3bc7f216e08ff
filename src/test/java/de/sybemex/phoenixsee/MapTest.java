/*
 * Tests for the map WebView laid over the points-of-interest tab. They check when the list's map
 * button is enabled, which CallMap JavaScript call is loaded for the listed entries, and how an
 * entry picked on the map opens its details. They also check how back steps through map, details
 * and list. open() sets the shared fields main and poiList, and tests re-read poiList after
 * switching tabs. The map page is driven through its registered JavaScript interface object.
 */
package de.sybemex.phoenixsee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TabHost;

import de.alrovik.benthaus.R;
import de.sybemex.phoenixsee.fragments.PoiDetailsFragment;

import org.junit.Test;

/** The map over the points-of-interest tab. */
public class MapTest extends AppTest {

    private Activity main;
    /**
     * Holds the list fragment of the current activity. Tests look it up again after a tab switch,
     * since the earlier instance may no longer be the one shown.
     */
    private Fragment poiList;

    private View map() {
        return main.findViewById(R.id.main_map);
    }

    private WebView web() {
        return (WebView) main.findViewById(R.id.pm_map);
    }

    /**
     * Fetches the object registered on the map WebView under
     * MapJavaScriptInterface.JAVASCRIPT_OBJECT_NAME; calling its methods acts as the map page's
     * script would.
     */
    private MapJavaScriptInterface page() {
        return (MapJavaScriptInterface) shadowOf(web()).getJavascriptInterface(MapJavaScriptInterface.JAVASCRIPT_OBJECT_NAME);
    }

    /**
     * The details fragment is added to the list's parent fragment's child manager under the tag
     * "details", so it is looked up there.
     */
    private FragmentManager children() {
        return poiList.getParentFragment().getChildFragmentManager();
    }

    /** Starts the app; the map page reports loaded, as it does before the tab is first opened. */
    private void open() throws ClassNotFoundException {
        main = launchToMain();
        // The map source URL is already loaded at launch, before the points-of-interest tab has
        // ever been opened.
        assertEquals(main.getString(R.string.map_source), shadowOf(web()).getLastLoadedUrl());
        // Reporting the map as loaded comes before the list is looked up, so the map button's
        // state reflects a loaded map.
        page().onMapLoaded();
        waitFor(() -> true);
        poiList = poiList(main);
    }

    private static void assertAsksToExitOnTheStartTab(Activity activity) {
        assertEquals("start", ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        assertTrue(((DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("exit"))
                .getDialog().isShowing());
    }

    private View mapButton() {
        return poiList.getView().findViewById(R.id.pl_button_map);
    }

    @Test
    public void theListOpensTheLoadedMapWithAllShownEntries() throws Exception {
        open();
        assertTrue(mapButton().isEnabled());
        // Leaving the tab and coming back through the details must not disable the map button
        // again.
        openTab(main, "page_0");
        poiList = poiList(main);
        details(poiList, "Rathaus").getView().findViewById(R.id.pd_button_back).performClick();
        waitFor(() -> poiList.isVisible());
        assertTrue(mapButton().isEnabled());

        mapButton().performClick();

        assertEquals(View.VISIBLE, map().getVisibility());
        String call = shadowOf(web()).getLastLoadedUrl();
        // The call passes one quoted string that starts with project_id= and names every shown
        // entry.
        assertTrue(call, call.startsWith("javascript:CallMap(\"project_id="));
        // K'4 contains an apostrophe, so this checks that such an id still reaches the call.
        for (String id : new String[] { "P1", "P2", "P3", "K'4" }) {
            assertTrue(call, call.contains(id));
        }
        // Opened from the list, the call names no active entry; only the details view adds one.
        assertFalse(call, call.contains("active_project_id"));
    }

    @Test
    public void aSearchThatFindsNothingOpensTheMapWithNoEntries() throws Exception {
        open();
        ((EditText) poiList.getView().findViewById(R.id.pl_search_keywords)).setText("nichts");

        mapButton().performClick();

        // A search with no hits produces CallMap with an empty string rather than omitting the
        // call.
        assertEquals("javascript:CallMap(\"\")", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void anEntryPickedOnTheMapOpensItsDetailsAndBackStepsThroughMapDetailsAndList() throws Exception {
        open();
        mapButton().performClick();

        // selectPoi is the path by which the map page reports a tapped entry back to the app.
        page().selectPoi("P3");
        waitFor(() -> children().findFragmentByTag("details") != null && children().findFragmentByTag("details").isVisible());
        assertEquals("P3", ((PoiDetailsFragment) children().findFragmentByTag("details")).getProject().getId());
        // While details show, the map is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, map().getVisibility());

        // The back order is: details back to the map, map back to the details, and details back to
        // the list.
        main.onBackPressed();
        assertEquals(View.VISIBLE, map().getVisibility());
        main.onBackPressed();
        assertEquals(View.INVISIBLE, map().getVisibility());
        main.onBackPressed();
        waitFor(() -> poiList.isVisible());

        // Back on the list then jumps to the start tab and asks to exit, just like back on the
        // start tab.
        main.onBackPressed();
        waitFor(() -> true);
        assertAsksToExitOnTheStartTab(main);
    }

    @Test
    public void afterATurnOfTheDeviceBackOnTheListStillAsksToExit() throws Exception {
        open();
        // Recreating the activity simulates a turn of the device; the tabs are rebuilt
        // asynchronously, so the test waits until more than the start tab exists.
        Activity turned = controller.recreate().get();
        waitFor(() -> tabs(turned).size() > 1);
        poiList(turned);

        turned.onBackPressed();
        waitFor(() -> true);

        assertAsksToExitOnTheStartTab(turned);
    }

    @Test
    public void theDetailsOpenTheMapWithTheirEntryActiveAndTheMapBackButtonReturnsToTheList() throws Exception {
        open();
        View details = details(poiList, "Rathaus").getView();

        details.findViewById(R.id.pd_map_navigator).performClick();
        assertEquals(View.VISIBLE, map().getVisibility());
        // From the details, the active entry id is appended as the last parameter inside the
        // quoted argument.
        assertTrue(shadowOf(web()).getLastLoadedUrl().endsWith("&active_project_id=P1\")"));

        // The map's own back button goes straight to the list and leaves the map hidden.
        main.findViewById(R.id.pm_button_back).performClick();
        waitFor(() -> poiList.isVisible());
        assertEquals(View.INVISIBLE, map().getVisibility());
    }
}
