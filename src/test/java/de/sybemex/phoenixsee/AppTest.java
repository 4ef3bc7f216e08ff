package de.sybemex.phoenixsee;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import de.alrovik.benthaus.R;
import de.sybemex.phoenixsee.models.pois.CatalogEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import featureservice.FeatureServer;

/**
 * Runs the app as a user starts it: the stand-in feature service serves a fresh copy of the
 * sample data, and activities are started from the launcher intent and from the intents that the
 * app itself starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /** The controller of the activity started last, to recreate it as a turn of the device does. */
    protected static ActivityController<? extends Activity> controller;

    /** The copy of stubs/data that the stand-in serves; tests may change it. */
    protected File data;
    private FeatureServer server;

    @Before
    public void startServer() throws IOException {
        data = folder.newFolder("data");
        Path source = Paths.get("stubs/data");
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = data.toPath().resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
        server = new FeatureServer(8085, data);
        server.start();
    }

    @After
    public void stopServer() throws InterruptedException {
        // The app's background tasks end first: a download that meets the stop can wait forever
        // and hold up the tasks of every later test.
        CountDownLatch idle = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(idle::countDown);
        idle.await(10, TimeUnit.SECONDS);
        server.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity that the manifest names for the launcher intent. */
    public static Activity launch() throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context().getPackageName());
        List<ResolveInfo> launchers = context().getPackageManager().queryIntentActivities(intent, 0);
        intent.setClassName(context(), launchers.get(0).activityInfo.name);
        return start(intent);
    }

    /** Starts the activity that the given one started last, as Android would. */
    public static Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        return start(next);
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    /** Runs the main looper and lets the background tasks work until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the app and waits until the main activity shows its tabs. */
    public static Activity launchToMain() throws ClassNotFoundException {
        final Activity update = launch();
        waitFor(() -> update.isFinishing());
        final Activity main = follow(update);
        waitFor(() -> tabs(main).size() > 1);
        return main;
    }

    /** The tabs in their order (Robolectric keeps them apart from the TabWidget). */
    public static List<TabHost.TabSpec> tabs(Activity main) {
        TabHost host = (TabHost) main.findViewById(android.R.id.tabhost);
        return ReflectionHelpers.getField(shadowOf(host), "tabSpecs");
    }

    /** Selects the tab and waits until its fragment shows its view. */
    public static Fragment openTab(Activity main, final String tag) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        final FragmentManager manager = ((FragmentActivity) main).getSupportFragmentManager();
        waitFor(() -> manager.findFragmentByTag(tag) != null && manager.findFragmentByTag(tag).getView() != null);
        return manager.findFragmentByTag(tag);
    }

    /** Opens the points-of-interest tab and waits until its list holds every entry. */
    public static Fragment poiList(Activity main) {
        final FragmentManager manager = openTab(main, "points_of_interest").getChildFragmentManager();
        waitFor(() -> manager.findFragmentByTag("list") != null && manager.findFragmentByTag("list").getView() != null
                && list(manager.findFragmentByTag("list")).getAdapter().getCount() == 4);
        return manager.findFragmentByTag("list");
    }

    public static ListView list(Fragment poiList) {
        return (ListView) poiList.getView().findViewById(R.id.pl_listView);
    }

    /** The list titles in the shown order. */
    public static List<String> titles(Fragment poiList) {
        List<String> result = new ArrayList<>();
        ListAdapter adapter = list(poiList).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            result.add(((CatalogEntry) adapter.getItem(i)).getListTitle());
        }
        return result;
    }

    /** Taps the entry with the list title and waits for its details. */
    public static Fragment details(Fragment poiList, String title) {
        ListView list = list(poiList);
        int position = titles(poiList).indexOf(title);
        list.performItemClick(null, position, position);
        final FragmentManager manager = poiList.getParentFragment().getChildFragmentManager();
        waitFor(() -> manager.findFragmentByTag("details") != null && manager.findFragmentByTag("details").isVisible());
        return manager.findFragmentByTag("details");
    }

    /** Replaces a line of a layer file of the served data. */
    protected void edit(String layer, String line, String replacement) throws IOException {
        Path path = data.toPath().resolve("layers/" + layer);
        String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        Files.write(path, text.replace(line, replacement).getBytes(StandardCharsets.UTF_8));
    }

    public static View indicator(TabHost.TabSpec tab) {
        return shadowOf(tab).getIndicatorAsView();
    }
}
