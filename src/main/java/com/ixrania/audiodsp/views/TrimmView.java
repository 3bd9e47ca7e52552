/*
 * Draws a vertical scroll wheel with a title above it and a graduated scale with a pointer at its
 * left, and turns vertical drags on the wheel into a value in [0,1]. Layout is computed by
 * getMesures on the first draw or after mesureRequest, and the item pitch mDeltaH links the pixel
 * scroll position mPtr to mValue. A drag that starts and stays on the wheel moves mPtr through
 * updatePtr, which clamps it and derives mValue; the listener then passes the value with mId to
 * the MetaFilter, if set, and redraws. setValue goes the other way, from value to mPtr.
 */
package com.ixrania.audiodsp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ixrania.audiodsp.MetaFilter;

public class TrimmView extends View {
	private static final float mTextDPiHeight = 16.0f, mTextDPISize = 12.f;
	/**
	 * Layout ratios: border as a fraction of view height, item width inset, scale width relative
	 * to wheel width, drawn part of that scale width, and the wheel's width to height ratio.
	 */
	private static final float mKbord = 0.02f,  
			mKwItem = 0.05f, mKhItem = 0.0f, 
			mKgrad = 0.38f, mKgrad2 = 0.8f, mKmolette = 0.3f;
	private static final int BCKGNDCOLORTOP=0xff404050, BCKGNDCOLORCENTER=0xffb1b1d3,
			ITEMCOLORTOP=0xff414151, ITEMCOLORCENTER=0xffffffff, GRADCOLOR=0xffcc8b30, TITLECOLOR=0xffbc8840;

	private float mDensity = 1.f;
	private Paint mPaint;
	private Rect mOutRect;
	private RectF mTrimmRect, mMoletteRect, mItemRect0, mGradRect;
	private boolean mMesureDone = false;
	
	private float mTextHeight, mWtrimm, mDeltaH, mPtr;
	private float mValue = 0.5f;  // in [0;1]
	/**
	 * The wheel shows 16 item pitches, and its full travel is 3 times that, three wheel heights.
	 */
	private float mVisibleItemCount = 16, mMultiplicator = 3;
  
	private GestureDetector mGestureDetector;

	private RectF mItemRect = new RectF();
	private String mTitle = "";
	private MetaFilter mFilter = null;
	private int mId = 0;
	
	public TrimmView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public TrimmView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TrimmView(Context context) {
		super(context);
		init(context);
	}
	
	public void setTitle(String title){
		mTitle = title;
	}
	
	public float getValue(){
		return mValue;
	}
	
	public void setValue(float value){
		mValue = value;
		if(mValue<0.0f) mValue=0.0f;
		else if(mValue>1.0f) mValue=1.0f;
		// mDeltaH is 0 until measured, but getMesures rebuilds mPtr from mValue, so a value set
		// early is kept.
		mPtr=mValue*(mVisibleItemCount*mMultiplicator*mDeltaH-1.0F);
	}
	
	public void setFilter(MetaFilter filter, int id) {
		mFilter = filter;
		mId = id;
	}
	
	public void mesureRequest() {
		mMesureDone = false;
		invalidate();
	}
	
	private void init(Context context) {
		mDensity = getResources().getDisplayMetrics().density;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		mGestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
			public boolean onDown(MotionEvent e) {
				return false;
			}
			public void onShowPress(MotionEvent e) {
			}
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				float x1=e1.getX(), x2=e2.getX(), y1=e1.getY(), y2=e2.getY();
				// Both the drag's down point and its current point must lie on the wheel.
				// GestureDetector gives distanceY as previous minus current y, so dragging up
				// makes it positive and raises the value.
				if(mMoletteRect.contains(x1,y1) && mMoletteRect.contains(x2,y2)){
					updatePtr(distanceY);
					if(mFilter!=null) mFilter.changeParamRequest(mValue, mId);					
			        invalidate();
				}
				return false;
			}
	
			public void onLongPress(MotionEvent e) {
			}
	
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}			
		});

		this.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				return true;
			}
		});                
		
	}
	
    private  void getMesures(){
        mOutRect = new Rect();
        getDrawingRect(mOutRect);
        final float W = mOutRect.right - mOutRect.left;
        final float H = mOutRect.bottom - mOutRect.top;
        final float deltaHbord = mKbord*H;
        
        // trimm
        mTextHeight = mTextDPiHeight*mDensity;
        float Htrimm = H - 2*deltaHbord; 
        float Hmolette = Htrimm - mTextHeight; 
        // Caps the width to height ratio so wheel plus scale take at most 90% of the view width.
        // Example: H = 400 at density 2 gives a border of 8 and Hmolette = 384 - 32 = 352; the
        // default 0.3 then gives a 105.6 wide wheel, 145.7 in all, kept when W is at least about
        // 162.
        final float KmoletteMax = 0.9f * W / ((1.0F+mKgrad)*Hmolette);
        float Kmolette=mKmolette;
        if(Kmolette > KmoletteMax) Kmolette = KmoletteMax;
        float Wmolette = Kmolette*Hmolette;
        final float wGrad = Wmolette * mKgrad;
        float wTrimm = Wmolette + wGrad;
        final float wGrad2 = wGrad * mKgrad2;
        mTrimmRect = new RectF();
        mTrimmRect.top = deltaHbord;
        mTrimmRect.bottom = H - deltaHbord;
        mTrimmRect.left = 0.5F * (W - wTrimm);
        mTrimmRect.right = 0.5F * (wTrimm + W);
        mWtrimm = wTrimm;

        // molette
        mMoletteRect = new RectF();
        // The wheel sits at the right and bottom of the control, leaving the top mTextHeight for
        // the title.
        mMoletteRect.bottom = mTrimmRect.bottom;
        mMoletteRect.top = mMoletteRect.bottom - Hmolette;
        mMoletteRect.right = mTrimmRect.right;
        mMoletteRect.left = mMoletteRect.right - Wmolette;
        
        mDeltaH = (mMoletteRect.bottom - mMoletteRect.top)/mVisibleItemCount;
        mPtr=mValue*(mVisibleItemCount*mMultiplicator*mDeltaH-1.0F);
        
        final float HItem = mDeltaH / 1.0F;
        final float WItem = (mMoletteRect.right - mMoletteRect.left) * mKwItem;
        
        mItemRect0 = new RectF(mMoletteRect);
        // The reference item is centered vertically on the wheel and inset by 2.5% of the wheel
        // width on each side.
        mItemRect0.top = 0.5f*(mMoletteRect.top + mMoletteRect.bottom - HItem);
        mItemRect0.bottom = mItemRect0.top + HItem;
        mItemRect0.left += 0.5f*WItem;
        mItemRect0.right -= 0.5f*WItem;

        // grad
        mGradRect = new RectF(mMoletteRect);
        mGradRect.left = mTrimmRect.left;
        mGradRect.right = mGradRect.left + wGrad2;
        
        mMesureDone = true;
	}
	
	private void updatePtr(float add){
        mPtr += add;
        // N is the travel in pixels; mPtr is kept at least 0 and below N, then divided by N - 1.
        // Example: mDeltaH 22 gives N = 1056, so mPtr 527.5 maps to 0.5.
        final float N = mMultiplicator * mVisibleItemCount * mDeltaH;
        if(mPtr>=N) mPtr=N-1.0F; else if(mPtr<0.0F) mPtr=0.0F;    
        mValue=mPtr/(N-1.0F);
	}
    
    @Override
    protected void onDraw(Canvas canvas) {
    	if(!mMesureDone) getMesures();
        mPaint.setTextSize(mTextDPISize*mDensity);
        final float textWidth = mPaint.measureText(mTitle);
        final float xText = mTrimmRect.left + 0.5F*(mWtrimm - textWidth);
        // Centers the title vertically in the band from 0 to mTextHeight: the baseline is half the
        // band minus half of ascent plus descent.
        final float yText = mTextHeight - 0.5F*(mPaint.descent() + mPaint.ascent() + mTextHeight);
        final float strokeWidth = 0.1f*mDensity;
        mPaint.setStrokeWidth(strokeWidth);
        mPaint.setColor(TITLECOLOR);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawText(mTitle, xText, yText, mPaint);

        // fond molette 
        ViewTools.drawCenteredDegrade(canvas, mPaint, mMoletteRect, BCKGNDCOLORCENTER, 
        		BCKGNDCOLORTOP, 1.25f*mDensity); 
        
        // items molette
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        canvas.clipRect(mMoletteRect);
        // idx rounds mPtr to the nearest item, and rest, within half a pitch either way, shifts
        // every item so the wheel glides. Example: mPtr 527.5 with mDeltaH 22 gives idx 24 and
        // rest -0.5.
        final float fIdx=mPtr/mDeltaH+0.5f;
        final int idx=(int)fIdx;
        final float rest = mPtr - mDeltaH*idx;
        final int il = (int)(mVisibleItemCount/2);
        final int ce = ITEMCOLORTOP;
        final float rb=(ITEMCOLORCENTER>>16)&0xff, 
        		gb=(ITEMCOLORCENTER>>8)&0xff, 
        		bb=ITEMCOLORCENTER&0xff;
        final float k = 1.5f;
        final float re=(ITEMCOLORTOP>>16)&0xff, 
        		ge=(ITEMCOLORTOP>>8)&0xff, 
        		be=ITEMCOLORTOP&0xff;  
        // Seventeen items, from -8 to 8 pitches around the center; a larger mPtr moves them up.
        for(int i=-il; i<=il; i++){
        	mItemRect.set(mItemRect0);
        	mItemRect.top -= i*mDeltaH+rest;
        	mItemRect.bottom -= i*mDeltaH+rest;
        	float fi = i;
        	if(fi<0) fi = -fi;
        	// Item color goes linearly from ITEMCOLORCENTER at the center to 1.5 times the
        	// ITEMCOLORTOP components at the ends, each channel masked to 8 bits when packed.
        	float r=rb+(k*re-rb)*fi/il; 
        	float g=gb+(k*ge-gb)*fi/il; 
        	float b=bb+(k*be-bb)*fi/il;
        	int cb=0xff000000|(((int)r)&0xff)<<16|(((int)g)&0xff)<<8|(((int)b)&0xff);
        	drawItem(canvas, mPaint, cb, ce);
        }
        canvas.restore();

        // grad
        int c1 = 0xff611c9e, c2 = 0xffffffff;
        float xb=mGradRect.left, xe=mGradRect.right-1;
        final float Hgrad = mGradRect.bottom - mGradRect.top, Wgrad = mGradRect.right - mGradRect.left;
        final int N = 20;
        final float dH = Hgrad/N, w1 = Wgrad/4.0f, w3 = Wgrad/8.0f;  
        final float y0grad0=mGradRect.top;
        mPaint.setStrokeWidth(1.25f*mDensity);
        mPaint.setColor(c1);
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(xb, mGradRect.top, xb, mGradRect.bottom, mPaint);
        mPaint.setStrokeWidth(0.75f*mDensity);
        mPaint.setColor(c2);
        float y1=y0grad0+dH;
        // Of the 20 divisions, thin short ticks mark all but multiples of 5, longer ticks mark 5
        // and 15, and thick ticks mark 0, 10 and 20.
        for(int n=1; n<N; n++,y1+=dH) if(n%5!=0) canvas.drawLine(xb+w1, y1, xe-w1, y1, mPaint);
        y1=y0grad0+5*dH;
        canvas.drawLine(xb, y1, xe-w1, y1, mPaint);
        y1=y0grad0+15*dH;
        canvas.drawLine(xb, y1, xe-w1, y1, mPaint);

        mPaint.setStrokeWidth(1.25f*mDensity);
        mPaint.setColor(c1);
        y1=y0grad0;
        canvas.drawLine(xb, y1, xe-w3, y1, mPaint);
        y1=y0grad0+10*dH;
        canvas.drawLine(xb, y1, xe-w3, y1, mPaint);
        y1=y0grad0+20*dH;
        canvas.drawLine(xb, y1, xe-w3, y1, mPaint);

        // ptr
        mPaint.setStrokeWidth(2.0f*mDensity);
        mPaint.setColor(GRADCOLOR); //grad
        mPaint.setStyle(Paint.Style.STROKE);
        // Value 1 puts the pointer at the top of the scale, 0 at the bottom, and 0.5 on the middle
        // thick tick.
        final float yptr = y0grad0+(1-mValue)*Hgrad;
        canvas.drawLine(xb, yptr, xe, yptr, mPaint);
    }

    private void drawItem(Canvas canvas, Paint paint, int tc, int bc){
    	final float strokeWidth1=0.75f*mDensity;
    	ViewTools.drawCenteredDegrade(canvas, paint, mItemRect, tc, bc, 1*mDensity);
        paint.setStrokeWidth(strokeWidth1);
        paint.setColor(BCKGNDCOLORTOP);
        paint.setStyle(Paint.Style.STROKE);
    }

}
