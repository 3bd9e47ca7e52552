/*
 * FolderButton variant that draws only the base arrow and, when pressed, posts the ONSAVE event's
 * ordinal as an empty message through the inherited mHandler, so receivers must match the
 * message's what against EventEnum ordinals.
 */
package com.ixrania.audiodsp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class SaveButton extends FolderButton {

	public SaveButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SaveButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SaveButton(Context context) {
		super(context);
	}

    @Override
    protected void drawArrow(Canvas canvas){
    	drawArrowBase(canvas);
    }

    @Override
    protected void actionDown(){
    	mHandler.sendEmptyMessage(EventMessage.EventEnum.ONSAVE.ordinal());
    }
}
