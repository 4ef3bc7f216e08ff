/*
 * Shows the images of one gallery, looked up by the id in the launching intent and loaded in the
 * background. When the loader returns exactly one gallery with at least one image, a single image
 * replaces the switcher's content with one zoomable view. Several images use both switcher
 * children: a thumbnail grid as child 0 and a fullscreen pager as child 1. Tapping a thumbnail
 * moves the pager to that image and shows child 1. Tapping a fullscreen image or pressing back
 * returns to the grid.
 */
package de.sybemex.phoenixsee.activities;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ViewSwitcher;

import de.alrovik.benthaus.R;
import de.sybemex.phoenixsee.IntentNames;
import de.sybemex.phoenixsee.database.GalleryLoader;
import de.sybemex.phoenixsee.fragments.GalleryImageFragment;
import de.sybemex.phoenixsee.models.Gallery;
import de.sybemex.phoenixsee.update.LoadImageTask;
import de.sybemex.phoenixsee.views.TouchImageView;

import java.util.LinkedList;
import java.util.List;

public final class GalleryActivity extends FragmentActivity implements GalleryLoader.GalleryLoaderListener {

    public static final int MAX_NUMBER_OF_IMAGES = 15;
    /**
     * Upper bound on grid columns, because numberOfColumnsAndRows can return more for large
     * galleries on wide screens.
     */
    public static final int MAX_NUMBER_OF_COLUMNS = 5;

    private ViewSwitcher switcher;
    private GridView galleryGrid;
    private ViewPager pager;

    private String galleryId;
    private Gallery gallery;
    /**
     * Set in initGalleryList before the grid adapter is attached; GridAdapter.getView reads it to
     * choose the argument it passes to LoadImageTask.
     */
    private int columns;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        switcher = (ViewSwitcher) findViewById(R.id.gallery_switcher);
        galleryGrid = (GridView) findViewById(R.id.gallery_grid);
        pager = (ViewPager) findViewById(R.id.gallery_fullscreen);

        galleryId = getIntent().getStringExtra(IntentNames.INTENT_GALLERY_ID);

        // The loader reports back through onGalleriesLoaded, and until then the layout shows its
        // views as inflated.
        GalleryLoader loader = new GalleryLoader(this, getExternalFilesDir(null), this);
        loader.execute(galleryId);
    }

    @Override
    public void onGalleriesLoaded(List<Gallery> galleries) {
        // Any other result, such as no match, several galleries or an empty image list, leaves the
        // screen unchanged and gallery stays null.
        if (galleries.size() != 1 || galleries.get(0).getImages().size() <= 0) {
            return;
        }
        gallery = galleries.get(0);

        int size = gallery.getImages().size();
        // The grid must be set up alongside the pager, since a grid tap switches to child 1 and
        // moves the pager.
        if (size > 1) {
            initGalleryList();
            initGalleryDetails();
        } else {
            // With only one image the grid and pager are removed and one zoomable view becomes
            // child 0, so back finishes the activity directly.
            switcher.removeAllViews();
            switcher.setBackgroundColor(getResources().getColor(android.R.color.black));

            TouchImageView imageView = new TouchImageView(this);
            imageView.setMaxZoom(4f);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            switcher.addView(imageView);

            Gallery.Image image = gallery.getImages().get(0);
            LoadImageTask.newInstance(image, imageView).execute();
        }
    }

    /**
     * Grows a grid from 1x1 until it holds n cells, keeping its shape close to the screen's
     * width-to-height ratio; n of 1 or less returns 1x1. For 1080x1920 (ratio 0.5625) and 5
     * images: 1x1 gives 1 > 0.5625, so rows become 2; 1x2 gives 0.5, so columns become 2; 2x2
     * gives 1, so rows become 3; 2x3 holds 6 and the result is 2 columns, 3 rows.
     */
    private static Point numberOfColumnsAndRows(int width, int height, int n) {
        float ratio = width / (float) height;
        int x = 1;
        int y = 1;
        while (x * y < n) {
            // A grid already wider than the screen gets another row, otherwise another column.
            if (x / (float) y > ratio) {
                ++y;
            } else {
                ++x;
            }
        }
        return new Point(x, y);
    }

    private void initGalleryList() {
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        int size = gallery.getImages().size();
        Point result = numberOfColumnsAndRows(width, height, size);
        // Only the column count is used; the grid works out the rows itself.
        columns = (result.x <= MAX_NUMBER_OF_COLUMNS) ? result.x : MAX_NUMBER_OF_COLUMNS;

        galleryGrid.setNumColumns(columns);
        galleryGrid.setVisibility(View.VISIBLE);
        galleryGrid.setAdapter(new GridAdapter(gallery));
        galleryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid position is the pager index, because both adapters list the gallery's
                // images in the same order.
                pager.setCurrentItem(position);
                switcher.setDisplayedChild(1);
            }
        });
    }

    private void initGalleryDetails() {
        GalleryAdapter adapter = new GalleryAdapter(
                this, getSupportFragmentManager(), gallery, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switcher.setDisplayedChild(0);
            }
        });
        pager.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // Child 1 is the fullscreen pager, so back there returns to the grid instead of leaving
        // the activity.
        if (switcher.getDisplayedChild() == 1) {
            switcher.setDisplayedChild(0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Feeds the gallery's images to the grid, with a freshly inflated thumbnail for each position;
     * its images load in the background.
     */
    private final class GridAdapter implements ListAdapter {

        private final Gallery gallery;
        private final List<DataSetObserver> observers;

        private GridAdapter(Gallery gallery) {
            this.gallery = gallery;
            observers = new LinkedList<DataSetObserver>();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            observers.add(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            observers.remove(observer);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getCount() {
            return gallery.getImages().size();
        }

        @Override
        public Object getItem(int position) {
            return gallery.getImages().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, and they stay stable because the image list is not changed
            // after loading.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            ImageView result = (ImageView) inflater.inflate(R.layout.gallery_image_preview, null);

            Gallery.Image image = gallery.getImages().get(position);
            // A grid of two or fewer columns passes 2 to LoadImageTask, while wider grids pass 4.
            if (columns <= 2) {
                LoadImageTask.newInstance(image, result, 2).execute();
            } else {
                LoadImageTask.newInstance(image, result, 4).execute();
            }

            return result;
        }

        @Override
        public int getItemViewType(int position) {
            // This view type tells the grid not to recycle these views, so convertView is never
            // reused here.
            return android.widget.ListView.ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return gallery.getImages().isEmpty();
        }
    }

    /**
     * Creates every page fragment up front, one per image in list order. Each one gets the close
     * listener, and so does a page that the fragment manager restored after a recreation.
     */
    private static final class GalleryAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new LinkedList<Fragment>();
        private final View.OnClickListener closeListener;

        private GalleryAdapter(Context context, FragmentManager fragmentManager,
                Gallery gallery, View.OnClickListener closeListener) {
            super(fragmentManager);
            this.closeListener = closeListener;

            Fragment fragment;
            for (Gallery.Image image : gallery.getImages()) {
                Bundle args = new Bundle();
                args.putParcelable(GalleryImageFragment.IMAGE_ARGUMENT_KEY, image);
                // The image travels as a parcelable argument, so the fragment manager can rebuild
                // the fragment from it after a recreation.
                fragment = Fragment.instantiate(context, GalleryImageFragment.class.getName(), args);
                ((GalleryImageFragment) fragment).addOnImageClickListener(closeListener);
                fragments.add(fragment);
            }
        }

        @Override
        public Fragment getItem(int index) {
            return fragments.get(index);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a recreation the fragment manager hands back its restored page, which has no
            // close listener yet; that page takes the new one's place.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // An identity check: only a restored page differs from the fragment built in the
            // constructor.
            if (fragment != fragments.get(position)) {
                ((GalleryImageFragment) fragment).addOnImageClickListener(closeListener);
                fragments.set(position, fragment);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
