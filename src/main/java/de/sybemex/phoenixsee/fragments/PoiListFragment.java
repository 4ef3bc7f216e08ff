package de.sybemex.phoenixsee.fragments;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.alrovik.benthaus.R;
import de.sybemex.phoenixsee.adapters.ProjectListAdapter;
import de.sybemex.phoenixsee.database.CatalogLoader;
import de.sybemex.phoenixsee.database.DatabaseContract;
import de.sybemex.phoenixsee.models.pois.CatalogEntry;
import de.sybemex.phoenixsee.views.MapView;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The fragment displays a list of POIs by calls of {@link CatalogLoader}.
 * It also supports searching for keywords and ordering of projects by distance to the user or by date.
 *
 * In the latter mode, the user location is taken from the last known fix if it is recent enough,
 * otherwise location updates are requested until the first new fix arrives or the fragment is destroyed.
 *
 * The list is displayed by setting an adapter ({@link #listAdapter}) to the list view of the layout.
 *
 */
public class PoiListFragment extends Fragment implements CatalogLoader.CatalogEventListener, MapView.MapViewListener {

    /**
     * Serves as both the fragment tag and the back stack name in PoisParentFragment, so
     * onBackToListClick can pop back to this entry by name.
     */
    public static final String TAG = "list";

    /** Stores all entries of the list in an unfiltered form. Only adding, not removing entries. **/
    private final List<CatalogEntry> entries = new ArrayList<>();

    /** Responsible for displayed entries of the list. Is shared with {@link MapView}. **/
    private ProjectListAdapter listAdapter;

    /** Selects the sort order of the list (by date or by distance). **/
    private Spinner spinner;

    /** Provides the sort options of the spinner. **/
    private ArrayAdapter<String> spinnerAdapter;

    /** Responsible for listening to changes of the spinner. **/
    private final SortByListener spinnerListener = new SortByListener();

    /** Provides the last known user location and location updates from GPS and network. **/
    private LocationManager locationManager;

    /** Responsible for determining if the device has network connectivity. **/
    private ConnectivityManager connectivityManager;

    /** Observes the current user location. Responds to {@link #locationManager} and updates sorting of
     * {@link #listAdapter}.
     **/
    private final LocationListener locationListener = new UserLocationListener();

    /** Responsible for displaying entries. **/
    private ListView listView;

    /** Responsible for a switch to the map view mode, displaying all POIs in one map. **/
    private Button mapButton;

    /** Responsible for listening to user search inputs. **/
    private EditText searchField;

    public PoiListFragment() {}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The adapter is created in onAttach, before any view exists, because the CatalogLoader
        // started below can deliver entries before onCreateView runs.
        listAdapter = new ProjectListAdapter(entries, activity);
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        //Create adapter to set values in spinner:
        List<String> sortOrders = new LinkedList<String>();
        //add element by language dependant key:
        sortOrders.add(getResources().getString(R.string.orderBy_alphabetic));
        sortOrders.add(getResources().getString(R.string.orderBy_distance));
        spinnerAdapter =
                new ArrayAdapter<String>(activity, R.layout.spinner_item, sortOrders);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        // Add this fragment to the map:
        MapView mapView = (MapView) activity.findViewById(R.id.main_map);
        // The activity layout must already contain main_map when this fragment attaches; the
        // lookup happens here, not in onCreateView.
        mapView.addMapViewListener(this);

        //create CatalogLoader and load data in background:
        DatabaseContract.Language language = DatabaseContract.Language.de;
        // The catalog language is fixed to German, whatever the device locale.
        CatalogLoader catalogLoader = new CatalogLoader(this, activity.getExternalFilesDir(null), language, activity);
        catalogLoader.execute();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.fragment_poi_list, null);

        //Add data to list:
        listView = (ListView) result.findViewById(R.id.pl_listView);
        listView.setAdapter(listAdapter);

        //set ClickListener to Entries in list:
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {

                //request instance of ChildFragmentManager:
                FragmentManager fm = getParentFragment().getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                //create detail fragment:
                CatalogEntry selectedProject = (CatalogEntry) listAdapter.getItem(position);
                PoiDetailsFragment fragment = new PoiDetailsFragment();
                // The first argument is false here and true in onPoiSelected, which is the path
                // taken from the map.
                fragment.setProject(false, selectedProject, listAdapter.getDisplayedProjects());

                //replace view and add to backstack:
                ft.replace(R.id.fragment_poi_center, fragment, PoiDetailsFragment.TAG);
                // The tag and the back stack name are both "details". PoisParentFragment relies on
                // that when it looks up the top of the back stack by tag and finds the details
                // fragment in handleNavigation.
                ft.addToBackStack(PoiDetailsFragment.TAG);

                //commit
                ft.commit();
            }
        });

        //Manage search ui elements:
        searchField = (EditText) result.findViewById(R.id.pl_search_keywords);

        //set TextWatcher to searchField:
        searchField.addTextChangedListener(new Searcher());

        //Hide keyboard on search action:
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Filtering already runs on every text change in Searcher, so the search
                    // action only has to dismiss the keyboard. Returning true consumes the action.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(result.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }});


        //Create spinner and set Adapter:
        spinner = (Spinner) result.findViewById(R.id.pl_spinner_sort);
        spinner.setAdapter(spinnerAdapter);

        //set onItemSelected event:
        spinner.setOnItemSelectedListener(spinnerListener);

        //add ClickListener to map button:
        mapButton = (Button) result.findViewById(R.id.pl_button_map);
        // The map page may have reported loaded before this view was made.
        mapButton.setEnabled(((MapView) getActivity().findViewById(R.id.main_map)).isLoaded());
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMap();
            }
        });

        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A location request still waiting for its first fix ends with the fragment.
        locationManager.removeUpdates(locationListener);
    }

    private void showMap() {
        // When offline, isConnected shows a toast and the map stays hidden.
        if (isConnected()) {
            MapView mapView = (MapView) getActivity().findViewById(R.id.main_map);
            mapView.setVisibility(View.VISIBLE);

            //set data to mapview:
            mapView.setProjects(null, listAdapter.getDisplayedProjects());
        }
    }

    /**
     * Test the device for network connectivity.
     *
     * @return true if network is connected
     */
    private boolean isConnected() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            Toast.makeText(getActivity(), getResources().getString(R.string.no_connection), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    @Override
    public void onEntryLoaded(CatalogEntry entry) {
        // Every entry goes into the unfiltered master list as well as the adapter, so it stays
        // available after later filtering.
        entries.add(entry);
        listAdapter.addProject(entry);
    }

    @Override
    public void onCatalogLoaded(List<CatalogEntry> result) {
        // Once loading completes, the list is ordered by date, newest first, which matches the
        // spinner's first option; a distance order that the spinner shows is kept.
        if (spinner == null || spinner.getSelectedItemPosition() == 0) {
            listAdapter.sortByDate();
        }
    }

    @Override
    public void onMapLoaded() {
        // The map button is enabled once the MapView reports that its map has loaded.
        mapButton.setEnabled(true);
    }

    @Override
    public void onPoiSelected(CatalogEntry poi) {
        //request instance of ChildFragmentManager:
        FragmentManager fm = getParentFragment().getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        //create detail fragment:
        PoiDetailsFragment fragment = new PoiDetailsFragment();
        fragment.setProject(true, poi, listAdapter.getDisplayedProjects());

        //replace view and add to backstack:
        ft.replace(R.id.fragment_poi_center, fragment, PoiDetailsFragment.TAG);
        ft.addToBackStack(PoiDetailsFragment.TAG);

        //commit
        ft.commit();

        //hide mapView:
        MapView mapView = (MapView) getActivity().findViewById(R.id.main_map);
        // The map overlays the fragment container, so it is hidden to reveal the details fragment
        // that was just committed.
        mapView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackToListClick() {
        // Flag 0 pops every entry above the "list" entry but keeps that entry, which leaves the
        // list fragment showing.
        getParentFragment().getChildFragmentManager().popBackStack(PoiListFragment.TAG, 0);

        //hide mapView:
        MapView mapView = (MapView) getActivity().findViewById(R.id.main_map);
        mapView.setVisibility(View.INVISIBLE);
    }

    /**
     * Responds to changes in the user location perceived by the {@link #locationManager}.
     * The {@link #listView} is updated by calling the {@link #listAdapter} to display entries
     * ordered by distance to the current location.
     */
    private final class UserLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            //set current location in  listAdapter:
            listAdapter.setCurrentLocation(location.getLatitude(), location.getLongitude());
            // Only the first fix is used: the listener removes itself from every provider it was
            // registered with. After that the order does not follow further movement.
            locationManager.removeUpdates(this);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };


    /**
     * Responds to changes of the list sort order perceived by the {@link #spinner}.
     */
    private final class SortByListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String selectedText = (String) parent.getItemAtPosition(position);

            // The selection is matched by its displayed text, so this check and the spinner labels
            // must come from the same string resource.
            if (selectedText.equals(getResources().getString(R.string.orderBy_distance))) {

                //get last known location:
                Location currentBestLocation;
                Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                if (gpsLocation != null && networkLocation != null) {

                    // If both fixes have the same time, the GPS fix wins.
                    if (gpsLocation.getTime() >= networkLocation.getTime()) {
                    //gps location is more preferred
                    currentBestLocation = gpsLocation;
                    } else {
                        currentBestLocation = networkLocation;
                    }

                } else if (gpsLocation != null) {
                    currentBestLocation = gpsLocation;

                } else if (networkLocation != null) {
                    currentBestLocation = networkLocation;

                } else {
                    // A new Location carries no fix time, so the age check below always falls
                    // through to requesting updates.
                    currentBestLocation = new Location(""); //Will be evaluate by if-statement below
                }

                //If last Location/GPS fix is not older than 10 minutes, use it to set list order:
                long rightNow = new Date().getTime();
                long timeOfLastFix = currentBestLocation.getTime();
                // The age is truncated to whole seconds and must be under 600 s. For example, a
                // fix 9 minutes (540 s) old is used, while one 12 minutes old triggers new
                // updates. 599,999 ms truncates to 599 s and still counts as recent.
                if (TimeUnit.SECONDS.convert(rightNow - timeOfLastFix, TimeUnit.MILLISECONDS) < 10 * 60) {
                    locationListener.onLocationChanged(currentBestLocation);
                } else {

                    //request location updates for GPS or network devices:
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        // The update intervals are 2 ms and 2 m. Both providers share one
                        // listener, so whichever delivers the first fix wins and ends all updates.
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER, 2, 2, locationListener);
                    } else {
                        Toast.makeText(getActivity(), R.string.request_gps, Toast.LENGTH_LONG).show();
                    }
                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER, 2, 2, locationListener);
                    }
                }

            } else {
                // order by date:
                locationManager.removeUpdates(locationListener);
                // Any pending location request is cancelled first, so a late fix cannot re-sort
                // the list by distance after the date order was chosen.
                listAdapter.sortByDate();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    };

    /**
     * Responds to changes in the {@link #searchField} and updates the displayed entries of the
     * {@link #listAdapter}.
     */
    private final class Searcher implements TextWatcher {
        public Searcher() {}

        /**
         * Filters listAdapter for all words found in editable
         *
         * @param editable the current search text
         */
        @Override
        public void afterTextChanged(Editable editable) {
            // The adapter is filtered on every change, including deletions down to an empty field.
            // The master list in entries is never modified.
            listAdapter.filterByKeywords(editable.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }
    }

}
