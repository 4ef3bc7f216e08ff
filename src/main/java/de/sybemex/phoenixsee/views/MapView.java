/*
 * Hosts a map web page in a WebView and relays between it and native listeners. setup() enables
 * JavaScript, registers a bridge under the name from MapJavaScriptInterface and loads the map
 * page, which calls the bridge when it has loaded or a point is picked. setProjects() sends
 * project ids into the page through a javascript: URL and keeps an id-to-entry map so picked ids
 * turn back into CatalogEntry objects.
 */
package de.sybemex.phoenixsee.views;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import de.alrovik.benthaus.R;
import de.sybemex.phoenixsee.MapJavaScriptInterface;
import de.sybemex.phoenixsee.models.pois.CatalogEntry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapView extends RelativeLayout {

    /**
     * Created during construction, so it posts to the Looper of the thread that built the view.
     */
    private final Handler handler = new Handler();
    /**
     * A set, so adding the same listener twice notifies it once; there is no removal, and
     * notification order is not defined.
     */
    private final Set<MapViewListener> listeners = new HashSet<>();
    private WebView webView;
    private Map<String, CatalogEntry> projectMap;
    /** Whether the page has reported loaded; it reports once, maybe before a listener is added. */
    private boolean loaded = false;

    public MapView(Context context) {
        super(context);
        setup();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setup() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.map_view, this);
        setPadding(0, getResources().getDimensionPixelOffset(R.dimen.activitiy_padding), 0, 0);

        webView = (WebView) findViewById(R.id.pm_map);

        // Clears the cache, disk files included, so the map page is fetched fresh.
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new ProjectMapBridge(), MapJavaScriptInterface.JAVASCRIPT_OBJECT_NAME);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Returning true marks every page console message as handled, so none reach the
                // default log.
                return true;
            }

            // Passing false as the last argument means the grant is not remembered and the page is
            // asked about again next time.
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // allow geolocation permission for the map origin
                callback.invoke(origin, isMapOrigin(origin), false);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links on the map's origin stay in this WebView; all others go to an outside app.
                // Returning true in every branch means the WebView never loads a link on its own.
                if (isMapOrigin(url)) {
                    view.loadUrl(url);
                    return true;
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NEW_TASK lets startActivity work when the view's Context is not an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no application available to open this link
                }
                return true;
            }
        });

        String mapUrl = getResources().getString(R.string.map_source);
        webView.loadUrl(mapUrl);

        Button backButton = (Button) findViewById(R.id.pm_button_back);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (MapViewListener l : MapView.this.listeners) {
                    l.onBackToListClick();
                }
            }
        });

        Button locationButton = (Button) findViewById(R.id.pm_location);
        locationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.loadUrl("javascript:onBtnShowCurrentLocationClick();");
            }
        });
    }

    public void addMapViewListener(MapViewListener l) {
        listeners.add(l);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Compares only scheme (any case), host (lower-cased) and port, ignoring path and query.
     * Uri.getPort() gives -1 when no port is written, so a URL matches only if it writes the same
     * port as the map source, or none when that writes none; a null URL never matches.
     */
    private boolean isMapOrigin(String url) {
        if (url == null) {
            return false;
        }
        Uri map = Uri.parse(getResources().getString(R.string.map_source));
        Uri target = Uri.parse(url);
        return map.getScheme() != null
                && map.getScheme().equalsIgnoreCase(target.getScheme())
                && TextUtils.equals(map.getHost() == null ? null : map.getHost().toLowerCase(),
                        target.getHost() == null ? null : target.getHost().toLowerCase())
                && map.getPort() == target.getPort();
    }

    public void setProjects(CatalogEntry activeProject, List<CatalogEntry> projects) {
        // Replaced on each call; a repeated id keeps the last entry with that id.
        projectMap = new HashMap<>();
        for (CatalogEntry p : projects) {
            projectMap.put(p.getId(), p);
        }

        // Builds a quoted query string for CallMap: ids 7 and 9 with 9 active give
        // "project_id=7,9&active_project_id=9", the id order following HashMap iteration; an empty
        // list with no active project gives just two quotes.
        String projectCodes = "\"";
        if (projectMap != null && projectMap.size() > 0) {
            Iterator<String> it = projectMap.keySet().iterator();
            if (it.hasNext()) {
                projectCodes += "project_id=" + it.next();
                while (it.hasNext()) {
                    projectCodes += "," + it.next();
                }
            }
        }
        // Appended even when the list is empty, giving a string that starts with
        // "&active_project_id=".
        if (activeProject != null) {
            projectCodes += "&active_project_id=" + activeProject.getId();
        }
        projectCodes += "\"";

        String call = "javascript:CallMap(" + projectCodes + ")";
        webView.loadUrl(call);
    }

    public interface MapViewListener {
        void onMapLoaded();

        void onPoiSelected(CatalogEntry p);

        void onBackToListClick();
    }

    private final class ProjectMapBridge implements MapJavaScriptInterface {
        @Override
        @JavascriptInterface
        public void onMapLoaded() {
            // JavaScript interface methods run on a WebView background thread, so the work is
            // posted to handler before it touches loaded or the listeners.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loaded = true;
                    for (MapViewListener l : listeners) {
                        l.onMapLoaded();
                    }
                }
            });
        }

        @Override
        @JavascriptInterface
        public void selectPoi(final String poiId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (MapViewListener l : listeners) {
                        // An id not put in by the last setProjects() call reaches the listeners as
                        // null.
                        l.onPoiSelected(projectMap.get(poiId));
                    }
                }
            });
        }
    }
}
