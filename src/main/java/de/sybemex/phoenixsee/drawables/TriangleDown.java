package de.sybemex.phoenixsee.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Fills a downward triangle of one colour: the top edge spans the bounds, the tip is the middle of
 * the bottom edge.
 */
public class TriangleDown extends Drawable {
	private final Paint paint;

	public TriangleDown(int color) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Style.FILL);
		paint.setColor(color);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		Path path = new Path();
		path.moveTo(bounds.left, bounds.top);
		path.lineTo(bounds.right, bounds.top);
		path.lineTo(bounds.exactCenterX(), bounds.bottom);
		path.close();
		canvas.drawPath(path, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
