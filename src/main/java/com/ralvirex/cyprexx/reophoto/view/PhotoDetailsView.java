/*
 * Displays a bitmap fitted and centred in the view in the same way as JohnMaddenView, and outlines
 * one saved note's rectangle over it, with no touch handling. setRectangles runs on each size
 * change and after setBitmap, computing the source and destination rectangles and the centring
 * offsets. drawPhotoNote scales the note's rectangle to the fitted size and shifts it by those
 * offsets, and clearScreen empties it again.
 */
package com.ralvirex.cyprexx.reophoto.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.ralvirex.cyprexx.R;
import com.ralvirex.cyprexx.reophoto.model.PhotoNote;

public class PhotoDetailsView extends TMImageView {


	private Bitmap  mBitmap;
	private Paint   mBitmapPaint;
	private Paint   mPaint;
	/**
	 * Empty until drawPhotoNote, so onDraw outlines nothing at first.
	 */
	private RectF rct;
	private int viewWidth = 0;
	private int viewHeight = 0;
	private float widthOffset = 0;
	private float heightOffset = 0;

	private RectF destRect;
	private Rect srcRect;

	public PhotoDetailsView(Context c, AttributeSet attrs) {
		super(c, attrs);	

		// Resource image drawn until setBitmap replaces it.
		mBitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.photo_large_ic);
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		mBitmapPaint.setAntiAlias(true);
		mBitmapPaint.setFilterBitmap(true);
		rct = new RectF();


		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setDither(true);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeWidth(4);
		p.setColor(0xFFFF0000);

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
		canvas.drawBitmap( mBitmap, srcRect, destRect, mBitmapPaint);
		canvas.drawRect( rct,  mPaint);
	}

	public void clearScreen() {
		rct.setEmpty();
		invalidate();
	}

	public void drawPhotoNote(PhotoNote p) {

		// destRect is set only by setRectangles, so this call needs a prior size change or
		// setBitmap; before that it throws NullPointerException.
		rct =  new RectF(p.getScaledRect(destRect.width(), destRect.height()));
		rct.offset(widthOffset, heightOffset);

		mPaint.setColor(p.getColor());
		invalidate();
	}

	/**
	 * Same fit as JohnMaddenView: the bitmap fills the view on the side where its shape meets the
	 * view's and is centred on the other axis. The offsets are reused by drawPhotoNote.
	 */
	public void setRectangles() {
		srcRect = new Rect();
		destRect = new RectF();
		srcRect.top = srcRect.left = 0;
		srcRect.right = mBitmap.getWidth();
		srcRect.bottom = mBitmap.getHeight();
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
	}

	/**
	 * Returns srcShort scaled by destLong/srcLong; with srcLong 800, destLong 400 and srcShort 600
	 * the result is 300.
	 */
	public float getShortSide(float srcLong, float destLong, float srcShort) {
		float diff = destLong / srcLong;
		return diff * srcShort;
	}

	public void setBitmap(Bitmap b) {
		try {
			// The argument is recycled after copying; on OutOfMemoryError the previous bitmap is
			// kept.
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
