/*
 * Shows a legend image that expands and fades in, or collapses and fades out, on alternate calls
 * to toggle(). Every constructor runs setup(), which adds the image and hides the view; toggle()
 * then reads and flips isVisible to pick the animation.
 */
package de.sybemex.phoenixsee.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.alrovik.benthaus.R;

public class MapKey extends LinearLayout {
    private final Context context;
    /**
     * Set true when an expand starts and false when a collapse starts; it flips at once, not when
     * the one-second animation ends.
     */
    private boolean isVisible;

    public MapKey(Context context) {
        super(context);
        this.context = context;
        setup();
    }

    public MapKey(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setup();
    }

    public MapKey(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        this.context = context;
        setup();
    }

    private void setup() {
        ImageView iv = new ImageView(this.context);
        iv.setImageDrawable(getResources().getDrawable(R.drawable.map_legend));
        // FIT_START scales the image to fit while keeping its aspect ratio and pins it to the
        // top-left corner.
        iv.setScaleType(ImageView.ScaleType.FIT_START);
        this.addView(iv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Starts GONE so it takes no layout space until the first toggle().
        this.setVisibility(View.GONE);
        this.isVisible = false;
    }

    /**
     * Each call alternates between expanding in and collapsing out, driven by isVisible rather
     * than by View visibility.
     */
    public void toggle() {
        // Only the first toggle changes visibility; later collapses leave the view VISIBLE, so it
        // keeps its layout space and is hidden only by the kept end state of the animation.
        if (this.getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }
        if (this.isVisible) {
            AnimationSet as = new AnimationSet(true);
            // Fill-after keeps zero height and zero alpha after the animation ends; without it the
            // legend would snap back into view.
            as.setFillAfter(true);
            // Scales only the vertical axis, from 1 to 0, about the default top-left pivot, so the
            // legend folds up toward its top edge.
            ScaleAnimation downScale = new ScaleAnimation(1f, 1f, 1f, 0f);
            as.addAnimation(downScale);
            AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
            as.addAnimation(fadeOut);
            as.setDuration(1000);
            as.setInterpolator(new LinearInterpolator());
            this.startAnimation(as);
            this.isVisible = false;

        } else {
            AnimationSet as = new AnimationSet(true);
            as.setFillAfter(true);
            ScaleAnimation upScale = new ScaleAnimation(1f, 1f, 0f, 1f);
            as.addAnimation(upScale);
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            as.addAnimation(fadeIn);
            as.setDuration(1000);
            as.setInterpolator(new LinearInterpolator());
            this.startAnimation(as);
            this.isVisible = true;
        }
    }
}
