package de.sybemex.phoenixsee.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.alrovik.benthaus.R;
import de.sybemex.phoenixsee.views.FragmentTabHost;

/**
 * Hosts the {@link PoiListFragment} and the {@link PoiDetailsFragment}s as child fragments in
 * its center container. When the view is recreated, the fragment on top of the child back stack
 * is shown again; with an empty back stack the list fragment is added.
 *
 */
public class PoisParentFragment extends Fragment {

    public static final String TAG = "points_of_interest";

    public static final String FIRST_START_ARGUMENT_KEY = "first_start";

    /** child fragment for displaying list of POIs. **/
    private Fragment poiListFragment;

    /** decides if map has to be restored after recreating the fragment (map is shown/hidden depending on its visibility at that time)**/
    private boolean showMapOnStart = false;

    public PoisParentFragment() { }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A new list fragment instance is created on each attach; onCreateView takes a restored
        // one instead.
        poiListFragment = Fragment.instantiate(activity, PoiListFragment.class.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View result = inflater.inflate(R.layout.fragment_poi_parent, null);
        FragmentManager fragmentManager = getChildFragmentManager();

        //Decide if list or last fragment shown:
        if(fragmentManager.getBackStackEntryCount() > 0) {

            // After a recreation the list is the restored one, not the one made in onAttach.
            poiListFragment = fragmentManager.findFragmentByTag(PoiListFragment.TAG);

            //get name of last entry of backstack:
            String name = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();

            //show fragment on top of backstack:
            Fragment lastFragment = fragmentManager.findFragmentByTag(name);
            // The top back stack name is used as a fragment tag, which works because every
            // transaction here uses the same string for both. If no fragment carries that tag,
            // nothing is committed.
            if(lastFragment != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.fragment_poi_center, lastFragment, lastFragment.getTag());
                transaction.commit();
            }

        } else {
            //add listFragment:
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fragment_poi_center, poiListFragment, PoiListFragment.TAG);
            // The list is placed on the back stack under its TAG, so onBackToListClick can pop to
            // it. After the first creation the back stack is never empty.
            transaction.addToBackStack(PoiListFragment.TAG);
            transaction.commit();
        }

        // show map, if map was set to visible:
        if (showMapOnStart) {
            getActivity().findViewById(R.id.main_map).setVisibility(View.VISIBLE);
        }

        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map is an activity view shared across tabs. It is hidden when this view goes away,
        // and its state is remembered so onCreateView can show it again.
        View mapView = getActivity().findViewById(R.id.main_map);
        if (mapView.getVisibility() == View.VISIBLE) {
            mapView.setVisibility(View.INVISIBLE);
            showMapOnStart = true;
        } else {
            showMapOnStart = false;
        }
    }

    /**
     * Handles changes of fragments in case of BackPressed events.
     */
    public void handleNavigation() {

        //check if last fragment was reached from map:
        View mapView = getActivity().findViewById(R.id.main_map);
        boolean currentFragmentWasReachedFromMap = false;
        PoiDetailsFragment detailsFragment = (PoiDetailsFragment) getChildFragmentManager().findFragmentByTag(
                PoiDetailsFragment.TAG);

        // Back handling runs in this order: a visible map is closed first; details opened from the
        // map reopen the map; the visible list leads to the first tab and the exit dialog;
        // otherwise the back stack is popped.
        if(detailsFragment != null && detailsFragment.isVisible()) {
            currentFragmentWasReachedFromMap = detailsFragment.wasReachedFromMap();
            // The flag is cleared so that the next back press, with the map closed again, pops the
            // details instead of reopening the map.
            if (currentFragmentWasReachedFromMap) {
                detailsFragment.clearWasReachedFromMap();
            }
        }

        //decide back actions:
        if(mapView.getVisibility() == View.VISIBLE) {
            //Disable map
            mapView.setVisibility(View.INVISIBLE);

        } else if (currentFragmentWasReachedFromMap) {
                //Enable map
                mapView.setVisibility(View.VISIBLE);

        } else if(poiListFragment.isAdded()) {
            //back at listfragment:
            //Select first tab
            FragmentTabHost tabHost = (FragmentTabHost) getActivity().findViewById(android.R.id.tabhost);
            tabHost.setCurrentTab(0);

            //show exit dialog:
            ExitDialogFragment dialogFragment = new ExitDialogFragment();
            // On the activity's fragment manager: this fragment was just detached by the tab switch.
            dialogFragment.show(getFragmentManager(), "exit");
        } else {
            //On other fragments go to last instance:
            FragmentManager fragmentManager = getChildFragmentManager();
            fragmentManager.popBackStack();
        }

    }

}
