package de.sybemex.phoenixsee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import de.alrovik.benthaus.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: launches the app from its launcher intent against the stand-in service,
 * prints the activity and tab titles that show, and saves a screenshot as target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        Activity main = launchToMain();
        System.out.println("Showing: " + main.getClass().getName());
        List<TabHost.TabSpec> tabs = tabs(main);
        for (int i = 0; i < tabs.size(); i++) {
            View tab = indicator(tabs.get(i));
            System.out.println("Tab " + i + ": '" + ((TextView) tab.findViewById(R.id.tab_text)).getText() + "'"
                    + (tab.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        }
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        waitFor(() -> true);
        // Robolectric keeps tab indicators out of the TabWidget and lays them over the host, so
        // the screenshot shows the content of the selected tab.
        View root = (View) main.findViewById(android.R.id.tabcontent).getParent();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
