/*
 * Drives the point-of-interest list fragment of the launched main activity and checks its rows,
 * its search field and its sort spinner. Helpers read single fields from freshly built rows, pick
 * a sort option, and make GPS fixes of a chosen age at one spot. The location tests set up the
 * shadowed LocationManager before sortBy, because choosing the distance option reads the last
 * known fix and the provider state at that moment. Ages of 9 and 12 minutes stand for a fix the
 * list uses at once and one it ignores.
 */
package de.sybemex.phoenixsee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.alrovik.benthaus.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The list of points of interest, its search and its sort by distance. */
public class PoiListTest extends AppTest {

    /**
     * The date order shown after launch and after sort option 0. Tests compare it with
     * List.toString, so the brackets and ", " separators must stay.
     */
    private static final String BY_DATE = "[Hafenpromenade, Rathaus, Dom St. Peter, Kunsthalle]";

    private static TextView row(Fragment poiList, int position, int id) {
        ListView list = list(poiList);
        // Passing null as convertView makes the adapter build a new row for this position rather
        // than reuse one, so each call reads the current data.
        return (TextView) list.getAdapter().getView(position, null, list).findViewById(id);
    }

    private static void sortBy(Fragment poiList, int option) {
        Spinner spinner = (Spinner) poiList.getView().findViewById(R.id.pl_spinner_sort);
        // Calls the listener directly, with option as both position and id. The sort then runs at
        // once, without waiting for the spinner to dispatch a selection.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, option, option);
    }

    private static LocationManager locationManager() {
        return (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A fix at the Dom St. Peter, the given minutes old. */
    private static Location fix(String provider, int minutes) {
        Location location = new Location(provider);
        location.setLatitude(51.99);
        location.setLongitude(7.97);
        // The L keeps minutes * 60000 in long arithmetic; 12 minutes gives 720000 ms before now.
        location.setTime(System.currentTimeMillis() - minutes * 60000L);
        return location;
    }

    @Test
    public void theListShowsTheEntriesNewestFirst() throws Exception {
        Fragment poiList = poiList(launchToMain());

        assertEquals(BY_DATE, titles(poiList).toString());
        // In date order the subtitle field holds the subtitle, and the distance field holds a
        // month and year instead of a distance.
        assertEquals("Am Kai", row(poiList, 0, R.id.projectSub).getText().toString());
        assertEquals("Juni 2025", row(poiList, 0, R.id.projectDistance).getText().toString());
        ListView list = list(poiList);
        View first = list.getAdapter().getView(0, null, list);
        // The first entry has a picture, so its list image is visible.
        assertEquals(View.VISIBLE, first.findViewById(R.id.listImage).getVisibility());
    }

    @Test
    public void typingFiltersByKeywordTitleOrSubtitleIgnoringCase() throws Exception {
        Fragment poiList = poiList(launchToMain());
        EditText search = (EditText) poiList.getView().findViewById(R.id.pl_search_keywords);

        // Upper case still matches, so the match ignores case; "kai" finds Hafenpromenade only
        // through its subtitle "Am Kai".
        search.setText("ARCHITEKTUR");
        assertEquals("[Rathaus, Dom St. Peter]", titles(poiList).toString());
        search.setText("kunsthalle");
        assertEquals("[Kunsthalle]", titles(poiList).toString());
        search.setText("kai");
        assertEquals("[Hafenpromenade]", titles(poiList).toString());

        InputMethodManager keyboard = (InputMethodManager) context().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first, so the assertion proves that the search action hides it.
        keyboard.showSoftInput(search, 0);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void aRecentFixSortsNearestFirstWithKilometresAndTheFirstOptionSortsByDate() throws Exception {
        Fragment poiList = poiList(launchToMain());
        // A 9-minute-old fix at the Dom counts as recent, so the distance sort applies at once.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 9));

        sortBy(poiList, 1);

        assertEquals("[Dom St. Peter, Rathaus, Kunsthalle, Hafenpromenade]", titles(poiList).toString());
        // The fix lies at the first entry, so its distance rounds to 0 km.
        assertEquals("0 km", row(poiList, 0, R.id.projectDistance).getText().toString());
        // Only the unit is checked, since the number depends on how the distance is computed.
        assertTrue(row(poiList, 1, R.id.projectDistance).getText().toString().endsWith(" km"));

        sortBy(poiList, 0);
        assertEquals(BY_DATE, titles(poiList).toString());
        assertEquals("Juni 2025", row(poiList, 0, R.id.projectDistance).getText().toString());
    }

    @Test
    public void anOldFixWaitsForTheFirstNewFix() throws Exception {
        Fragment poiList = poiList(launchToMain());
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 12));
        // The provider is enabled, so the stale fix leads to a location request instead of the GPS
        // toast.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        sortBy(poiList, 1);
        // The 12-minute-old fix is ignored, so the list keeps the date order until a fix arrives.
        assertEquals(BY_DATE, titles(poiList).toString());

        // simulateLocation hands a fresh fix to the registered listener, which then re-sorts the
        // list.
        shadowOf(locationManager()).simulateLocation(fix(LocationManager.GPS_PROVIDER, 0));
        waitFor(() -> true);
        assertEquals("[Dom St. Peter, Rathaus, Kunsthalle, Hafenpromenade]", titles(poiList).toString());
    }

    @Test
    public void leavingTheAppBeforeAFixEndsTheLocationRequest() throws Exception {
        Fragment poiList = poiList(launchToMain());
        // GPS is on but there is no last fix, so choosing the distance sort must register a
        // listener.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        sortBy(poiList, 1);
        assertFalse(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());

        // Tearing the activity down must remove that listener, otherwise it would outlive the
        // screen.
        controller.pause().stop().destroy();

        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withoutGpsTheDistanceOptionAsksForIt() throws Exception {
        Fragment poiList = poiList(launchToMain());
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        sortBy(poiList, 1);

        // With GPS off, the distance option shows the request_gps toast and leaves the date order
        // in place.
        assertEquals(context().getString(R.string.request_gps), ShadowToast.getTextOfLatestToast());
        assertEquals(BY_DATE, titles(poiList).toString());
    }
}
