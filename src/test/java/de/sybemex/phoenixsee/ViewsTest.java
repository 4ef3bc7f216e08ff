/*
 * Checks the app's own views and drawables by running them in plain activities. Native graphics
 * mode makes Canvas draw real pixels, so bitmap.getPixel reads what was actually drawn. Animations
 * are sampled by hand with endAlpha, since no frames run. The spinner tests build TestSpinner
 * through its constructors and check its dialog mode and its drawn triangle.
 */
package de.sybemex.phoenixsee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import de.alrovik.benthaus.R;
import de.sybemex.phoenixsee.drawables.FilterDrawable;
import de.sybemex.phoenixsee.views.MapKey;
import de.sybemex.phoenixsee.views.TestSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The app's own views and drawables. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    /**
     * Samples the running animation 1000 ms after its start time, which gives its final alpha
     * provided it lasts at most a second.
     */
    private static float endAlpha(View view) {
        Animation animation = view.getAnimation();
        Transformation transformation = new Transformation();
        animation.initialize(100, 100, 100, 100);
        animation.getTransformation(animation.getStartTime() + 1000, transformation);
        // fillAfter must be set, or the view would jump back to its old alpha after the fade.
        assertTrue(animation.getFillAfter());
        return transformation.getAlpha();
    }

    @Test
    public void theMapKeyTogglesItsLegendInAndOut() {
        MapKey key = new MapKey(Robolectric.setupActivity(Activity.class));
        // The key starts hidden.
        assertEquals(View.GONE, key.getVisibility());

        key.toggle();
        assertEquals(View.VISIBLE, key.getVisibility());
        // Setting the start time to 0 makes the sample in endAlpha fall at 1000 ms.
        key.getAnimation().setStartTime(0);
        assertEquals(1f, endAlpha(key), 0.001f);

        // The second toggle fades the key out to alpha 0.
        key.toggle();
        key.getAnimation().setStartTime(0);
        assertEquals(0f, endAlpha(key), 0.001f);
    }

    @Test
    public void theFilterDrawableDrawsItsDrawableWithTheFilterMark() {
        FilterDrawable drawable = new FilterDrawable(new ColorDrawable(Color.WHITE), 2, Color.RED, true, Color.BLUE);
        drawable.setBounds(0, 0, 100, 80);
        Bitmap bitmap = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);

        drawable.draw(new Canvas(bitmap));

        // One point from each of three regions: the base colour near the bottom left, blue above
        // the centre and red below it.
        assertEquals(Color.WHITE, bitmap.getPixel(10, 70));
        assertEquals(Color.BLUE, bitmap.getPixel(50, 26));
        assertEquals(Color.RED, bitmap.getPixel(50, 52));
    }

    @Test
    public void theSpinnerOpensInTheModeItIsGiven() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        for (TestSpinner spinner : new TestSpinner[] { new TestSpinner(activity, Spinner.MODE_DIALOG),
                new TestSpinner(activity, null, android.R.attr.spinnerStyle, Spinner.MODE_DIALOG) }) {
            spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, new String[] { "a", "b" }));

            spinner.performClick();

            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // Closes the dialog before the second spinner is tried.
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void theSpinnerDrawsItsDownTriangle() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        TestSpinner spinner = new TestSpinner(activity);
        // Measured and laid out at exactly 200 by 60, so the expected positions below can be
        // worked out from the padding.
        spinner.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        spinner.layout(0, 0, 200, 60);
        Bitmap bitmap = Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888);

        spinner.draw(new Canvas(bitmap));

        int size = activity.getResources().getDimensionPixelSize(R.dimen.spinner_font_size);
        int right = 200 - spinner.getPaddingRight();
        // The triangle fills a square of side size, centred in the padded height. With padding 10
        // at top and bottom and size 20, top = 10 + (60 - 10 - 10 - 20) / 2 = 20.
        int top = spinner.getPaddingTop() + (60 - spinner.getPaddingTop() - spinner.getPaddingBottom() - size) / 2;
        int color = activity.getResources().getColor(R.color.button_font);
        assertEquals(color, bitmap.getPixel(right - size / 2, top + 2));
        assertEquals(color, bitmap.getPixel(right - size / 2, top + size - 3));
        // The square's middle column is coloured near its top and near its bottom, but its bottom
        // right corner is not, so the triangle narrows downward.
        assertTrue(bitmap.getPixel(right - 2, top + size - 3) != color);
    }
}
