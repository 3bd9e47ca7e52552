/*
 * Base for the record and play buttons. It sizes everything from the recordButtonSize dimension
 * and screen density, and draws a red gradient rounded square with a border whose color is the
 * average of the two gradient colors. Layout rectangles are computed lazily on the first onDraw,
 * or again after mesureRequest. Subclasses override getMesures to add their own rectangles, and
 * draw their content over the square after calling super.onDraw. The shared Handler given through
 * setHandler is where subclasses send their touch messages.
 */
package com.ixrania.audiodsp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.Button;

import com.ixrania.audioeffectslittle.R;

/**
 * This class draws the base of the record/play buttons
 */
public class RecordPlayButton extends Button {

    /**
     * mUnity is the side of the square region in pixels, and every other size is derived from it.
     */
    protected float mUnity;
    /**
     * mDelta is the margin in pixels, e.g. mUnity 100 gives 7.5.
     */
    protected float mDelta;
    protected Paint mPaint;
    protected float mDensity = 1.f;

    private final float mDeltan = 0.075f; // margin around the rounded rect, relative to mUnity
    private final float mRoundRectRadiusn = 8.0f;

    private static final int REDDOWN = 0xFF6E2E24;
    private static final int REDUP = 0xFFD81717;

    private float mRoundRectRadius;
    private float[] mDX;
    private int mBorderColor;


    /**
     * False until getMesures has run; onDraw checks it so measurement waits until the view has a
     * drawing rect.
     */
    private boolean mMesureDone=false;
    
    protected Rect mOutRect;
    protected RectF mSquareRect;
    protected RectF mUnderRect;

    /**
     * mHandler overrides View.getHandler, so callers receive the handler given to setHandler.
     */
    protected Handler mHandler;

    // forces the measures to be recomputed on the next draw
    public void mesureRequest(){
    	mMesureDone=false;
    	invalidate();
    }
    
    public void setHandler(Handler  h){
    	mHandler = h;
    }
    
    @Override
    public Handler getHandler(){
    	return mHandler;
    }

    public RecordPlayButton(Context context) {
        super(context);
        init(context);
    }

    public RecordPlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecordPlayButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The square and the strip both use mUnity, not the view width. Example: mUnity=100 gives a
     * square from 7.5 to 92.5, and a strip from y=92.5 to the view's bottom, 85 px wide.
     */
    protected void getMesures() {
        // inner rectangular rounded region
        mOutRect = new Rect();
        this.getDrawingRect(mOutRect);
        mSquareRect = new RectF(mOutRect);
        mSquareRect.top += mDelta;
        mSquareRect.bottom = mSquareRect.top + mUnity - 2.f * mDelta;
        mSquareRect.left += mDelta;
        mSquareRect.right = mSquareRect.left + mUnity - 2.f * mDelta;
        mUnderRect = new RectF(mOutRect);
        mUnderRect.top += mUnity - mDelta;
        mUnderRect.left += mDelta;
        mUnderRect.right = mUnderRect.left + mUnity - 2.f * mDelta;
        mMesureDone = true;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if (!mMesureDone)
            getMesures();
        // The gradient is drawn first so that the border stroke lands on top of its edge.
        ViewTools.drawRoundedDegrade(canvas, mPaint, mSquareRect, REDUP, REDDOWN, 1.f * mDensity, mDX);

        mPaint.setColor(mBorderColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1.5f * mDensity);
        canvas.drawRoundRect(mSquareRect, mRoundRectRadius, mRoundRectRadius, mPaint);
    }

    private void init(Context context) {
        mDensity = getResources().getDisplayMetrics().density;
        mUnity = getResources().getDimension(R.dimen.recordButtonSize);
        mDelta = mDeltan * mUnity;
        mRoundRectRadius = mRoundRectRadiusn * mDensity;
        // The DX values depend only on the sizes above, so they are computed once here and reused
        // on every draw.
        mDX = ViewTools.computeDXvalues(mUnity, mDelta, mRoundRectRadius);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Extracts the red, green and blue channels of each gradient end color.
        final int rUp = (REDUP >> 16) & 0xFF;
        final int gUp = (REDUP >> 8) & 0xFF;
        final int bUp = (REDUP) & 0xFF;

        final int rDown = (REDDOWN >> 16) & 0xFF;
        final int gDown = (REDDOWN >> 8) & 0xFF;
        final int bDown = (REDDOWN) & 0xFF;

        float r = 0.5f * (rUp + rDown);
        float g = 0.5f * (gUp + gDown);
        float b = 0.5f * (bUp + bDown);

        // The averaged channels are repacked with full alpha. For example, channel values 200 and
        // 100 give 150.
        mBorderColor = 0xFF000000 | (((int) r & 0xFF) << 16) | (((int) g & 0xFF) << 8) | ((int) b & 0xFF);
    }


}
