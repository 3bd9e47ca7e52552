package com.ixrania.audiodsp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/******************************************************************
 * A simple View. Determines the dimensions from the XML 
 * file and calculate internally the final one.
 *****************************************************************
*/
public class MessageView extends TextView
{
	// color definitions
	private final int TRUECOLOR = 0xff10b21a;
	private final int FALSECOLOR = 0xffe03914;
	private final int WAITCOLOR = 0xffe08014;
	private final int TITLECOLOR = 0xff7a8cd3;
		
	// Override the dp density (initialized in constructor)
	private float mDensity=1f;
	
	// Override the text vertical characteristic
	private float mKYTextSize=0.7f;
	
	// The color for the text
	private int mTextColor=0xff000000;
	
	// Rectangles used for display. The ItemSquare is the dedicated 
	// rectangulat for progress and item display
	private RectF mTextRect;
	private RectF mItemRect;
	private Path mItemPath;
	private boolean mMesureDone=false;	
	
	// The message to display and the color
	private String mMessage="";
	
	// item geometry and colors
	private final float mItemRatio = 1.68f;
	private final float mItemPointe = 0.63f;
	private final float mItemStrokeCoeff = 0.067f;
	private final float mItemStrokeBorderCoeff = 0.03f;
	private final float mItemSlope = 1.12f;	
	private final int mTopColor = 0xff41a9ea;
	private final int mBottomColor = 0xff17498b;
	private final int mLineColor = 0xff4141af;
	private final int mBorderColor = 0xff112842;
	
	public MessageView(Context context) {
		super(context);
		init(context);
	}
	
	public MessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MessageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Request to recalculate mesures
	 */
	public void mesureRequest()
	{
		// Geometry is computed once and cached. Only this method clears the flag, so call it after
		// the view's size changes or the old rectangles stay in use.
		this.mMesureDone=false;
		invalidate();
	}

	/**
	 * 	Set the message (and also a color for information or error messages)
	 * @param mess	The string message
	 * @param truemess A boolean to choose the color (green or red)
	 */
	public void setMessage(String mess, boolean truemess)
	{
		if (truemess==true)
		{
			mTextColor=this.TRUECOLOR;
		}
		else
		{
			mTextColor=this.FALSECOLOR;
		}			
		this.mMessage = mess;	
		invalidate();
	}
	
	/**
	 * 	Set a waiting message (and color)
	 * @param mess	The string message
	 */
	public void setWaitMessage(String mess)
	{
		mTextColor=this.WAITCOLOR;		
		this.mMessage = mess;	
		invalidate();
	}
	
	/**
	 * 	Set a title message (and color)
	 * @param mess	The string message
	 */
	public void setTitleMessage(String mess)
	{
		mTextColor=this.TITLECOLOR;		
		this.mMessage = mess;	
		invalidate();
	}
	
	private void init(Context context)
	{
		mDensity= getResources().getDisplayMetrics().density;
	}

	/**
	 * Compute the text and item rectangles and the item path
	 */
	private void getMesures()
	{
		// calcul des mesures
		Rect out_rect=new Rect();			
		this.getDrawingRect(out_rect);		
		mTextRect = new RectF(out_rect);		
		mItemRect = new RectF(out_rect);
		
		float H,W;
		H=mTextRect.bottom - mTextRect.top;
		W=H*mItemRatio;
		// The item strip on the left is W = 1.68*H wide and the text area starts right after it.
		// For example, H=40 gives W=67.2.
		mTextRect.left+=W;		
		mItemRect.right= mItemRect.left + W;

		// Create the path used for the message
		mItemPath = new Path();		
		float x,y,alpha,beta;
		// First subpath is a V: from the top-left corner down to a tip at mid-width, 0.63*H below
		// the top, then back up to the top-right corner.
		mItemPath.moveTo(mItemRect.left , mItemRect.top);
		x=mItemRect.left + 0.5f*W;
		y=mItemRect.top+mItemPointe*H;
		mItemPath.lineTo( x, y );
		mItemPath.lineTo( mItemRect.right, mItemRect.top );
		mItemPath.moveTo( mItemRect.left, mItemRect.bottom );
		alpha=mItemSlope;
		beta=2*mItemPointe*H/W;
		// The point lies where a line rising from the bottom-left corner at slope mItemSlope meets
		// the V's left arm, whose slope is beta. For example, with H=100: W=168, beta=0.75,
		// x≈53.5, y≈40.1.
		x=H/(alpha + beta);
		y=x*beta;
		mItemPath.lineTo( x, y );
		mItemPath.moveTo( mItemRect.right, mItemRect.bottom );
		// Mirror the point about the strip's vertical centre line (W - x, same y). With H=100 this
		// gives x≈114.5.
		x=-x;
		x+=W;
		mItemPath.lineTo( x, y );
		mItemPath.close();
		
		mMesureDone=true;
	}

	@Override
	protected void onDraw(Canvas canvas)  
	{
		// mesures
		if (!this.mMesureDone) this.getMesures();
		
		// This is the TextView's own paint, so size, colour and style set here stay on it. Each
		// draw sets every value it uses.
		TextPaint paint= getPaint();

		/*
		 * Display the message
		 */				
		float W, H;
		W=mTextRect.right - mTextRect.left;
		H=mTextRect.bottom - mTextRect.top;
			
		float ytsize=mKYTextSize*H;
		paint.setTextSize(ytsize);
	    float textWidth = paint.measureText(mMessage);
	    float k=textWidth/W;
	    float kMax=0.95f;
	    if (k>kMax)
	    {	    	
	    	// Text width scales with size, so this brings the text to about 95% of the text area.
	    	// For example, k=1.25 at size 14 gives a new size of 14*0.95/1.25 = 10.64.
	    	paint.setTextSize(kMax*ytsize/k);
	    	textWidth = paint.measureText(mMessage);
	    }	    			

		float x=mTextRect.left + 0.5f*(mTextRect.right-mTextRect.left-textWidth);
		// Baseline that centres the box from ascent to descent vertically; ascent is negative, so
		// this is top + H/2 - (ascent+descent)/2.
		float y=mTextRect.bottom - 0.5f*(paint.descent() + H + paint.ascent());

		paint.setColor(mTextColor);
		// A thin stroke with FILL_AND_STROKE thickens the glyphs; 0.5 dp is converted to pixels.
		paint.setStrokeWidth(0.5f * mDensity);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		// Draw the text
		canvas.drawText(mMessage, x, y, paint);
		
		/*
		 * The decorative rectangle
		 */
		
		// Prepare the clipping path
		canvas.save(Canvas.CLIP_SAVE_FLAG);
		// The clip keeps the gradient and the path strokes inside the item strip. The text is
		// drawn before it, and restore() removes it.
		canvas.clipRect(mItemRect);		
		ViewTools.drawDegrade(canvas ,paint,mItemRect, mTopColor, mBottomColor, 1f * this.mDensity);		
		H=mItemRect.bottom-mItemRect.top;
		// Now draw the lines in the path
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(H * mItemStrokeCoeff);
		paint.setColor(this.mLineColor);
		canvas.drawPath(mItemPath, paint);
		
		// Now draw the rectangular part
		float cst=H * mItemStrokeBorderCoeff;
		// Border lines sit one stroke width inside the edges, so the whole stroke stays within the
		// clip.
		paint.setStrokeWidth(cst);
		paint.setColor(mBorderColor);		
		// Up 
		canvas.drawLine(mItemRect.left, mItemRect.top+cst, mItemRect.right,  mItemRect.top+cst, paint);
		//Left
		canvas.drawLine(mItemRect.left+cst, mItemRect.top, mItemRect.left+cst,  mItemRect.bottom, paint);
		//Right
		canvas.drawLine(mItemRect.right-cst, mItemRect.top, mItemRect.right-cst,  mItemRect.bottom, paint);
		//Finished
		canvas.restore();
	}
	
}
