/*
 * Static drawing helpers that fill a rectangle on an Android Canvas with a vertical colour
 * gradient made of stroked horizontal lines, one colour per line. computeDXvalues builds a per-row
 * horizontal inset table for rounded corners. The two Rounded draw methods index that table by row
 * offset from the top of the rect, while the other two draw full-width lines and step by half the
 * stroke width. Each draw method sets the passed Paint's stroke width, style and colour and leaves
 * them changed. Colours are interpolated per RGB channel; the input alpha is ignored and the
 * output alpha is forced to 255.
 */
package com.ixrania.audiodsp.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public final class ViewTools {
  /**
   * ARGB colour constants: the first two are opaque, and the third has alpha 0xC0.
   */
  public final static int OKFILLTEXTCOLOR     = 0xff368AC6;
  public final static int OKBORDERTEXTCOLOR   = 0xff154589;
  public final static int DOWNPLAYRECORDBUTTONCOLOR = 0xC08AD1A7;
  
  
  /**
   * Returns an inset table of length (int) RectYHeight. For each row n below Rstrength it stores
   * Rstrength - sqrt(n*(2*Rstrength - n)), the gap between a circle of radius Rstrength and its
   * bounding square at that row, and mirrors that value to row M - n for the bottom corner. Every
   * other row stays 0. Example with Rstrength 4: rows 0..3 get 4, 1.354, 0.536 and 0.127. M is
   * (int)(RectYHeight - 2*R0), so M - n must fall inside the array for every n below Rstrength.
   */
  public static float[] computeDXvalues(float RectYHeight, float R0, float Rstrength) {
		int N = (int) RectYHeight;
		int M = (int) (RectYHeight - 2*R0);
		float RStr = Rstrength;
		float[] RDX = new float[N];
		for (int n = 0; n<N; n++) { RDX[n] = 0.0f;}
		for (int n = 0; n<RStr; n++){
			float Q = n*(2*RStr-n);
			RDX[n] = (float) (RStr - java.lang.Math.sqrt(Q));
			RDX[M-n] = RDX[n];
		}
		return RDX;
	}
  
  
  /**
   * Draws one line per pixel row from rect.top to rect.bottom and trims DX[n] from both ends of
   * row n. Despite the parameter names, colorBot is the colour at rect.top and colorTop is the
   * colour at rect.bottom.
   */
  public static void drawRoundedDegrade(Canvas canvas, Paint paint, RectF rect, int colorBot, int colorTop, float strokeWidth, float[] DX) {
		{
			paint.setStrokeWidth(strokeWidth);
			paint.setStyle(Paint.Style.STROKE);

			int colorB = colorBot;
			int colorT = colorTop;
			float rB = (colorB & 0x00ff0000)>>16;
			float gB = (colorB & 0x0000ff00)>>8;
			float bB = (colorB & 0x000000ff);
			float rT = (colorT & 0x00ff0000)>>16;
			float gT = (colorT & 0x0000ff00)>>8;
			float bT = (colorT & 0x000000ff);

			// Draw horizontal lines with a vertical gradient, inset by DX for the rounded corners
			int n = 0;
			
			float yPrim = rect.top;
			float yB = rect.top;
			float yT = rect.bottom;

			int colorP;
			// coef is negative, so m = (y - top)/(bottom - top) runs from 0 on the top row to 1 on
			// the bottom. Example: top 0, bottom 10 and y 5 give m 0.5, the average of each
			// channel.
			float coef = 1.0f / (yB - yT);
			for (float y = yB; y<=yT; y++){
				float m = (yPrim - y)*coef;
				float r = rB * (1.0f - m) + rT * m;
				float g = gB * (1.0f - m) + gT * m;
				float b = bB * (1.0f - m) + bT * m;
				// Channels are truncated to int and masked to 8 bits, then packed with alpha 255.
				colorP = (255<<24) | ((int) r & 0xff) << 16 | ((int) g & 0xff) << 8 | ((int) b & 0xff);
				paint.setColor(colorP);
				canvas.drawLine(DX[n] + rect.left, y, rect.right - DX[n], y, paint);
				n++;
				// Rows past the end of DX reuse its last entry.
				if (n>=DX.length) { n = DX.length - 1;}
			}




		}
	}


  /**
   * Draws two gradients mirrored about the vertical centre: colorCenter on the middle row fades to
   * colorTop at both rect.top and rect.bottom. DX is read outward from index N (half the height),
   * toward 0 going up and toward the end going down. The table therefore describes rows counted
   * from the top, with the centre at N. The centre row is drawn by both loops.
   */
  public static void drawRoundedCenteredDegrade(Canvas canvas, Paint paint, RectF rect, int colorCenter, int colorTop, float strokeWidth, float[] DX) {
	  {
		  paint.setStrokeWidth(strokeWidth);
		  paint.setStyle(Paint.Style.STROKE);

		  int colorM = colorCenter;
		  int colorT = colorTop;
		  float rM = (colorM & 0x00ff0000)>>16;
		  float gM = (colorM & 0x0000ff00)>>8;
		  float bM = (colorM & 0x000000ff);
		  float rT = (colorT & 0x00ff0000)>>16;
		  float gT = (colorT & 0x0000ff00)>>8;
		  float bT = (colorT & 0x000000ff);

		  // Draw horizontal lines from the center outwards, inset by DX for the rounded corners
		  
		  int N = (int)((rect.bottom - rect.top)/2);
		  float yPrim = (rect.top + rect.bottom)/2;
		  int n = N;
		  float yM = (rect.top + rect.bottom)/2;
		  float yT = rect.top;
		  float r, g, b;
		  int colorP;

		  // coef is positive here, so m is 0 at the centre and 1 at rect.top.
		  float coef = 1.0f / (yM - yT);
		  for (float y = yM; y>=yT; y--){		
			  float m = (yPrim - y)*coef;
			  r = rM * (1.0f - m) + rT * m;
			  g = gM * (1.0f - m) + gT * m;
			  b = bM * (1.0f - m) + bT * m;
			  colorP = (255<<24) | ((int) r & 0xff) << 16 | ((int) g & 0xff) << 8 | ((int) b & 0xff);
			  paint.setColor(colorP);
			  canvas.drawLine(DX[n] + rect.left, y, rect.right - DX[n], y, paint);
			  n--;
			  // Rows above index 0 reuse DX[0].
			  if (n<0){ n = 0;}
		  }
		  n = N;
		  colorM = colorCenter;
		  colorT = colorTop;
		  rM = (colorM & 0x00ff0000)>>16;
		  gM = (colorM & 0x0000ff00)>>8;
		  bM = (colorM & 0x000000ff);
		  rT = (colorT & 0x00ff0000)>>16;
		  gT = (colorT & 0x0000ff00)>>8;
		  bT = (colorT & 0x000000ff);
		  
		  yPrim = (rect.top + rect.bottom)/2;
		  yM = (rect.top + rect.bottom)/2;
		  yT = rect.bottom;
		  
		  

		  // yT is now rect.bottom, so coef turns negative and m again runs from 0 at the centre to
		  // 1 at the bottom.
		  coef = 1.0f / (yM - yT);
		  for (float y = yM; y<=yT; y++){		
			  
			  float m = (yPrim - y)*coef;
			  r = rM * (1.0f - m) + rT * m;
			  g = gM * (1.0f - m) + gT * m;
			  b = bM * (1.0f - m) + bT * m;
			  colorP = (255<<24) | ((int) r & 0xff) << 16 | ((int) g & 0xff) << 8 | ((int) b & 0xff);
			  paint.setColor(colorP);
			  canvas.drawLine(DX[n] + rect.left, y, rect.right - DX[n], y, paint);
			  n++;
			  if (n>=DX.length) { n = DX.length - 1;}
		  }
		  



	  }
  }

  
  /**
   * Draws the same gradient as drawRoundedDegrade (colorBot at rect.top, colorTop at rect.bottom)
   * with no corner insets. Lines step by half the stroke width so neighbouring strokes overlap,
   * e.g. strokeWidth 2 gives a 1-pixel step. strokeWidth must be positive, or y never advances.
   */
  public static void drawDegrade(Canvas canvas, Paint paint, RectF rect, int colorBot, int colorTop, float strokeWidth) {
	{
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);

		int colorB = colorBot;
		int colorT = colorTop;
		float rB = (colorB & 0x00ff0000)>>16;
		float gB = (colorB & 0x0000ff00)>>8;
		float bB = (colorB & 0x000000ff);
		float rT = (colorT & 0x00ff0000)>>16;
		float gT = (colorT & 0x0000ff00)>>8;
		float bT = (colorT & 0x000000ff);
		float k = 0.5f;
		// Draw horizontal lines with a vertical gradient
		float yPrim = rect.top;
		float yB = rect.top;
		float yT = rect.bottom;
		float r, g, b;

		int colorP;
		float coef = 1.0f / (yB - yT);
		for (float y = yB; y<=yT; y = y + k*strokeWidth){
			float m = (yPrim - y)*coef;
			r = rB * (1.0f - m) + rT * m;
			g = gB * (1.0f - m) + gT * m;
			b = bB * (1.0f - m) + bT * m;
			colorP = (255<<24) | ((int) r & 0xff) << 16 | ((int) g & 0xff) << 8 | ((int) b & 0xff);
			paint.setColor(colorP);
			canvas.drawLine(rect.left, y, rect.right, y, paint);
		}




	}
	}
	
  /**
   * Centre-out version of drawDegrade: colorCenter on the middle row fades to colorTop at both
   * edges, drawn as an upward loop and then a downward loop, each stepping by half the stroke
   * width.
   */
  public static void drawCenteredDegrade(Canvas canvas, Paint paint, RectF rect, int colorCenter, int colorTop, float strokeWidth) {
	{
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);

		int colorM = colorCenter;
		int colorT = colorTop;
		float rM = (colorM & 0x00ff0000)>>16;
		float gM = (colorM & 0x0000ff00)>>8;
		float bM = (colorM & 0x000000ff);
		float rT = (colorT & 0x00ff0000)>>16;
		float gT = (colorT & 0x0000ff00)>>8;
		float bT = (colorT & 0x000000ff);
		float k = 0.5f;
		// Draw horizontal lines from the center outwards
		float yPrim = (rect.top + rect.bottom)/2;
		float yM = (rect.top + rect.bottom)/2;
		float yT = rect.top;
		float r, g, b;

		int colorP;
		float coef = 1.0f / (yM - yT);
		for (float y = yM; y>=yT; y = y - k*strokeWidth){
			
			float m = (yPrim - y)*coef;
			r = rM * (1.0f - m) + rT * m;
			g = gM * (1.0f - m) + gT * m;
			b = bM * (1.0f - m) + bT * m;
			colorP = (255<<24) | ((int) r & 0xff) << 16 | ((int) g & 0xff) << 8 | ((int) b & 0xff);
			paint.setColor(colorP);
			canvas.drawLine(rect.left, y, rect.right, y, paint);
		}
		colorM = colorCenter;
		colorT = colorTop;
		rM = (colorM & 0x00ff0000)>>16;
		gM = (colorM & 0x0000ff00)>>8;
		bM = (colorM & 0x000000ff);
		rT = (colorT & 0x00ff0000)>>16;
		gT = (colorT & 0x0000ff00)>>8;
		bT = (colorT & 0x000000ff);
		yM = (rect.top + rect.bottom)/2;
		yT = rect.bottom;

		coef = 1.0f / (yM - yT);
		for (float y = yM; y<=yT; y = y + k*strokeWidth){
			
			// yPrim still holds the centre from the first half, so m measures the distance down
			// from the centre.
			float m = (yPrim - y)*coef;
			r = rM * (1.0f - m) + rT * m;
			g = gM * (1.0f - m) + gT * m;
			b = bM * (1.0f - m) + bT * m;
			colorP = (255<<24) | ((int) r & 0xff) << 16 | ((int) g & 0xff) << 8 | ((int) b & 0xff);
			paint.setColor(colorP);
			canvas.drawLine(rect.left, y, rect.right, y, paint);
		}






	}
	}
  
}
