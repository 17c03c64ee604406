/*
 * A touch listener for an ImageView that pans on drag, pinch-zooms with two fingers, and reports a
 * long press to the view's context, which must implement OnLongPressListener. The action state
 * machine starts at PRESS on touch-down. It becomes MOVE once the finger travels more than 10px,
 * or ZOOM when a second finger lands far enough away. Each gesture snapshots the shared
 * Common.currentMatrix into auxMatrix at its start. Every move restores that snapshot and applies
 * the total offset or scale, so changes never accumulate between events. The result is written
 * back to the view's image matrix.
 */
package com.lorvetia.radiant.android.TouchListeners;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lorvetia.radiant.android.Common;

public class TouchListener implements View.OnTouchListener  {

	private static final long LONG_PRESS_DURATION = 1000L;
	OnLongPressListener mListener;
	private int action = 0;
	private final int MOVE = 1;
	private final int ZOOM = 2;
	private final int PRESS = 3;
	private PointF startPoint = new PointF();
	/**
	 * The pinch threshold is 15dp converted to pixels with rounding. At density 2 it is 30.5.
	 */
	private Double MIN_DISTANCE;
	private Double translationDistance = 0.0;
	PointF centerPoint = new PointF();
	private double prevDist = 0.0;
	private static Matrix curMatrix = new Matrix();
	public Matrix auxMatrix = new Matrix();
	Long _started;
	/**
	 * Ensures a long press fires at most once per touch-down.
	 */
	private boolean pressConsumed = false;


	
	public interface OnLongPressListener {
		void onLongPressListener();
	} 

    public double getDistanceMoved(float x, float y) {
        return Math.sqrt((x-startPoint.x)*(x-startPoint.x) + (y-startPoint.y)*(y-startPoint.y));
    }
	
	/**
	 * Measures time since the last ACTION_DOWN. Without a prior ACTION_DOWN, _started is still
	 * null.
	 */
	public boolean isLongPress() {
		return  (System.currentTimeMillis() - _started) >= LONG_PRESS_DURATION;
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		// The casts require an ImageView whose context implements OnLongPressListener. Otherwise
		// they throw ClassCastException.
		ImageView view = (ImageView) v;
		DisplayMetrics dm = v.getResources().getDisplayMetrics();
		mListener = (OnLongPressListener) v.getContext();
		float density = dm.density;
		
		MIN_DISTANCE = (double) (15f * density + 0.5f);
		int eventaction = event.getAction();
		int eventType = MotionEvent.ACTION_MASK & eventaction;

		switch (eventType) {
		// TOUCH
		case MotionEvent.ACTION_DOWN:
			Log.d("MotionEvent", "action_down");
			action = PRESS;
			pressConsumed = false;
			_started = System.currentTimeMillis();
			auxMatrix.set(getCurMatrix());
			startPoint.set(event.getX(), event.getY());
			break;
        // Detect if motion has ended
        case MotionEvent.ACTION_UP:
            // A press held for at least 1s that never moved or zoomed, and did not already fire
            // during moves, fires on release. It returns before the matrix is applied.
            if (action == PRESS && isLongPress() && !pressConsumed) {
                mListener.onLongPressListener();
                return true;
            }
			break;			

		// PINCH
		case MotionEvent.ACTION_POINTER_DOWN:
			Log.d("MotionEvent", "action_pointer_down");
			// Zoom starts only with exactly two pointers at least MIN_DISTANCE apart. It records
			// the midpoint as the scale pivot.
			if (event.getPointerCount() == 2) {
				prevDist = distance(event);
				if (prevDist >= MIN_DISTANCE) {
					action = ZOOM;
					auxMatrix.set(getCurMatrix());
					centerPoint = mean(event);
				}
			}
			break;
			
		case MotionEvent.ACTION_MOVE:
			Log.d("MotionEvent", "action_move");
			// The 10px move threshold is in raw pixels, unlike the density-scaled zoom threshold.
			if (action == PRESS && getDistanceMoved(event.getX(), event.getY()) > 10) {
                action = MOVE;
            } else if (action == PRESS && isLongPress() && !pressConsumed) {
                pressConsumed = true;
                mListener.onLongPressListener();
                return true;
            }
			if (action == MOVE) {
				getCurMatrix().set(auxMatrix);
				// Applies the total offset from touch-down. A start of (100,100) and a finger at
				// (130,90) translate the snapshot by (30,-10).
				getCurMatrix().postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
			} else if (action == ZOOM && event.getPointerCount() == 2) {
				double curDist = distance(event);
				if (curDist > MIN_DISTANCE) {
					getCurMatrix().set(auxMatrix);
					// The scale is relative to the starting finger spread. A spread going from
					// 200px to 300px scales the snapshot by 1.5 about the pinch centre.
					Double scaleFactor = curDist/prevDist;
					getCurMatrix().postScale(scaleFactor.floatValue(), scaleFactor.floatValue(), centerPoint.x, centerPoint.y);	
				}
			}
			break;
		}
		view.setImageMatrix(getCurMatrix());

		return true;
	}

	/**
	 * Euclidean distance between pointers 0 and 1. It needs at least two pointers.
	 */
	private double distance(MotionEvent event) {
		float dx;
		float dy;
		float result;

		dy = event.getY(1) - event.getY(0);
		dx = event.getX(1) - event.getX(0);

		dy *= dy;
		dx *= dx;

		result = FloatMath.sqrt(dy + dx);
		 
		return result;
	}

	private PointF mean(MotionEvent event) {
		float dx;
		float dy;
		PointF result = new PointF();
		
		dy = event.getY(1) + event.getY(0);
		dx = event.getX(1) + event.getX(0);
		
		result.set(dx / 2, dy / 2);
		
		return result;
	}

	/**
	 * The matrix lives in a static field of Common, so every listener instance and any other
	 * caller shares it.
	 */
	public static Matrix getCurMatrix() {
		return Common.currentMatrix;
	}

	public static void setCurMatrix(Matrix curMatrix) {
		Common.currentMatrix = curMatrix;
	}
}
