/*
 * Turns each block of 16-bit samples into an amplitude scaled by 32767. computeA tracks peaks and
 * smooths them, keeping its state from one block to the next. In delay mode, getA returns 0 until
 * start(), then returns the value from an earlier block.
 */
package com.ixrania.audiodsp;

//******************************
// retourne une amplitude entre 0 et 1
//******************************
class AmplitudeDetector {

	static final double RT = 0.1;
	static final double AT = 0.005;

	private boolean mDelayMode;
	private int mDelay;
	private int mPtr;
	private float[] mBuffer;
	private boolean mStarted;
	private float mPeak = 0f;
	private float mSmoothedPeak = 0f;
	private float mPrevPeak = 0f;
	private float mPrevSample = 0f;
	private float mAT;
	private float mRT;

	AmplitudeDetector(boolean delay,int rate ) {	
		mDelayMode = delay;
		if (mDelayMode) {
			mBuffer = new float[1024];
			mPtr = 0;
			mStarted = false;
		}
		// At 44100 Hz the attack factor is exp(-2.2/220.5) ≈ 0.990 and the release factor is
		// exp(-2.2/4410) ≈ 0.9995. A factor nearer 1 moves the smoothed peak more slowly.
		mAT = (float) Math.exp(-2.2/(rate*AT));
		mRT = (float) Math.exp(-2.2/(rate*RT));
	}
	
	void start() {
		mStarted = true;
		// Example: with 10 blocks stored, mDelay is 10, so the next getA writes slot 10 and reads
		// slot 0.
		mDelay = mPtr;
	}
 
	float getA(short[] samples) {
		float a = computeA(samples);
		if (mDelayMode) {
			mBuffer[mPtr++] = a;
			if (mPtr == mBuffer.length) {
				mPtr = 0;
			}
			if (mStarted) {
				// The block written mDelay blocks before this one; the read position wraps within
				// the 1024-slot ring.
				int t = mPtr - 1 - mDelay;
				if (t < 0) {
					t += mBuffer.length;
				}
				// valeur retardee lue dans le buffer circulaire
				a = mBuffer[t]; 
			} else {
				a = 0f;
			}
		}
		return a;
	}
	
	float computeA(short[] samples) {
		float sum = 0f;
		float sample;
		int i=0;
		int l = samples.length - 1;
		sample = samples[i];
		final float divider = 1/(float)l;
		if (sample < 0) {
			mPeak = -sample;
		} else {
			mPeak = sample;
		}
		for (i = 0; i < l; i++) {
			float nextSample = samples[i+1];
			// A sample becomes the peak only at a turning point of the waveform, and the last peak
			// is held between turning points. mPrevSample carries this across blocks.
			if (sample > mPrevSample) {
				if (nextSample < sample) {
					if (sample < 0) {
						mPeak = -sample;
					} else {
						mPeak = sample;
					}
					mPrevPeak = mPeak;
				} else {
					mPeak = mPrevPeak;
				}
			} else {
				// le signal est descendant
				if (nextSample > sample) {
					if (sample < 0) {
						mPeak = -sample;
					} else {
						mPeak = sample;
					}
					mPrevPeak = mPeak;
				} else {
					mPeak = mPrevPeak;
				}
			}
			mPrevSample = sample;

			float alpha;
			// Smoothing uses the attack factor while the peak is at or above the smoothed value,
			// and the release factor otherwise.
			if (mPeak >= mSmoothedPeak) {
				alpha = mAT;
			} else {
				alpha = mRT;
			}
			float beta = 1 - alpha;

			mSmoothedPeak = alpha * mSmoothedPeak + beta * mPeak;		
			sum += mSmoothedPeak ;
			sample = nextSample;
		}
		return sum*divider/32767f;
	}
		
}
