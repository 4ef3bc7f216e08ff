/*
 * Adapts catalog entries to list rows, each showing an image, a title, a subtitle and a third line
 * with either a distance in kilometres or a month and year. It keeps two lists: projects holds
 * every entry, and items holds the entries on screen, which filterByKeywords narrows and reset
 * rebuilds from projects. setCurrentLocation and sortByDate reorder both lists the same way and
 * switch the third line between distance and date. Each change to items is reported to the
 * registered observers as onInvalidated followed by onChanged.
 */
package de.sybemex.phoenixsee.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import de.alrovik.benthaus.R;
import de.sybemex.phoenixsee.models.pois.CatalogEntry;
import de.sybemex.phoenixsee.update.ImageManager;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ProjectListAdapter implements ListAdapter {

    /**
     * Full set of entries; every filter starts from this list and reset copies it back into items.
     */
    private final List<CatalogEntry> projects;
    private final Map<String, SoftReference<Bitmap>> cache;
    private final Typeface titleFont;
    private final Typeface contentFont;
    private final Set<DataSetObserver> observers;
    /**
     * Entries currently shown; getCount, getItem and getView index into it, so positions follow
     * this list's present order.
     */
    private List<CatalogEntry> items;
    private static final DecimalFormat distanceFormat = new DecimalFormat("###.##");
    private static final DateFormat dateFormat = new SimpleDateFormat("MMMM yyyy", Locale.GERMAN);
    private double currentLatitude;
    private double currentLongitude;
    private boolean showDistance;
    /**
     * Orders entries nearest first by straight-line distance in metres, recomputing both distances
     * on every comparison from the current position fields, so those must be set before sorting.
     */
    private Comparator<CatalogEntry> distanceComparator = new Comparator<CatalogEntry>() {
        @Override
        public int compare(CatalogEntry lhs, CatalogEntry rhs) {
            float[] lhsDistance = new float[1];
            Location.distanceBetween(currentLatitude, currentLongitude, lhs.getLatitude(), lhs.getLongitude(), lhsDistance);

            float[] rhsDistance = new float[1];
            Location.distanceBetween(currentLatitude, currentLongitude, rhs.getLatitude(), rhs.getLongitude(), rhsDistance);

            return Float.compare(lhsDistance[0], rhsDistance[0]);
        }
    };

    public ProjectListAdapter(List<CatalogEntry> entries, Context context) {
        // projects is a copy, but items starts as the very list passed in, so sorting before any
        // filter or reset reorders that list too.
        this.projects = new ArrayList<>(entries);
        this.items = entries;
        cache = new HashMap<>();
        observers = new HashSet<>();
        titleFont = Typeface.createFromAsset(context.getAssets(), "GOTHIC.TTF");
        contentFont = Typeface.createFromAsset(context.getAssets(), "verdana.ttf");
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        observers.remove(dataSetObserver);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View row;
        ViewHolder holder;
        // Holder
        if (view == null) {
            // Inflate
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            // A new row gets its child views stored in a ViewHolder tag, so a row handed back for
            // reuse skips the lookups.
            row = inflater.inflate(R.layout.poi, null);
            holder = new ViewHolder();
            holder.title = (TextView) row.findViewById(R.id.projectTitle);
            holder.title.setTypeface(titleFont);
            holder.subtitle = (TextView) row.findViewById(R.id.projectSub);
            holder.subtitle.setTypeface(contentFont);
            holder.subsubtitle = (TextView) row.findViewById(R.id.projectDistance);
            holder.subsubtitle.setTypeface(contentFont);
            holder.image = (ImageView) row.findViewById(R.id.listImage);
            row.setTag(holder);
        } else {
            row = view;
            holder = (ViewHolder) row.getTag();
        }

        // Image
        CatalogEntry entry = items.get(i);
        String url = entry.getListImageUrl();
        Bitmap bitmap = null;

        // A missing bitmap or URL, or a soft reference that has been cleared, gives null and hides
        // the image.
        if (cache.containsKey(url)) {
            bitmap = cache.get(url).get();
        } else if (!url.isEmpty()) {
            // Bitmaps not found in the cache are decoded from the local file for this URL each
            // time the row is drawn; an empty URL skips decoding.
            String path = ImageManager.getImagePath("project", entry.getListImageUrl());
            bitmap = BitmapFactory.decodeFile(path);
        }
        if (bitmap != null) {
            holder.image.setVisibility(View.VISIBLE);
            holder.image.setImageBitmap(bitmap);
        } else {
            // INVISIBLE rather than GONE keeps the image's space, so rows stay aligned with or
            // without a picture.
            holder.image.setVisibility(View.INVISIBLE);
        }

        // Texts
        holder.title.setText(entry.getListTitle());
        holder.subtitle.setText(entry.getListSubtitle());
        if (showDistance) {
            float[] distance = new float[1];
            Location.distanceBetween(currentLatitude, currentLongitude, entry.getLatitude(), entry.getLongitude(), distance);
            // distanceBetween gives metres; 12345.6 m becomes 12.3456 and, with up to two
            // decimals, "12.35 km", using the default locale's separator.
            String subsubtitle = distanceFormat.format(distance[0] / 1000) + " km";
            holder.subsubtitle.setText(subsubtitle);
            holder.subsubtitle.setVisibility(View.VISIBLE);
        } else {
            // getDate is read as milliseconds since the epoch and shown as a German month name and
            // year.
            String subsubtitle = dateFormat.format(new Date(entry.getDate()));
            holder.subsubtitle.setText(subsubtitle);
            holder.subsubtitle.setVisibility(View.VISIBLE);
        }


        return row;
    }

    @Override
    public int getItemViewType(int i) {
        // Asks the AdapterView not to recycle these row views.
        return AdapterView.ITEM_VIEW_TYPE_IGNORE;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void sortByDate() {
        // Sorts both lists by CatalogEntry's natural order and switches the third line back to the
        // date, invalidating observers before the sort and notifying them after it.
        for (DataSetObserver observer : observers) {
            observer.onInvalidated();
        }
        showDistance = false;
        Collections.sort(projects);
        Collections.sort(items);
        for (DataSetObserver observer : observers) {
            observer.onChanged();
        }
    }

    /**
     * Stores the position, switches rows to distances and sorts both lists nearest first;
     * showDistance stays true until sortByDate runs.
     */
    public void setCurrentLocation(double latitude, double longitude) {

        currentLatitude = latitude;
        currentLongitude = longitude;
        showDistance = true;

        for (DataSetObserver observer : observers) {
            observer.onInvalidated();
        }
        Collections.sort(projects, distanceComparator);
        Collections.sort(items, distanceComparator);
        for (DataSetObserver observer : observers) {
            observer.onChanged();
        }

    }

    /**
     * Filters the object attached to this adapter by the specified text.
     *
     * @param keywords Text that at least one keyword of each shown entry must contain (case-insensitive).
     */
    public void filterByKeywords(String keywords) {

        // The text and each keyword are lowercased with the default locale, so matching ignores
        // case, and the new list keeps the current order of projects; "see" matches the keyword
        // "Seeblick". Empty text matches every entry with at least one keyword, since every string
        // contains the empty string.
        keywords = keywords.toLowerCase(Locale.getDefault());
        items = new ArrayList<>();
        for (CatalogEntry entry : projects) {
            testAndAddCatalogEntry(entry, items, keywords);
        }

        for (DataSetObserver observer : observers) {
            observer.onInvalidated();
        }
        for (DataSetObserver observer : observers) {
            observer.onChanged();
        }

    }

    /**
     * Adds the entry once when any keyword contains the text, checking target first so several
     * matching keywords do not add duplicates; returns whether this call added it.
     */
    private boolean testAndAddCatalogEntry(CatalogEntry entry, List<CatalogEntry> target, String keywords) {
        boolean added = false;
        for (String keyword : entry.getKeywords()) {
            if (keyword.toLowerCase(Locale.getDefault()).contains(keywords) && !target.contains(entry)) {
                target.add(entry);
                added = true;
            }
        }
        return added;
    }

    public List<CatalogEntry> getDisplayedProjects() {
        // Returns the items list itself: sorting reorders it in place, while filterByKeywords and
        // reset replace it, after which a list returned earlier no longer follows the adapter.
        return items;
    }

    public void reset() {
        for (DataSetObserver observer : observers) {
            observer.onInvalidated();
        }
        // A fresh copy of all entries drops any keyword filter but keeps the order the last sort
        // gave projects.
        items = new ArrayList<>(projects);
        for (DataSetObserver observer : observers) {
            observer.onChanged();
        }
    }

    public void addProject(CatalogEntry entry) {
        // The entry goes to the end of projects whatever the current sort, and reset then clears
        // any filter.
        projects.add(entry);
        reset();
    }

    /**
     * Holds a row's four child views, attached as the row's tag.
     */
    private static class ViewHolder {

        public TextView title;
        public TextView subtitle;
        public TextView subsubtitle;
        public ImageView image;

    }

}
