/*
 * Shows slice lines as bitmaps, each with a joint marker, and lets the user long-press near a line
 * and drag it vertically. Selection is held in paint colours: the picked line's Y paint turns
 * green and its joint paint transparent, and getActiveLineIndex looks for the first green Y paint.
 * A gesture runs touch_start to record the down point, then the long-click listener to select,
 * then touch_move to drag within isPositionValid, then touch_up to release. A fade-in blink runs
 * while moving is enabled, until the next touch.
 */
package com.ixvonix.slices.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ixvonix.slices.R;
import com.ixvonix.slices.ZipperActivity;
import com.ixvonix.slices.utils.DefaultValues;
import com.ixvonix.slices.utils.XMLsHelper;

public class SliceLinesView extends LinesView {

	private static final String TAG = "SliceLinesView";
	private static final float TOUCH_TOLERANCE = 10;
	private static final float ACTIVATION_TOLERANCE = 40;

	public static int LINE_MOVED = 0;

	/**
	 * Down position of the current gesture; touch_up sets both to -1, so a long click after
	 * release is ignored.
	 */
	private float onDownX, onDownY;
	private float[] mLinesX;
	/**
	 * Index 0 is the top limit for the first line and index 1 the bottom limit for the last line.
	 */
	private float[] mLinesLimits;
	private Paint[] mPaintsX;
	private int mViewHeight;
	private Bitmap mLine, mSelectedLine, mJoint;
	private Animation fadeIn;
	private boolean isLineMovingEnabled = true;
	private Context mContext;

	public SliceLinesView(Context context) {
		super(context);
	}

	public SliceLinesView(Context context, float[] coordinatesY) {
		super(context);
		mContext = context;
		setLinesPosition(coordinatesY);
		setLinesX(DefaultValues.getInstance().getJointsPosition(context));
		mLinesLimits = getLinesLimits();
		mLine = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.slice_line);
		mSelectedLine = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.slice_line_selected);
		mJoint = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.slice_point);
		fadeIn = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
		setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return onLongClicked();
			}
		});
	}

	public float[] getJoints() {
		return mLinesX;
	}

	public float[] getLinesLimits() {
		float[] linesLimits = new float[mLinesY.length];

		int previewHeight = XMLsHelper.getInstance(mContext).loadPicPreviewHeight();
		int topLimitPercentage = mContext.getResources().getInteger(R.integer.slice_lines_1_top_limit_percentage);
		int bottomLimitPercentage = mContext.getResources().getInteger(R.integer.slice_lines_2_bottom_limit_percentage);
		// Integer maths truncates: an 850 px preview at 15 percent gives 127. Entries past index 1
		// stay 0.
		linesLimits[0] = previewHeight * topLimitPercentage / 100;
		linesLimits[1] = previewHeight * bottomLimitPercentage / 100;
		return linesLimits;
	}

	private void setLinesX(float[] points) {
		this.mLinesX = points;
		if (mPaintsX == null || mPaintsX.length != mLinesX.length)
			mPaintsX = createPaints(mLinesX.length, Color.GREEN);
	}

	public void resetPositions(float[] coordinatesY, float[] coordinatesX) {
		setLinesPosition(coordinatesY);
		setLinesX(coordinatesX);
		invalidate();
	}

	public boolean isLineMovingEnabled() {
		return isLineMovingEnabled;
	}

	public void setLineMovingEnabled(boolean isMovingEnabled) {
		this.isLineMovingEnabled = isMovingEnabled;
		manageBlinkAnim();
	}

	private void manageBlinkAnim() {
		if (isLineMovingEnabled) {
			clearAnimation();
			startAnimation(fadeIn);
		} else {
			clearAnimation();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mViewWidth = w;
		mViewHeight = h;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		int size = mPaintsY.length;
		for (int i = 0; i < size; i++) {
			// A green Y paint marks the selected line, which gets the highlighted bitmap.
			if (mPaintsY[i].getColor() != Color.GREEN) {
				canvas.drawBitmap(mLine, 0, mLinesY[i], mPaintsY[i]);
			} else {
				canvas.drawBitmap(mSelectedLine, 0, mLinesY[i], mPaintsY[i]);
			}
		}
		// Joints are counted by the Y lines, so mLinesX needs at least as many entries. The
		// paint's alpha applies to the bitmap, so a transparent joint paint hides the selected
		// line's joint.
		for (int i = 0; i < size; i++) {
			canvas.drawBitmap(mJoint, mLinesX[i], mLinesY[i], mPaintsX[i]);
		}
	}

	private int getActiveLineIndex() {
		int index = -1, size = mPaintsY.length;
		for (int i = 0; i < size; i++) {
			if (mPaintsY[i].getColor() == Color.GREEN) {
				index = i;
				return index;
			}
		}
		return index;
	}

	private boolean onLongClicked() {
		// Acts only while a gesture is in progress and moving is enabled; both branches return
		// false.
		if (onDownX != -1 && onDownY != -1 && isLineMovingEnabled == true) {
			// Read again here: on the first run the preview height is stored after this view is built.
			mLinesLimits = getLinesLimits();
			int size = mLinesY.length;
			for (int i = 0; i < size; i++) {
				float dy = Math.abs(onDownY - mLinesY[i]);
				// Selects only the first line within 40 px of the down point. With lines at 100
				// and 130, a press at 120 picks the line at 100.
				if (dy <= ACTIVATION_TOLERANCE) {
					mPaintsY[i].setColor(Color.GREEN);
					mPaintsX[i].setColor(Color.TRANSPARENT);
					break;
				}
			}
			invalidate();
			return false;
		} else
			return false;
	}

	private void touch_start(float x, float y) {
		this.onDownY = y;
		this.onDownX = x;
		int lineInd, size = mPaintsY.length;
		float dy;
		for (lineInd = 0; lineInd < size; lineInd++) {
			dy = Math.abs(y - mLinesY[lineInd]);
			if (dy <= ACTIVATION_TOLERANCE) {
				break;
			}
		}
	}

	private void touch_move(float x, float y) {
		int activeLineIndex = getActiveLineIndex();
		if (activeLineIndex != -1) {
			float previousY = mLinesY[activeLineIndex];
			float dy = Math.abs(y - previousY);
			// Moves under 10 px are ignored, and a rejected position leaves the line where it was.
			if (dy >= TOUCH_TOLERANCE && isPositionValid(y, activeLineIndex)) {
				mLinesY[activeLineIndex] = y;
			}
		}
	}

	/**
	 * Rejects y if any other line would end up on the wrong side of it: lines before the active
	 * one must stay above y and lines after it below. With lines at 100 and 300 and the first
	 * active, y = 350 fails because 300 is not greater than 350. In a ZipperActivity, any other
	 * line closer than limit_between_lines also fails, and the first and last lines are held by
	 * mLinesLimits.
	 */
	private boolean isPositionValid(float y, int activeLineIndex) {
		boolean result = true;
		for (int i = 0; i < mLinesY.length; i++) {
			float value = mLinesY[i];
			// invalid when crossing another line, getting too close to it, or leaving the limits
			if (((i != activeLineIndex) && !((i < activeLineIndex) && (value < y)) && !((i > activeLineIndex) && (value > y)))
					|| ((value != mLinesY[activeLineIndex])
							&& (Math.abs(y - value) < getResources().getInteger(R.integer.limit_between_lines)) && (mContext instanceof ZipperActivity))
					|| ((activeLineIndex == 0) && (y < mLinesLimits[activeLineIndex]))
					|| ((activeLineIndex == (mLinesY.length - 1)) && (y > mLinesLimits[activeLineIndex]))) {
				result = false;
				break;
			}
		}
		return result;
	}

	private void touch_up() {
		onDownY = -1;
		onDownX = -1;
		int activeLineIndex = getActiveLineIndex();
		if (activeLineIndex != -1) {
			// Gray is not green, so getActiveLineIndex stops finding the line, and the joint shows
			// again.
			mPaintsY[activeLineIndex].setColor(Color.GRAY);
			mPaintsX[activeLineIndex].setColor(Color.GREEN);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Called first so that View's long-press detection runs and can fire onLongClicked during
		// the gesture.
		boolean defaultResult = super.onTouchEvent(event);

		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touch_start(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touch_up();
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			touch_move(x, y);
			invalidate();
			break;

		}
		// Any touch stops the blink started by setLineMovingEnabled.
		clearAnimation();
		return defaultResult;
	}

	public interface onLinesJointsMovedListener {
		public boolean onSliceLinesJointsMoved(int index);
	}
}
