/*
 * Hosts the app's tabs: a hidden start tab is added at once, and the page tabs follow when the
 * pages have loaded in the background. Pages are sorted, and each gets a tab while there are short
 * titles left; the POI list tab is placed before the page at the configured position. Back shows
 * an exit dialog on the start tab, lets the POI fragment handle it on the POI tab, and otherwise
 * returns to the start tab.
 */
package de.sybemex.phoenixsee.activities;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.alrovik.benthaus.R;
import de.sybemex.phoenixsee.database.PageLoader;
import de.sybemex.phoenixsee.fragments.ExitDialogFragment;
import de.sybemex.phoenixsee.fragments.PageFragment;
import de.sybemex.phoenixsee.fragments.PoisParentFragment;
import de.sybemex.phoenixsee.fragments.StartFragment;
import de.sybemex.phoenixsee.models.Page;
import de.sybemex.phoenixsee.update.ImageManager;
import de.sybemex.phoenixsee.update.LoadImageTask;
import de.sybemex.phoenixsee.views.FragmentTabHost;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

public final class MainActivity extends FragmentActivity implements PageLoader.PageLoaderListener {

    private FragmentTabHost tabHost;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout comes first: the fragments that super.onCreate restores after a recreation
        // look up the map when they attach.
        setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);

        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // The tab host must be set up before any tab is added, and the start tab becomes tab 0.
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        addStartTab();

        // load the pages
        ImageManager.setRoot(getExternalFilesDir(null));
        // The loader answers through onPagesLoaded, which adds the remaining tabs.
        PageLoader loader = new PageLoader(this, this);
        loader.execute();
    }

    @Override
	public void onBackPressed() {
        if (tabHost.getCurrentTabTag().equals(StartFragment.TAG)) {
            ExitDialogFragment exitDialog = new ExitDialogFragment();
            exitDialog.show(getSupportFragmentManager(), "exit");
        } else if (tabHost.getCurrentTabTag().equals(PoisParentFragment.TAG)) {
            // The fragment can be missing, and then back does nothing.
            PoisParentFragment poiFragment = (PoisParentFragment) getSupportFragmentManager()
                    .findFragmentByTag(PoisParentFragment.TAG);
            if (poiFragment != null) {
                poiFragment.handleNavigation();
            }
        } else {
            // Tab 0 is the start tab, whose indicator is hidden, so this is one way back to it.
            tabHost.setCurrentTab(0);
        }
    }

    @Override
    public void onPagesLoaded(List<Page> pages) {
        // sort the pages
        Collections.sort(pages);

        int listTabIndex = this.getResources().getInteger(R.integer.poi_list_tab_icon_position);
        String[] pageShortTitles = getResources().getStringArray(R.array.page_short_titles);

        // add a tab for each page
        for (int i = 0; i < pages.size() && i < pageShortTitles.length; i++) {
            if (i == listTabIndex) {
                addProjectTab();
            }
            addPageTab(pages.get(i), pageShortTitles[i]);
        }
    }

    private void addStartTab() {
        View startTabIndicator = getLayoutInflater().inflate(R.layout.tab_indicator, null);
        TextView startTabText = (TextView) startTabIndicator.findViewById(R.id.tab_text);
        startTabText.setText("");
        // The indicator is hidden, so the start tab cannot be tapped and is reached only through
        // setCurrentTab.
        startTabIndicator.setVisibility(View.GONE);
        tabHost.addTab(tabHost.newTabSpec(StartFragment.TAG).setIndicator(startTabIndicator),
                StartFragment.class, null);
    }

    private void addProjectTab() {
        View view = getLayoutInflater().inflate(R.layout.tab_indicator, null);
        TextView textView = (TextView) view.findViewById(R.id.tab_text);
        textView.setText(getResources().getString(R.string.poi_list_tab_text));
        ImageView imageView = (ImageView) view.findViewById(R.id.tab_icon);
        // If the icon asset cannot be opened or read, the tab keeps its text and gets no icon.
        try {
            InputStream inputStream = getAssets().open("icons/" +
                    getResources().getString(R.string.poi_list_tab_icon));
            imageView.setImageBitmap(BitmapFactory.decodeStream(inputStream));
            inputStream.close();
        } catch (IOException ex) {
            // nothing to do
        }
        view.setBackgroundResource(R.drawable.tab_indicator);

        tabHost.addTab(tabHost.newTabSpec(PoisParentFragment.TAG).setIndicator(view),
                PoisParentFragment.class, null);
    }

    private void addPageTab(Page page, String title) {
        // create a bundle for the fragment arguments
        Bundle bundle = new Bundle();
        bundle.putParcelable(PageFragment.PAGE_ARGUMENT_KEY, page);

        // create the tab and its indicator
        View view = getLayoutInflater().inflate(R.layout.tab_indicator, null);
        TextView textView = (TextView) view.findViewById(R.id.tab_text);
        textView.setText(title);
        // The page's icon loads into the indicator in the background, after the tab is already
        // shown.
        LoadImageTask.newInstance(page, view).execute((Void) null);
        view.setBackgroundResource(R.drawable.tab_indicator);

        tabHost.addTab(tabHost.newTabSpec("page_" + page.getIndex()).setIndicator(view),
                PageFragment.class, bundle);
    }
}
