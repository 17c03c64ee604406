/*
 * A drawing overlay view that paints either a freehand path or discrete marks: lines, circles,
 * rectangles, a bullseye ring, and arrow or red-dot bitmaps. onTouchEvent routes each touch by the
 * selected tool. Freehand touches extend a single Path. Every other tool goes through shape(),
 * which keeps a live preview in currentShape while dragging and adds a finished Shape to the list
 * on release. onDraw paints the path, then the preview, then every stored shape. setmClear empties
 * the path and the list and makes the next draw paint only transparent.
 */
package com.lorvetia.radiant.android.TouchListeners;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lorvetia.radiant.android.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PaintView extends View {
	/**
	 * One shared paint for the path, lines, circles and rectangles: a semi-transparent red 6px
	 * anti-aliased stroke, set up in the constructor.
	 */
	private Paint paint = new Paint();
	private Path path = new Path();
	/**
	 * When true, the next onDraw paints only transparent. onDraw then resets it to false.
	 */
	protected boolean mClear = false;
	/**
	 * The currently selected tool. Initially set to the freehand tool.
	 */
	private SHAPES selectedTool = SHAPES.FREEHAND;

	/**
	 * Drag endpoints for the shape in progress. Both are reset to (0,0) after each release, and
	 * the bullseye and UP checks treat a coordinate sum of zero as unset.
	 */
	private PointF startPoint = new PointF();
	private PointF endPoint = new PointF();
	private List<Shape> shapes = new ArrayList<Shape>();
	/**
	 * Preview of the shape being dragged. It is null when no drag is active.
	 */
	private Shape currentShape;
	/**
	 * Bitmap cached by setselectedTool for previewing ARROW or REDDOT. It is null for the other
	 * tools.
	 */
	private Bitmap bmapArrow;
	
	public enum SHAPES {
		FREEHAND, 
		STRAIGHT,
		CIRCLE, 
		SQUARE,
		BULLSEYE,
		ARROW,
		REDDOT
	}

	public PaintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(6f);
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setAlpha(150);
	}
	
	/**
	 * A finished mark: the drag start, the drag end, and the tool that drew it.
	 */
	private class Shape {
		protected PointF start;
		protected PointF end;
		protected SHAPES shape;
		
		protected Shape (PointF start, PointF end, SHAPES shape) {
			this.start = start;
			this.end = end;
			this.shape = shape;
		}
		
		public Shape() {}
	}

	
	private void addShape(Shape s) {
		shapes.add(s);
	}

	/**
	 * Decodes a fresh bitmap from resources on each call. It returns null for any tool other than
	 * ARROW or REDDOT.
	 */
	public Bitmap getBitmap(SHAPES shape) {
		Bitmap bitmap = null;
		switch(shape) {
		case ARROW:
			bitmap =  BitmapFactory.decodeResource(getResources(), R.drawable.arrow);
			break;
		case REDDOT:
			bitmap =  BitmapFactory.decodeResource(getResources(), R.drawable.red_dot);
			break;
		}
		return bitmap;		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		if (mClear == true) {
			canvas.drawColor(Color.TRANSPARENT);
		}
		else {
			canvas.drawPath(path, paint);
			if (currentShape != null) {
				switch (currentShape.shape) {
				case STRAIGHT:
					canvas.drawLine(startPoint.x, startPoint.y, endPoint.x,endPoint.y, paint);
					break;
				case CIRCLE:
					// The radius is the drag length. Dragging from (0,0) to (3,4) draws a radius-5
					// circle around the start point.
					canvas.drawCircle(startPoint.x, startPoint.y, getDistance(), paint);
					break;
				case SQUARE:
					// Min and max normalise the corners, so the rectangle draws correctly
					// whichever direction the drag went.
					canvas.drawRect(Math.min(startPoint.x, endPoint.x),
							Math.min(startPoint.y, endPoint.y),
							Math.max(startPoint.x, endPoint.x),
							Math.max(startPoint.y, endPoint.y), paint);
					break;
				case BULLSEYE:
					// Skips a bullseye whose end point is still the (0,0) reset value.
					if (endPoint.x + endPoint.y != 0) {
						Paint ringPaint = new Paint();
						ringPaint.setStyle(Paint.Style.STROKE);
						ringPaint.setStrokeWidth(10f);
						ringPaint.setColor(Color.RED);
						ringPaint.setAlpha(100);
						ringPaint.setAntiAlias(true);
						canvas.drawCircle(endPoint.x, endPoint.y, 30f, ringPaint);
						Paint dotPaint = new Paint();
						dotPaint.setColor(Color.BLACK);
						dotPaint.setAlpha(255);
						dotPaint.setAntiAlias(true);
						canvas.drawCircle(endPoint.x, endPoint.y, 5f, dotPaint);
					}
					break;
				case ARROW:
				case REDDOT:
					// The bitmap's top-left is offset 100px right and 100px up from the touch
					// point, clamped to the canvas width and top edge. An end point of (50,60)
					// draws at (150,0).
					canvas.drawBitmap(bmapArrow, Math.min(endPoint.x + 100, canvas.getWidth()), Math.max(endPoint.y - 100, 0), null);
					break;
				}
			}
			for (Shape s : shapes) {
				switch (s.shape) {
				case STRAIGHT:
					canvas.drawLine(s.start.x, s.start.y, s.end.x,s.end.y, paint);
					break;
				case CIRCLE:
					canvas.drawCircle(s.start.x, s.start.y, getDistance(s.start, s.end), paint);
					break;
				case SQUARE:
					canvas.drawRect(Math.min(s.start.x, s.end.x),
							Math.min(s.start.y, s.end.y),
							Math.max(s.start.x, s.end.x),
							Math.max(s.start.y, s.end.y), paint);
					break;
				case BULLSEYE:
					if (s.end.x + s.end.y != 0) {
						Paint ringPaint = new Paint();
						ringPaint.setStyle(Paint.Style.STROKE);
						ringPaint.setStrokeWidth(10f);
						ringPaint.setColor(Color.RED);
						ringPaint.setAlpha(100);
						ringPaint.setAntiAlias(true);
						canvas.drawCircle(s.end.x, s.end.y, 30f, ringPaint);
						Paint dotPaint = new Paint();
						dotPaint.setColor(Color.BLACK);
						dotPaint.setAlpha(255);
						dotPaint.setAntiAlias(true);
						canvas.drawCircle(s.end.x, s.end.y, 5f, dotPaint);
						// Stores the bullseye centre in the view's tag, so other code can read
						// where the bullseye sits.
						this.setTag(new PointF(s.end.x, s.end.y));
					}
					break;
				case ARROW:
				case REDDOT:
					// Stored arrow and dot shapes decode their bitmap on every draw, unlike the
					// preview, which uses the cached bmapArrow.
					canvas.drawBitmap(getBitmap(s.shape), Math.min(s.end.x + 100, canvas.getWidth()), Math.max(s.end.y - 100, 0), null);
					break;
				}
			}
		}
		this.mClear = false;
	}

	private float getDistance() {
		float y = startPoint.y - endPoint.y;
		float x = startPoint.x - endPoint.x;
		return (float) Math.sqrt((x * x) + (y * y));
	}

	private float getDistance(PointF s, PointF e) {
		float y = s.y - e.y;
		float x = s.x - e.x;
		return (float) Math.sqrt((x * x) + (y * y));
	}

	private boolean freehand(MotionEvent event) {
		float eventX = event.getX();
		float eventY = event.getY();

		boolean processed = true;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			path.moveTo(eventX, eventY);
			break;
		// MOVE extends the path and falls through to UP, so both trigger a redraw. DOWN only moves
		// the pen and does not redraw.
		case MotionEvent.ACTION_MOVE:
			path.lineTo(eventX, eventY);
		case MotionEvent.ACTION_UP:
			invalidate();
			break;
		default:
			processed = false;
			break;
		}
		return processed;
	}

	private boolean shape(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only single-pointer events set the anchor points, so a second finger does not
			// restart the shape.
			if (event.getPointerCount() == 1) {
				startPoint = new PointF(event.getX(), event.getY());
				endPoint = new PointF(event.getX(), event.getY());
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() == 1) {
				endPoint = new PointF(event.getX(), event.getY());
			}
			currentShape = new Shape(startPoint, endPoint, selectedTool);
			break;
		case MotionEvent.ACTION_UP:
			// Takes the release position if the end point was never set during the drag.
			if (endPoint.x + endPoint.y == 0) {
				endPoint =  new PointF(event.getX(), event.getY());
			}
			// Only one bullseye is kept at a time: a new bullseye replaces the old one
			for (Iterator<Shape> it = shapes.iterator(); it.hasNext();) {
				if (it.next().shape == SHAPES.BULLSEYE && selectedTool == SHAPES.BULLSEYE) {
					it.remove();
				}
			}
			// The stored shape keeps the current PointF objects. The fields are then replaced with
			// new objects rather than modified, so the saved shape's points stay unchanged.
			addShape(new Shape(startPoint, endPoint, selectedTool));
			startPoint = new PointF();
			endPoint = new PointF();
			currentShape = null;
			break;
		}
		invalidate();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (selectedTool) {
		case FREEHAND:
			return freehand(event);
		case BULLSEYE:
		case STRAIGHT:
		case CIRCLE:
		case SQUARE:
		case ARROW:
		case REDDOT:			
			return shape(event);
		}
		return false;
	}

	
	public boolean ismClear() {
		return mClear;
	}

	/**
	 * Always empties the list and the path, whatever the argument. The flag only decides whether
	 * the next draw paints transparent.
	 */
	public void setmClear(boolean mClear) {
		shapes = new ArrayList<Shape>();
		this.path.reset();
		this.mClear = mClear;
	}

	public SHAPES getselectedTool() {
		return selectedTool;
	}

	public void setselectedTool(SHAPES tool) {
		this.selectedTool = tool;
		// Refreshes the cached preview bitmap to match the new tool.
		this.bmapArrow = getBitmap(tool);
	}

}
