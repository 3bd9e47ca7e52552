/*
 * Applies one selectable audio effect at a time to a circular float source buffer and writes 1024
 * 16-bit samples into mDest on each call to filter. Each FilterType constant carries a Filter
 * instance installed by the MetaFilter constructor. A request to switch effect or change a
 * parameter only sets a flag, and filter applies it at the start of the next call, so changes land
 * on chunk boundaries. Time-domain effects copy a window around the shared read pointer mSrcPtr,
 * compute one sample at a time, track a smoothed peak and limit the output; DCTFilter subclasses
 * instead transform overlapping half-chunks, edit the spectrum and overlap-add the result. setRate
 * must run before processing, because the filters derive their rate-dependent coefficients only in
 * updateRate and updateValue.
 */
package com.ixrania.audiodsp;

public class MetaFilter
{

  /**
   * Output bound used by the limiter and getClamped; it sits just under Short.MAX_VALUE, so
   * clamped values cannot wrap when cast to short.
   */
  static final float LIMIT = 32734.234f;
  static final double AT = 0.05;            //Attack tau in seconds
  static final double RT = 0.1;             //Release tau in seconds
  /**
   * Samples written to mDest per filter call, and the transform length of the spectral effects,
   * which process it as two hops of 512.
   */
  static final int DCTSIZE = 1024;
  /**
   * Bits in mFlags: the request methods set them and filter clears them once applied.
   */
  static final int REQUESTNEWFILTER = 1;
  static final int REQUESTNEWPARAM  = 2;
  /**
   * Largest deltaD that mDsrc can hold, since getChunk copies DCTSIZE + deltaD + 2 samples into an
   * array of DCTSIZE + mDsrcDmax + 2.
   */
  static final int mDsrcDmax = 88200;
  /**
   * Samples of history copied before mSrcPtr into mZsrc, so that reads two taps back from n +
   * mZsrcDmax stay in range.
   */
  static final int mZsrcDmax = 4;
  static final int DELAYMAX = mDsrcDmax;
  /**
   * Number of parallel comb filters Reverb builds.
   */
  static final int AMOUNT  = 2;

  /**
   * Declaration order fixes the index changeFilterRequest expects, since filter looks it up in
   * values(). The mFilter fields live on the enum constants, so every MetaFilter shares them, and
   * they hold the instances of the most recently constructed one.
   */
  public enum FilterType {NONE("None", null),
                 PITCHSHIFT("Pitch Shift", null),
                 PITCHSTRETCH("Pitch Stretch", null),
                 TIMESHIFT("Time Stretch", null),
                 WHAWHA("Wah wah", null),
                 RESONATOR("Resonator", null),
                 TREMOLO("Tremolo", null),
                 RINGMOD("Robot", null),
                 BUBBLE("Aquarium", null),
                 ECHO("Echo", null),
                 REVERB("Reverb", null),
                 FLANGE("Flange", null),
                 FUZZ("Fuzz", null),
                 CHORUS("Chorus", null),
                 VIBRATO("Vibrato", null),
                 PHASING("Phaser", null),
                 COMPRESSOR("Compressor", null);


      FilterType(String name, Filter filter)
      {
         mName = name;
         mFilter = filter;
      }
      public final String getName() {return mName;}
      private String mName;      
      Filter mFilter;
  }
  /**
   * Reassigned only inside filter, while a REQUESTNEWFILTER bit is pending.
   */
  FilterType mCurrentFilter = FilterType.NONE;
  /**
   * After getChunk, mZsrc[n + mZsrcDmax] holds src[mSrcPtr + n], wrapped, for n from -4 up to
   * DCTSIZE + 1.
   */
  float[] mZsrc = new float[DCTSIZE + mZsrcDmax + 2]; 
  /**
   * After getChunk, mDsrc[i] holds src[mSrcPtr - delayMax + i] for i below DCTSIZE + deltaD + 2;
   * entries past that keep older data.
   */
  float[] mDsrc = new float[DCTSIZE + mDsrcDmax + 2]; 
  /**
   * Reused for every chunk, so the caller must read it before the next filter call.
   */
  short[] mDest = new short[DCTSIZE];
  /**
   * True from construction or reInit until the first chunk is filtered; Compressor falls back to
   * the plain limiter while it holds.
   */
  boolean mTransitoirePhase = true;
  DCT mDCT = new DCT(DCTSIZE);

  float[] mWindow;
  float[] mInvWindow;
  float[] mDCTSample = new float[DCTSIZE];
  float[] mSpectral = new float[DCTSIZE];
  float[] mTemp = new float[DCTSIZE];
  /**
   * Right half of the previous inverse transform, added to the next frame's left half. It carries
   * across calls and filter switches, and neither reInit nor clearOutput resets it.
   */
  float[] mIDCTRight = new float[DCTSIZE/2];
  /**
   * Frame being transformed: the lower half holds the previous 512 input samples and the upper
   * half receives the next 512.
   */
  float[] mDCTSrc = new float[DCTSIZE];
  float[] mDCTOutPut = new float[DCTSIZE];
  int mFlags = 0;
  int mIndexToReach;
  int mParamIndex;
  float mParamValue;
  /**
   * Filters read the rate only when updateRate or updateValue runs, so changing it outside setRate
   * leaves their coefficients as they were.
   */
  float mRate = 44100.0f;
  /**
   * Read position in the circular source, shared by all filters and advanced once per chunk.
   */
  int mSrcPtr;
  private boolean mWaitPhase = false;
  private int mWaitCount;
  /**
   * Per-sample smoothing coefficients set in setRate; while they are zero, the smoothed peak
   * follows mPeak with no lag.
   */
  float mAT;
  float mRT;
  float mSmoothedPeak;
  float mPeak;
  float mPrevSample;
  float mPrevPeak;
  float mPrevChunkOutput;

  /**
   * Builds the window tables and installs a fresh filter on each FilterType. The filter
   * constructors create parameters and buffers only, and their rate-dependent coefficients wait
   * for setRate.
   */
  public MetaFilter()
  {
    createWindow();
    FilterType.NONE.mFilter = new NoFilter();
    FilterType.PITCHSHIFT.mFilter = new PitchShift();
    FilterType.PITCHSTRETCH.mFilter = new PitchStretch();
    FilterType.TIMESHIFT.mFilter = new TimeShift();
    FilterType.WHAWHA.mFilter = new WhaWha();
    FilterType.RESONATOR.mFilter = new Resonator();
    FilterType.TREMOLO.mFilter = new Tremolo();
    FilterType.RINGMOD.mFilter = new RingMod();
    FilterType.BUBBLE.mFilter = new Bubble();
    FilterType.ECHO.mFilter = new Echo();
    FilterType.REVERB.mFilter = new Reverb();
    FilterType.FLANGE.mFilter = new Flange();
    FilterType.FUZZ.mFilter = new Fuzz();
    FilterType.CHORUS.mFilter = new Chorus();
    FilterType.VIBRATO.mFilter = new Vibrato();
    FilterType.PHASING.mFilter = new Phaser();
    FilterType.COMPRESSOR.mFilter = new Compressor();
  }

  static final float getAbs(float x)
  {
    if (x < 0)
      x = -x;
    return x;
  }
  /**
   * NaN passes through unchanged, because both comparisons are false for it.
   */
  static final float getClamped(float x)
  {
    if (x < -LIMIT)
      x = -LIMIT;
    else if (x > LIMIT)
      x = LIMIT;
    return x;
  }

  /**
   * Restarts reading at index 0 and clears peak and output history. It keeps the current filter,
   * any pending requests and the DCT overlap state.
   */
  public void reInit()
  {
    mSrcPtr = 0;
    mPrevChunkOutput = 0.0f;
    mPrevSample = 0.0f;
    mPrevPeak = 0.0f;
    mSmoothedPeak = 0;
    mPeak = 0;
    mTransitoirePhase = true;
    clearOutput();
  }
  /**
   * Example at 44100 Hz: mAT = exp(-2.2/2205) ≈ 0.99900 and mRT = exp(-2.2/4410) ≈ 0.99950, so the
   * smoothed peak closes about 0.1 % or 0.05 % of its gap to mPeak per sample. Each effect then
   * recomputes its own coefficients.
   */
  public void setRate(int rate)
  {
    mRate = rate;
    mAT  = (float) Math.exp(-2.2 / (mRate * AT));
    mRT  = (float) Math.exp(-2.2 / (mRate * RT));
    for (FilterType filter : FilterType.values())
      filter.mFilter.updateRate();

  }
  /**
   * Zeroes the feedback history of every registered filter, not only the current one.
   */
  public void clearOutput()
  {
    for (FilterType filter : FilterType.values())
      filter.mFilter.clearOutput();
  }
  /**
   * Only records the request. FilterParam.setValue later maps vn linearly, 0 giving the minimum
   * and 1 the maximum, and a second request before the next filter call replaces this one.
   */
  public void changeParamRequest(float vn, int index)
  {
      mParamIndex = index;
      mParamValue = vn;
      mFlags |= REQUESTNEWPARAM;
  }  
  /**
   * The filter switch is handled before the parameter, so a parameter requested together with a
   * switch lands on the new filter. One chunk is then processed, and a running wait phase is
   * counted down by one chunk.
   */
  public void filter(float[] src)
  {
      if ((mFlags & REQUESTNEWFILTER) != 0)
      {
          // mIndexToReach must be a valid ordinal, or the values() lookup throws here.
          mCurrentFilter = FilterType.values()[mIndexToReach];
          // The new filter starts from zeroed feedback history instead of what it held when last
          // active.
          clearOutput();
          mFlags &= ~REQUESTNEWFILTER;
      }

      if ((mFlags & REQUESTNEWPARAM) != 0)
      {
        FilterParam[] param = mCurrentFilter.mFilter.mParam;
        // A filter without parameters, or an index beyond its list, drops the request but still
        // clears the flag.
        if ((param != null) && (mParamIndex < param.length))
          param[mParamIndex].setValue(mParamValue);
        mFlags &= ~REQUESTNEWPARAM;
      }
      mCurrentFilter.mFilter.filter(src);
      // Cleared after the first chunk, which ends Compressor's start-up fallback.
      mTransitoirePhase = false;
      if (mWaitPhase)
      {
          mWaitCount--;
          if (mWaitCount == 0)
            mWaitPhase = false;
      }
  }
  /**
   * Loads the current filter's tail length in chunks: zero in the base class and computed by
   * Peigne and its subclasses. Returns true when there is nothing to wait for; otherwise
   * waitPhaseIsEnd turns true after that many more filter calls.
   */
  boolean startWaitPhase()
  {
      mWaitCount = mCurrentFilter.mFilter.getWaitCount();
      if (mWaitCount != 0)
          mWaitPhase = true;
      else
          mWaitPhase = false;
      return !mWaitPhase;
  }
  boolean waitPhaseIsEnd()
  {
      return !mWaitPhase;
  }

  public void changeFilterRequest(int idx)
  {
      mFlags |= REQUESTNEWFILTER;
      mIndexToReach = idx;
  }
  public final short[] getDest() {return mDest;}
  /**
   * Number of new source samples the next chunk consumes and mSrcPtr advances by: DCTSIZE for most
   * filters, 2 * mHalfChunkSize for TimeShift.
   */
  public int getNeededSourceSize()
  {
       return mCurrentFilter.mFilter.getNeededSourceSize();
  }  
  /**
   * Reads src at ptr + n - k with a single wrap, so that offset must lie within one array length
   * of the range.
   */
  final float getSample(float[] src, int ptr, int n, int k)
  {
    int o = ptr + (n - k);
    if (o < 0)
        o += src.length;
    else if (o >= src.length)
        o -= src.length;
    return src[o];
  }
  /**
   * Fractional k blends the samples k and k + 1 back: k = 2.25 gives 0.75 of offset n - 2 plus
   * 0.25 of offset n - 3.
   */
  final float getSample(float[] src, int ptr, int n, float k)
  {
    int u = (int)k;
    int v = u + 1;
    float m = k - u;
    int o = ptr + (n - u);
    if (o < 0)
        o += src.length;
    else if (o >= src.length)
        o -= src.length;
    float x = src[o];
    o = ptr + (n - v);
    if (o < 0)
        o += src.length;
    else if (o >= src.length)
        o -= src.length;
    float y = src[o];
    return (1-m)*x + m*y;    
  }  
  /**
   * Forward-only variant: ptr + n may pass the end once but must not be negative.
   */
  final float getSample(float[] src, int ptr, int n)
  {
    int o = ptr + n;
    if (o >= src.length)
        o -= src.length;
    return src[o];
  }

  /**
   * Hamming window of DCTSIZE points, plus the inverse of the sum of its two halves. Frames
   * overlap by half, so output sample i of a hop carries window weights w[i] and w[i + 512], and
   * mInvWindow[i] undoes that weighting. Example: w[0] = 0.08 and w[512] ≈ 1.0, so mInvWindow[0] ≈
   * 0.93.
   */
  void createWindow()
  {
    mWindow = new float[DCTSIZE];
    int i;
    for (i = 0; i < DCTSIZE; i++)
      mWindow[i] = (float)(0.54 - 0.46 * Math.cos(2*Math.PI*i/(DCTSIZE-1)));
    int j = DCTSIZE/2;
    mInvWindow = new float[j];
    for (i = 0; i < j; i++)
      mInvWindow[i] = 1.0f/(mWindow[i]+mWindow[i+j]);
  }

 /**
  * Time-domain effect computed one sample at a time. Subclasses choose windows and parameters in
  * init and the feedback buffer mY in setMemory. Both run from this constructor before the
  * subclass's own field initializers, so a field set in init keeps its value only if it has no
  * initializer.
  */
 class Filter
  {
    /**
     * Effect parameters, in the order that changeParamRequest indices address.
     */
    protected  FilterParam[] mParam = null;
    /**
     * Select which windows getChunk fills: mZsrc for direct reads, mDsrc for delayed reads through
     * getDsample.
     */
    protected boolean mUseZ;
    protected boolean mUseD;
    /**
     * Circular history of this filter's own outputs, written by updateYbuff and read by getOutput;
     * null for effects without feedback.
     */
    protected float[] mY = null;
    protected int  mPtrY = 0;
    /**
     * delayMax is how far before mSrcPtr the mDsrc window starts, and deltaD how far past DCTSIZE
     * it extends. A delay d read at the last sample, n = DCTSIZE, needs floor(d) of at least
     * delayMax - deltaD - 1 to stay inside the copied part.
     */
    protected int  delayMax;
    protected int  deltaD;

    protected static final float mKmemory = 1.1f;

    Filter()
    {
      init();
      setMemory();
    }

    /**
     * Output runs one sample behind computation. Each step computes the output for position n + 1,
     * lets computePeak see it as the sample after yc, and only then limits and writes yc. mDest[0]
     * therefore takes the previous chunk's last value, so mDest[k] lines up with src[mSrcPtr + k]
     * when the pointer advances by DCTSIZE.
     */
    void filter(float[] src)
    {
      getChunk(src);
      float yn, yc = mPrevChunkOutput;
      int n, o = 0;
      for (n = 0; n < DCTSIZE; n++)
      {
        yn = computeOuput(src, mSrcPtr, n+1);
        computePeak(yc, yn);
        // updateAmplitude keeps the value within ±LIMIT, so this cast does not wrap.
        mDest[o++] = (short)updateAmplitude(yc);
        yc = yn;
      }
      mPrevChunkOutput = yc;
      // Advances after the chunk, so the next getChunk starts where this one ended.
      updateSrcPtr(src);
    }

    protected void setMemory()
    {

    }


    protected void init()
    {
       mUseZ = true;
       mUseD = false;
    }

    /**
     * Copies the needed stretch of the circular source into the flat windows, in two pieces when
     * it runs past the end. The lookback must be smaller than L, and the stretch no longer than
     * src.
     */
    protected void getChunk(float[] src)
    {
      int start,end,sizeToget, L = src.length;
      if (mUseZ)
      {
        sizeToget  = DCTSIZE + mZsrcDmax + 2;
        start = mSrcPtr - mZsrcDmax; //add L to insure start >= 0
        if (start < 0)
            start += L;
        end = start + sizeToget;
        if (end <= L)
           System.arraycopy(src, start, mZsrc, 0, sizeToget);
        else
        {
           int s = L-start;
           System.arraycopy(src, start, mZsrc, 0, s);
           System.arraycopy(src, 0, mZsrc, s, end-L);
        }
      }
      if (mUseD)
      {
        sizeToget  = DCTSIZE + deltaD + 2;
        start = mSrcPtr - delayMax; //add L to insure start >= 0
        if (start < 0)
            start += L;
        end = start + sizeToget;
        if (end <= L)
           System.arraycopy(src, start, mDsrc, 0, sizeToget);
        else
        {
           int s = L-start;
           System.arraycopy(src, start, mDsrc, 0, s);
           System.arraycopy(src, 0, mDsrc, s, end-L);
        }
      }
    }

    /**
     * Returns the source delayed by a fractional number of samples from position n, relying on
     * mDsrc starting delayMax samples before mSrcPtr. Example: delay 330.75 weighs src[mSrcPtr + n
     * - 330] by 0.25 and the sample one further back by 0.75.
     */
    protected  float getDsample(int n, float delay)
    {
      int u = (int)delay;
      int v = u + 1;
      float m = delay - u;
      float x = mDsrc[n + delayMax - u];
      float y = mDsrc[n +  delayMax - v];
      return (1-m)*x + m*y;
    }
    protected float computeOuput(float[] src, int ptr, int n)
    {
      return mZsrc[n + mZsrcDmax]; //bidon
    }


    /**
     * Source samples consumed per chunk; TimeShift overrides it.
     */
    protected int getNeededSourceSize(){return DCTSIZE;}

    /**
     * Wraps only once, so the step must not exceed the source length.
     */
    protected void updateSrcPtr(float[] src)
    {
      mSrcPtr += getNeededSourceSize();
      if (mSrcPtr >= src.length)
        mSrcPtr -= src.length;
    }

    /**
     * Hook run by FilterParam.setValue after each change.
     */
    protected void updateValue()
    {
    }
    /**
     * Hook run by setRate.
     */
    protected void updateRate()
    {
    }

    /**
     * Chunk count used by startWaitPhase; zero for effects without a tail.
     */
    protected int getWaitCount()
    {
       return 0;
    }


    /**
     * Stores y and moves mPtrY to the next slot, which also holds the oldest value.
     */
    protected final void updateYbuff(float y)
    {
        mY[mPtrY++] = y;
        if (mPtrY >= mY.length)
            mPtrY = 0;
    }

    /**
     * k = 1 gives the latest stored output and k = 2 the one before; k = 0 lands on the oldest
     * slot, mY.length samples back. k must not exceed mY.length.
     */
    protected final float getOutput(int k)
    {
      int o = mPtrY - k;
      if (o < 0)
        o += mY.length;
      return mY[o];
    }
    /**
     * Blends outputs u and u + 1 back, so u + 1 must not exceed mY.length. Peigne's default delay
     * of 330.75 at 44100 Hz reads 330 and 331 back in a 485-slot buffer.
     */
    protected final float getOutput(float k)
    {
    int u = (int)k;
    int v = u + 1;
    float m = k - u;
    int o = mPtrY - u;
    if (o < 0)
        o += mY.length;
    float x = mY[o];
    o = mPtrY - v;
    if (o < 0)
        o += mY.length;
    float y = mY[o];
    return (1-m)*x + m*y;
    }

    /**
     * Takes |yc| as the new peak only at a local extremum: rising into yc and falling after it, or
     * the reverse. Otherwise it holds the last extremum. The smoothed peak then moves toward mPeak
     * with the attack coefficient while mPeak is at or above it, and with the release coefficient
     * otherwise. Example with mAT ≈ 0.999: a jump from 0 to 1000 lifts the smoothed peak to about
     * 1.0 on that sample.
     */
    protected void computePeak(float yc, float yn)
    {
      if (yc  > mPrevSample)
      {
        if (yn < yc)
        {
            mPeak = getAbs(yc);
            mPrevPeak = mPeak;
        }
        else
            mPeak = mPrevPeak;
      }
      else
      {
        if (yn > yc)
        {
            mPeak = getAbs(yc);
            mPrevPeak = mPeak;
        }
        else
            mPeak = mPrevPeak;
      }
      mPrevSample = yc;
      float k = (mPeak >= mSmoothedPeak) ? mAT : mRT;
      mSmoothedPeak = k * mSmoothedPeak + (1-k)*mPeak;
    }    
    /**
     * Scales the sample down by LIMIT / mPeak once the last extremum reaches LIMIT, then clamps.
     * Example: mPeak 40000 gives a factor of about 0.82.
     */
    protected  float updateAmplitude(float y)
    {
      float att = (mPeak < LIMIT) ? 1 :  LIMIT / mPeak;
      return getClamped(y * att);
    }
    /**
     * Zeroes the feedback history and restarts its write position; filters without mY are
     * unaffected.
     */
    public void clearOutput()
    {
      if (mY != null)
      {
        int i, l = mY.length;
        for (i = 0; i < l; i++)
        {
            mY[i] = 0.0f;
        }
        mPtrY = 0;
      }
    }
  } //Filter

  /**
   * One effect parameter, held in its own units between mValueMin and mValueMax and set from a
   * normalized position.
   */
  class FilterParam
  {
    FilterParam(String name, float def, float min, float max, Filter filter)
    {
      mName = name;
      mDefault = def;
      mValue = def;
      mValueMin = min;
      mValueMax = max;
      // Assumes mValueMax differs from mValueMin.
      mInvDelta = 1/(mValueMax - mValueMin);
      mFilter = filter;
    }
    /**
     * Inverse of setValue: maps mValue back onto 0..1.
     */
    float getNormalizedValue()
    {
      return (mValue - mValueMin) * mInvDelta;
    }
    /**
     * Maps vn linearly onto the range and has the owning filter recompute at once. Example: Echo's
     * gain, ranging from 0.4 to 0.95, becomes 0.675 for vn = 0.5. vn is not limited, so values
     * outside 0..1 leave the range.
     */
    void setValue(float vn)
    {
        mValue = mValueMin + (mValueMax - mValueMin) * vn;
        mFilter.updateValue();
    }
    String mName;
    private float mInvDelta;
    float mDefault;
    float mValueMin;
    float mValueMax;
    float mValue;
    private Filter mFilter;
  }

  //Pass-through: copies the input samples to the output unchanged
  class NoFilter extends Filter
  {
    /**
     * Keeps Filter's defaults: only the mZsrc window and no mY.
     */
    NoFilter()
    {

    }
    /**
     * Keeps the one-sample lag of Filter.filter, so output stays aligned across effect switches,
     * but skips peak tracking and limiting. Float-to-short narrowing wraps values beyond the short
     * range, and nothing here clamps them.
     */
    @Override
    void filter(float[] src)
    {
      getChunk(src);
      float yn, yc = mPrevChunkOutput;
      int n, o = 0;
      for (n = 0; n < DCTSIZE; n++)
      {
        // Same source sample, src[mSrcPtr + n + 1], that the base computeOuput reads for step n +
        // 1.
        yn = mZsrc[n + mZsrcDmax + 1];
        mDest[o++] = (short)yc;
        yc = yn;
      }
      mPrevChunkOutput = yc;
      updateSrcPtr(src);
    }
  } //NoFilter

  /**
   * Frequency-domain effect. Each chunk is split into two 512-sample hops, and each hop joins the
   * one before it in a windowed 1024-point frame. That frame is transformed, edited by
   * spectralFilter, transformed back and overlap-added. Output lags input by one hop, and mDCTSrc
   * and mIDCTRight carry state from chunk to chunk.
   */
  class DCTFilter extends Filter
  {
        DCTFilter()
        {

        }
        void filter(float[] src)
        {
            int ptr = mSrcPtr;
            // TimeShift overrides storeSample to resample a variable-length stretch into
            // mDCTSample.
            storeSample(src, ptr, DCTSIZE);
            int i, k;
            for (k = 0; k < 2; k++)
            {
                // New hop goes into the upper half of the frame, while the lower half still holds
                // the hop before it.
                System.arraycopy(mDCTSample, k * DCTSIZE/2, mDCTSrc, DCTSIZE/2, DCTSIZE/2);
                applyWindow(mDCTSrc, mSpectral);
                // The transforms work on mSpectral, and the results are read back from it.
                mDCT.forward(mSpectral);
                spectralFilter(mSpectral);
                mDCT.inverse(mSpectral);
                // Left half of this frame plus right half of the previous one, both windowed,
                // normalized by mInvWindow.
                for (i = 0; i < DCTSIZE/2; i++)
                    mDCTOutPut[k * DCTSIZE/2 + i] = (mIDCTRight[i] + mSpectral[i]) * mInvWindow[i];
                // Keeps this right half for the next hop's sum.
                System.arraycopy(mSpectral, DCTSIZE/2, mIDCTRight, 0, DCTSIZE/2);
                // Swaps the frame halves through mTemp, which spectralFilter no longer needs. The
                // hop just added becomes the lower half, and the next hop overwrites the upper
                // half.
                System.arraycopy(mDCTSrc, 0, mTemp, 0, DCTSIZE/2);
                System.arraycopy(mDCTSrc, DCTSIZE/2, mDCTSrc, 0, DCTSIZE/2);
                System.arraycopy(mTemp, 0, mDCTSrc, DCTSIZE/2, DCTSIZE/2);
            }
            // Only the clamp applies here, not the peak limiter of Filter.filter.
            for (i = 0; i < DCTSIZE; i++)
                mDest[i] = (short)getClamped(mDCTOutPut[i]);
            updateSrcPtr(src);
        }

        /**
         * Edits the DCTSIZE coefficients in place; the default leaves them unchanged, giving plain
         * overlap-add resynthesis.
         */
        protected void spectralFilter(float[] src)
        {

        }

        /**
         * Copies size samples from ptr, in two pieces when they run past the end of src.
         */
        protected void storeSample(float[] src, int ptr, int size)
        {
            int l = src.length;
            int p = ptr + size;
            if (p <= l)
                System.arraycopy(src, ptr, mDCTSample, 0, size);
            else
            {
                System.arraycopy(src, ptr, mDCTSample, 0, l - ptr);
                System.arraycopy(src, 0, mDCTSample, l - ptr, p - l);
            }
        }
        private void applyWindow(float[] src, float[] dest)
        {
            int i;
            for (i = 0; i < DCTSIZE; i++)
                dest[i] = mWindow[i] * src[i];
        }
    } //DCTFilter

  /**
   * Comb filter with a one-pole low-pass in its loop: y[n] = x[n-D] - a*x[n-D-1] + a*y[n-1] +
   * g*(1-a)*y[n-D], with D the fractional delay in samples. Delayed input comes through mDsrc and
   * fed-back output through mY, so mY must hold more than D + 1 outputs. The 485 slots cover the
   * longest 0.01 s delay at rates below 48500 Hz.
   */
  class Peigne extends Filter
  {
     Peigne()
     {

     }
     /**
      * Constructor used by Reverb: after normal construction, replaces the 485-slot history with
      * memorySize slots.
      */
     Peigne(int memorySize)
     {
    	 super();
    	 mY = new float[memorySize];
     }
     @Override
     protected void setMemory() {mY = new float[485];}
    /**
     * Delay D in samples, loop gain g and feedback pole a, all set by updateRate and updateValue,
     * or written directly by Reverb.
     */
    protected float delay;
    protected float gain;
    protected float a;
    private  static final float mDefDelay = 0.0075f;
    private final static float mMinDelay = 0.005f;
    private final static float mMaxDelay = 0.01f;
    private  static final float mDefGain = 0.8f;
    private final static float mMinGain = 0.7f;
    private final static float mMaxGain = 0.9f;
    protected int waitCount = 0;

    private final static float mCutoffFrequency = 2000;
    protected final static float mCutoffAttenuation = -4.f;

    private final static int  GAIN     = 0;
    private final static int  DELAY  = 1;
    private final static String mGainName  = "Gain";
    private final static String mDelayName = "Delay";

     @Override
     protected void init()
     {
       mUseZ = false;
       mUseD = true;

       mParam = new FilterParam[2];
       mParam[GAIN]    = new FilterParam(mGainName,  mDefGain, mMinGain, mMaxGain, this);
       mParam[DELAY] = new FilterParam(mDelayName,  mDefDelay, mMinDelay, mMaxDelay, this);
     }

     /**
      * Feedback pole for a 2000 Hz cutoff. At 44100 Hz, alpha = 1 - cos(0.2850) ≈ 0.0403, so a =
      * 1.0403 - sqrt(1.0403² - 1) ≈ 0.753.
      */
     private void computeA()
     {
       double alpha = 1 - Math.cos(2*Math.PI*mCutoffFrequency/mRate);
       a = (float)(1 + alpha - Math.sqrt(((1 + alpha) * (1 + alpha) - 1)));
     }
	  
     @Override
     protected float computeOuput(float[] src, int ptr, int n)
     {
         // Reads D and D + 1 back from the input window and 1 and D back from its own history. The
         // stored y is what the next sample sees as getOutput(1).
         float y = getDsample(n, delay) - a * getDsample(n,1 + delay)
                           + a * getOutput(1)
                           + gain * (1 - a) * getOutput(delay);
         updateYbuff(y);
         return y;
     }
     /**
      * Both a and the delay in samples depend on the rate.
      */
     @Override
     protected void updateRate()
     {
       computeA();
       updateValue();
     }

     @Override
     protected void updateValue()
     {
         // Example: the default 0.0075 s at 44100 Hz is 330.75 samples, so delayMax = 334. With
         // deltaD = 4, the window covers the reads at D and D + 1 for the whole chunk.
         delay = mParam[DELAY].mValue * mRate;
         deltaD = 4;
         delayMax = deltaD + (int)delay;
         gain  = mParam[GAIN].mValue;
         computeWaitCount();
     }
     protected void computeWaitCount()
     {
        // Counts whole chunks until the feedback has fallen by 4 decades: -4/log10(gain) passes,
        // gain being the loop gain at low frequencies, of delay samples each, divided by DCTSIZE.
        // Example for Echo defaults at 44100 Hz: gain 0.8 gives 41.3 passes. Times 13230 samples
        // over 1024, that is 533 chunks.
        waitCount  = (int)(mCutoffAttenuation * delay / (DCTSIZE * Math.log10(gain)));
     }
     @Override
     protected int getWaitCount()
     {
       return waitCount;
     }
  } //Peigne

  /**
   * Resonant low-pass biquad whose cutoff swings sinusoidally around the set frequency by ±75 %.
   * Its coefficients are recomputed every sample.
   */
  class WhaWha extends Filter
  {
    /**
     * Centre cutoff as a fraction of the sample rate.
     */
    protected float mFc;
    protected float twoA;
    protected float B;
    protected float C;
    /**
     * Phase step per sample of the cutoff sweep, and its running phase, kept below 2π.
     */
    protected double omega;
    protected double arg = 0;
    protected double twoPi = 2 * Math.PI;
    protected double Pi = Math.PI;
    protected double logCutoffMin;
    protected double logCutoffDelta;
    protected double kDefCutoff;

    private final static float mDefCutoff = 1000;
    private final static float mMinCutoff = 600;
    private final static float mMaxCutoff = 2200;
    private final static float mDefModulation = 3;
    private final static float mMinModulation = 2;
    private final static float mMaxModulation = 8;
    private final static float mKDepth = 0.75f;
    private final static float mQuality = 6.f;

    private final static String mCutoffName  = "Frequency";
    private final static String mModulationName  = "Speed";
    @Override
    protected void init()
    {
      mUseZ = true;
      mUseD = false;
      // The first parameter is a 0..1 position on a log scale from mMinCutoff to mMaxCutoff.
      // Example: 1000 Hz sits at (3 - 2.778) / 0.564 ≈ 0.393.
      logCutoffMin = Math.log10(mMinCutoff);
      logCutoffDelta = Math.log10(mMaxCutoff) - logCutoffMin;
      kDefCutoff = (Math.log10(mDefCutoff) - logCutoffMin) / logCutoffDelta;

      mParam = new FilterParam[2];
      mParam[0] = new FilterParam(mCutoffName,  (float)kDefCutoff, 0, 1, this);
      mParam[1] = new FilterParam(mModulationName,  mDefModulation, mMinModulation, mMaxModulation, this);
    }
    /**
     * Only two past outputs are read.
     */
    @Override
    protected void setMemory() {mY = new float[4];}

    @Override
    protected float computeOuput(float[] src, int ptr, int n)
    {
          // Example: mFc = 1000/44100 ≈ 0.0227 at depth 0.75 sweeps the cutoff between about 250
          // and 1750 Hz.
          float Fc = (float)(mFc * (1 + mKDepth * Math.sin(arg)));
          computeParam(Fc, mQuality);
          arg += omega;
          if (arg >= twoPi)
            arg -= twoPi;
          // Input taps 1, 2, 1 scaled by C against feedback 2A and -B. With the coefficients from
          // computeParam, the gain at zero frequency works out to exactly 1.
          float y = twoA * getOutput(1)
                      - B * getOutput(2)
                      + C * (mZsrc[n + mZsrcDmax]
                      + 2 * mZsrc[n + mZsrcDmax - 1]
                      + mZsrc[n + mZsrcDmax - 2]);
          updateYbuff(y);
          return y;
    }
    @Override
    protected void updateRate()
    {
      updateValue();
    }
    @Override
    protected void updateValue()
    {
        // Maps the log position back to Hz and then to a fraction of the rate.
        omega = twoPi * mParam[1].mValue / mRate;
        mFc = (float)(Math.pow(10, logCutoffMin + mParam[0].mValue * logCutoffDelta) / mRate);
        computeParam(mFc, mQuality);
    }
    /**
     * Second-order section with analog frequency Omega0 = pi * F0n and damping 1/Q0, normalized by
     * invD. Phaser overrides it, so Phaser's updateValue gets Phaser's coefficients.
     */
    protected void computeParam(float F0n, float Q0)
    {
      double twoM = 1.0f / Q0;
      double Omega0 = Pi * (F0n);
      double Omega0carre = Omega0 * Omega0;
      double invD = 1/(1 + twoM * Omega0 + Omega0carre);
      twoA = (float)(2 * invD * (1 - Omega0carre));
      B = (float)(invD * (1 - twoM * Omega0 + Omega0carre));
      C = (float)(invD * Omega0carre);
    }
  } //WhaWha

  /**
   * Peaking biquad. The denominator uses the set quality Q0 and the numerator a fixed mQ1 = 2, so
   * the gain is 1 at zero and half the rate and Q0 / mQ1 at the centre: 15 for the default 30.
   */
  class Resonator extends Filter
  {
    private float twoA;
    private float B;
    private float C;
    private float D;
    private float mFc;
    private float mQ1 = 2.f;
    private double Pi = Math.PI;
    private double logCutoffMin;
    private double logCutoffDelta;
    private double kDefCutoff;

    private final static float mDefCutoff = 440;
    private final static float mMinCutoff = 200;
    private final static float mMaxCutoff = 1800;
    private final static float mDefQuality = 30;
    private final static float mMinQuality = 10;
    private final static float mMaxQuality = 60;


    private final static String mCutoffName  = "Frequency";
    private final static String mQualityName  = "Quality";
    @Override
    protected void init()
    {
      mUseZ = true;
      mUseD = false;
      logCutoffMin = Math.log10(mMinCutoff);
      logCutoffDelta = Math.log10(mMaxCutoff) - logCutoffMin;
      kDefCutoff = (Math.log10(mDefCutoff) - logCutoffMin) / logCutoffDelta;

      mParam = new FilterParam[2];
      mParam[0] = new FilterParam(mCutoffName,  (float)kDefCutoff, 0, 1, this);
      mParam[1] = new FilterParam(mQualityName,  mDefQuality, mMinQuality, mMaxQuality, this);
    }
    @Override
    protected void setMemory() {mY = new float[4];}

    @Override
    protected float computeOuput(float[] src, int ptr, int n)
    {
          // Numerator taps C, -2A, D against the same feedback. The middle taps match because both
          // quadratics share 1 - Omega0².
          float y = twoA * getOutput(1)
                      - B * getOutput(2)
                      + C * mZsrc[n + mZsrcDmax]
                      - twoA * mZsrc[n + mZsrcDmax - 1]
                      + D * mZsrc[n + mZsrcDmax - 2];
          updateYbuff(y);
          return y;
    }
    @Override
    protected void updateRate()
    {
      updateValue();
    }
    @Override
    protected void updateValue()
    {
      mFc = (float)(Math.pow(10, logCutoffMin + mParam[0].mValue * logCutoffDelta) / mRate);
      computeParam(mFc, mParam[1].mValue);
    }
    private void computeParam(float F0n, float Q0)
    {
      double twoM = 1.0f / Q0;
      double Omega0 = Pi * (F0n);
      double Omega0carre = Omega0 * Omega0;
      double invD = 1/(1 + twoM * Omega0 + Omega0carre);
      twoA = (float)(2 * invD * (1 - Omega0carre));
      B = (float)(invD * (1 - twoM * Omega0 + Omega0carre));
      C = (float)(invD * (1 + Omega0/mQ1 + Omega0carre));
      D = (float)(invD * (1 - Omega0/mQ1 + Omega0carre));
    }
  } //Resonator


  /**
   * Multiplies the input by A + B*cos(arg). Since A + B = 1, the gain swings between 1 and A - B
   * at the set speed.
   */
  class Tremolo extends Filter
  {

    private double omega;
    private double arg = 0;
    private double A;
    private double B;
    private double twoPi = 2 * Math.PI;

    private final static float mDefFrequency = 10;
    private final static float mMinFrequency = 2;
    private final static float mMaxFrequency = 16;
    private final static float mDefDepth = 1;
    private final static float mMinDepth = 0.5f;
    private final static float mMaxDepth = 1;
    /**
     * Shapes the depth curve in updateValue.
     */
    private final static double k = 0.4;

    private final static int FREQUENCY = 1;
    private final static int DEPTH = 0;
    private final static String mFrequencyName = "Speed";
    private final static String mDepthName = "Depth";

    @Override
    protected void init()
    {
      mUseZ = true;
      mUseD = false;

      mParam = new FilterParam[2];
      mParam[DEPTH]    = new FilterParam(mDepthName,  mDefDepth, mMinDepth, mMaxDepth, this);
      mParam[FREQUENCY]  = new FilterParam(mFrequencyName,  mDefFrequency, mMinFrequency, mMaxFrequency, this);
    }
    @Override
    protected float computeOuput(float[] src, int ptr, int n)
    {
          float y = (float)(mZsrc[n + mZsrcDmax] * (A + B * Math.cos(arg)));
          arg += omega;
          if (arg >= twoPi)
            arg -= twoPi;
          return y;

    }
    @Override
    protected void updateRate()
    {
      updateValue();
    }
    @Override
    protected void updateValue()
    {
        omega = twoPi * mParam[FREQUENCY].mValue / mRate;
        double x = mParam[DEPTH].mValue;
        // Depth 1 gives y = 1, so the gain falls to 0. Depth 0.5 gives y = 0.5, a swing down to
        // 0.5. Depth 0.75 gives 0.5 + 0.25/1.2 ≈ 0.708, a floor near 0.29.
        double y = 0.5 + (x - 0.5) / (k + (1-k * ((x-0.5)/0.5)));
        double Am = 1 - y;
        // A - B equals Am, the lowest gain.
        A = 0.5 * (1 + Am);
        B = 0.5 * (1 - Am);
    }
  }//Tremolo

  /**
   * Multiplies the input by a sine at the set frequency; the phase wraps at 2π so it does not grow
   * without bound.
   */
  class RingMod extends Filter
  {
    private double omega;
    private double arg = 0;
    private double twoPi = 2 * Math.PI;

    private final static float mDefFrequency = 200;
    private final static float mMinFrequency = 100;
    private final static float mMaxFrequency = 500;

    private final static int FREQUENCY = 0;
    private final static String mFrequencyName = "Frequency";
    @Override
    protected void init()
    {
      mUseZ = true;
      mUseD = false;

      mParam = new FilterParam[1];
      mParam[FREQUENCY]    = new FilterParam(mFrequencyName,  mDefFrequency, mMinFrequency, mMaxFrequency, this);
    }
    @Override
    protected float computeOuput(float[] src, int ptr, int n)
    {
          float y = (float)(mZsrc[n + mZsrcDmax] * Math.sin(arg));
          arg += omega;
          if (arg >= twoPi)
            arg -= twoPi;
          return y;
    }
    @Override
    protected void updateRate()
    {
      updateValue();
    }
    @Override
    protected void updateValue()
    {
        omega = twoPi * mParam[FREQUENCY].mValue / mRate;
    }
  } //RingMod

  /**
   * Ring modulation whose carrier frequency itself wobbles. With k = 0.75, the carrier sweeps
   * between 0.25 and 1.75 times the set frequency, for example 50 to 350 Hz at the default 200 Hz,
   * at the Modulation rate.
   */
  class Bubble extends Filter
  {
    private double omega0;
    private double omegaMod;
    private double omega;
    private double arg = 0;
    private double argMod = 0;
    private double twoPi = 2 * Math.PI;

    private final static float mDefFrequency = 200;
    private final static float mMinFrequency = 100;
    private final static float mMaxFrequency = 500;
    private final static float mDefMod = 10;
    private final static float mMinMod = 10;
    private final static float mMaxMod = 20;
    private final static double k = 0.75;

    private final static int FREQUENCY = 0;
    private final static int MOD = 1;
    private final static String mFrequencyName = "Frequency";
    private final static String mModName = "Modulation";
    @Override
    protected void init()
    {
      mUseZ = true;
      mUseD = false;

      mParam = new FilterParam[2];
      mParam[MOD]    = new FilterParam(mModName,  mDefMod, mMinMod, mMaxMod, this);
      mParam[FREQUENCY]  = new FilterParam(mFrequencyName,  mDefFrequency, mMinFrequency, mMaxFrequency, this);
    }
    @Override
    protected float computeOuput(float[] src, int ptr, int n)
    {
          omega = omega0 * (1 + k * Math.sin(argMod));
          float y = (float)(mZsrc[n + mZsrcDmax] * Math.sin(arg));
          arg += omega;
          if (arg >= twoPi)
            arg -= twoPi;
          argMod += omegaMod;
          if (argMod >= twoPi)
            argMod -= twoPi;
          return y;
    }
    @Override
    protected void updateRate()
    {
      updateValue();
    }
    @Override
    protected void updateValue()
    {
        omega0 = twoPi * mParam[FREQUENCY].mValue / mRate;
        omegaMod = twoPi * mParam[MOD].mValue / mRate;
    }
  } //Bubble

  /**
   * Peigne's comb with a 48510-slot history and longer ranges: 0.1 to 1 s of delay and gain 0.4 to
   * 0.95. The longest delay fits the history at rates below 48510 Hz.
   */
  class Echo extends Peigne
  {
    /**
     * Same indices as Peigne's, which Peigne.updateValue reads.
     */
    private final static int  GAIN     = 0;
    private final static int  DELAY  = 1;
    private final static String mGainName  = "Gain";
    private final static String mDelayName = "Delay";

    Echo()
    {
    
    }
    @Override
    protected void setMemory() {mY = new float[48510];}

    @Override
    protected void init()
    {
      mUseZ = false;
      mUseD = true;

      mParam = new FilterParam[2];
      mParam[GAIN]    = new FilterParam(mGainName,  0.8f, 0.4f, 0.95f, this);
      mParam[DELAY]   = new FilterParam(mDelayName, 0.3f, 0.1f, 1.0f, this);
    }

  } //Echo

  /**
   * Compressor driven by the smoothed peak: gain = (peak / threshold)^(1/ratio - 1), cutting above
   * the threshold and boosting below it. Lookup tables replace per-sample log and pow.
   */
  class Compressor extends Filter
  {
    private double A;
    private double B;
    private double mAlpha;
    private double mSeuil;
    /**
     * 65534, twice Short.MAX_VALUE, so the index arithmetic in updateAmplitude cancels exactly.
     */
    private final static int TABLESIZE = (1 << 16) - 2;
    private float[] mLog = new float[TABLESIZE];
    private float[] mPow = new float[TABLESIZE];
    private double MAX = Math.log10(LIMIT);

    private final static float mDefRatio = 5;
    private final static float mMinRatio = 2;
    private final static float mMaxRatio = 10;
    private final static float mDefGain = 0.4f;
    private final static float mMinGain = 0.1f;
    private final static float mMaxGain = 0.8f;

    private final static String mRatioName = "Ratio";
    private final static String mGainName = "Gain";

    /**
     * mLog[n] = log10(n) over integer peaks, and mPow spans 10^-MAX to 10^MAX linearly in the
     * exponent. With A = 32767 and B = A / MAX, index z = A + B*dy gives mPow[z] = 10^((2z/N -
     * 1)*MAX) = 10^dy, since 2A = N.
     */
    Compressor()
    {
        A = Short.MAX_VALUE;
        B = A / MAX;
        int n, N = TABLESIZE;
        double invN = 1.d / N;
        for (n=0; n < N; n++)
        {
          mLog[n] = (float)Math.log10(n);
          mPow[n] = (float)Math.pow(10, (n * 2 * invN - 1) * MAX);
        }
    }
    @Override
    protected void init()
    {
      mUseZ = true;
      mUseD = false;

      mParam = new FilterParam[2];
      mParam[0]    = new FilterParam(mRatioName,  mDefRatio, mMinRatio, mMaxRatio, this);
      mParam[1]    = new FilterParam(mGainName,  mDefGain, mMinGain, mMaxGain, this);
    }
    @Override
    protected float updateAmplitude(float y)
    {
      // Before the first chunk, or below a smoothed peak of 100, the tables are skipped for the
      // base limiter; mLog[0] is negative infinity.
      if (mTransitoirePhase || (mSmoothedPeak < 100))
      {
        return super.updateAmplitude(y);
      }
      // Example: threshold 0.4*LIMIT ≈ 13094 (log 4.117), ratio 5, smoothed peak 26188. Then dy =
      // 0.301 * (0.2 - 1) ≈ -0.241, z ≈ 32767 - 7257*0.241 ≈ 31019, and the gain is ≈ 0.574.
      // Lookups stay in bounds only while the peak is below TABLESIZE and |dy| < MAX.
      double log = mLog[(int)mSmoothedPeak];
      double dy = (log - mSeuil) * (mAlpha - 1);
      double z = A + B*dy;
      double g = mPow[(int)z];
      return getClamped((float)(y * g));
    }
    @Override
    protected void updateRate()
    {
        updateValue();
    }
    @Override
    protected void updateValue()
    {
        // Threshold in log10 units, as a fraction of LIMIT; mAlpha is the inverse of the ratio.
        mSeuil = Math.log10(LIMIT * mParam[1].mValue);
        mAlpha = 1.d / mParam[0].mValue;
    }
  }

  /**
   * All-pass-style section, y = x[n-D] - p*x[n] + p*y[n-D], whose coefficient p swings by depth
   * 0.75 at the set speed. No FilterType holds one; Reverb creates one and writes its delay and
   * phase directly.
   */
  class PasseTout extends Filter
  {
    private float delay;
    private double omega;
    private double arg = 0;
    private double twoPi = 2 * Math.PI;
    private float depth = 0.75f;
    private float phase;

    private final static float mDefFrequency = 0.25f;
    private final static float mMinFrequency = 0.2f;
    private final static float mMaxFrequency = 2;
    private final static float mDefDelay = 0.05f;
    private final static float mMinDelay = 0.01f;
    private final static float mMaxDelay = 0.15f;

    private final static String mFrequencyName = "Speed";
    private final static String mDelayName = "Delay";

    PasseTout()
    {

    }
    /**
     * Replaces the 7276-slot history with memorySize slots after normal construction.
     */
    PasseTout(int memorySize)
    {
     mY = new float[memorySize];
    }
    @Override
    protected void setMemory() {mY = new float[7276];}

    @Override
    protected void init()
    {
       mUseZ = true;
       mUseD = true;
       mParam = new FilterParam[2];
       mParam[0]  = new FilterParam(mFrequencyName,  mDefFrequency, mMinFrequency, mMaxFrequency, this);
       mParam[1]  = new FilterParam(mDelayName,  mDefDelay, mMinDelay, mMaxDelay, this);
    }
    @Override
    protected float computeOuput(float[] src, int ptr, int n)
    {
        phase = (float)(depth * Math.sin(arg));
        arg += omega;
        if (arg >= twoPi)
           arg -= twoPi;
        float y = getDsample(n, delay) - phase * mZsrc[n + mZsrcDmax] + phase * getOutput(delay);
        updateYbuff(y);
        return y;
    }

    /**
     * Variant fed by another filter's history instead of the source. It reads that filter's output
     * D back and its slot at offset 0, the oldest stored value, and uses the current phase without
     * advancing the sweep.
     */
    protected float computeOuput(Filter src)
    {
        float y = src.getOutput(delay) - phase * src.getOutput(0) + phase * getOutput(delay);
        updateYbuff(y);
        return y;
    }

    @Override
    protected void updateRate()
    {
      updateValue();
    }
    @Override
    protected void updateValue()
    {
        omega = twoPi * mParam[0].mValue / mRate;
        // Example: 0.05 s at 44100 Hz is 2205 samples, giving delayMax 2209.
        delay = mParam[1].mValue * mRate;
        deltaD = 4;
        delayMax = deltaD + (int)(delay);
    }
  }//PasseTout


  /**
   * Sum of AMOUNT parallel combs whose delays grow by sqrt(Kp) each, with gains chosen so they all
   * decay at the same rate per second. Reverb's getChunk fills the shared mDsrc window, and the
   * combs read it through getDsample using the delayMax copied to them.
   */
  class Reverb extends Peigne
  {
    private int Np = AMOUNT;
    private Peigne tPeigne[] = new Peigne[Np];
    private PasseTout passeTout;
    private float Kp = 1.221f;

    private final static String mGainName  = "Gain";
    private final static String mDelayName = "Delay";

    /**
     * Comb histories of 4365 and 4824 slots, the second sqrt(1.221) ≈ 1.105 times the first. The
     * longest 0.09 s delay scaled by 1.105 is about 4386 samples at 44100 Hz, so it fits.
     */
    Reverb()
    {
      double size = 4365.9f;
      passeTout = new PasseTout((int)size);
      int i;
      for (i=0; i < Np; i++)
      {
        tPeigne[i] = new Peigne((int)size);
        size *= Math.sqrt(Kp);
      }

    }
    @Override
    protected void setMemory() {mY = new float[4365];}

    @Override
    protected void init()
    {
      mUseZ = false;
      mUseD = true;

      mParam = new FilterParam[2];
      mParam[0]    = new FilterParam(mGainName,  0.75f, 0.6f, 0.9f, this);
      mParam[1] = new FilterParam(mDelayName,  0.04f, 0.01f, 0.09f, this);
    }
    @Override
    protected void updateValue()
    {

        // Sets delay, gain and waitCount from the parameters first; the window bounds are then
        // widened for the longest comb.
        super.updateValue();
        // The window must reach back past the longest comb delay and its extra tap. For 0.04 s at
        // 44100 Hz, 1764 * 1.105 ≈ 1949, so delayMax = 1951 and deltaD = 191.
        delayMax = (int)(delay * Math.pow(Kp, 0.5 * (Np-1))) + 2;
        deltaD = (int)(delayMax - delay) + 4;
        double p = Math.sqrt(Kp);
        double K = delay;
        double G = gain;
        // C is the decay in log10 per sample, so each comb gets gain 10^(K*C) = gain^(K/delay).
        // Example: gain 0.75 on a comb 1.105 times longer gives 0.75^1.105 ≈ 0.728.
        double C = Math.log10(G) /  delay;
        int i;
        for (i=0; i < Np; i++)
        {
          tPeigne[i].delay = (float)K;
          tPeigne[i].gain = (float)G;
          // Each comb indexes mDsrc with its own delayMax, so that value must match the window
          // Reverb's getChunk copies.
          tPeigne[i].delayMax = delayMax;
          tPeigne[i].deltaD = deltaD;
          K *= p;
          G = Math.pow(10, K*C);
        }
        passeTout.delay = delay;
        passeTout.phase = gain;
    }
    @Override
    protected float computeOuput(float[] src, int ptr, int n)
    {
        int i;
        float y = 0.0f;
        for (i=0; i < Np; i++)
           y += tPeigne[i].computeOuput(src, ptr, n);
        // Keeps Reverb's own output history, the same way updateYbuff would.
        mY[mPtrY] = y;
        mPtrY += 1;
        if (mPtrY >= mY.length)
          mPtrY = 0;
        return y;
    }

    /**
     * Also clears the combs and the all-pass, which no FilterType reaches.
     */
    @Override
    public void clearOutput()
    {
        super.clearOutput();
        for (int i=0; i < Np; i++)
           tPeigne[i].clearOutput();
        passeTout.clearOutput();
    }


  } //Reverb

  /**
   * Reads the input through a delay sweeping sinusoidally from 0 to 2*mDdelay; the output is the
   * delayed signal alone.
   */
  class Flange extends Filter
  {
    private double omega;
    private double mDdelay;
    private double arg = 0;
    private double twoPi = 2 * Math.PI;

    private final static float mDefFrequency = 1.0f;
    private final static float mMinFrequency = 0.2f;
    private final static float mMaxFrequency = 2.5f;
    private final static float mDefDepth = 0.1f;
    private final static float mMinDepth = 0.1f;
    private final static float mMaxDepth = 0.5f;

    private final static int FREQUENCY = 1;
    private final static int  DEPTH   = 0;
    private final static String mFrequencyName = "Speed";
    private final static String mDepthName = "Depth";
    @Override
    protected void init()
    {
      mUseZ = false;
      mUseD = true;

      mParam = new FilterParam[2];
      mParam[DEPTH]      = new FilterParam(mDepthName,  mDefDepth, mMinDepth, mMaxDepth, this);
      mParam[FREQUENCY]  = new FilterParam(mFrequencyName,  mDefFrequency, mMinFrequency, mMaxFrequency, this);
    }

    @Override
    protected float computeOuput(float[] src, int ptr, int n)
    {
       float d = (float)(mDdelay * (1 + Math.sin(arg)));
       arg += omega;
       if (arg >= twoPi)
          arg -= twoPi;
       return getDsample(n,d);
    }
    @Override
    protected void updateRate()
    {
      updateValue();
    }
    @Override
    protected void updateValue()
    {
        omega = twoPi * mParam[FREQUENCY].mValue / mRate;
        // mDdelay = depth / omega limits the delay's change to depth samples per sample, so the
        // pitch deviates by up to that fraction. Example: 1 Hz at 44100 Hz gives omega ≈ 1.42e-4
        // and, at depth 0.1, mDdelay ≈ 702 samples, sweeping 0 to about 1404.
        mDdelay = mParam[DEPTH].mValue / omega;
        delayMax = (int)(2 * mDdelay) + 4;
        // deltaD equal to delayMax lets reads reach zero delay at the end of the chunk.
        deltaD = delayMax;
    }
  }

  /**
   * Soft-clipping waveshaper scaled to twice the smoothed peak, whose output then goes through the
   * base limiter.
   */
  class Fuzz extends Filter
  {
    private float g;

    private final static float mDefGain = 3.0f;
    private final static float mMinGain = 2.f;
    private final static float mMaxGain = 10.f;

    private final static String mGainName = "Gain";
    @Override
    protected void init()
    {
      mUseZ = true;
      mUseD = false;

      mParam = new FilterParam[1];
      mParam[0]    = new FilterParam(mGainName,  mDefGain, mMinGain, mMaxGain, this);
    }

    @Override
    protected float updateAmplitude(float y)
    {
      float b, c, absY, yM, z;
      // Below a smoothed peak of 100, the sample reaches the limiter unshaped, so yM is never near
      // zero in the divisions below.
      if (mSmoothedPeak < 100)
        return super.updateAmplitude(y);
      // z = |y|(g + b|y| + c|y|²) has slope g at zero and reaches yM with zero slope at |y| = yM.
      // Example with g = 3: |y| = yM/2 gives 0.875*yM.
      yM = 2 * mSmoothedPeak;
      b = -(2*g-3)/ yM ;
      c = (g-2)/(yM * yM);
      if (y < 0)
        absY = -y;
      else
        absY = y;
      z = absY * (g + b * absY + c * absY * absY);
      if (y < 0)
        z = -z;
      return super.updateAmplitude(z);
    }
    @Override
    protected void updateRate()
    {
       updateValue();
    }
    @Override
    protected void updateValue()
    {
        g = mParam[0].mValue;
    }
  } //Fuzz

  /**
   * Adds the input to a copy whose delay moves in straight lines from mDelay0 down to 0 and back.
   */
  class Chorus extends Filter
  {
    private float twoPi = (float)(2 * Math.PI);
    private float mDelay;
    private float mDelay0;
    private float mDeltaOmega;
    private float mDeltaOmegaTransitoire;
    private boolean mDown = true;

    private final static float mDefFrequency = 50;
    private final static float mMinFrequency = 20;
    private final static float mMaxFrequency = 200;
    private final static float mDefDelay = 0.05f;
    private final static float mMinDelay =  0.02f;
    private final static float mMaxDelay = 0.14f;

    private final static int DELAY = 0;
    private final static int FREQUENCY = 1;
    private final static String mDelayName = "Delay";
    private final static String mFrequencyName = "Frequ mod";

    @Override
    protected void init()
    {
      mUseZ = true;
      mUseD = true;

      mParam = new FilterParam[2];
      mParam[DELAY] = new FilterParam(mDelayName,  mDefDelay,mMinDelay,mMaxDelay, this);
      mParam[FREQUENCY]  = new FilterParam(mFrequencyName,  mDefFrequency, mMinFrequency, mMaxFrequency, this);
    }

    @Override
    protected float computeOuput(float[] src, int ptr, int n)
    {
      float y;
      final float k = 0.01f;
      // The step eases toward its target by 1 % per sample, reaching about 63 % of a new target
      // within 100 samples, including at start-up from 0.
      mDeltaOmegaTransitoire += k * (mDeltaOmega - mDeltaOmegaTransitoire);
      if (mDown)
      {
          mDelay -= mDeltaOmegaTransitoire;
          if (mDelay < 0)
          {
             mDelay = 0;
             mDown = false;
          }
      }
      else
      {
          mDelay += mDeltaOmegaTransitoire;
          if (mDelay > mDelay0)
          {
             mDelay = mDelay0;
             mDown = true;
          }
      }
      y  = mZsrc[n + mZsrcDmax] + getDsample(n, mDelay);
      return y;
    }

    @Override
    protected void updateRate()
    {
       updateValue();
    }
    @Override
    protected void updateValue()
    {
        // Restarts the sweep at the full delay. Example: 0.05 s at 44100 Hz is 2205 samples, and
        // 50 gives a step of about 0.0071 samples per sample, so one down-and-up pass takes about
        // 619000 samples, roughly 14 s.
        mDelay0 = mDelay = mParam[DELAY].mValue * mRate;
        mDeltaOmega = (twoPi * mParam[FREQUENCY].mValue / mRate);
        delayMax = (int)(mDelay0) + 4;
        // deltaD equal to delayMax lets the delay reach zero at the end of the chunk.
        deltaD = delayMax;
    }
  } //Chorus

  /**
   * Output is the input read through a delay swinging as a raised cosine between 0 and mDelayMax.
   */
  class Vibrato extends Filter
  {
    private float twoPi = (float)(2 * Math.PI);
    private float omega;
    private float mDelay;
    private float mDelayMax;
    private float arg = 0;

    private final static float mDefFrequency = 0.1f;
    private final static float mMinFrequency = 0.05f;
    private final static float mMaxFrequency = 0.5f;
    private final static float mDefDelay = 0.1f;
    private final static float mMinDelay = 0.075f;
    private final static float mMaxDelay = 2 * mDefDelay;

    private final static int DELAY = 0;
    private final static int FREQUFACTOR = 1;
    private final static String mDelayName = "Delay";
    private final static String mFrequencyName = "Frequ factor";

    @Override
    protected void init()
    {
      mUseZ = false;
      mUseD = true;

      mParam = new FilterParam[2];
      mParam[DELAY] = new FilterParam(mDelayName,  mDefDelay,mMinDelay,mMaxDelay, this);
      mParam[FREQUFACTOR]  = new FilterParam(mFrequencyName,  mDefFrequency, mMinFrequency, mMaxFrequency, this);
    }

    @Override
    protected float computeOuput(float[] src, int ptr, int n)
    {
      mDelay = (float)(0.5 * mDelayMax * (1 + Math.cos(arg)));
      arg += omega;
      if (arg >= twoPi)
        arg -= twoPi;
      return getDsample(n, mDelay);
    }

    @Override
    protected void updateRate()
    {
       updateValue();
    }
    @Override
    protected void updateValue()
    {
        // mParam[DELAY] sets the modulation period in seconds, and mDelayMax = factor / omega
        // makes the delay's peak rate of change half the factor. Example: period 0.1 s at 44100 Hz
        // gives omega ≈ 0.001425, and factor 0.1 gives mDelayMax ≈ 70.2 samples and delayMax 74.
        omega = (twoPi / (mParam[DELAY].mValue * mRate));
        mDelay = mParam[FREQUFACTOR].mValue / omega;
        mDelayMax = mDelay;
        delayMax = (int) mDelayMax + 4;
        deltaD = delayMax;
    }
  } //Vibrato

  /**
   * Notch variant of WhaWha with Q 1.41, depth 0.8 and its own frequency and speed ranges. Its
   * constants hide WhaWha's only in code written here, so WhaWha.updateValue still passes Q 6 to
   * computeParam, and computeOuput replaces those coefficients on every sample.
   */
  class Phaser extends WhaWha
  {

    private final static float mDefCutoff = 600;
    private final static float mMinCutoff = 200;
    private final static float mMaxCutoff = 2200;
    private final static float mDefModulation = 1;
    private final static float mMinModulation = 0.25f;
    private final static float mMaxModulation = 5;
    private final static float mKDepth = 0.8f;
    private final static float mQuality = 1.41f;

    private final static String mCutoffName  = "Frequency";
    private final static String mModulationName  = "Speed";
    @Override
    protected void init()
    {
      mUseZ = true;
      mUseD = false;
      logCutoffMin = Math.log10(mMinCutoff);
      logCutoffDelta = Math.log10(mMaxCutoff) - logCutoffMin;
      kDefCutoff = (Math.log10(mDefCutoff) - logCutoffMin) / logCutoffDelta;

      mParam = new FilterParam[2];
      mParam[0] = new FilterParam(mCutoffName,  (float)kDefCutoff, 0, 1, this);
      mParam[1] = new FilterParam(mModulationName,  mDefModulation, mMinModulation, mMaxModulation, this);
    }
    @Override
    protected void setMemory() {mY = new float[4];}

    @Override
    protected float computeOuput(float[] src, int ptr, int n)
    {
          float Fc = (float)(mFc * (1 + mKDepth * Math.sin(arg)));
          computeParam(Fc, mQuality);
          arg += omega;
          if (arg >= twoPi)
            arg -= twoPi;
          // Numerator C, -2A, C with C = (1 + Omega0²)/D gives unity gain at zero and at half the
          // rate, and a zero at the centre frequency.
          float y = twoA * getOutput(1)
                      - B * getOutput(2)
                      + C * mZsrc[n + mZsrcDmax]
                      - twoA * mZsrc[n + mZsrcDmax - 1]
                      + C * mZsrc[n + mZsrcDmax - 2];
          updateYbuff(y);
          return y;
    }

    @Override
    protected void computeParam(float F0n, float Q0)
    {
      double twoM = 1.0f / Q0;
      double Omega0 = Pi * (F0n);
      double Omega0carre = Omega0 * Omega0;
      double invD = 1/(1 + twoM * Omega0 + Omega0carre);
      twoA = (float)(2 * invD * (1 - Omega0carre));
      B = (float)(invD * (1 - twoM * Omega0 + Omega0carre));
      C = (float)(invD * (1 + Omega0carre));
    }
  }



  /**
   * Stretches the spectrum upward: coefficient n takes the value interpolated at n / ratio, so
   * content at bin k moves to bin k*ratio, and whatever would land past the top is dropped. Bin 0
   * is kept.
   */
  class PitchStretch extends DCTFilter
  {
    private final static float mDef = 1.5f;
    private final static float mMin = 1.1f;
    private final static float mMax = 1.8f;
    private final static String mName  = "Stretch";
    @Override
    protected void init()
    {
      mParam = new FilterParam[1];
      mParam[0]    = new FilterParam(mName, mDef, mMin, mMax, this);
    }

    @Override
    protected void spectralFilter(float[] src)
    {
         int k, n;
         int size = DCTSIZE;
         float m, x, y;
         float invk  = 1 / mParam[0].mValue;
         // Example: ratio 1.5 and n = 4 read 0.333 of bin 2 plus 0.667 of bin 3. The 1.1 minimum
         // keeps k + 1 below DCTSIZE: n = 1023 reads bins 930 and 931.
         for (n = 1; n < size; n++)
         {
            k = (int)(n * invk);
            m = n * invk - k;
            x = src[k];
            y = src[k+1];
            mTemp[n] = (1-m) * x + m * y;
         }
         System.arraycopy(mTemp, 1, src, 1, DCTSIZE-1);
    }

  } //PitchStretch

  /**
   * Moves the coefficients from bin 2 upward by mPitch bins. Bins 0 and 1 stay, the gap is zeroed
   * and the top mPitch bins are dropped.
   */
  class PitchShift extends DCTFilter
  {
    private float mK;
    private int mPitch;
    private final static float mDef = 16f;
    private final static float mMin = 8f;
    private final static float mMax = 32f;
    private final static String mName  = "Shift";
    @Override
    protected void init()
    {
      mK = 1.f;
      mParam = new FilterParam[1];
      mParam[0]    = new FilterParam(mName, mDef, mMin, mMax, this);
    }
    @Override
    protected void spectralFilter(float[] src)
    {
         int n = 0;
         for (int k=0; k < 2; k++)
             mTemp[n++] = src[k];
         for (int i = 0; i < mPitch; i++)
             mTemp[n++] = 0.f;
         for (; n < DCTSIZE; n++)
             mTemp[n] = src[n - mPitch];
         System.arraycopy(mTemp, 0, src, 0 , DCTSIZE);
    }
    @Override
    protected void updateRate()
    {
      // Rescales the shift so the same setting moves content by the same number of Hz at any rate:
      // 16 bins at 44100 Hz, 32 at 22050 Hz.
      mK = 44100 / mRate;
      updateValue();
    }
    @Override
    protected void updateValue()
    {
       mPitch = (int)(mParam[0].mValue * mK);
    }
  }//PitchShift


  /**
   * Changes duration: each chunk consumes 2*mHalfChunkSize source samples and resamples them to
   * DCTSIZE. spectralFilter then scales the lower half of the spectrum by the same factor,
   * offsetting the pitch change.
   */
  class TimeShift extends DCTFilter
  {

    /**
     * The largest setting needs 4 * 716 = 2864 of these slots.
     */
    private float[] mChunkBuff = new float[4 * DCTSIZE];
    private float mAlpha = 1;
    private int mHalfChunkSize = DCTSIZE/2;
    private final static float mDef = 0.65f;
    private final static float mMin = 0.55f;
    private final static float mMax = 1.4f;
    private final static String mName  = "Shift";

    @Override
    protected void init()
    {
      mParam = new FilterParam[1];
      mParam[0]    = new FilterParam(mName, mDef, mMin, mMax, this);
    }
    @Override
    protected void updateRate()
    {
      updateValue();
    }
    @Override
    protected void updateValue()
    {
      // Example: 0.65 gives (int)332.8 = 332 and mAlpha = 512 / 332 ≈ 1.542, so 664 source samples
      // become 1024 output samples. 1.4 gives 716 and ≈ 0.715.
      mHalfChunkSize = (int)(mParam[0].mValue * DCTSIZE/2);
      mAlpha = (float)DCTSIZE/2 / mHalfChunkSize;
    }
    /**
     * The pointer advances by the source span one chunk covers, not by DCTSIZE.
     */
    @Override
    protected int getNeededSourceSize(){return 2 * mHalfChunkSize;}
    @Override
    protected void storeSample(float[] src, int ptr, int size)
    {
        // reSample reads indices up to (DCTSIZE - 1) / mAlpha + 1, about 2 * mHalfChunkSize into
        // this copy.
        int sizeToget = 4 * mHalfChunkSize;
        int l = src.length;
        int p = ptr + sizeToget;
        if (p <= l)
            System.arraycopy(src, ptr, mChunkBuff, 0, sizeToget);
        else
        {
            System.arraycopy(src, ptr, mChunkBuff, 0, l - ptr);
            System.arraycopy(src, 0, mChunkBuff, l - ptr, p - l);
        }
         reSample(mChunkBuff, mDCTSample, mAlpha);
    }
    @Override
    protected void spectralFilter(float[] src)
    {
         // Copying first lets the upper half of the coefficients pass unchanged.
         System.arraycopy(src,0,mTemp,0,DCTSIZE);
         int k, n;
         int size = DCTSIZE/2;
         float m;
         float invk  = 1 / mAlpha;
         // Bin n of the lower half takes the value at n / mAlpha, scaling frequencies by mAlpha.
         // With mAlpha ≈ 0.715, reads reach bin 715, still inside the array.
         for (n = 0; n < size; n++)
         {
            k = (int)(n * invk);
            m = n * invk - k;
            mTemp[n] = (1-m) * src[k] + m * src[k+1];
         }
         System.arraycopy(mTemp,0,src,0,DCTSIZE);
    }
    /**
     * Linear interpolation at n / alpha: alpha above 1 spreads fewer source samples over DCTSIZE
     * outputs.
     */
    private void reSample(float[] src, float[] dest, float alpha)
    {
         int k, n;
         int size = DCTSIZE;
         float m;
         float invk  = 1 / alpha;
         for (n = 0; n < size; n++)
         {
            k = (int)(n * invk);
            m = n * invk - k;
            dest[n] = (1-m) * src[k] + m * src[k+1];
         }
    }

  } //TimeShift

} //MetaFilter
