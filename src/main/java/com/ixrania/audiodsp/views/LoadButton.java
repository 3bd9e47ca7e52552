/*
 * Folder button whose arrow is drawn turned to point up and whose press sends an ONLOAD message.
 * setHandler must run before the first press.
 */
package com.ixrania.audiodsp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class LoadButton extends FolderButton {

	public LoadButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LoadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoadButton(Context context) {
		super(context);
	}
	
	@Override
	protected void actionDown() {
		mHandler.sendEmptyMessage(EventMessage.EventEnum.ONLOAD.ordinal());
	}
	
	@Override
	protected void drawArrow(Canvas canvas) {
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		initMatrix();
		// initMatrix resets the rotation first, so the concatenation doesn't build up across
		// draws, and restore undoes the canvas matrix change.
		mMatrix.setConcat(canvas.getMatrix(), mMatrix);
		canvas.setMatrix(mMatrix);
			
		drawArrowBase(canvas);
				
		canvas.restore();
	}


}
