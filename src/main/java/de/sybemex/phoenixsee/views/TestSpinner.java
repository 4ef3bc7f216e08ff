/*
 * Spinner that draws a downward triangle at its right edge over the normal spinner drawing. Every
 * constructor builds the triangle in the button_font colour and takes its width from the
 * spinner_font_size dimension; onDraw() then sets its bounds from the current size and padding on
 * each draw.
 */
package de.sybemex.phoenixsee.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Spinner;

import de.alrovik.benthaus.R;
import de.sybemex.phoenixsee.drawables.TriangleDown;

public class TestSpinner extends Spinner {

    private Drawable triangle;
    private int triangleWidth;

    public TestSpinner(Context context) {
        super(context);

        triangle = new TriangleDown(context.getResources().getColor(R.color.button_font));
        triangleWidth = context.getResources().getDimensionPixelSize(R.dimen.spinner_font_size);
    }

    public TestSpinner(Context context, int mode) {
        super(context, mode);

        triangle = new TriangleDown(context.getResources().getColor(R.color.button_font));
        triangleWidth = context.getResources().getDimensionPixelSize(R.dimen.spinner_font_size);
    }

    public TestSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        triangle = new TriangleDown(context.getResources().getColor(R.color.button_font));
        triangleWidth = context.getResources().getDimensionPixelSize(R.dimen.spinner_font_size);
    }

    public TestSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        triangle = new TriangleDown(context.getResources().getColor(R.color.button_font));
        triangleWidth = context.getResources().getDimensionPixelSize(R.dimen.spinner_font_size);
    }

    public TestSpinner(Context context, AttributeSet attrs, int defStyle, int mode) {
        super(context, attrs, defStyle, mode);

        triangle = new TriangleDown(context.getResources().getColor(R.color.button_font));
        triangleWidth = context.getResources().getDimensionPixelSize(R.dimen.spinner_font_size);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int top = this.getPaddingTop();
        int bottom = this.getHeight() - this.getPaddingBottom();
        // center the triangle vertically within the padded area
        int vertDiff = (bottom - top - triangleWidth) / 2;
        // Worked example: height 100, padding 10 top and bottom, triangleWidth 20 give top 10,
        // bottom 90, vertDiff 30, bounds 40 to 60. Integer division leaves an odd pixel at the
        // bottom: a padded height of 81 gives 40 to 61. If the padded height is below
        // triangleWidth, vertDiff goes negative and the bounds reach past the padding.
        top += vertDiff;
        bottom -= vertDiff;

        int right = this.getWidth() - this.getPaddingRight();
        // The triangle box is triangleWidth wide and sits flush against the right padding.
        int left = right - triangleWidth;

        triangle.setBounds(left, top, right, bottom);
        triangle.draw(canvas);
    }

}
