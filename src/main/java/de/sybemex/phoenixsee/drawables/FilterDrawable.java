/*
 * Wraps another drawable and paints a filter-style mark over it: a downward-pointing triangle
 * outlined with a stroke, optionally filled, plus a vertical stem below its tip. Each setBounds
 * overload passes the bounds on to the wrapped drawable, then recomputes the mark geometry and
 * rebuilds the path, so setBounds has to run before draw. Alpha, color filter and opacity are
 * taken from or passed to the wrapped drawable only, so the overlay paint is not affected by them.
 */
package de.sybemex.phoenixsee.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class FilterDrawable extends Drawable {
	private final Drawable drawable;

	private final Paint paint;
	/**
	 * The stroke pass uses the border color and the optional fill pass uses the fill color; both
	 * share one paint, and draw switches its color between the passes.
	 */
	private int color, fillColor;
	private boolean fill;

	private float markLeft, markTop, markRight, markBottom;
	float markWidth, markHeight;

	private Path path;

	public FilterDrawable(Drawable drawable, float borderWidth, int borderColor, boolean fill,
			int fillColor) {
		this.drawable = drawable;

		paint = new Paint();
		this.fill = fill;
		color = borderColor;
		this.fillColor = fillColor;

		paint.setStrokeWidth(borderWidth);
	}

	@Override
	public void setBounds(Rect bounds) {
		drawable.setBounds(bounds);
		super.setBounds(bounds);

		calculateDimensions(bounds.top, bounds.left, bounds.bottom, bounds.right);
		createPath(bounds.top, bounds.left, bounds.bottom, bounds.right);
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		drawable.setBounds(left, top, right, bottom);
		super.setBounds(left, top, right, bottom);

		calculateDimensions(top, left, bottom, right);
		createPath(top, left, bottom, right);
	}

	@Override
	public void draw(Canvas canvas) {
		drawable.draw(canvas);

		// The fill is painted before the stroke so the outline stays visible on top of it.
		if (fill) {
			paint.setStyle(Style.FILL);
			paint.setColor(fillColor);
			canvas.drawPath(path, paint);
		}

		float middle = (markBottom - markTop) / 2;
		paint.setStyle(Style.STROKE);
		paint.setColor(color);
		canvas.drawPath(path, paint);
		// With the documented example the stem runs at x 50 from y 40 down to y 60. The start is
		// markTop plus half of markHeight (20 + 20), which is the triangle tip.
		canvas.drawLine(markWidth, markTop + middle, markWidth, markBottom, paint);
	}

	@Override
	public int getOpacity() {
		return drawable.getOpacity();
	}

	@Override
	public void setAlpha(int alpha) {
		drawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		drawable.setColorFilter(cf);
	}

	/**
	 * Example with width 100 and height 80: markWidth 50, markLeft 25, markRight 75, markTop 20,
	 * markBottom 60.
	 */
	private void calculateDimensions(int top, int left, int bottom, int right) {
		int width = right - left;
		int height = bottom - top;

		markWidth = width / 2f;
		markHeight = height / 2f;

		markLeft = markWidth / 2;
		markTop = markHeight / 2;
		markRight = markLeft + markWidth;
		markBottom = markTop + markHeight;
	}

	private void createPath(int top, int left, int bottom, int right) {
		path = new Path();
		path.moveTo(markLeft, markTop);
		path.lineTo(markRight, markTop);

		float middle = (bottom - top) / 2f;
		// The tip lies at half the full height, y 40 for height 80, which is the same point where
		// the stem in draw starts.
		path.lineTo(markWidth, middle);
		path.lineTo(markLeft, markTop);

		path.close();
	}
}
