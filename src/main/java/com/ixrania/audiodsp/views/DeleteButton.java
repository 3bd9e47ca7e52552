/*
 * Draws a rounded square labelled DELETE, centred in the view, and sends ONDELETE to the inherited
 * mHandler on touch down. Geometry is worked out once, on the first onDraw, by getMesures, which
 * sizes the square from the view width; onDraw then paints the inherited background and the
 * centred text with those values.
 */
package com.ixrania.audiodsp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DeleteButton extends OkCancelButton{
	
	private String mDeleteText ="DELETE";
	private final float mDeleteTextSizeCoeff = 0.275f;
	private float mDeleteTextSize;
	private RectF mDeleteSquare;

	public DeleteButton(Context context) {
		super(context);
		init(context);
	}

	public DeleteButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DeleteButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		// Sizes are taken lazily from the drawing rect at the first draw and reused afterwards.
		if (!mMesureDone) getMesures();

		final float H = mDeleteSquare.bottom - mDeleteSquare.top;
		
    	drawBackGround(canvas, mDeleteSquare, OKCENTERCOLOR, OKTOPCOLOR, OKBORDERCOLOR);
        mPaint.setTextSize(mDeleteTextSize);
        float W = mPaint.measureText(mDeleteText);
        final float x1 = mDeleteSquare.left + (mDeleteSquare.right-mDeleteSquare.left-W)*.5f;
        // ascent is negative, so this baseline puts the middle of the text at the centre of the
        // square.
        final float y1 = mDeleteSquare.bottom-(mPaint.descent()+H+mPaint.ascent())*.5f;
    	drawText(canvas, mDeleteText, ViewTools.OKFILLTEXTCOLOR, ViewTools.OKBORDERTEXTCOLOR, x1,y1);
	}

	@Override
	protected void init(Context context){

		mDensity = getResources().getDisplayMetrics().density;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		//when touched, advise the mHandler

		setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					mHandler.sendEmptyMessage(EventMessage.EventEnum.ONDELETE.ordinal());
				}
				// Returning false leaves the event unconsumed, so other touch handling still runs.
				return false;
			}});
	}

	@Override
	protected void getMesures(){

		mOutRect = new Rect();
		getDrawingRect(mOutRect);

		mKdelta = 0.175f;
		final float H = mOutRect.bottom - mOutRect.top;
		mUnity = mOutRect.right - mOutRect.left;
		// The square side is 65% of the width: a 200-pixel-wide view gives A 130, corner radius
		// 20.8, side margin 35 and text size 35.75.
		final float A = mUnity - 2*mKdelta*mUnity;
		mRoundRectRadius = A*0.16f;
		mDelta = (mUnity-A)*0.5f;
		mDX = ViewTools.computeDXvalues(mUnity, mDelta, mRoundRectRadius);
		
		// The vertical margin centres the square; the bottom is set from A, not from the view
		// height.
		final float dY = (H-A)*0.5f;
		mDeleteSquare = new RectF(mOutRect);
		mDeleteSquare.left += mDelta;
		mDeleteSquare.right -= mDelta;
		mDeleteSquare.top += dY;
		mDeleteSquare.bottom = mDeleteSquare.top + A;
		mDeleteTextSize = mDeleteTextSizeCoeff * A;
		
		mMesureDone = true;
	}
}
