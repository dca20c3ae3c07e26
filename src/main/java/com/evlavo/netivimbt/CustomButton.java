/*
 * Button that paints its own background bitmap at the top-left of its drawing rectangle, then
 * draws its text centred horizontally. The bitmap is decoded once in the constructor, and onDraw
 * decodes it again only while it is still null.
 */
package com.evlavo.netivimbt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomButton extends Button{
	Bitmap BackGround;
	Rect DrawRect = new Rect();
	
	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		BackGround = BitmapFactory.decodeResource(context.getResources(),R.drawable.small_b);
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
		
		String ourText = this.getText().toString();
		// The text width is needed to shift the start point left by half, which centres the text
		// horizontally.
		float textWidth = this.getPaint().measureText(ourText);
		
		getDrawingRect(DrawRect);
		
		if (BackGround != null){
			// The bitmap is drawn at its natural size and is not scaled to the rectangle.
			canvas.drawBitmap(BackGround, DrawRect.left, DrawRect.top, getPaint());
		}else{
			Bitmap bmp = BitmapFactory.decodeResource(this.getContext().getResources(),R.drawable.small_b);
			if (bmp != null){
				BackGround = bmp;
				canvas.drawBitmap(BackGround, DrawRect.left, DrawRect.top, getPaint());
			}
		}
				
		// centerY is used as the text baseline, so the glyphs sit above the true vertical centre.
		canvas.drawText(
				this.getText().toString(), 
				DrawRect.centerX() - textWidth / 2,
				DrawRect.centerY(),
				this.getPaint());
	}
	
}
