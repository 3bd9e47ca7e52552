/*
 * Draws a circle over the base square and an mm:ss timer in the strip below, and sends ONRECORD to
 * the shared handler on each touch-down. start() begins a thread that alternates the circle
 * between two colors and refreshes mElapsedTime from the wall clock. stop() freezes the elapsed
 * time and restores the idle color. A later start(false) continues counting from the stopped
 * value, while start(true) or resetTimer() sets it back to zero.
 */
package com.ixrania.audiodsp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 *
 * Start/Stop recording view button
 * the timer shows up when recording
 */
public class RecordButton extends RecordPlayButton implements Runnable {

    /**
     * Volatile because the timer thread polls it as its loop condition while the UI thread changes
     * it.
     */
    private volatile boolean mRecording = false;
    /**
     * Only the most recently started thread keeps running; any older one sees a different value
     * here and exits.
     */
    private volatile Thread mTimerThread;

    private final int DOWNCOLOR = 0xFF631919;
    private final int UPCOLOR = 0xFFEF0E19;

    private final float mInnerRadiusn = 10.f;
    private float mInnerRadius;

    private final float mKtimerTextSize = 0.45f;
    private final int mTimerColor = 0xFFCCCCCC;

    private int mCircleCol = ViewTools.DOWNPLAYRECORDBUTTONCOLOR;

    /**
     * mStartTime is back-dated by the time already counted, so now - mStartTime gives the total
     * across paused runs.
     */
    private long mStartTime;
    private long mElapsedTime = 0;
    private long mElapsedTimeAtStop = 0;


    public RecordButton(Context context) {
        super(context);
        init(context);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mInnerRadius = mInnerRadiusn * mDensity;

        final OnTouchListener recordListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mHandler.sendEmptyMessage(EventMessage.EventEnum.ONRECORD.ordinal());

                }
                return false;
            }
        };
        setOnTouchListener(recordListener);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mCircleCol);
        float cx = 0.5f * mUnity;
        float cy = 0.5f * mUnity;
        canvas.drawCircle(cx, cy, mInnerRadius, mPaint);

        // display timer, elapsed time is in ms
        long dTime = mElapsedTime / 1000;
        long minutes = dTime / 60;
        long seconds = dTime - 60 * minutes;
        final String txt = (((minutes < 10) ? "0" : "") + minutes) + ":" + (((seconds < 10) ? "0" : "") + seconds);
        float H = mUnderRect.bottom - mUnderRect.top;
        float textSize = mKtimerTextSize * H;
        mPaint.setTextSize(textSize);
        float textWidth = mPaint.measureText(txt);
        float x = mUnderRect.left + 0.5f * (mUnderRect.right - mUnderRect.left - textWidth);
        // Centres the text vertically in the strip: the baseline sits (H + ascent + descent)/2
        // above the bottom, where ascent is negative.
        float y = mUnderRect.bottom - 0.5f * (mPaint.descent() + H + mPaint.ascent());
        mPaint.setColor(mTimerColor);
        mPaint.setStrokeWidth(0.25f * mDensity);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawText(txt, x, y, mPaint);
    }

    public void start(boolean reset) {
        if (reset) mElapsedTime = mElapsedTimeAtStop = 0;
        mRecording = true;
        mCircleCol = DOWNCOLOR;
        // Example: stopped at 5000 ms with no reset, so mStartTime = now - 5000 and the timer
        // resumes from 00:05.
        mStartTime = System.currentTimeMillis() - mElapsedTimeAtStop;
        // launch timer to flash the circle
        mTimerThread = new Thread(this);
        mTimerThread.start();
    }


    public void stop() {
        // mElapsedTime is only updated while recording, so a second stop() keeps the value frozen
        // by the first.
        if (mRecording) mElapsedTime = System.currentTimeMillis() - mStartTime;
        mRecording = false;
        mElapsedTimeAtStop = mElapsedTime;
        mCircleCol = ViewTools.DOWNPLAYRECORDBUTTONCOLOR;
        invalidate();
    }

    public void resetTimer() {
        mElapsedTimeAtStop = mElapsedTime = 0;
        invalidate();
    }

    public void setColor(boolean up){
        mCircleCol = up ? UPCOLOR : DOWNCOLOR;
        invalidate();
    }

    @Override
    public void run() {
        while (mRecording && mTimerThread == Thread.currentThread()) {
            // timer for flash: alternate 2 colors
            mCircleCol = (mCircleCol == DOWNCOLOR) ? UPCOLOR : DOWNCOLOR;
            mElapsedTime = System.currentTimeMillis() - mStartTime;
            postInvalidate();
            try {
                if (mCircleCol == DOWNCOLOR)
                    Thread.sleep(200);
                else
                    Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }
}
