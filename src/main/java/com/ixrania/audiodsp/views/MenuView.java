/*
 * Draws a vertically scrolling, wrap-around list of ItemElement names like a wheel. The item in
 * the middle band is highlighted over a white-to-grey gradient, and a small triangle marks the
 * left edge. Touches go to a GestureDetector that moves the shared pixel position mPtr or, when
 * enabled, slides the middle item's text sideways. Releasing the finger passes the averaged drag
 * speed and the released band to Animator and starts a thread running run(), which steps Animator
 * every DELTATIME ms, snaps onto an item, reports it through setOnItemChangeMessage and requests
 * redraws. onDraw measures lazily, so row height and mPtr are valid only after the first draw.
 */
package com.ixrania.audiodsp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ixrania.audiodsp.ItemElement;

import java.util.List;

public class MenuView extends View implements Runnable {

	/**
	 * Length of one animation step in milliseconds; drag speed is also measured in pixels per such
	 * step.
	 */
	private static final int DELTATIME = 40;

	private final float mTriangleDeltaXdp = 10;
	private final float mTriangleDeltaYdp = 10;
	private final float mTriangleDeltaWdp = 4;

	private final float mTextSizeCoeff = 0.7f;
	private final float mMaxTextSizeCoeff = 1.3f;

	private final int SELECTEDITEMCOLOR = 0xFFFF782B;
	private final int SELECTEDSAMPLEITEMCOLOR = 0xFFFF782B;

	private final int DEFAULTITEMCOLOR = 0xFF000000;

	private final int SAMPLEITEMCOLOR = 0xFF2A6B96;

	/**
	 * Index last set by setIndex or Animator; onDraw does not read it and takes the middle item
	 * from mPtr instead.
	 */
	private int mItemIndex = 0;// current index
	private int mVisibleItemCount = 5;
	private Rect mOutRect;
	/**
	 * Sideways shift of the middle item's text, kept between mItemXoffsetMin (zero or negative)
	 * and 0 while dragging sideways.
	 */
	private float mItemXoffset = 0;
	private float mItemXoffsetMin = 0;
	private float mDeltaH;// height of one item
	private float mTextSize;
	private RectF mItemRect;
	private float mDensity = 1.0f;
	private Paint mPaint;
	private List<ItemElement> mElements = null;

	private boolean mesureDone;
	private Path mTrianglePath;
	/**
	 * updatePtr keeps this pixel position in [0, N * mDeltaH), and position k * mDeltaH puts item
	 * k in the middle band.
	 */
	private float mPtr = 0; // 0..length, localization of visible part in
	// items list

	protected Handler mHandler;

	private GestureDetector mGestureDetector;

	/**
	 * mSpeed sums per-event speeds in pixels per step, mScollTime holds the previous event's time
	 * since touch-down, and mScrollCount counts events so ACTION_UP can average them.
	 */
	private float mSpeed;
	private float mScollTime;
	private int mScrollCount;

	private volatile boolean mRunning = false;
	private volatile Thread mAnimationThread;
	/**
	 * Row band in which the current touch went down.
	 */
	private int mRegionIdx;

	/**
	 * If item aligned, scroll in xy dirs simultaneously
	 */
	private boolean mScrollXEnabled = false;

	public MenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * For using MenuView without xml definition
	 */
	public MenuView(Context c) {
		super(c);
		init(c);
	}

	/**
	 * Virtual function, assign the message to handle item change
	 */
	protected void setOnItemChangeMessage(int item) {

	}

	/**
	 * Set visible items count
	 * 
	 * @param cnt
	 */
	public void setVisibleItemCount(int cnt) {
		// Row height is derived only in getMesures, so a new count needs mesureRequest before it
		// shows.
		mVisibleItemCount = cnt;
	}

	public int getItemIndex() {
		return mItemIndex;
	}

	public void setHandler(Handler h) {
		mHandler = h;
	}

	public void enableScrollX(boolean enable) {
		mScrollXEnabled = enable;
	}

	public void mesureRequest() {
		mesureDone = false;
		invalidate();
	}

	/**
	 * Requires a non-null list, because setIndex calls isEmpty on it.
	 */
	protected void setItemList(List<ItemElement> list, int Idx) {
		mElements = list;
		setIndex(Idx);
	}

	public void setIndex(int idx) {

		// Negative or too large indexes, and any index on an empty list, fall back to 0.
		if (!mElements.isEmpty() && (mElements.size() > idx) && (idx >= 0))
			mItemIndex = idx;
		else
			// index out of limits
			mItemIndex = 0;

		// Before the first measure mDeltaH is 0, so this gives 0, but getMesures recomputes mPtr
		// from mItemIndex.
		mPtr = mDeltaH * mItemIndex;
		invalidate();
	}

	/*
	 * @return actual item id basing on pointer's position
	 */
	private int getCurrentIdx() {
		// Rounds to the nearest item: with mDeltaH 100 and mPtr 460, 4.6 + 0.5 truncates to 5,
		// which for five items wraps to 0.
		float ptr = mPtr / mDeltaH;
		float fIdx = ptr + 0.5f; // +0.5 to round pointer after float2int
									// conversion
		int N = mElements.size();
		int idxCurr = (int) fIdx;

		if (idxCurr >= N)
			idxCurr -= N;

		return idxCurr;
	}

	private void init(Context c) {
		mDensity = getResources().getDisplayMetrics().density;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mGestureDetector = new GestureDetector(
				new GestureDetector.OnGestureListener() {

					@Override
					public boolean onDown(MotionEvent e) {
						return false;
					}

					@Override
					public void onShowPress(MotionEvent e) {
					}

					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						return false;
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {

						long startTime = e1.getEventTime();
						long now = e2.getEventTime();
						long scrollTime = now - startTime;

						// speed accumulated per 40 ms animation step

						mSpeed += (DELTATIME * distanceY / (scrollTime - mScollTime));
						mScollTime = scrollTime;
						mScrollCount++;

						// Sideways dragging applies only when enabled, while the finger stays in
						// the band where it went down, and when that band is the middle one ((5 -
						// 1) / 2 = 2 for five rows).
						boolean inRightRegion = mScrollXEnabled
								&& (mRegionIdx == getRegionIdx(e2.getY()));

						inRightRegion = (inRightRegion && (mRegionIdx == ((mVisibleItemCount - 1) / 2)));

						if (inRightRegion) {

							// Snaps vertically onto the nearest item so the sideways-scrolled text
							// sits exactly in the middle band.
							mPtr = mDeltaH * getCurrentIdx();

							// At 0 the text starts at the left inset; mItemXoffsetMin, set in
							// onDraw, lets the end of a long name reach 5 dp from the right edge.
							mItemXoffset -= distanceX;
							if (mItemXoffset > 0) {
								mItemXoffset = 0;
							} else {
								if (mItemXoffset < mItemXoffsetMin) {
									mItemXoffset = mItemXoffsetMin;
								}
							}
						} else {
							if (mScrollXEnabled)
								mItemXoffset = 0;
							updatePtr(distanceY);
						}

						invalidate();
						return false;
					}

					@Override
					public void onLongPress(MotionEvent e) {
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velX, float velY) {
						return false;
					}
				});
		OnTouchListener on = new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// A single-item list ignores touches but still consumes the event.
				if ((mElements.isEmpty()) || (mElements.size() > 1)) {
					if (event.getAction() == MotionEvent.ACTION_UP) {

						// scrolling stopped

						if (mScrollCount != 0)
							mSpeed /= mScrollCount;

						int regIdx = getRegionIdx(event.getY());
						// Releasing in the same band as the press selects that band's item; -1
						// means a plain fling.
						int selRegionIdx = ((regIdx == mRegionIdx) ? regIdx
								: -1);

						if (selRegionIdx != ((mVisibleItemCount - 1) / 2))
							mItemXoffset = 0;

						mAnimator.start(mSpeed, selRegionIdx);
						mRunning = true;
						// The animation loop runs on its own thread until dynamic() finishes,
						// ACTION_DOWN clears mRunning, or a later release starts another thread.
						mAnimationThread = new Thread(MenuView.this);
						// The new thread replaces mAnimationThread, so an older loop still running
						// sees it is no longer current and exits.
						mAnimationThread.start();
					} else if (event.getAction() == MotionEvent.ACTION_DOWN) {

						// scrolling started

						mScrollCount = 0;
						mScollTime = 0;
						mSpeed = 0;
						mRegionIdx = getRegionIdx(event.getY());

						// Clearing mRunning ends the animation loop at its next check, so a new
						// touch catches the moving wheel.
						if (mRunning) {
							mRunning = false;
						}
					}
					mGestureDetector.onTouchEvent(event);
				}
				return true;
			}
		};
		setOnTouchListener(on);
	}

	/**
	 * Relies on mItemRect from a prior draw; e.g. height 500, five rows and y 260 give 5 * 260 /
	 * 500 = 2.6, band 2.
	 */
	private int getRegionIdx(float y) {
		float h = mItemRect.bottom - mItemRect.top;

		return ((int) (mVisibleItemCount * y / h));
	}

	private void getMesures() {
		/*
		 * get the rect of current item
		 */
		mOutRect = new Rect();
		// getDrawingRect includes the scroll offset, which drawItem later subtracts via
		// mOutRect.left.
		getDrawingRect(mOutRect);
		mItemRect = new RectF(mOutRect);
		mItemRect.left = 14 * mDensity;

		// E.g. a 500 px height and five rows give 100 px rows and 70 px text.
		mDeltaH = (mItemRect.bottom - mItemRect.top) / mVisibleItemCount;
		mPtr = mDeltaH * mItemIndex;

		mTextSize = mTextSizeCoeff * mDeltaH;
		/*
		 * triangle
		 */
		mTrianglePath = new Path();
		// The triangle points right, is 10 dp tall and is centred on the view height, marking the
		// middle band.
		float bottomTriangleScreen = mItemRect.bottom - mItemRect.top;
		mTrianglePath.moveTo(mDensity,
				(bottomTriangleScreen - mTriangleDeltaXdp * mDensity) / 2);
		mTrianglePath.lineTo(mTriangleDeltaXdp * mDensity,
				bottomTriangleScreen / 2);
		mTrianglePath.lineTo(mDensity,
				(bottomTriangleScreen + mTriangleDeltaXdp * mDensity) / 2);
		mTrianglePath.close();

		mesureDone = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (!mesureDone) {
			getMesures();
		}

		mPaint.setStrokeWidth(1.25f * mDensity);
		// widget area - background filling
		mPaint.setColor(Color.WHITE);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		float rb = 255, gb = 255, bb = 255; // begin background color (in the
											// middle)
		float re = 0x40, ge = 0x40, be = 0x50; // end background color (on the
												// edges)
		float rt, gt, bt;

		float xb = 0;
		float xe = mItemRect.right;

		float ym = (mItemRect.top + mItemRect.bottom) / 2;
		float y;
		y = ym;
		// Each 1 px line blends from white at ym to 0x404050 at the top and bottom; with rows 0 to
		// 200, ym = 100 and y = 150 give aDown = -0.01 and a = 0.5.
		float aUp = 1.0f / (ym - mItemRect.top);
		float aDown = 1.0f / (ym - mItemRect.bottom);

		while (y >= mItemRect.top) {
			float a = aUp * (ym - y);
			rt = (1 - a) * rb + a * re;
			gt = (1 - a) * gb + a * ge;
			bt = (1 - a) * bb + a * be;

			int color = 0xFF000000 | ((int) rt & 0xFF) << 16
					| ((int) gt & 0xFF) << 8 | ((int) bt & 0xFF);
			mPaint.setColor(color);
			canvas.drawLine(xb, y, xe, y, mPaint);
			y = y - 1;

		}

		y = ym;
		while (y <= mItemRect.bottom) {
			float a = aDown * (ym - y);
			rt = (1 - a) * rb + a * re;
			gt = (1 - a) * gb + a * ge;
			bt = (1 - a) * bb + a * be;

			int color = 0xFF000000 | ((int) rt & 0xFF) << 16
					| ((int) gt & 0xFF) << 8 | ((int) bt & 0xFF);
			mPaint.setColor(color);
			canvas.drawLine(xb, y, xe, y, mPaint);
			y = y + 1;

		}

		mPaint.setColor(0xFF808090);
		/*
		 * triangle in indicator to motion direction
		 */
		canvas.drawPath(mTrianglePath, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(0xFF606070);
		canvas.drawPath(mTrianglePath, mPaint);

		if (mElements != null && !mElements.isEmpty()) {

			// output the information

			canvas.save(Canvas.CLIP_SAVE_FLAG);
			canvas.clipRect(mItemRect);

			mPaint.setStrokeWidth(0.75f * mDensity);
			mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

			int idx;

			// calculate the number of selected item
			float ptr = mPtr / mDeltaH;

			float fIdx = ptr + 0.5f; // +0.5 to round pointer after float2int
										// conversion
			idx = (int) fIdx;
			// rest is how far mPtr lies from the rounded item position, in [-mDeltaH/2,
			// mDeltaH/2); every row is shifted up by it so scrolling is smooth.
			float rest = mPtr - idx * mDeltaH;

			if (idx >= mElements.size())
				idx -= mElements.size();

			mPaint.setColor(mElements.get(idx).mIsSample ? SELECTEDSAMPLEITEMCOLOR
					: SELECTEDITEMCOLOR);

			// Rows are numbered from 1 and drawItem centres at (ky - 0.5) rows, so five rows give
			// ky 3, the middle row.
			int ky = mVisibleItemCount / 2 + 1;
			int obsKy = ky;

			float wtext = drawItem(canvas, mItemXoffset, idx, rest, ky);
			float W = mItemRect.right - mItemRect.left;

			mItemXoffsetMin = 0;
			if (wtext > W) {
				// E.g. W 300, text 400 wide and density 1 give -105, so the text can move until
				// its end is 5 px from the right.
				mItemXoffsetMin = W - wtext - 5 * mDensity;
			}

			mPaint.setStrokeWidth(0.00001f);

			int x = idx;
			int ny = 0;
			int N = mElements.size();

			// Draws earlier items upwards to ky 0, a row above the top that comes into view when
			// rest is negative. Lists of three or four draw one item above so none appears twice,
			// and lists of two draw none above.
			if (N > 2)
				while ((obsKy > 0) && ((ny != 1) || (N > 4))) {

					obsKy--;
					x = getPrevIdx(x);
					mPaint.setColor(mElements.get(x).mIsSample ? SAMPLEITEMCOLOR
							: DEFAULTITEMCOLOR);
					drawItem(canvas, 0, x, rest, obsKy);

					ny++;
				}

			obsKy = ky;
			x = idx;
			ny = 0;
			// Draws following items down to ky mVisibleItemCount; lists of two or three draw only
			// one below.
			if (N > 1)
				while ((obsKy < mVisibleItemCount) && ((ny != 1) || (N > 3))) {

					obsKy++;
					x = getNextIdx(x);
					mPaint.setColor(mElements.get(x).mIsSample ? SAMPLEITEMCOLOR
							: DEFAULTITEMCOLOR);
					drawItem(canvas, 0, x, rest, obsKy);
					ny++;
				}
			canvas.restore();
		}
	}

	private int getNextIdx(int idx) {
		int n = idx + 1;
		int N = mElements.size();

		if (n >= N)
			n = 0;

		return n;
	}

	private int getPrevIdx(int idx) {
		int p = idx - 1;
		int N = mElements.size();

		if (p < 0)
			p = N - 1;

		return p;
	}

	/**
	 * Increase pointer
	 * 
	 * @param add
	 * @return 1 boundaries reached(down), -1 - bundaries reached(up), 0 nothing)
	 */
	private int updatePtr(float add) {

		// Wraps mPtr into [0, N * mDeltaH); e.g. with five 100 px items, 480 + 40 gives 20 and
		// returns -1, and 10 - 30 gives 480 and returns 1.
		int res = 0;

		if (mElements != null) {
			mPtr += add;
			float N = mElements.size();
			N *= mDeltaH;
			if (mPtr >= N) {
				mPtr -= N;
				res = -1;
			} else {
				if (mPtr < 0) {
					mPtr += N;
					res = 1;
				}
			}
		}
		return res;
	}

	/**
	 * Draws the name in row ky, shifted up by yptr and right by dx, and returns the width it was
	 * drawn at, or 0 for an index past the list.
	 */
	private float drawItem(Canvas canvas, float dx, int idx, float yptr, int ky) {
		float w = 0;

		// get the item and draw
		if ((mElements != null) && (!mElements.isEmpty())) {

			if (idx >= mElements.size()) {
				return 0;
			}

			float x = mItemRect.left + dx - mOutRect.left;
			String txt = mElements.get(idx).mName;

			mPaint.setTextSize(mTextSize);
			float textWidth = mPaint.measureText(txt);
			float viewWidth = mItemRect.right - mItemRect.left;

			// Text wider than 98% of the row is shrunk to about 95% of the width. With sideways
			// scrolling the ratio is capped at 1.3, e.g. ratio 2 is scaled by 1/(1.3*1.03) and
			// still draws about 1.49 widths wide.
			float koef = textWidth / viewWidth;
			if (koef > mMaxTextSizeCoeff) {
				if (mScrollXEnabled)
					koef = mMaxTextSizeCoeff;
			}

			if (koef > 0.98f) {
				mPaint.setTextSize(mTextSize / (koef * 1.03f));
			}

			// (ky - 0.5) * mDeltaH is the row centre; subtracting half of ascent plus descent
			// centres the glyphs on it.
			float y = ky * mDeltaH - 0.5f
					* (mPaint.descent() + mPaint.ascent() + mDeltaH);
			y -= yptr;
			canvas.drawText(txt, x, y, mPaint);
			w = mPaint.measureText(txt);
		}
		return w;
	}

	/**
	 * Animates canvas on touch events
	 */

	private class Animator {

		/**
		 * With neither flag set, dynamic() glides; CAPTURED springs onto mTarget; NODYN makes
		 * dynamic() end at once.
		 */
		private final int CAPTURED = 1;
		private final int NODYN = 2;
		private float mStiffness = 0.025f;
		private float mDamping = 0.95f;
		private float mCaptureStiffness = 1.0f;
		private float mCaptureDamping = 0.5f;

		private float mLastPos;
		private float mVelocity;
		private float mTarget;
		private int mPhaseFlags;
		/**
		 * Added to mPtr - mTarget when the way to the target crosses the wrap point; updated
		 * whenever updatePtr wraps.
		 */
		private float mWrapOffset;

		/**
		 * Dynamicly calculate canvas position
		 * 
		 * @return true - animation ended
		 */
		boolean dynamic() {
			// Performs one step and returns true once motion has died out; in this class only
			// run() calls it.
			boolean ended = true;

			if ((mElements != null) && ((mPhaseFlags & NODYN) == 0))

				if ((mPhaseFlags & CAPTURED) == 0) {// fling swipe physical
													// processing
					/*
					 * final damping
					 */
					mVelocity = mVelocity * mDamping + mStiffness
							* (mTarget - mLastPos);

					// mLastPos is the step size: it starts as the release speed and decays under a
					// spring toward 0, e.g. 20 becomes 19.5 after one step as velocity turns -0.5.
					float pos = mLastPos + mVelocity;
					updatePtr(pos);

					// When a step drops below one pixel or changes sign, the glide stops and the
					// nearest item becomes the target.
					boolean zeroCrossing = (Math.abs(pos) < 1);
					zeroCrossing = zeroCrossing || ((mLastPos * pos) < 0);

					if (zeroCrossing) {

						float ptr = mPtr / mDeltaH;
						float fIdx = ptr + 0.5f; // +0.5 to round pointer after
													// float2int conversion
						int idxCurr = (int) fIdx;

						mTarget = mDeltaH * idxCurr;

						mItemIndex = idxCurr;

						if (mItemIndex >= mElements.size())
							mItemIndex -= mElements.size();

						// This call runs on the animation thread, unlike the one in start().
						setOnItemChangeMessage(mItemIndex);

						mPhaseFlags |= CAPTURED;
					}
					mLastPos = pos;
					ended = false;
				} else { // catching idx processing

					// With zero velocity and r = 30, the first step moves -30 and lands on the
					// target; after that it swings around it with shrinking amplitude.
					float r = mPtr - mTarget + mWrapOffset;
					mVelocity = mCaptureDamping * mVelocity + (-mCaptureStiffness)
							* r;

					int wrp = updatePtr(mVelocity);

					// Wrapping past the end adds one list length so r stays continuous; wrapping
					// below zero subtracts it.
					if (wrp == -1) {
						mWrapOffset += mElements.size() * mDeltaH;
					} else {
						if (wrp == 1) {
							mWrapOffset -= mElements.size() * mDeltaH;
						}
					}

					ended = Math.abs(mVelocity) < 0.002;
				}
			return ended;
		}

		void start(float speed, int regIdx) {
			mLastPos = speed;
			mVelocity = 0;
			mTarget = 0;
			mPhaseFlags = 0;
			mWrapOffset = 0;
			int idxNext =0;

			if (regIdx != -1) {
				int N = mElements.size();
				float ptr = mPtr / mDeltaH;
				float fIdx = ptr + 0.5f; // +0.5 to round pointer after
											// float2int conversion
				int idxCurr = (int) fIdx;

				// E.g. five rows, current item 4, N 5, release in band 4: 4 - 2 + 4 = 6 wraps to
				// item 1 with mWrapOffset -5 rows, so r = 4 - 1 - 5 = -2 rows and the wheel moves
				// forward through the wrap.
				idxNext = (idxCurr - ((mVisibleItemCount - 1) / 2) + regIdx);
				if (idxNext >= N) {
					idxNext -= N;
					mWrapOffset = -N * mDeltaH;
				} else {
					if (idxNext < 0) {
						idxNext += N;
						mWrapOffset = N * mDeltaH;
					}
				}

				mItemIndex = idxNext;
				setOnItemChangeMessage(mItemIndex);

				// Releasing on the middle item with sideways scrolling on freezes the wheel,
				// keeping the sideways offset.
				boolean capt = (idxNext == idxCurr);

				if (capt && mScrollXEnabled) {
					mPhaseFlags |= NODYN;
				} else {
					mTarget = mDeltaH * idxNext;
					mPhaseFlags |= CAPTURED;
				}
			}
		}
	}

	private Animator mAnimator = new Animator();

	/**
	 * Steps Animator every DELTATIME ms and uses postInvalidate because it runs off the UI thread;
	 * it stops when dynamic() finishes, mRunning is cleared, or another thread becomes
	 * mAnimationThread.
	 */
	@Override
	public void run() {
		while (mRunning && mAnimationThread == Thread.currentThread()) {

			if (mAnimator.dynamic()) {
				mRunning = false;
			}
			postInvalidate();
			try {
				Thread.sleep(DELTATIME);
			} catch (InterruptedException e) {
				// An interrupt only cuts the sleep short; the loop carries on.
				e.printStackTrace();
			}

		}

	}

}
