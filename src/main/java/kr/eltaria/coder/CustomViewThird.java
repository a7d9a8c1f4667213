/*
 * A view that plots samples left to right, one per pixel column, until it reaches its width, and
 * draws them in blue over a grey rounded background. reset clears the strip. addSample maps a
 * sample to a y value and requests a redraw, returning true once the strip is full. onDraw joins
 * the stored points with a white zero line at y 37.
 */
package kr.eltaria.coder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CustomViewThird extends View {

	short[] samples = new short[500];
	int mode = 0;
	private Paint paint;
	private Rect bounds;
	private int sampleCount = 0;
	int width = 0;

	public CustomViewThird(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int x1, int y1, int x2, int y2) {
		super.onLayout(changed, x1, y1, x2, y2);
		paint = new Paint();
		bounds = new Rect(0, 0, x2 - x1, y2 - y1);
		// width is the right edge x2. It limits stored samples and sets the array size, which
		// never shrinks.
		width = x2;
		if (width > samples.length)
			samples = new short[width];
	}

	public final void reset(int mode) {
		sampleCount = 0;
		this.mode = mode;
	}

	/**
	 * Reports true when the strip is full, and the caller then stops playback.
	 */
	public final boolean addSample(short data) {
		if (sampleCount < width) {
			// Zero maps to the baseline 37. For example, 8192 maps to 49 and -8192 maps to 24.
			samples[sampleCount] = (short) ((data / 32768.0) * 50 + 37);
			sampleCount++;
			// postInvalidate lets the background audio tasks request a redraw.
			postInvalidate();
			if (sampleCount < width)
				return false;
		}
		// Once full, every call returns true and stores nothing until reset.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setColor(Color.GRAY);
		paint.setStyle(Style.FILL);
		canvas.drawRoundRect(new RectF(bounds), 10, 10, paint);
		paint.setStrokeWidth(1);
		paint.setColor(Color.WHITE);
		canvas.drawLine(0, 37, width, 37, paint);

		paint.setColor(Color.BLUE);
		paint.setStrokeWidth(3);
		if (sampleCount > 2) {
			for (int x = 1; x < sampleCount; x++) {
				canvas.drawLine(x - 1, samples[x - 1], x, samples[x], paint);
			}
		}
	}
}
