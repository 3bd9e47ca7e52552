/*
 * Draws an analog VU meter: a saturation lamp, a row of dots, dB ticks and labels on a circular
 * scale, an orange arc over the positive range, and a needle pivoting from a point below the view.
 * getMesures computes the geometry lazily on the first onDraw after construction or mesureRequest,
 * from the view size and fixed fractions, and caches it in fields that onDraw reads. update maps a
 * linear level to a needle angle in degrees and uses postInvalidate, so it can be called off the
 * UI thread; reset and mesureRequest use invalidate. Angles are in degrees from vertical, positive
 * clockwise, with 0 straight up from the circle centre D.
 */
package com.ixrania.audiodsp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class VumeterView extends View {
	/** constantes */
	private static final int  BLEUMARK             = 0xff617DA0;
	private static final int  ORANGE               = 0xffEF621A;
	private static final int  BLEUDB = 0xff6D8BD3;
	private static final int  REDSOMBRE    =0xff560000;
	private static final float SATVALUE = 0.95f;
	
	private static final double TORAD = Math.PI/180;
	private static final double TODEG = 180.0/Math.PI;
	
	/**
	 * dB marks paired index by index with mDBstrings. onDraw expects index length-4 to be 0 dB,
	 * length-3 to be +1 dB and the last to be +3 dB. Empty strings give a tick with no label.
	 */
	private static final float[] mDBvalues = {-20.0f, -10.0f,  -7.0f,  -6.0f, -5.0f, -4.0f,    -3.0f,   -2.0f,   -1.0f,     0,     1,     2,     3};
	private static final String[] mDBstrings = {"20" , "10" ,   "7" ,    "" , "5" ,   "" ,   "3" ,  "2" ,  "1"  , "0", "1",   "2",   "3"  };
	/** les constantes de design */
	private static final float         mAxn = 0.125f;
	private static final float         mAyn = 0.65f;
	private static final float         mBxn = 0.5f;
	private static final float         mByn = 0.4f;
	private static final float         mCxn = 0.5f;
	private static final float         mCyn = 1.35f;
	private static final float         mVUxn = 0.5f;
	private static final float         mVUyn = 0.88f;
	private static final float         mAmin = 0.05f;
	private static final float         mYbn = 0.158f;
	private static final float         mXbn = 0.933f;
	private static final float         mRbn = 3.0f; // rayon de la boule de gommette 
	private static final float         mL1n = 3.0f; // la moitie du trait
	private static final float         mL2n = 8.0f;
	
	/** les donnees membres propres a la vue */
    private Paint               mPaint;
    private RectF 				mOvalRect;
	/** donnees recalculees au premier getMesures */
	private float[]            mDBangles;
	/**
	 * Pixel geometry filled by getMesures. alphaX and alphaY are the view width and height, (mDx,
	 * mDy) is the scale circle centre, and mR is its radius.
	 */
	private float              mCx, mCy, mVUx, mVUy, mAx, mAy, mBx, mBy, alphaX, alphaY, mR, mDx, mDy,
	                           mL1, mL2;
	/**
	 * Needle angles in degrees: mAlphaMax is the half-span of the scale, mAlphaSat is the lamp
	 * threshold, and mAlpha is the current needle position.
	 */
	private float              mAlphaMax, mAlphaSat, mAlpha;
	private float              mDensity = 1.0f;
	private boolean            mesureDone = false;
	
	/** les constructeurs */
	public VumeterView(Context context) {
        super(context);
        init(context);
	}
	public VumeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
	}
    public VumeterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    /**
     * Converts the dp tick lengths to pixels using the display density; every constructor calls
     * it.
     */
    void init(Context context) {
        mDensity = getResources().getDisplayMetrics().density;
        mL1 = mL1n * mDensity;
        mL2 = mL2n * mDensity;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mOvalRect = new RectF();
    }
	
    /** la vue affiche un nouvel alpha et demande le trace */
    public void update(float A) {
    	// Maps A = mAmin to -mAlphaMax and A = mAmin + 1 to +mAlphaMax. A is not clamped, so
    	// values outside that range swing the needle past the scale ends. Before the first draw
    	// mAlphaMax is 0, and getMesures then resets the needle to the left end.
    	mAlpha = - mAlphaMax + 2 * mAlphaMax * (A - mAmin); 
    	postInvalidate();
    }
    public void reset() {
    	mAlpha = - mAlphaMax;
    	invalidate();
    }
    /**
     * Because getMesures also sets mAlpha, this request returns the needle to the left end.
     */
    public void mesureRequest() {
		// les mesures sont recalculees une seule fois dans onDraw()
		mesureDone = false;
		invalidate();
	}
    
	/**
	 * Converts dB to a linear level with +3 dB as 1.0, then applies the same mapping as update.
	 * Example: 0 dB gives 10^(-0.15) ≈ 0.708, so the angle is -max + 2*max*0.658 ≈
	 * 0.316*mAlphaMax.
	 */
	private float getAngleFromDB(float dB) {
		return (float) (- mAlphaMax + 2 * mAlphaMax * (Math.pow(10.0, (dB-3.0f)/20.0f) - mAmin)) ;
	}
    
	@Override
	protected void onDraw(Canvas canvas) { 
		if (!mesureDone)  getMesures();

		float x, y;
		
		// voyant de saturation
		mPaint.setColor(mAlpha > mAlphaSat? 0xffff0000: REDSOMBRE);
		mPaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(mXbn*alphaX, mYbn*alphaY, mRbn*mDensity, mPaint);
	
		/** ici le dessin du cadran du Vumeter ***/
		// points de graduation :
		int ni = 10;
		mPaint.setTextSize(11.0f*mDensity);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		float alphan = - mAlphaMax;
		float dalphan = (-alphan + mDBangles[mDBangles.length-1-3])/(ni-1);
		mPaint.setStrokeWidth(1.5f * mDensity);
		mPaint.setColor(BLEUMARK);
		for (int i = 0; i<ni; i++) {
			x = (float) (mDx + mR*Math.sin(alphan*TORAD));
			y = (float) (mDy - mR*Math.cos(alphan*TORAD));
			canvas.drawCircle(x, y, 0.75f*mDensity, mPaint);
			alphan = alphan + dalphan;
		}
		// Tics + chiffres
		for (int i = 0; i<mDBangles.length; i++) {
			float xa, ya, xb, yb, dist;
			float alpha = mDBangles[i];
			x = (float) (mDx + mR*Math.sin(alpha*TORAD));
			y = (float) (mDy - mR*Math.cos(alpha*TORAD));
			// dist is the reciprocal of the pivot-to-scale distance, so multiplying a pixel length
			// by it gives the fraction to extend along the line from the pivot.
			dist = (float) (1/Math.sqrt((x-mCx)*(x-mCx) + (y-mCy)*(y-mCy)));
			/** ma = (AC)/(AB) - mb = (AD)/(AB) - mc = (AE)/(AB) */
			float ma = 1 + mL1*dist;
			float mb = ma  + mL2*dist;
			float mc = mb  + mL1*dist;
			// Positive dB ticks start on the circle itself, so they are L1 longer than the others.
			if (mDBvalues[i] > 0) ma = 1;
			// Points along the line from pivot C through the scale point: factor 1 lies on the
			// circle and larger factors lie beyond it. The label baseline sits another L1 past the
			// tick end.
			xa = (1-ma)*mCx + ma*x;
			ya = (1-ma)*mCy + ma*y;
			xb = (1-mb)*mCx + mb*x;
			yb = (1-mb)*mCy + mb*y;
			float xtxt = (1-mc)*mCx + mc*x;
			float ytxt = (1-mc)*mCy + mc*y;
			mPaint.setStrokeWidth(1.5f * mDensity);
			mPaint.setColor(mDBvalues[i] <= 0? BLEUMARK: ORANGE);
			canvas.drawLine(xa, ya, xb, yb, mPaint);
			// trace le mDB text associe...
			mPaint.setColor(mDBvalues[i] <= 0? BLEUDB: ORANGE);
			mPaint.setStrokeWidth(0.5f * mDensity);
			String txt = mDBstrings[i];
			// The text is centred horizontally on the computed point by subtracting half its
			// measured width.
			canvas.drawText(txt,
					xtxt - (mPaint.measureText(txt))/2.0f, ytxt, mPaint);
		}
		// Traces VU panel
		mPaint.setTextSize(16.0f*mDensity);
		mPaint.setColor(BLEUMARK);
		String txt = "VU";
		canvas.drawText(txt,
						mVUx - (mPaint.measureText(txt))/2.0f, mVUy, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(ORANGE);
		mPaint.setStrokeWidth(3.0f * mDensity);
		float a = 0.3f;
		// The orange arc starts 30% of the way from 0 dB to +1 dB and ends at +3 dB. drawArc
		// measures clockwise from 3 o'clock, so adding 270 converts this view's
		// angle-from-vertical. The extra 0.4 degree carries the sweep slightly past +3 dB.
		float alpha0 = (1-a)*mDBangles[mDBangles.length-1-3] + mDBangles[mDBangles.length-1-2]*a;
		float alphaM = mDBangles[mDBangles.length-1];
		alphan = alphaM - alpha0;
		canvas.drawArc(mOvalRect, 180.0f+(90.0f+alpha0), alphan + 0.4f, false, mPaint);
		// Trace la fleche
		x = (float) (mDx + mR*Math.sin(mAlpha*TORAD));
		y = (float) (mDy - mR*Math.cos(mAlpha*TORAD));
		float dist = (float) (1/Math.sqrt((x-mCx)*(x-mCx) + (y-mCy)*(y-mCy)));
		// The needle tip lands in the middle of the tick band, L1 + L2/2 beyond the circle, and
		// the needle is drawn from the pivot C.
		float mx = 1 + (mL1+0.5f*mL2)*dist;
		x = (1-mx)*mCx + mx*x;
		y = (1-mx)*mCy + mx*y;
		mPaint.setColor(0xffffffff);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(1.0f * mDensity);
		canvas.drawLine(mCx, mCy, x, y, mPaint);
	}
	
	/**
	 * D is where the perpendicular bisector of AB meets the vertical x = mCx, so D is the same
	 * distance from A and B. Example: a 400x200 view gives A (50,130), B (200,80) and C (200,270).
	 * Then mDy = 105 + 150*75/50 = 330 and mR = 250; checking DA gives sqrt(150² + 200²) = 250.
	 * mAlphaMax = asin(150/250) ≈ 36.87°, which places A at the left end of the scale.
	 */
	private void getMesures() {
		
        Rect R = new Rect();
        getDrawingRect(R);
		alphaX = R.right - R.left;
		alphaY = R.bottom - R.top;
		mAx  = alphaX * mAxn;
		mAy  = alphaY * mAyn;
		mBx  = alphaX * mBxn;
		mBy  = alphaY * mByn;
		mCx  = alphaX * mCxn;
		mCy  = alphaY * mCyn;
		mVUx = alphaX * mVUxn;
		mVUy = alphaY * mVUyn;
		
		mDx = mCx;
		mDy = (mAy + mBy)*0.5f - (mAx - mBx)*(mCx-(mAx+mBx)*0.5f)/(mAy - mBy);
		
		mR = mDy - mBy; // attention malin... seulement valable si D est sur la parallele a AB passant par B...
		
		// Bounding square of the scale circle, used by drawArc in onDraw.
		mOvalRect.left = - mR + mDx;
		mOvalRect.right = mR + mDx;
		mOvalRect.top = - mR + mDy;
		mOvalRect.bottom = mR + mDy;
		
		mAlphaMax = (float) (TODEG * Math.asin((mCx-mAx)/mR)) ;
		mAlpha = - mAlphaMax;
		// 90% of the full span from the left end, i.e. level 0.95.
		mAlphaSat = - mAlphaMax + 2 * mAlphaMax * 0.90f;
		mDBangles = new float[mDBvalues.length];
		for (int i = 0; i < mDBvalues.length; i++) {
			mDBangles[i] =  getAngleFromDB(mDBvalues[i]) ;
		}
		mesureDone = true;
	}
	
}
