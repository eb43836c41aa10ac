/*
 * Shows an editable copy of an image, scaled to fill the view, over an optional background, and
 * edits that copy in place from touches. In MODE_LIGHTEN, strokes are mapped from screen to bitmap
 * coordinates and drawn with a clearing paint into mBitmap through mCanvas, so the background
 * shows through. In MODE_DEFECT_REMOVE, each tap blends a round patch toward local box averages,
 * and MODE_NONE changes nothing. setImageBitmap must come first, and both touch paths map
 * coordinates with the scale, offsets and matrix built on the next draw. getSavedBitmap flattens
 * both layers at bitmap size.
 */
package com.zentenia.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class EraseView extends View {
	public static final int MODE_NONE = 0;
	public static final int MODE_LIGHTEN = 1;
	public static final int MODE_DEFECT_REMOVE = 2;
	private Context context;
    private Bitmap  mBitmap;
    private Bitmap  bmpBG;
    private Canvas  mCanvas;
    private Path    mPath;
    private Path    mScaledPath;
    private Paint   mPaint;
	

    private ProgressDialog progressBar;	
   
    private Paint	mBitmapPaint;
 
    private OnAnim onAnim;
    
    /**
     * Display transform: bitmap pixel p appears on screen at (p + offset) * scale, and touches map
     * back by x / scale - offset.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    private float scale = 1;
    private boolean calculated = false;
    private Matrix matrix;
    
    private int strokeWidth = 25;
    private int mode = MODE_NONE;
    
    /**
     * Side, in bitmap pixels, of the square patch that drawBlur rewrites per tap; it is also
     * handed to OnAnim.
     */
    private int defectSize = 55;
    
    public int getDefectSize() {
		return defectSize;
	}

	public void setDefectSize(int defectSize) {
		this.defectSize = defectSize;
	}


	/**
	 * Receives each defect-removal tap in screen coordinates together with defectSize, before the
	 * blur is applied.
	 */
	public interface OnAnim {
    	public void onAnim(int x, int y, int size);
    }
  
    public EraseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    	this.context = context;
        initGraphics();
    }
   
    public EraseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    	this.context = context;
        initGraphics();
    }

    public EraseView(Context context) {
        super(context);
    	this.context = context;
        initGraphics();
    }
    
    public void setBGImage(Bitmap bmp) {
        this.bmpBG = bmp;
        invalidate();
    }
    
    public void setOnAnim(OnAnim onAnim) {
    	this.onAnim = onAnim;
    }
    
    public void setStrokeWidth(int width) {
    	// strokeWidth is in screen pixels; the touch methods divide it by scale only while drawing
    	// into the bitmap.
    	strokeWidth = width;
    	Log.d("EraseView", "width = " + width);
    	mPaint.setStrokeWidth(width);
    }
    
    public void initGraphics() {
        mPath = new Path();
        mScaledPath = new Path();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setFilterBitmap(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(strokeWidth);
        mPaint.setColor(Color.argb(155, 10, 10, 10));
        // Under CLEAR the paint color is not used; covered destination pixels become transparent,
        // revealing bmpBG beneath.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }
    
    private void drawCanvas(Canvas canvas, boolean onScreen) {
    	// Nothing is drawn until setImageBitmap has created the offscreen canvas.
    	if (mCanvas == null)
    		return;
    	
    	// This runs once per image, on the first draw after layout, when getWidth and getHeight
    	// are known. The scale is never below 1. For example, a 1080x1920 view and a 540x720
    	// bitmap give sx 2, sy 2.667 and scale 2.667, so offsetX is (1080 - 1440) / 2 / 2.667 = -67
    	// bitmap pixels, -180 on screen, and offsetY is 0.
    	if (!calculated) {
    		matrix = new Matrix();
    		float sx = (float) (getWidth() * 1.0 / mBitmap.getWidth());
    		float sy = (float) (getHeight() * 1.0 / mBitmap.getHeight());
    		scale = (float) Math.max(Math.max(sx, sy), 1.0);
    		// At scale 1 the bitmap is at least as large as the view on both axes and is drawn
    		// from the top-left at full size, cropped, with the offsets left as they were.
    		if (scale > 1) {
    			offsetX = (int) ((getWidth() - mBitmap.getWidth() * scale) / 2 / scale);
    			offsetY = (int) ((getHeight() - mBitmap.getHeight() * scale) / 2 / scale);
    		}
    		Log.d("EraseView", "prescale = " + Math.max(sx, sy));
    		// preScale followed by preTranslate yields scale times translate, so the offset is
    		// applied in bitmap pixels before scaling, matching the inverse the touch methods use.
    		matrix.preScale(scale, scale);
    		matrix.preTranslate(offsetX, offsetY);
    		
    		calculated = true;
    	}
    	// getSavedBitmap passes false, so the bitmaps are drawn 1:1 at the origin of a
    	// bitmap-sized canvas; the display matrix is kept for the view.
    	Matrix drawMatrix = onScreen ? matrix : new Matrix();
    	if (bmpBG != null) {
    		canvas.drawBitmap(bmpBG, drawMatrix, mBitmapPaint);
    	}
    	canvas.drawBitmap(mBitmap, drawMatrix, mBitmapPaint);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        drawCanvas(canvas, true);
    }
    
    public void setImageBitmap(Bitmap bitmap) {
    	calculated = false;
        // Copying to a mutable ARGB_8888 bitmap lets mCanvas and setPixels edit it while the
        // caller's bitmap stays unchanged; setHasAlpha keeps cleared pixels transparent when
        // drawn.
        mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888,true);
        mBitmap.setHasAlpha(true);
        
        Log.d("EraseView", "mBitmap width = " + mBitmap.getWidth() 
        		+ " height = " + mBitmap.getHeight());
        Log.d("EraseView", "image width = " + getWidth() 
        		+ " height = " + getHeight());
        
        mCanvas = new Canvas(mBitmap);

    }
    
    public Bitmap getImageBitmap() {
    	return mBitmap;
    }
    
    public Bitmap getSavedBitmap() {
    	// The result has the edited bitmap's size, with bmpBG drawn beneath it at its own pixel
    	// size from the origin.
    	Bitmap bmp = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
    	Canvas c = new Canvas(bmp);
    	drawCanvas(c, false);
    	
    	return bmp;
    }
    
    private float mX, mY;
    private float smX, smY;
    private float sx, sy;
    private static final float TOUCH_TOLERANCE = 4;
    
    private void touch_start(float x, float y) {
    	// Example with scale 2.667 and offsetX -67: a touch at x 540 maps to 540 / 2.667 + 67 =
    	// 269.5, the middle of a 540-pixel-wide bitmap.
    	sx = x / scale - offsetX;
    	sy = y / scale - offsetY;

        mPath.reset();

        mPath.moveTo(x, y);
        mScaledPath.reset();
        mScaledPath.moveTo(sx, sy);
        mX = x;
        mY = y;
        smX = sx;
        smY = sy;
    }
    
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        
        sx = x / scale - offsetX;
        sy = y / scale - offsetY;    
        
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Each segment is a quadratic curve through the last accepted point to the midpoint
            // between it and the new point, which smooths the stroke.
            mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
            mX = x;
            mY = y;
            mScaledPath.quadTo(smX, smY, (sx + smX)/2, (sy + smY)/2);
            smX = sx;
            smY = sy;
        }
            
         if (mCanvas != null) {
        	 // Dividing by scale keeps the stroke strokeWidth pixels wide on screen, so 25 / 2.667
        	 // is about 9.4 bitmap pixels; the width is restored right after so mPaint stays in
        	 // screen units.
        	 mPaint.setStrokeWidth(strokeWidth / scale);
        	 mPaint.setStyle(Paint.Style.STROKE);
        	 mScaledPath.setFillType(Path.FillType.EVEN_ODD);
        	 // The whole stroke so far is redrawn on each move, but clearing pixels that are
        	 // already cleared leaves them as they are.
        	 mCanvas.drawPath(mScaledPath, mPaint);
        	 mPaint.setStrokeWidth(strokeWidth);
         }

    }
    
    private void touch_up() {
         mPath.lineTo(mX, mY);
         // The closing line reaches the last accepted point, not the final touch position.
         mScaledPath.lineTo(smX, smY);

         // commit the path to our offscreen
         
         if (mCanvas != null) {
        	 mPaint.setStrokeWidth(strokeWidth / scale);
        	 mPaint.setStyle(Paint.Style.STROKE);
        	 mScaledPath.setFillType(Path.FillType.EVEN_ODD);
        	 mCanvas.drawPath(mScaledPath, mPaint);
        	 mPaint.setStrokeWidth(strokeWidth);
         }
         // kill this so we don't double draw
         mPath.reset();
         mScaledPath.reset();
    }
    
    private void drawBlur(float x, float y, int defectSize) {
    	float[] src = new float[2];
    	src[0] = x;
    	src[1] = y;
    	Matrix inv = new Matrix();
    	// The inverse of the display matrix turns the screen tap into bitmap pixels, so a draw
    	// must have built matrix first.
    	matrix.invert(inv);
    	inv.mapPoints(src);
    	int ix = (int)src[0];
    	int iy = (int)src[1];
    	// lx, ly is the patch's top-left corner, half a patch up and to the left of the tapped
    	// pixel.
    	int dt = defectSize/2;
    	int lx = ix - dt;
    	int ly = iy - dt;
    	int bmpW = mBitmap.getWidth();
    	int bmpH = mBitmap.getHeight();
    	int maxDepth = 15;
    	
    	// Taps whose patch corner lies within defectSize of an edge, or whose averaging boxes would
    	// reach past the right or bottom edge, are ignored.
    	if (lx < defectSize || lx >= (bmpW - defectSize - maxDepth))
    		return;
    	// Example: a 540 by 720 bitmap with defectSize 55 accepts lx from 55 to 469 and ly from 55
    	// to 649.
    	if (ly < defectSize || ly >= (bmpH - defectSize - maxDepth))
    		return;
    	
    	// The whole bitmap is copied out and written back on every tap, because the setPixels call
    	// below covers the full area.
    	int[] bmpArr = new int[bmpW * bmpH];
    	mBitmap.getPixels(bmpArr, 0, bmpW, 0, 0, bmpW, bmpH);
    	
    	int[] toBitmap = new int[defectSize * defectSize]; 
        for (int xx = 0; xx < defectSize; xx++) {
			for (int yy = 0; yy < defectSize; yy++) {

				double distFromX = xx - dt;
				double distFromY = yy - dt;
				double dist = Math.sqrt((distFromX * distFromX) + (distFromY * distFromY));
				// The weight falls linearly from 1 at the centre to 0 at distance dt; with
				// defectSize 55, dt is 27, so a pixel 13.5 away gets 0.5 and the square's corners
				// stay unchanged.
				double sigma_xy = dist / dt;
				sigma_xy = 1 - sigma_xy;

				if (sigma_xy > 1.0) {
					sigma_xy = 1;
				}

				if (sigma_xy < 0.0) {
					sigma_xy = 0;
				}

				// Results go to a separate buffer so that later box averages read the original
				// pixels, not ones already blended.
				toBitmap[xx + (yy * defectSize)] = getBlurredPixel(lx + xx,
									  ly + yy, 
									  maxDepth, bmpArr, bmpW, bmpH, sigma_xy);
        	}
        }
        
        for (int xx = 0; xx < defectSize; xx++) {
			for (int yy = 0; yy < defectSize; yy++) {
				bmpArr[(ly + yy) * bmpW + (lx + xx)] = toBitmap[xx + (yy * defectSize)];
        	}
        }

        mBitmap.setPixels(bmpArr, 0, bmpW, 0, 0, bmpW, bmpH);
    }
    
    /**
     * Blends the pixel at (lx, ly) with the plain mean of the maxDepth by maxDepth box whose
     * top-left corner is that pixel, weighted by depth: 1 gives the mean and 0 the original. Each
     * channel sums at most 225 values of 255, well inside int, and the means truncate toward zero.
     */
    private int getBlurredPixel(int lx, int ly, int maxDepth, int[] bmpArr, int bmpW, int bmpH, double depth) {
        int bmpPos = lx+ (ly * bmpW);
        int orginalColor = bmpArr[bmpPos];
        int orginalColorR = Color.red(orginalColor);
        int orginalColorG = Color.green(orginalColor);
        int orginalColorB = Color.blue(orginalColor);

        double q = 1 - depth;
        int averageColR = 0;
        int averageColG = 0;
        int averageColB = 0;

        for(int x = lx; x < (lx + maxDepth); x++) {
        	for(int y = ly; y < (ly + maxDepth); y++) {
                int color = bmpArr[x + (y * bmpW)];
                int colorR = Color.red(color);
                int colorG = Color.green(color);
                int colorB = Color.blue(color);

                averageColR += colorR;
                averageColG += colorG;
                averageColB += colorB;
            }
        }

        averageColR /= (maxDepth * maxDepth);
        averageColG /= (maxDepth * maxDepth);
        averageColB /= (maxDepth * maxDepth);

        int newR = (int)((averageColR * depth) + (orginalColorR * q));
        int newG = (int)((averageColG * depth) + (orginalColorG * q));
        int newB = (int)((averageColB * depth) + (orginalColorB * q));

        // Color.rgb makes the result fully opaque; the source alpha is not carried over.
        return Color.rgb(newR,newG,newB);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:  {
            	if (mode == MODE_DEFECT_REMOVE) {
            		
            		if (onAnim != null) {
            			onAnim.onAnim((int)x, (int)y, defectSize);
            		}
            		drawBlur(x, y, defectSize);
            		invalidate();
            	}
            	if (mode == MODE_LIGHTEN) {
            		touch_start(x, y);
            		invalidate();
            	}
            	break;
            }
            case MotionEvent.ACTION_MOVE: {

                if (mode == MODE_LIGHTEN) {
                	touch_move(x, y);
                	invalidate();
                }
                break;
                
                
            }
            case MotionEvent.ACTION_UP: {
            	if (mode == MODE_LIGHTEN) {
            		touch_up();
            		invalidate();
            	}
            	break;
            }
        }
        // Returning true for every event, even in MODE_NONE, keeps the following MOVE and UP
        // events coming to this view.
        return true;
    }

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
    
    
   
}
