/*
 * ImageView that draws a slice of the icon bitmap, from srcRect into dstRect, on top of its normal
 * content. Both rectangles start with zero width, so no part of the icon appears until their right
 * edges are widened.
 */
package com.meltalia.cartoon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 自定义进度条
 */
public class CustomProgressBar extends ImageView {

	private Bitmap icon=null;
	
	private int max = 100;
	
	//当前进度
	private int progress=0;
	
    
	private Paint paint = new Paint();

	
	private Rect srcRect ;
	private Rect dstRect;  
	
    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        paint.setColor(-16501953);
        
        icon=BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
        
        //源区域和目标区域取原图片的高度，宽度为0
        srcRect=new Rect(0, 0, 0, icon.getHeight());
        // The destination rectangle matches the source, so the slice is drawn at its own size at
        // the view's origin.
        dstRect=new Rect(0, 0, 0, icon.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);

    	if(this.icon!=null){
	    	// Drawn after super.onDraw, so the slice covers the ImageView's own drawable.
	    	canvas.drawBitmap(icon,srcRect,dstRect,null);
		
		}
	}
}
