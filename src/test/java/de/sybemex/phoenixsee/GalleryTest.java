/*
 * Drives the app as a user would, from the points-of-interest list to an entry's details and
 * through its picture button into the gallery activity. The tests then check the grid, the
 * full-screen pager, a turn of the device, the picture order, gestures, the single-picture layout
 * and the offline case. The touch helpers build MotionEvents that share one down time, so that
 * each set forms a single gesture. The last test runs a TouchImageView alone with known sizes.
 */
package de.sybemex.phoenixsee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ViewSwitcher;

import de.alrovik.benthaus.R;
import de.sybemex.phoenixsee.models.Gallery;
import de.sybemex.phoenixsee.views.TouchImageView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The gallery of an entry's pictures, and the zoomable picture. */
public class GalleryTest extends AppTest {

    /**
     * The main activity of the latest launch.
     */
    private Activity main;

    private Activity gallery(String title) throws ClassNotFoundException {
        main = launchToMain();
        details(poiList(main), title).getView().findViewById(R.id.button_diashow).performClick();
        Activity gallery = follow(main);
        // The gallery is ready when the switcher's first child shows and either there is no grid,
        // as with a single picture, or the grid has its adapter.
        waitFor(() -> ((ViewSwitcher) gallery.findViewById(R.id.gallery_switcher)).getChildAt(0).getVisibility() == View.VISIBLE
                && (gallery.findViewById(R.id.gallery_grid) == null
                || ((GridView) gallery.findViewById(R.id.gallery_grid)).getAdapter() != null));
        return gallery;
    }

    private static void touch(View view, int action, float x, float y, long downTime) {
        // Every event carries the gesture's down time, with the current time as event time and a
        // meta state of 0.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static void tap(View view) {
        // A down and an up at one point with nothing between them make a single tap for the
        // GestureDetector.
        long downTime = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 50, 50, downTime);
        touch(view, MotionEvent.ACTION_UP, 50, 50, downTime);
    }

    @Test
    public void aTappedThumbnailOpensThePagerAndATapOrBackReturnsToTheGrid() throws Exception {
        Activity gallery = gallery("Rathaus");
        ViewSwitcher switcher = (ViewSwitcher) gallery.findViewById(R.id.gallery_switcher);
        GridView grid = (GridView) gallery.findViewById(R.id.gallery_grid);
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.gallery_fullscreen);
        // The Rathaus entry has three pictures, shown in two columns.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(2, grid.getNumColumns());

        // A click on position 2 switches to the pager, child 1, at the same item.
        grid.performItemClick(null, 2, 2);
        assertEquals(1, switcher.getDisplayedChild());
        assertEquals(2, pager.getCurrentItem());
        waitFor(() -> ((FragmentActivity) gallery).getSupportFragmentManager().getFragments() != null);
        // instantiateItem and finishUpdate make the adapter create and attach the page's fragment
        // now, so that its view can be awaited.
        Fragment picture = (Fragment) pager.getAdapter().instantiateItem(pager, 2);
        pager.getAdapter().finishUpdate(pager);
        waitFor(() -> picture.getView() != null);
        tap(picture.getView());
        assertEquals(0, switcher.getDisplayedChild());

        grid.performItemClick(null, 0, 0);
        // The first back press leaves the pager for the grid; the second finishes the activity.
        gallery.onBackPressed();
        assertEquals(0, switcher.getDisplayedChild());
        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void afterATurnOfTheDeviceATapOnAPictureStillReturnsToTheGrid() throws Exception {
        FragmentActivity first = (FragmentActivity) gallery("Rathaus");
        ((GridView) first.findViewById(R.id.gallery_grid)).performItemClick(null, 2, 2);
        waitFor(() -> first.getSupportFragmentManager().getFragments() != null);

        // controller holds the gallery, which is the activity started last; recreating it is the
        // turn of the device.
        Activity turned = controller.recreate().get();
        GridView grid = (GridView) turned.findViewById(R.id.gallery_grid);
        waitFor(() -> grid.getAdapter() != null);
        grid.performItemClick(null, 2, 2);
        ViewPager pager = (ViewPager) turned.findViewById(R.id.gallery_fullscreen);
        Fragment picture = (Fragment) pager.getAdapter().instantiateItem(pager, 2);
        pager.getAdapter().finishUpdate(pager);
        waitFor(() -> picture.getView() != null);
        tap(picture.getView());

        assertEquals(0, ((ViewSwitcher) turned.findViewById(R.id.gallery_switcher)).getDisplayedChild());
    }

    @Test
    public void thePicturesFollowTheirIndexAsNumbers() throws Exception {
        // Raises pic2's index from 2 to 10. As numbers, it then comes after pic3, at position 2;
        // compared as text, "10" would sort before "2" and "3" and keep pic2 ahead.
        edit("5-image.tsv", "P1_pic2.png\tP1\t2", "P1_pic2.png\tP1\t10");
        GridView grid = (GridView) gallery("Rathaus").findViewById(R.id.gallery_grid);

        assertTrue(((Gallery.Image) grid.getAdapter().getItem(1)).getUrl().endsWith("P1_pic3.png"));
        assertTrue(((Gallery.Image) grid.getAdapter().getItem(2)).getUrl().endsWith("P1_pic2.png"));
    }

    @Test
    public void inThePagerAPinchZoomsADragPansAZoomedPictureAndTurnsAnUnzoomedOne() throws Exception {
        Activity gallery = gallery("Rathaus");
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.gallery_fullscreen);
        ((GridView) gallery.findViewById(R.id.gallery_grid)).performItemClick(null, 0, 0);
        waitFor(() -> pager.getWidth() > 0);
        // A drag to the left across almost the whole width of an unzoomed picture turns the pager
        // to item 1.
        drag(pager, pager.getWidth() - 40, 40, 200);
        assertEquals(1, pager.getCurrentItem());
        // Robolectric draws no frames: the page's slide ends as the frames would end it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // computeScroll applies the finished slide; page 1 rests at a scroll of one page width.
        pager.computeScroll();
        pager.computeScroll();
        waitFor(() -> pager.getScrollX() == pager.getWidth());

        TouchImageView picture = (TouchImageView) ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView();
        pager.getAdapter().finishUpdate(pager);
        waitFor(() -> picture.getDrawable() != null);
        float fitted = scale(picture);
        // Four steps spread the fingers from 20 to 260 pixels apart; the page must stay at 1 while
        // the picture grows.
        pinch(pager, pager.getWidth() / 2, 200, 4);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(scale(picture) > fitted);

        float[] before = new float[9];
        picture.getImageMatrix().getValues(before);
        // Dragging 120 pixels to the left on the zoomed picture moves the picture left, lowering
        // its x translation, instead of turning the page.
        drag(pager, pager.getWidth() / 2 + 60, pager.getWidth() / 2 - 60, 200);
        assertEquals(1, pager.getCurrentItem());
        float[] after = new float[9];
        picture.getImageMatrix().getValues(after);
        assertTrue(after[Matrix.MTRANS_X] < before[Matrix.MTRANS_X]);
    }

    @Test
    public void aSinglePictureOpensAsOneZoomableView() throws Exception {
        Activity gallery = gallery("Hafenpromenade");
        ViewSwitcher switcher = (ViewSwitcher) gallery.findViewById(R.id.gallery_switcher);

        // With one picture, the switcher holds the TouchImageView itself, with no grid or pager.
        assertEquals(1, switcher.getChildCount());
        TouchImageView picture = (TouchImageView) switcher.getChildAt(0);
        waitFor(() -> picture.getDrawable() != null);
    }

    @Test
    public void withoutAConnectionTheGalleryShowsAToast() throws Exception {
        main = launchToMain();
        View details = details(poiList(main), "Rathaus").getView();
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is dropped only after the details show, so the entry has loaded and only the
        // start of the gallery meets the missing connection.
        shadowOf(manager).setActiveNetworkInfo(null);

        details.findViewById(R.id.button_diashow).performClick();

        // No activity may start, and the toast must carry the no_connection text.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(context().getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
    }

    /** Two fingers moving apart sideways around (x, y), from 20 to 20 + 60 * steps pixels. */
    private static void pinch(View view, float x, float y, int steps) {
        long downTime = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
        }
        for (int step = 0; step <= steps + 1; step++) {
            // Half the finger distance: 10 at step 0, and 10 + 30 * steps from the last move on; 4
            // steps give 130, so the fingers end 260 pixels apart.
            float half = 10 + 30 * Math.min(step, steps);
            coords[0].x = x - half;
            coords[1].x = x + half;
            coords[0].y = coords[1].y = y;
            // The second pointer, index 1, goes down at step 0 and up at step steps + 1; the steps
            // between are moves.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : step == steps + 1 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            if (step == 0) {
                // The gesture opens with the first finger alone: a pointer count of 1 uses only
                // properties[0] and coords[0].
                view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 1,
                        properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 20 * step, action, 2,
                    properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The first finger lifts last, which closes the gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 20 * (steps + 2), MotionEvent.ACTION_UP, 1,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** One finger moving sideways from one x to another in 10 steps. */
    private static void drag(View view, float fromX, float toX, float y) {
        long downTime = SystemClock.uptimeMillis();
        // Twelve events: a down at step 0, ten moves, and an up at step 11 at toX.
        for (int step = 0; step <= 11; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // x grows linearly with the step, capped at 10: from 100 to 200, step 3 gives 130.
            float x = fromX + (toX - fromX) * Math.min(step, 10) / 10;
            view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 20 * step, action, x, y, 0));
        }
    }

    private static float scale(TouchImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // The picture's horizontal scale, with fitting and zoom together.
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void pinchingZoomsUpToTheMaximumAndAZoomedPicturePans() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        TouchImageView view = new TouchImageView(activity);
        view.setMaxZoom(4f);
        view.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 600, 600);
        // A 100-pixel square fitted into 600 pixels is scaled by 6.
        assertEquals(6f, scale(view), 0.01f);

        // Six steps must zoom beyond the fitted 6 but stay short of the cap of 4 * 6 = 24.
        pinch(view, 300, 300, 6);
        float zoomed = scale(view);
        assertTrue("zoomed " + zoomed, zoomed > 7f && zoomed < 24f);
        // Twelve steps spread the fingers 740 pixels apart and reach the cap of 24.
        pinch(view, 300, 300, 12);
        assertEquals(24f, scale(view), 0.01f);

        float[] before = new float[9];
        view.getImageMatrix().getValues(before);
        long downTime = SystemClock.uptimeMillis();
        // A drag right and down by 100 and 50 pixels pans the zoomed picture to the right.
        touch(view, MotionEvent.ACTION_DOWN, 100, 100, downTime);
        touch(view, MotionEvent.ACTION_MOVE, 160, 130, downTime);
        touch(view, MotionEvent.ACTION_MOVE, 200, 150, downTime);
        touch(view, MotionEvent.ACTION_UP, 200, 150, downTime);
        float[] after = new float[9];
        view.getImageMatrix().getValues(after);
        assertTrue(after[Matrix.MTRANS_X] > before[Matrix.MTRANS_X]);
        assertNotNull(view.getDrawable());
    }
}
