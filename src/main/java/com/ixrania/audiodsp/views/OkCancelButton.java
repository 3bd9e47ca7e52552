package com.ixrania.audiodsp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

/******************************************************************
 * A simple View. Determines the dimensions from the XML 
 * file and calculate internally the final one.
 *****************************************************************
*/
public class OkCancelButton extends Button
{
	// state definitions
	public enum OkState { OK, START, STOP, SAVE, YES };	
	public enum CancelState { CANCEL, NO };	
		
	// Override the dp density (initialized in constructor)
	protected float mDensity=1f;
	
	// Override the text vertical characteristic
	protected final float mRoundRectRadiusCoeff = 0.16f;
	protected final float mOkTextSizeCoeff = 0.5f;
	protected final float mYesTextSizeCoeff = 0.45f;
	protected final float mCancelTextSizeCoeff = 0.25f;
	protected final float mStartTextSizeCoeff = 0.335f;
	protected final float mStopTextSizeCoeff = 0.375f;
	
	
	// The colors for the buttons	
	protected final int OKCENTERCOLOR = 0xffeeeeee;
	protected final int OKTOPCOLOR = 0xff949494;
	protected final int OKBORDERCOLOR = 0xffa6a6a6;
	
	private final int CANCELFILLTEXTCOLOR = 0xffb99bff;
	private final int CANCELBORDERTEXTCOLOR = 0xff7461a0;
	private final float BORDERSTROKE=1.5f;
	
	// The dx used to create circular button
	protected float mDX[];
	
	// These parameters are used to compute the final mesures of the view
    protected Rect mOutRect;
    
    // Dimensions in pixels
    protected float mUnity;
    protected float mRoundRectRadius;
    protected float mDelta;
    protected float mKdelta=0.075f;
    protected float mOkTextSize,mCancelTextSize,mStartTextSize,mStopTextSize,mYesTextSize;
       
    // A paint to draw
    protected Paint mPaint;
    protected boolean mMesureDone=false;
    
    // Ok state
    private OkState mOkState = OkState.OK;
    private CancelState mCancelState =CancelState.CANCEL;
    
    // the squares
    private RectF mOkSquare;
    private RectF mCancelSquare;
    
    // The handler to process events
    protected Handler mHandler;
    
    // The labels
    private String mOkText="OK";
    private String mCancelText="CANCEL";
    private String mStartText="START";
    private String mStopText="STOP";
    private String mSaveText="SAVE";
    private String mYesText="YES";
    private String mNoText="NO";

	public OkCancelButton(Context context) {
		super(context);
		init(context);
	}
	
	public OkCancelButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public OkCancelButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
		init(context);
	}
	
	/**
	 * Request to recalculate mesures
	 */
	public void mesureRequest()
	{
		this.mMesureDone=false;
		invalidate();
	}
		
	protected void init(Context context)
	{		
		// Density converts dp values (border and text strokes) to pixels.
		mDensity= getResources().getDisplayMetrics().density;
		
		// Create the paint
		mPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		
		this.setOnTouchListener(new View.OnTouchListener(){
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				 // Only ACTION_DOWN sends a message; its what value is the EventEnum ordinal, and
				 // the receiver must decode it that way. This relies on the squares from a first
				 // draw and on a handler given to setHandler.
				 if(event.getAction() == MotionEvent.ACTION_DOWN){
					 // Test rectangle
					 if (mOkSquare.contains(event.getX(),event.getY()))
					 {
						 // Send the Ok event message to the actionnaire
						 mHandler.sendEmptyMessage(EventMessage.EventEnum.ONOK.ordinal());				
					 }
					 else if (mCancelSquare.contains(event.getX(), event.getY()))
					 {
						 // Send the cancel message to the actionnaire
						 mHandler.sendEmptyMessage(EventMessage.EventEnum.ONCANCEL.ordinal());
					 }
				 }
				// Do not intercept any event
				return false;
			}
		});
	}
	
	/**
	 * Set the handler 
	 * @param h
	 */
	public void setHandler(Handler h)
	{
		mHandler=h;
	}
	
	/**
	 * Set the Ok button state
	 * @param state
	 */
	public void setOkState(OkState state)
	{
		// Only a redraw is needed; the text sizes for every state are already computed.
		this.mOkState=state;
		invalidate();
	}
	
	/**
	 * Set the Cancel button state
	 * @param state
	 */
	public void setCancelState(CancelState state)
	{
		this.mCancelState=state;
		invalidate();
	}
	
	/**
	 * Calculate all mesures.
	 */
	protected void getMesures()
	{	
		float A,B,C;
		
		mOutRect=new Rect();			
		this.getDrawingRect(mOutRect);
		
		B=mOutRect.bottom - mOutRect.top;
		// mUnity is the view width in pixels; all other sizes derive from it and the height.
		mUnity=mOutRect.right - mOutRect.left;
		
		// the size of the rectangle
		if (B>2*mUnity) A=mUnity;
		else A=0.5f*B;
		
		// Keep a margin around the rectangle
		A -=mKdelta*2f*A;
		
		// Determine the roundrect radius
		mRoundRectRadius=mRoundRectRadiusCoeff*A;
		
		// Determine the delta
		mDelta=(mUnity - A)*0.5f;
		
		// the dx used for rounded rectangle
		mDX = ViewTools.computeDXvalues(mUnity,this.mDelta,this.mRoundRectRadius);
		
		// Determine the Y of the OKRect
		C = 0.25f*B - 0.5f*A;
		// C centres a square of side A in the top half: 0.25*B - 0.5*A. For example, a 100x300
		// view gives A=85, mDelta=7.5 and C=32.5, so the OK square spans 32.5..117.5.
		mOkSquare = new RectF(mOutRect);
		mOkSquare.left+=this.mDelta;
		mOkSquare.right-=this.mDelta;
		mOkSquare.top+=C;
		mOkSquare.bottom=mOkSquare.top+A;
		
		// Determine the Y of the CancelRect
		mCancelSquare = new RectF(mOutRect);
		mCancelSquare.left+=this.mDelta;
		mCancelSquare.right-=this.mDelta;
		// The cancel square gets the same centring in the lower half, B/2 further down; the
		// example above gives 182.5..267.5.
		mCancelSquare.top+=B*0.5f + C;
		mCancelSquare.bottom=mCancelSquare.top+A;
		
		// Determine the text size
		mOkTextSize = A*mOkTextSizeCoeff;
		mYesTextSize = A*mYesTextSizeCoeff;
		mCancelTextSize = A*mCancelTextSizeCoeff;
		mStartTextSize = A*mStartTextSizeCoeff;
		mStopTextSize = A*mStopTextSizeCoeff;
		
		// Ok it is done
		this.mMesureDone=true;
	}

	@Override
	/* (non-Javadoc)
	 * @see android.widget.TextView#onDraw(android.graphics.Canvas)
	 */
	protected void onDraw(Canvas canvas)  
	{
		// mesures
		float H;
		if (!this.mMesureDone) this.getMesures();
		
		/*
		 * First the Ok Button
		 */
		String txt;
		H=mOkSquare.bottom - mOkSquare.top;
		// Background
		this.drawBackGround(canvas, mOkSquare, OKCENTERCOLOR, OKTOPCOLOR, OKBORDERCOLOR);
		
		// Determine the text to be displayed
		if (mOkState==OkState.YES) txt = this.mYesText;
		else if (mOkState==OkState.OK) txt = this.mOkText;
		else if (mOkState==OkState.START) txt = this.mStartText;
		else if (mOkState==OkState.STOP) txt = this.mStopText;
		else txt = this.mSaveText;
		
		// SAVE falls through to the STOP text size.
		mPaint.setTextSize(mOkState==OkState.YES?mYesTextSize:(mOkState==OkState.OK?mOkTextSize:(mOkState==OkState.START?mStartTextSize:mStopTextSize)));
		float textWidth = mPaint.measureText(txt);
		float x=mOkSquare.left + 0.5f*(mOkSquare.right- mOkSquare.left - textWidth);
		float y=mOkSquare.bottom - 0.5f*(mPaint.descent() + H + mPaint.ascent());

		// Draw the strings
		this.drawText(canvas, txt, ViewTools.OKFILLTEXTCOLOR, ViewTools.OKBORDERTEXTCOLOR, x, y);
		
		/*
		 * Then the Cancel Button
		 */
		
		this.drawBackGround(canvas, mCancelSquare, OKCENTERCOLOR, OKTOPCOLOR, OKBORDERCOLOR);
		// Text
		// Determine the text to be displayed
		if (mCancelState==CancelState.CANCEL) txt = this.mCancelText;
		else  txt = this.mNoText;
		
		// NO uses the OK text size.
		mPaint.setTextSize(mCancelState==CancelState.CANCEL?mCancelTextSize:mOkTextSize);
		textWidth = mPaint.measureText(txt);
		x=mCancelSquare.left + 0.5f*(mCancelSquare.right- mCancelSquare.left - textWidth);
		// Reuses H from the OK square; both squares have height A.
		y=mCancelSquare.bottom - 0.5f*(mPaint.descent() + H + mPaint.ascent());

		// Draw the strings
		this.drawText(canvas, txt, CANCELFILLTEXTCOLOR, CANCELBORDERTEXTCOLOR, x, y);		
	}
		
	/**
	 * Draw a rounded gradient
	 * @param canvas
	 * @param rect
	 * @param colorBorder
	 */
	protected void drawBackGround( Canvas canvas, RectF rect, int innerColor, int colorTop,int colorBorder) 
	{
		// draw the gradient inside the rectangle
		ViewTools.drawRoundedCenteredDegrade(canvas,mPaint,rect, innerColor, colorTop, 2f*mDensity, mDX);
		
		//Now the border
		mPaint.setColor(colorBorder);
	    // mPaint is shared by all drawing here, so each step sets the colour, style and width it
	    // needs.
	    mPaint.setStyle(Paint.Style.STROKE);
	    mPaint.setStrokeWidth(BORDERSTROKE * this.mDensity);
	    canvas.drawRoundRect(rect , mRoundRectRadius, mRoundRectRadius, mPaint);		
	}

	/**
	 * Draw an outlined string
	 * @param canvas
	 * @param txt
	 * @param innerColor
	 * @param outerColor
	 * @param x
	 * @param y
	 */
	protected void drawText(Canvas canvas, String txt, int innerColor, int outerColor, float x, float y )
	{
		// draw text inside
		mPaint.setColor(innerColor);
		// Fill first, then stroke the same glyphs, so the outline is drawn on top of the fill.
		mPaint.setStrokeWidth(2.5f * this.mDensity);
		mPaint.setStyle(Paint.Style.FILL);
		canvas.drawText(txt, x, y, mPaint);
		// draw a colored border
		mPaint.setColor(outerColor);
		mPaint.setStrokeWidth(1.0f * this.mDensity);
		mPaint.setStyle(Paint.Style.STROKE);
		canvas.drawText(txt, x, y, mPaint);		
	}
}
