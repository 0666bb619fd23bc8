/*
 * Draws full-width horizontal lines, one per Y coordinate, each with its own stroke paint.
 * Positions come from setLinesPosition or resetPositions and the width from onSizeChanged. onDraw
 * loops over the paint array using both, so positions must be set before the first draw.
 */
package com.ixvonix.slices.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LinesView extends View {

	protected Paint[] mPaintsY;
	protected int mViewWidth;
	protected float[] mLinesY;

	public LinesView(Context context, float[] coordinatesY) {
		super(context);
		setEnabled(false);
		setLinesPosition(coordinatesY);
	}

	public LinesView(Context context) {
		super(context);
	}

	public LinesView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public LinesView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public float[] getLinesPosition() {
		return mLinesY;
	}

	/**
	 * Keeps the caller's array itself, so later writes to it, including a subclass's, move the
	 * lines. Paints are rebuilt only when the line count changes, which keeps any colours a
	 * subclass set on them.
	 */
	protected void setLinesPosition(float[] mLinesY) {
		this.mLinesY = mLinesY;
		if (mPaintsY == null || mLinesY.length != mPaintsY.length)
			mPaintsY = createPaints(mLinesY.length, Color.BLACK);
	}

	protected Paint[] createPaints(int count, int color){
		Paint paints[] = new Paint[count];
		for (int i = 0; i < count; i++) {
			paints[i] = createPaint(color);
		}
		return paints;
	}

	protected Paint createPaint(int color) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(3);
		return paint;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int size = mPaintsY.length;
		for (int i = 0; i < size; i++) {
			canvas.drawLine(0, mLinesY[i], mViewWidth, mLinesY[i], mPaintsY[i]);
		}

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Until the first layout this is 0, so lines drawn earlier have zero length.
		mViewWidth = w;
	}
	
	public void resetPositions(float[] coordinatesY){
		setLinesPosition(coordinatesY);
		invalidate();
	}
}
