/*
 * Shows the start screen, and a tap anywhere on its root view moves the tab host one tab forward.
 * onAttach builds the click listener before onCreateView hands it to the inflated view, so the
 * listener exists when the view is made.
 */
package de.sybemex.phoenixsee.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.alrovik.benthaus.R;
import de.sybemex.phoenixsee.views.FragmentTabHost;

public class StartFragment extends Fragment {

    public static final String TAG = "start";

    private View.OnClickListener listener;

    public StartFragment() {}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        //get tabhost
        final FragmentTabHost host = (FragmentTabHost) activity.findViewById(android.R.id.tabhost);

        // The tab host is looked up once, at attach; if the activity has none, taps do nothing.
        listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Select POI tab:
                if (host != null) {

                    // Advances from the current tab by one, so tab 0 selects tab 1.
                    host.setCurrentTab(host.getCurrentTab()+1);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_start, null);
        result.setOnClickListener(listener);
        return result;
    }

}
