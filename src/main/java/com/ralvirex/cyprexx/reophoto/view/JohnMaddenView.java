/*
 * Shows a bitmap scaled to fit and centred in the view, and lets the user circle a region with a
 * finger. Touch events build a smoothed path and a list of sampled points. On release, the
 * bounding box of those points becomes the outlined rectangle, and if it lies inside the drawn
 * bitmap its position and size go to the hosting activity's noteDialog as fractions of the view.
 * setRectangles runs on every size change or new bitmap and computes the source and destination
 * rectangles and centring offsets, which drawPhotoNote uses to place a saved note. One stroke
 * paint draws both the path and the rectangle.
 */
package com.ralvirex.cyprexx.reophoto.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.reophoto.model.PhotoNote;
import com.ralvirex.cyprexx.reophoto.viewcontroller.JohnMaddenActivity;

import java.util.ArrayList;

public class JohnMaddenView extends TMImageView {

	private int viewWidth = 0;
	private int viewHeight = 0;
	private Bitmap  mBitmap;
	private Path    mPath;
	private Paint   mBitmapPaint;
	private Paint   mPaint;
	private float mX, mY;
	/**
	 * Minimum movement in pixels, on either axis, before a move extends the path.
	 */
	private static final float TOUCH_TOLERANCE = 4;
	private RectF rct;
	private Rect srcRect;
	private RectF destRect;
	/**
	 * Centring offsets of destRect inside the view, set by setRectangles; at most one of them is
	 * non-zero.
	 */
	private float widthOffset = 0;
	private float heightOffset = 0;

	private JohnMaddenActivity activity;
	private RelativeLayout.LayoutParams params;
	public ArrayList<Point> points = new ArrayList<Point>();

	public JohnMaddenView(Context c, AttributeSet attrs) {
		super(c, attrs);

		mBitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.photo_large_ic);

		mPath = new Path();
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		mBitmapPaint.setAntiAlias(true);
		mBitmapPaint.setFilterBitmap(true);

		rct = new RectF();
		// The view must be created with a JohnMaddenActivity context, or this cast throws
		// ClassCastException.
		activity = (JohnMaddenActivity)c;

		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setDither(true);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeWidth(8);
		p.setColor(0xFF0077bb);

		mPaint = p;
		this.bringToFront();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;

		setRectangles();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		//make sure the layout params are correct
		if(destRect != null && (viewWidth != (int)destRect.width() || viewHeight != (int)destRect.height())) {
			// The view is resized to the fitted bitmap rectangle, truncated to ints, and centred
			// in its RelativeLayout parent; the resulting size change goes through onSizeChanged,
			// which refits the rectangles.
			params.width = (int)destRect.width();
			params.height = (int)destRect.height();
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			setLayoutParams(params);
		}

		canvas.drawBitmap( mBitmap, srcRect, destRect, mBitmapPaint);
		canvas.drawPath( mPath,  mPaint);
		canvas.drawRect( rct,  mPaint);
	}

	private void touch_start(float x, float y) {
		mPath.reset();
		points.clear();
		points.add(new Point((int)x, (int)y));
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
	}
	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// Curves to the midpoint of the previous and current points, with the previous point
			// as control, which smooths the stroke; from (10,10) to (20,10) the segment ends at
			// (15,10).
			mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
			mX = x;
			mY = y;
		}
		// A point is recorded on every move, including one under the tolerance, where it repeats
		// the last accepted point.
		Point p = new Point((int)mX, (int)mY);
		points.add(p);
	}
	private void touch_up() {
		mPath.lineTo(mX, mY);

		float maxX = 0;
		float maxY = 0;
		// The minimums start at 0, and the first point always replaces them because the "<= 0"
		// test holds.
		float minX = 0;
		float minY = 0;
		for (Point p : points) {
			// A maximum at or beyond the root view's width or height is replaced by the next point
			// whatever its size.
			maxX = (p.x > maxX || maxX >= this.getRootView().getWidth()) ? p.x : maxX;
			maxY = (p.y > maxY || maxY >= this.getRootView().getHeight()) ? p.y : maxY;
			minX = (p.x < minX || minX <= 0) ? p.x : minX;
			minY = (p.y< minY || minY <= 0) ? p.y : minY;
		}

		rct = new RectF(minX, minY, maxX, maxY);

		//calculate the position and size relative to the view
		float xRat = minX / viewWidth;
		float yRat = minY / viewHeight;
		// A box from x 120 to 240 in a 480-wide view gives xRat 0.25 and wRat 0.25.
		float wRat = (maxX-minX) / viewWidth;
		float hRat = (maxY-minY) / viewHeight;
		// The dialog opens only when the box lies wholly inside the drawn bitmap; the rectangle
		// stays on screen either way.
		if(destRect.contains(rct)) {
			activity.noteDialog(xRat, yRat, wRat, hRat);

		}
		mPath.reset();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touch_start(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			touch_move(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			touch_up();
			invalidate();
			break;
		}
		// Returning true consumes ACTION_DOWN, so the rest of the gesture's move and up events
		// still reach this view.
		return true;
	}

	public void clearScreen() {
		rct.setEmpty();
		mPath.reset();
		invalidate();
	}

	public RectF getRct() {
		return rct;
	}

	public void setColor(int color) {
		mPaint.setColor(color);
	}

	public void drawPhotoNote(PhotoNote p) {
		clearScreen();

		//only draw if bitmap is measured
		if(destRect != null) {
			rct = new RectF(p.getScaledRect(destRect.width(), destRect.height()));
			rct.offset(widthOffset, heightOffset);
			// The shared stroke paint takes the note's colour, so later freehand strokes use it
			// too.
			mPaint.setColor(p.getColor());
		}
		invalidate();
	}

	/**
	 * A bitmap taller in shape than the view (or of the same shape) fills the height and is
	 * centred horizontally; one wider in shape fills the width. A 600x800 bitmap in a 480x400 view
	 * becomes 300x400 at x offset 90.
	 */
	public void setRectangles() {
		srcRect = new Rect();
		destRect = new RectF();
		srcRect.top = srcRect.left = 0;
		srcRect.right = mBitmap.getWidth();
		srcRect.bottom = mBitmap.getHeight();
		// Compares aspect ratios by cross-multiplying instead of dividing; true when the bitmap is
		// at least as tall for its width as the view.
		if(mBitmap.getHeight() * viewWidth >= mBitmap.getWidth() * viewHeight) {
			destRect.left = 0;
			destRect.top = 0;
			destRect.right = getShortSide(mBitmap.getHeight(), viewHeight, mBitmap.getWidth());
			destRect.bottom = viewHeight;
			widthOffset = (viewWidth-destRect.width())/2;
			heightOffset = 0;
			destRect.offset(widthOffset, 0);
		} else {
			destRect.left = 0;
			destRect.top = 0;
			destRect.right = viewWidth;
			destRect.bottom = getShortSide(mBitmap.getWidth(), viewWidth, mBitmap.getHeight());
			heightOffset = (viewHeight-destRect.height())/2;
			widthOffset = 0;
			destRect.offset(0, heightOffset);
		}

		//if blue note exists, draw it on screen
		if(activity.getBlueNote() != null){
			drawPhotoNote(activity.getBlueNote());
		}
	}

	public float getShortSide(float srcLong, float destLong, float srcShort) {
		float diff = destLong / srcLong;
		return diff * srcShort;
	}

	public void setBitmap(Bitmap b) {
		try {
			// Keeps a mutable ARGB_8888 copy and recycles the argument, so callers must not use b
			// afterwards. If the copy throws OutOfMemoryError, the old bitmap stays and b is not
			// recycled.
			mBitmap = b.copy(Bitmap.Config.ARGB_8888, true);
			b.recycle();
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
		}

		//set the bound rectangles
		setRectangles();

		invalidate();
	}
}
