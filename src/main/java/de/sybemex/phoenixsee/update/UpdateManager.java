/*
 * Runs the whole update on a thread of its own. execute starts update, which works through four
 * steps in order: the page group, the project group, the config and the geometries, posting a
 * progress report after each. updateGroup lets a SearchUpdatesTask compare the first table of a
 * group and answer through a listener, which then deletes and inserts rows in every table of the
 * group. All steps share the images set and the first-update flag, and update closes the helper
 * opened in the constructor after the last step.
 */
package de.sybemex.phoenixsee.update;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import de.alrovik.benthaus.R;
import de.sybemex.phoenixsee.database.DatabaseContract;
import de.sybemex.phoenixsee.database.DatabaseContract.ConfigColumns;
import de.sybemex.phoenixsee.database.DatabaseContract.FilterColumns;
import de.sybemex.phoenixsee.database.DatabaseContract.ImageColumns;
import de.sybemex.phoenixsee.database.DatabaseContract.PageColumns;
import de.sybemex.phoenixsee.database.DatabaseContract.PageContentColumns;
import de.sybemex.phoenixsee.database.DatabaseContract.ProjectColumns;
import de.sybemex.phoenixsee.database.DatabaseContract.ProjectDetailsColumns;
import de.sybemex.phoenixsee.database.DatabaseOpenHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * Brings the local tables up to date with the feature service, one layer per table, off the main
 * thread. Pages and projects are compared by their change time and only the changed rows are
 * loaded again, unless the local tables are empty or the update is forced, which loads them all
 * again once the comparison has collected the changed images; the config is always reloaded and
 * the project coordinates are taken from the geometry layer. Every observer call is posted to the
 * handler.
 */
public final class UpdateManager {

    /**
     * Matches the four reportProgress calls in update; the last call passes STEPS itself, so the
     * progress reaches its maximum. A new step needs this raised.
     */
    private static final int STEPS = 4;

    private final Handler handler;
    private final Resources resources;
    private final DatabaseOpenHelper helper;
    private final String baseUrl;
    private final UpdateManagerObserver observer;
    private final boolean isUpdateForced;
    private final String message;
    /** URLs of the images whose entries changed, handed to the image download at the end. */
    private final Set<String> images = new HashSet<String>();
    /**
     * Keeps onFirstUpdate to at most one post, although fullUpdate can be called once for each of
     * the two groups.
     */
    private boolean isFirstUpdateReported = false;

    public UpdateManager(Handler handler, Context context, String baseUrl, UpdateManagerObserver observer,
            boolean isUpdateForced) {
        this.handler = handler;
        this.resources = context.getResources();
        // Every task of the update gets this one helper; update closes it after the last step.
        this.helper = new DatabaseOpenHelper(context);
        this.baseUrl = baseUrl;
        this.observer = observer;
        this.isUpdateForced = isUpdateForced;
        // Resolved once and sent with every progress report.
        this.message = resources.getString(R.string.update_database);
    }

    public void execute() {
        // Each call starts a new thread; only the calls posted to the handler leave it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                update();
            }
        }).start();
    }

    private void update() {
        // Posted before any work, so the handler runs it ahead of every progress report from this
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                observer.onUpdateStart();
            }
        });

        // Pages are searched by page_id, and the page_content rows with the same page_id are
        // deleted and loaded with them.
        updateGroup(new Table(PageColumns.TABLE_NAME, PageColumns.PAGE_ID, R.integer.page_table_id,
                        DatabaseContract.OBJECTID, PageColumns.PAGE_ID, PageColumns.HEADER_URL, PageColumns.ICON_URL,
                        PageColumns.LAST_UPDATED_AT, PageColumns.LAST_UPDATED_BY, PageColumns.INDEX,
                        PageColumns.SHOW_VERSION_INFO),
                new Table(PageContentColumns.TABLE_NAME, PageContentColumns.PAGE_ID, R.integer.page_content_table_id,
                        DatabaseContract.OBJECTID, PageContentColumns.PAGE_ID, PageContentColumns.LANG,
                        PageContentColumns.TITLE, PageContentColumns.CONTENT));
        reportProgress(1);

        // The project table is searched, and details, filters and images follow by project id. For
        // example, a changed project P1 removes and reloads its rows in all four tables, the
        // images being those with diashow_id P1.
        updateGroup(new Table(ProjectColumns.TABLE_NAME, ProjectColumns.PROJECT_ID, R.integer.project_table_id,
                        DatabaseContract.OBJECTID, ProjectColumns.PROJECT_ID, ProjectColumns.START_DATE,
                        ProjectColumns.END_DATE, ProjectColumns.KEYWORDS, ProjectColumns.DIASHOW_ID,
                        ProjectColumns.VIDEO_URL, ProjectColumns.PROJECT_TYPE, ProjectColumns.LIST_IMAGE_URL,
                        ProjectColumns.HEADER_IMAGE_URL, ProjectColumns.LAST_UPDATED_AT,
                        ProjectColumns.LAST_UPDATED_BY, ProjectColumns.GROUP_BY),
                new Table(ProjectDetailsColumns.TABLE_NAME, ProjectDetailsColumns.PROJECT_ID,
                        R.integer.project_details_table_id, DatabaseContract.OBJECTID,
                        ProjectDetailsColumns.PROJECT_ID, ProjectDetailsColumns.LANG,
                        ProjectDetailsColumns.TITLE_DETAIL, ProjectDetailsColumns.TEXT_DETAIL,
                        ProjectDetailsColumns.TITLE_LIST, ProjectDetailsColumns.SUB_LIST),
                new Table(FilterColumns.TABLE_NAME, FilterColumns.PROJECT_ID, R.integer.filter_table_id,
                        DatabaseContract.OBJECTID, FilterColumns.PROJECT_ID, FilterColumns.LANG,
                        FilterColumns.FILTER_NAME, FilterColumns.FILTER_VALUE),
                // The pictures of a project are those whose diashow_id holds its project id.
                new Table(ImageColumns.TABLE_NAME, ImageColumns.DIASHOW_ID, R.integer.image_table_id,
                        DatabaseContract.OBJECTID, ImageColumns.URL, ImageColumns.DIASHOW_ID, ImageColumns.INDEX));
        reportProgress(2);

        // The config has no change search and is emptied and loaded whole every time.
        reload(new Table(ConfigColumns.TABLE_NAME, DatabaseContract.OBJECTID, R.integer.config_table_id,
                DatabaseContract.OBJECTID, ConfigColumns.ATTRIBUTE, ConfigColumns.VALUE));
        reportProgress(3);

        // Runs after the project group, so it works on the project rows just brought up to date.
        new GetGeometriesTask(ProjectColumns.TABLE_NAME, helper, getLayerUrl(R.integer.layer_table_id)).execute();
        reportProgress(STEPS);

        helper.close();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The observer gets the images set itself, not a copy.
                observer.onUpdateEnd(images);
            }
        });
    }

    /**
     * The first table is searched for changes; the others hold rows of the same ids and follow
     * it.
     */
    private void updateGroup(final Table... tables) {
        // fullUpdate is the branch that also reports the first update; onSearchEnd gets the
        // inserted, updated and deleted ids of the first table.
        SearchUpdatesTask.SearchListener listener = new SearchUpdatesTask.SearchListener() {
            @Override
            public void fullUpdate() {
                reportFirstUpdate();
                reloadAll();
            }

            @Override
            public void onSearchEnd(Set<String> insertIds, Set<String> updateIds, Set<String> deleteIds) {
                // Forced, everything is loaded again; the search has still collected the changed
                // images.
                if (isUpdateForced) {
                    reloadAll();
                    return;
                }
                // An updated row is replaced, so its id is both removed and loaded. For inserts
                // {A}, updates {B} and deletes {C}, B and C are deleted and A and B are loaded.
                Set<String> removed = new HashSet<String>(updateIds);
                removed.addAll(deleteIds);
                Set<String> loaded = new HashSet<String>(updateIds);
                loaded.addAll(insertIds);
                for (Table table : tables) {
                    // Deleting before inserting in each table keeps a replaced id from being held
                    // twice. The two tasks take the table name and the id column in opposite
                    // order.
                    new DeleteRowsTask(table.name, table.idField, removed, helper).execute();
                    new InsertRowsTask(table.idField, table.name, table.projection, loaded, helper, table.url)
                            .execute();
                }
            }

            private void reloadAll() {
                for (Table table : tables) {
                    reload(table);
                }
            }
        };

        // PageColumns.LAST_UPDATED_AT names the change column for both groups. The search adds the
        // URLs of changed images to the images set.
        new SearchUpdatesTask(tables[0].url, tables[0].idField, PageColumns.LAST_UPDATED_AT, listener, helper,
                tables[0].name, images).execute();
    }

    private void reload(Table table) {
        // Null id sets make both tasks work on the whole table: every row is removed, then the
        // whole layer is inserted.
        new DeleteRowsTask(table.name, null, null, helper).execute();
        new InsertRowsTask(table.idField, table.name, table.projection, null, helper, table.url).execute();
    }

    private void reportFirstUpdate() {
        if (!isFirstUpdateReported) {
            isFirstUpdateReported = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    observer.onFirstUpdate();
                }
            });
        }
    }

    private void reportProgress(final int step) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                observer.onUpdateProgress(step, STEPS, message);
            }
        });
    }

    private String getLayerUrl(int layerIdResource) {
        // The base URL, a slash and the layer id from resources: a base B and a layer id of 3 give
        // B/3.
        return baseUrl + "/" + resources.getInteger(layerIdResource);
    }

    /** A local table with its id column, its layer and the columns loaded from it. */
    private final class Table {
        private final String name;
        private final String idField;
        private final String url;
        private final String[] projection;

        /**
         * An inner class, because it resolves its URL through the manager's getLayerUrl when
         * built. The projection lists the columns loaded, with OBJECTID first in each table here.
         */
        private Table(String name, String idField, int layerIdResource, String... projection) {
            this.name = name;
            this.idField = idField;
            this.url = getLayerUrl(layerIdResource);
            this.projection = projection;
        }
    }

    /**
     * Every call is posted to the handler; onFirstUpdate comes at most once, and update posts
     * onUpdateEnd last.
     */
    public interface UpdateManagerObserver {

        void onFirstUpdate();

        void onUpdateStart();

        void onUpdateProgress(int progress, int max, String message);

        void onUpdateEnd(Set<String> images);
    }
}
