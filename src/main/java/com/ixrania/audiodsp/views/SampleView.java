/*
 * Shows one of five instruction messages, picked by the current State, inside the view's drawing
 * area minus a border; NONE draws nothing. init parses each message once with createTextEntity
 * into lines, each with a centered or extra-spaced flag, its plain text and alternating plain and
 * highlighted runs. setState stores the state and invalidates, and onDraw then sizes the text so
 * all lines and gaps fill the inset height, narrows lines that are too wide, and draws each line's
 * runs end to end in two colors.
 */
package com.ixrania.audiodsp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class SampleView extends TextView {
	
	public enum State {
		MENU, START, STOP, SAVE, DELETE, NONE
	};
	/**
	 * Markers inside message strings: LINE separates lines, CENTER or SIL as a line's first
	 * character centers it or gives it a larger gap above, and each COLOR switches between plain
	 * and highlighted text.
	 */
	enum Symbol {
		LINE("*"), CENTER("="), SIL("+"), COLOR("|");	
		private String symbol;
		private Symbol(String s){
			symbol = s;
		}
	}	
	
	private float mDensity;
	private TextPaint mPaint;
	private RectF mTextRect;
	private State mState = State.NONE;
	private int mDefaultColor = 0xffd3d3a0, mColor = 0xff43aaef;
    /**
     * Gap above a line, as a fraction of the line height: the normal gap, and the larger one used
     * before lines marked with SIL.
     */
    private float mILcoeff=0.45f, mSILcoeff=1.2f;
	private String mSamplingMenu = "=a MP3 sound must be sampled:*+ . Press the |START| button to*" +
			"   begin playing and sampling*=OR*" +
			" . Press the |PLAY| button to*" +
			"   begin playing before sampling",
			mSamplingStart = " *Press the |START| button*to begin sampling* ",
			mSamplingStop = " *Press the |STOP| button*to end sampling* ",
			mSamplingSave = "Press the |SAVE| button*to save this sample to your SD card* " +
			"*(if you press |CANCEL|, this*sample will be played anyway)*",
			mSamplingDelete = " *Are you sure you want to *|DELETE| this sample ?* ";
	
	private float mBorderXCoeff = 0.03f, mBorderYCoeff = 0.075f;

	private boolean mMesureDone = false;
	
	/**
	 * Used at two levels: a line entity uses text, center, sil and its runs in entities, while
	 * each run uses only text and color.
	 */
	class TextEntity {
		String text = "";
		boolean center, sil;
		TextEntity[] entities;
		boolean color; 
		TextEntity(boolean c){ 
			color = c;
		};
	}
	private TextEntity[] mSamplingMenuEntity, 
			mSamplingStartEntity, 
			mSamplingStopEntity, 
			mSamplingSaveEntity,
			mSamplingDeleteEntity;
	
	public SampleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public SampleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SampleView(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Each line must be non-empty after splitting, since its first character is read with
	 * substring(0,1). Example: "Press the |START| button" gives runs "Press the ", "START" and "
	 * button" with color false, true, false.
	 */
	private TextEntity[] createTextEntity(String mess){
		// The backslash is needed because String.split reads the marker as a regular expression;
		// split also drops trailing empty lines.
		String[] lines = mess.split("\\"+Symbol.LINE.symbol);
		int nl = lines.length;
		TextEntity[] entities = new TextEntity[nl];
		int i;
		for(i=0; i<nl; i++)
			entities[i] = new TextEntity(false); 
		for(i=0; i<nl; i++){
			String s = lines[i], ss;
			TextEntity te = entities[i];
			ss = s.substring(0,1);
			if(ss.equals(Symbol.CENTER.symbol)){
				te.center = true;
				s = s.substring(1);
			}
			else if(ss.equals(Symbol.SIL.symbol)){
				te.sil= true;
				s = s.substring(1);
			}
			// colored and plain parts alternate around each COLOR symbol
			String[] parts = s.split("\\"+Symbol.COLOR.symbol);
			te.entities = new TextEntity[parts.length];
			boolean color = false;
			for(int j=0; j<parts.length; j++){
				te.entities[j] = new TextEntity(color); 
				te.entities[j].text = parts[j];
				color = color ? false:true;
			}
			te.text = "";
			for(int j=0; j<parts.length; j++)
				te.text += parts[j];
		}
		return entities;
	}
	
	public void setState(State state){
		mState = state;
		invalidate();
	}
	
	/**
	 * Builds mTextRect from the current drawing rect; a 200 by 100 rect keeps x from 6 to 194 and
	 * y from 7.5 to 92.5.
	 */
	private  void getMesures(){
        Rect outRect = new Rect();
        getDrawingRect(outRect);		
        mTextRect = new RectF(outRect);
        float W = mTextRect.right - mTextRect.left, H = mTextRect.bottom - mTextRect.top;
        mTextRect.right -= mBorderXCoeff*W;
        mTextRect.left += mBorderXCoeff*W;
        mTextRect.bottom -= mBorderYCoeff*H;
        mTextRect.top += mBorderYCoeff*H;
	}
	
	private void init(Context context) {
		mDensity = getResources().getDisplayMetrics().density;
		
		// ontology : TextEntity[] entities = TextEntity[Lines] < TextEntity[Entities]
		mSamplingMenuEntity = createTextEntity(mSamplingMenu); 
		mSamplingStartEntity = createTextEntity(mSamplingStart); 
		mSamplingStopEntity = createTextEntity(mSamplingStop); 
		mSamplingSaveEntity = createTextEntity(mSamplingSave); 
		mSamplingDeleteEntity = createTextEntity(mSamplingDelete); 
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
    	if(!mMesureDone) getMesures();
    	TextEntity[] entities = null;
    	switch(mState){
    		case NONE: break;
    		case MENU: entities = mSamplingMenuEntity; break;
    		case START: entities = mSamplingStartEntity; break;
    		case STOP: entities = mSamplingStopEntity; break;
    		case SAVE: entities = mSamplingSaveEntity; break;
    		case DELETE: entities = mSamplingDeleteEntity; break;
    	}
    	if(entities!=null){
	    	mPaint = getPaint();
	    	int ncil=0;
	    	final int nl = entities.length;
	    	for(int i=0; i<nl; i++){
	    		if(entities[i].sil) ncil++;
	    	}
	    	// Line height is chosen so the lines plus every gap fill the height. Example: the
	    	// START message splits into four lines with no SIL line, so Hline = H / (4 + 3 * 0.45)
	    	// = H / 5.35, which is 20 for H = 107.
	    	float Hline = (mTextRect.bottom - mTextRect.top) / (nl+ncil*mSILcoeff+(nl-1-ncil)*mILcoeff);
	    	float Hil = Hline*mILcoeff, Hcil = Hline*mSILcoeff;
	        float W = mTextRect.right - mTextRect.left;
	        mPaint.setTextSize(Hline);
	        mPaint.setStrokeWidth(0.5f*mDensity);
	        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	        // ascent() is negative, so the first baseline sits one ascent below the rect's top and
	        // the first line starts at the top edge.
	        float x=mTextRect.left, y=-mPaint.ascent()+mTextRect.top;
        	for(int i=0; i<nl; i++){
        		TextEntity te = entities[i];
        		if(i!=0) y += (te.sil ? Hcil:Hil) + Hline;
        		mPaint.setTextScaleX(1.0f);
        		float tw = mPaint.measureText(te.text);
        		// Scale is reset for each line, then a line wider than the rect is squeezed
        		// horizontally to fit exactly; only lines that already fit are centered.
        		if(tw>W) mPaint.setTextScaleX(W/tw);
        		x=mTextRect.left; if(te.center && tw<=W) x+=0.5f*(W-tw);
	        	for(int j=0; j<te.entities.length; j++){
	        		mPaint.setColor(te.entities[j].color ? mColor:mDefaultColor);
	        		// Runs are placed end to end by adding the previous run's width, measured at
	        		// the same scale, so plain and highlighted text abut.
	        		if(j>0) x += mPaint.measureText(te.entities[j-1].text);
	        		canvas.drawText(te.entities[j].text, x, y, mPaint);
	        	}
        	}
        }
    }
}
