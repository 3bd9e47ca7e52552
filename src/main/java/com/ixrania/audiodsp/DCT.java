package com.ixrania.audiodsp;

/**
 * DCT-II of a block of size samples, in place, and its exact inverse. Bin k of the forward
 * transform stands for k/(2*size) cycles per sample, so k*rate/(2*size) Hz.
 */
class DCT {
	private final int mSize;
	// mCos[k*size + n] = cos(PI*(n+0.5)*k/size)
	private final float[] mCos;
	private final float[] mTemp;

	DCT(int size) {
		mSize = size;
		mCos = new float[size * size];
		mTemp = new float[size];
		for (int k = 0; k < size; k++)
			for (int n = 0; n < size; n++)
				mCos[k * size + n] = (float) Math.cos(Math.PI * (n + 0.5) * k / size);
	}

	/**
	 * X[k] = sum over n of x[n]*cos(PI*(n+0.5)*k/size)
	 */
	void forward(float[] data) {
		for (int k = 0; k < mSize; k++) {
			int row = k * mSize;
			double sum = 0;
			for (int n = 0; n < mSize; n++)
				sum += data[n] * mCos[row + n];
			mTemp[k] = (float) sum;
		}
		System.arraycopy(mTemp, 0, data, 0, mSize);
	}

	/**
	 * x[n] = (X[0] + 2 * sum over k >= 1 of X[k]*cos(PI*(n+0.5)*k/size)) / size
	 */
	void inverse(float[] data) {
		float c0 = data[0] / mSize;
		for (int n = 0; n < mSize; n++)
			mTemp[n] = c0;
		for (int k = 1; k < mSize; k++) {
			int row = k * mSize;
			float c = 2 * data[k] / mSize;
			for (int n = 0; n < mSize; n++)
				mTemp[n] += c * mCos[row + n];
		}
		System.arraycopy(mTemp, 0, data, 0, mSize);
	}
}
