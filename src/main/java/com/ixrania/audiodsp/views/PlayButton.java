/*
 * Draws a play triangle or a two-bar pause icon over the base red square, with a "Loop" label and
 * a loop indicator in the strip below it. A touch-down in the area above that strip sends ONPLAY
 * to the shared handler, and one inside the strip sends ONLOOP. The handler's side is then
 * expected to call setLoop, toggleLoop, start, stop or the sampling methods, each of which only
 * sets a flag and asks for a redraw. startSampling(true) starts a thread that flips mUseDownColor
 * on a 500/200 ms rhythm so the icon flashes, and stopSampling clears mSampling to end that loop.
 */
package com.ixrania.audiodsp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 *
 * Play and Stop view button
 *
 */
public class PlayButton extends RecordPlayButton implements Runnable {


    /**
     * Two icon colors alternated by the flash thread while sampling; outside sampling the icon
     * uses ViewTools.DOWNPLAYRECORDBUTTONCOLOR instead.
     */
    private final int DOWNCOLOR = 0xFF631919;
    private final int UPCOLOR = 0xFFEF0E19;

    // the loop item color on the play/stop button
    private final int mLoopTextColor = 0xFFCCCCCC;
    private final int mLoopItemColorOn = 0xFFFF782B;
    private final int mLoopItemColorOff = 0xFF600A0A;

    /**
     * Both paths are built once in init, in the coordinates of a square of side mUnity, so they
     * line up with the base square drawn by the parent.
     */
    private Path mPlayPath, mPausePath;
    /**
     * Area of the view above the under strip; it is only set once getMesures has run from the
     * first onDraw.
     */
    private RectF mUpperTouchRect;

    private boolean mPlaying = false;
    private boolean mLoop = true;
    /**
     * Volatile because the UI thread writes it and the flash thread polls it as its loop
     * condition.
     */
    private volatile boolean mSampling = false;
    /**
     * Identity of the current flash thread: run keeps looping only while it equals this, so
     * starting a new thread makes any older one exit.
     */
    private volatile Thread mFlashThread;
    private boolean mDisplayTextEnabled = false;

    /**
     * Play icon height and width in dp; multiplied by mDensity to get pixels.
     */
    private final float mPlayHn = 32.5f;
    private final float mPlayWn = 25.0f;

    // loop item parameters
    private final float mKloopTextSize = 0.6f;
    private final float mKXloopItem = 0.2f;
    private final float mKYloopItem = 0.7f;
    private final float mRadiusLoopItem = 2.f;
    private RectF mLoopItemRec;


    /**
     * Toggled by the flash thread; true selects DOWNCOLOR and false selects UPCOLOR in onDraw.
     */
    private boolean mUseDownColor;

    /**
     * The touch listener never changes mLoop itself; it only sends ONLOOP, so the loop state
     * changes only through this method or setLoop.
     */
    public void toggleLoop() {
        mLoop = !mLoop;
        invalidate();
    }

    public boolean getLoop(){
        return mLoop;
    }

    public void setLoop(boolean loop) {
        mLoop=loop;
        invalidate();
    }


    public PlayButton(Context context) {
        super(context);
        init(context);
    }

    public PlayButton (Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlayButton (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    // initialization
    private void init(Context context) {

        // define paths to draw play / pause icons
        float um2 = 0.5f * mUnity;
        // Example with density 2: the triangle is 65 px tall and 50 px wide, with its left edge at
        // um2 - 25 and its tip at um2 + 25, centred on the square.
        float hPlay = mPlayHn * mDensity;
        float wPlay = mPlayWn * mDensity;
        mPlayPath = new Path();
        mPlayPath.moveTo(um2 - 0.5f * wPlay, um2 - 0.5f * hPlay);
        mPlayPath.lineTo(um2 + 0.5f * wPlay, um2);
        mPlayPath.lineTo(um2 - 0.5f * wPlay, um2 + 0.5f * hPlay);
        mPlayPath.close();

        // Each pause bar is 0.3 of the play width. The bars span -1.5w..-0.5w and +0.5w..+1.5w
        // around the centre, which leaves a gap of one bar width between them.
        float wPause = 0.3f * mPlayWn * mDensity;
        float hPause = mPlayHn * mDensity;
        mPausePath = new Path();
        mPausePath.moveTo(um2 - 1.5f * wPause, um2 - 0.5f * hPause);
        mPausePath.lineTo(um2 - 1.5f * wPause, um2 + 0.5f * hPause);
        mPausePath.lineTo(um2 - 0.5f * wPause, um2 + 0.5f * hPause);
        mPausePath.lineTo(um2 - 0.5f * wPause, um2 - 0.5f * hPause);

        // moveTo starts the second bar as a separate contour. The first contour is left open, but
        // filling treats it as closed.
        mPausePath.moveTo(um2 + 0.5f * wPause, um2 - 0.5f * hPause);
        mPausePath.lineTo(um2 + 0.5f * wPause, um2 + 0.5f * hPause);
        mPausePath.lineTo(um2 + 1.5f * wPause, um2 + 0.5f * hPause);
        mPausePath.lineTo(um2 + 1.5f * wPause, um2 - 0.5f * hPause);
        mPausePath.close();

        final View.OnTouchListener loopListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // The view is split vertically: touches above the under strip mean play/stop,
                    // and everything else, including the strip itself, means loop.
                    if (mUpperTouchRect.contains(event.getX(), event.getY()))
                        mHandler.sendEmptyMessage(EventMessage.EventEnum.ONPLAY.ordinal());
                    else {
                        mHandler.sendEmptyMessage(EventMessage.EventEnum.ONLOOP.ordinal());
                    }
                }
                // Returning false leaves the event unconsumed, so the Button's own touch handling
                // still runs after the message is sent.
                return false;
            }
        };
        setOnTouchListener(loopListener);
    }


    // computes the loop item area and the upper touch area
    @Override
    protected void getMesures() {
        // The parent call must come first, because it creates mUnderRect and mOutRect, which the
        // rectangles below copy.
        super.getMesures();
        mLoopItemRec = new RectF(mUnderRect);
        float H = mUnderRect.bottom - mUnderRect.top;
        float W = mUnderRect.right - mUnderRect.left;
        // The indicator sits in the lower half of the strip. Example: H=40, W=100 gives a rect
        // from top+27 to bottom-7 (6 px tall), inset 10 px on each side.
        float dH = 0.175f * H;
        float dW = 0.1f * W;
        mLoopItemRec.top += 0.5f * H + dH;
        mLoopItemRec.bottom -= dH;
        mLoopItemRec.left += dW;
        mLoopItemRec.right -= dW;
        mUpperTouchRect = new RectF(mOutRect);
        // Example: a 120 px tall view with a 30 px under strip gives a touch rect covering the top
        // 90 px.
        mUpperTouchRect.bottom -= mUnderRect.bottom - mUnderRect.top;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(2.f * mDensity);

        int color;
        // While sampling, the icon flashes between the two local colors. Otherwise it stays in the
        // shared idle color.
        if (mSampling)
            color = mUseDownColor ? DOWNCOLOR : UPCOLOR;
        else
            color = ViewTools.DOWNPLAYRECORDBUTTONCOLOR;
        mPaint.setColor(color);
        if (mPlaying)
            canvas.drawPath(mPausePath, mPaint);
        else
            canvas.drawPath(mPlayPath, mPaint);

        // display loop text
        final String txt = "Loop";
        // H is half the strip height. The baseline y is the strip's vertical centre, so the label
        // sits in the upper half above the loop indicator.
        float H = 0.5f * (mUnderRect.bottom - mUnderRect.top);
        float textSize = mKloopTextSize * H;
        mPaint.setTextSize(textSize);
        float textWidth = mPaint.measureText(txt);
        float x = mUnderRect.left + (mUnderRect.right - mUnderRect.left - textWidth) * 0.5f;
        float y = 0.5f * (mUnderRect.bottom + mUnderRect.top);
        mPaint.setColor(mLoopTextColor);
        mPaint.setStrokeWidth(0.25f * mDensity);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawText(txt, x, y, mPaint);

        // display loop item
        mPaint.setColor(mLoop ? mLoopItemColorOn : mLoopItemColorOff);
        float radius = mRadiusLoopItem * mDensity;
        canvas.drawRoundRect(mLoopItemRec, radius, radius, mPaint);

        // The "PLAY" overlay is drawn last so that it sits over the icon.
        if (mDisplayTextEnabled) {
            drawPlayText(canvas);
        }
    }

    private void drawPlayText(Canvas canvas) {
        final String txt = "PLAY";
        // Text size is 0.275 of the square height. y = top - ascent puts the tops of the glyphs at
        // the square's top edge, because ascent is negative.
        float H = mSquareRect.bottom - mSquareRect.top;
        float textSize = 0.275f * H;
        mPaint.setTextSize(textSize);
        float textWidth = mPaint.measureText(txt);
        float x = mSquareRect.left + (mSquareRect.right - mSquareRect.left - textWidth) * 0.5f;
        float y = mSquareRect.top - mPaint.ascent();
        mPaint.setColor(ViewTools.OKFILLTEXTCOLOR);
        mPaint.setStrokeWidth(2.5f * mDensity);
        mPaint.setStyle(Paint.Style.FILL);
        // The text is drawn twice: filled in one color, then stroked with a thinner outline in a
        // second color on the same baseline.
        canvas.drawText(txt, x, y, mPaint);
        mPaint.setColor(ViewTools.OKBORDERTEXTCOLOR);
        mPaint.setStrokeWidth(1.f * mDensity);
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawText(txt, x, y, mPaint);
    }

    public void displayPlayText(boolean play){
        mDisplayTextEnabled = play;
        invalidate();
    }


    public void start() {
        mPlaying = true;
        invalidate();
    }

    public void stop() {
        mPlaying = false;
        invalidate();
    }

    public void setPlaying(boolean play) {
        mPlaying = play;
        invalidate();
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /**
     * mPlaying is forced to false so the play triangle, not the pause bars, is what flashes.
     */
    public void startSampling(boolean sync) {
        // to make color flash
        mPlaying = false;
        mSampling = true;
        mUseDownColor = false; // to start with UP color

        if (sync) {
            // Each call starts a new thread, which runs until stopSampling clears mSampling or a
            // later call starts another.
            mFlashThread = new Thread(this);
            mFlashThread.start();
        } else {
            // Without sync no thread runs, so the icon is redrawn once in UPCOLOR and does not
            // flash.
            invalidate();
        }


    }

    public void stopSampling() {
        // Clearing the flag ends the flash loop after its current sleep. stop() then redraws with
        // mPlaying false, and because mSampling is now false the icon uses the idle color.
        mSampling = false;

        stop();
    }


    @Override
    public void run() {
        // postInvalidate is used because this runs off the UI thread.
        while (mSampling && mFlashThread == Thread.currentThread()) {
            postInvalidate();
            try {
                // The color shown during the sleep is the one posted just before it: UP stays for
                // 500 ms, then DOWN for 200 ms after the flip.
                if (mUseDownColor)
                    Thread.sleep(200);
                else
                    Thread.sleep(500);
                mUseDownColor = !mUseDownColor;

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


}
