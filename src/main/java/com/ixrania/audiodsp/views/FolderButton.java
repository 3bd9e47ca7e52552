/*
 * Draws a folder icon on a Button with vector paths instead of the Button's own onDraw. On the
 * first draw after a measure request, it builds three paths from the current drawing rect: the
 * folder back, the front flap and an arrow. It then paints them back, arrow, front, sharing one
 * Paint, so the translucent flap covers the lower part of the arrow. Touch-down calls an
 * overridable hook, and subclasses supply the Handler and decide how the arrow is drawn.
 */
package com.ixrania.audiodsp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class FolderButton extends Button {
	private Paint mPaint;
	private Rect mOutRect;
	private RectF mItemRect;
	private RectF mArrowRect;
	private Path mItemPathBgnd;
	private Path mItemPathFront;
	private Path mArrowPath;
	protected Handler mHandler;
	private float mBorderStroke;
	protected Matrix mMatrix = new Matrix();
	/**
	 * True while the cached paths match the rect they were built from. Only mesureRequest clears
	 * it, so a size change alone does not rebuild the geometry.
	 */
	private boolean mMesureDone = false;
	
	private final float mKdeltaY = 0.1f; //vertical initial offset of the button (in percentage of the button height)

	private final float mWn = 1f;
	/**
	 * Ratio of item height to item width. It sets the item width from its height and later scales
	 * the height used for the flap slope.
	 */
	private final float mHn = 0.737f;
	
	private final float mX1n = 0.3f; //normalized horizontal position of the point 1
	private final float mX2n = 0.8f; //normalized horizontal position of the point 2
	private final float mdX1n = 0.07f; //normalized horizontal lenght of the slop between points 3 and 4 
	/**
	 * Corner radius as a fraction of item width.
	 */
	private final float mRn = 0.1f;
	private final float mY2n = 0.27f; // normalized vertical position of the point 2
	
	private final float mXan = 0.65f; //normalized horizontal position of the center of the arrow rectangle
	private final float mYan = 0.20f; //normalized vertical position of the bottom of the arrow rectangle
	private final float mdXa1n = 0.19f; //normalized horizontal lenght of the internal arrow rectangle
	private final float mdXa2n = 0.07f; //normalized horizontal lenght of the small rectangle part of the arrow
	private final float mdYa1n = 0.5f; //normalized vertical lenght of the arrow rectangle
	private final float mdYa2n = 0.25f; //normalized vertical lenght of the small rectangle part of the arrow

	private final int BACKGROUNDCOLOR = 0xFFA6A215;
	private final int BORDERCOLOR     = 0xFF898C19;
	private final int FRONTCOLOR      = 0xE0B8B416;
	private final int ARROWBORDERCOLOR= 0xFF5A713D;
	private final int ARROWBACKGROUNDCOLOR= 0xFF7A9952;
	
	private final float mBorderStrokeCoeff = 0.035F;
	
	/**
	 * The next onDraw rebuilds every path from the current drawing rect.
	 */
	public void mesureRequest()
	{
		mMesureDone = false;
		invalidate();
	}
	
	private void init(Context context)
	{
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					actionDown();
				}
				// Returning false lets the Button still handle the event, such as pressed state
				// and clicks.
				return false;
			}
		});
	}
	
	protected void actionDown() {} //to be overriden

	public void setHandler(Handler serviceHandler) {
		mHandler = serviceHandler;
	}
		
	/**
	 * Replaces any previous content of mMatrix with a 180° turn about the arrow rect centre, so it
	 * needs mArrowRect and only works after getMesures. The base arrow points down, so the turned
	 * one points up.
	 */
	protected void initMatrix()
	{
		mMatrix.setRotate(180F,(mArrowRect.left + mArrowRect.right)*.5F, (mArrowRect.top + mArrowRect.bottom) * .5F);
	}
	
	private void getMesures()
	{
		mOutRect = new Rect();
		getDrawingRect(mOutRect);

		// create item rect
		mItemRect = new RectF(mOutRect);
		
		float Wt = mOutRect.right - mOutRect.left;
		float Ht = mOutRect.bottom - mOutRect.top;
		
		// The item takes 0.8/1.3 of the view height. For Ht=130 this gives Hitem=80 and
		// Witem≈108.5, so a 200 px wide view gets deltaX≈45.7 and deltaY=13. If Witem exceeds Wt,
		// deltaX is negative and the item spills past the sides.
		final float n = 0.8f, m = 1.3f;
		
		float Hitem = Ht * n / m;
		float Witem = Hitem / mHn;
		
		float deltaX = .5f * (Wt - Witem);
		float deltaY = mKdeltaY * Ht;
		 
		mItemRect.left   = mOutRect.left + deltaX;
		mItemRect.right  = mOutRect.right - deltaX;
		mItemRect.bottom = mOutRect.bottom - deltaY;
		mItemRect.top    = mItemRect.bottom - Hitem;
		
		float H,W;
		H = mItemRect.bottom - mItemRect.top;
		W = mItemRect.right - mItemRect.left;
		mBorderStroke = mBorderStrokeCoeff * W;
		
		mArrowRect = new RectF();
		// full arrow width: inner rectangle plus a small side part on each side
		float Wa = W*(mdXa1n + 2*mdXa2n);
		float Ha = mdYa1n*H;
				
		// The arrow is 0.33W wide and 0.5H tall, centred at 65% of the item width. Its bottom sits
		// 0.2H below the item top, so it sticks 0.3H above the folder.
		mArrowRect.left   = mItemRect.left + mXan*W - 0.5F*Wa;
		mArrowRect.right  = mArrowRect.left + Wa;
		mArrowRect.bottom = mItemRect.top  + mYan * H;
		mArrowRect.top    = mArrowRect.bottom - Ha;

		// Must follow the arrow rect setup, because the rotation pivot is read from it.
		initMatrix();
		
		float R = mRn * W;
		float X1 = mX1n * W;
		float dX1 = mdX1n * W;
		float X2 = mX2n * W;
		float Y2 = mY2n * H;
		
		// W stays the item width, while H shrinks to 0.737 of the item height. Only the flap slope
		// alpha uses these scaled values.
		W = mWn * W;
		H = mHn * H;
		
		
		// Rounded outline of the folder back, spanning from the left edge to X2. A tab runs along
		// the top up to X1, then an S-curve steps down by R to the lower top edge.
		mItemPathBgnd = new Path();
		mItemPathBgnd.moveTo(mItemRect.left, mItemRect.top + R);
		
		mItemPathBgnd.cubicTo(mItemRect.left, mItemRect.top + .5f*R, 
						mItemRect.left + .5f*R, mItemRect.top,
						mItemRect.left + R, mItemRect.top);
		
		mItemPathBgnd.lineTo(mItemRect.left + X1 - dX1, mItemRect.top);
		
		mItemPathBgnd.cubicTo(mItemRect.left + X1, mItemRect.top,
				   		mItemRect.left + X1, mItemRect.top + R,
				   		mItemRect.left + X1 + dX1, mItemRect.top + R);
		
		mItemPathBgnd.lineTo(mItemRect.left + X2 - R, mItemRect.top + R);
		
		mItemPathBgnd.cubicTo(mItemRect.left + X2 - .5f*R, mItemRect.top + R,
		   		mItemRect.left + X2, mItemRect.top + 1.5f*R,
		   		mItemRect.left + X2, mItemRect.top + 2*R);
				
		mItemPathBgnd.lineTo(mItemRect.left + X2, mItemRect.bottom - R);

		mItemPathBgnd.cubicTo(mItemRect.left + X2, mItemRect.bottom - .5f*R,
								mItemRect.left + X2 - .5f*R, mItemRect.bottom,
								mItemRect.left + X2 - R, mItemRect.bottom); 

		mItemPathBgnd.lineTo(mItemRect.left + R, mItemRect.bottom);
		
		mItemPathBgnd.cubicTo(mItemRect.left + .5f*R, mItemRect.bottom,
								mItemRect.left	    , mItemRect.bottom - .5f*R,
								mItemRect.left      , mItemRect.bottom - R);
		
		mItemPathBgnd.close();
		
		mItemPathFront = new Path();
		
		// (dX, dY) is a step of length R along direction (1, alpha), used to round the flap's
		// slanted corners. With the usual proportions alpha≈1.72, rac≈0.50, dX≈0.5R and dY≈0.87R.
		float alpha = (H - Y2) / (W - X2);
		float rac = (float) (1/Math.sqrt(1+alpha*alpha));
		float dX = R * rac, dY = R * alpha * rac;
		// The flap runs slanted from the bottom-left up to height Y2, across to the right edge,
		// and slanted back down to X2. This sheared outline covers the back.
		mItemPathFront.moveTo(mItemRect.left + dX, mItemRect.bottom - dY);
		
		mItemPathFront.lineTo(mItemRect.left + W - X2 - dX, mItemRect.top + Y2 + dY);
		
		mItemPathFront.cubicTo(mItemRect.left + W - X2 - .5f*dX, mItemRect.top + Y2 + .5f*dY,
		   		mItemRect.left + W - X2 + .5f*R, mItemRect.top + Y2, 
		   		mItemRect.left + W - X2 + R, mItemRect.top + Y2);
		
		mItemPathFront.lineTo(mItemRect.right - R, mItemRect.top + Y2);

		mItemPathFront.cubicTo(mItemRect.right - .5f*R, mItemRect.top + Y2,
				mItemRect.right - .5f*dX, mItemRect.top + Y2 + .5f*dY, 
				mItemRect.right - dX, mItemRect.top + Y2 + dY);
		
		mItemPathFront.lineTo(mItemRect.left + X2 + dX, mItemRect.bottom - dY);

		mItemPathFront.cubicTo(mItemRect.left + X2 + .5f*dX, mItemRect.bottom - .5f*dY,
				mItemRect.left + X2 - .5f*R, mItemRect.bottom,
				mItemRect.left + X2 - R, mItemRect.bottom);

		mItemPathFront.lineTo(mItemRect.left + R, mItemRect.bottom);
		
		mItemPathFront.cubicTo(mItemRect.left + .5f*R, mItemRect.bottom,
								mItemRect.left + .5f*dX, mItemRect.bottom - .5f*dY,
								mItemRect.left + dX, mItemRect.bottom - dY);
		
		mItemPathFront.close();
		
		///////// Arrow /////////
		mArrowPath = new Path();
		
		// Restores the full item size, so the arrow parts scale with the whole item and not with
		// the reduced H.
		H = mItemRect.bottom - mItemRect.top;
		W = mItemRect.right - mItemRect.left;
		
		float dXa2 = mdXa2n * W; //lenght of the small rectangle part
		float dYa2 = mdYa2n *H;
				
		// Traces a down-pointing arrow: a stem 0.19W wide and 0.25H long, with a head 0.33W wide
		// that ends at the bottom centre.
		mArrowPath.moveTo(mArrowRect.left + dXa2, mArrowRect.top);
		
		mArrowPath.lineTo(mArrowRect.left + dXa2, mArrowRect.top + dYa2);
		mArrowPath.lineTo(mArrowRect.left , mArrowRect.top + dYa2);
		mArrowPath.lineTo(0.5f*(mArrowRect.right + mArrowRect.left) , mArrowRect.bottom);
		
		mArrowPath.lineTo(mArrowRect.right , mArrowRect.top + dYa2);
		mArrowPath.lineTo(mArrowRect.right - dXa2, mArrowRect.top + dYa2);
		mArrowPath.lineTo(mArrowRect.right - dXa2, mArrowRect.top);
		
		mArrowPath.close();
		
		mMesureDone = true;
	}
	
	public FolderButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public FolderButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FolderButton(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Paths are built lazily here because the drawing rect is known only once the view has a size.
	 * The stroke width is set before each pass.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// get user area
		if(!mMesureDone) getMesures();
		
		mPaint.setStrokeWidth(mBorderStroke);
		drawItemBackGround(canvas);
		drawArrow(canvas);
		drawItemFront(canvas);
	}
	
	/**
	 * Draws nothing by default, so the base class shows no arrow.
	 */
	protected void drawArrow(Canvas canvas) {} //to be overriden
	
	protected void drawArrowBase(Canvas canvas) {
		
		//// draw base structure arrow
		mPaint.setColor(ARROWBACKGROUNDCOLOR);
		// The fill includes the stroke area, and the second pass then outlines it in the border
		// colour.
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawPath(mArrowPath, mPaint);
		
		mPaint.setColor(ARROWBORDERCOLOR);
		mPaint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(mArrowPath, mPaint);
	}

	private void drawItemBackGround(Canvas canvas) {
		mPaint.setColor(BACKGROUNDCOLOR);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawPath(mItemPathBgnd, mPaint);
		
		mPaint.setColor(BORDERCOLOR);
		mPaint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(mItemPathBgnd, mPaint);
	}
	
	private void drawItemFront(Canvas canvas) {
		mPaint.setColor(FRONTCOLOR);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setStrokeWidth(mBorderStroke);
		canvas.drawPath(mItemPathFront, mPaint);
		
		mPaint.setColor(BORDERCOLOR);
		mPaint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(mItemPathFront, mPaint);
	}
	
}
