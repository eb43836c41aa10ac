/*
 * Erases by flood fill: starting from a seed pixel, every 4-connected pixel whose red, green and
 * blue each lie between 75% and 125% of the seed's values is set transparent in a copy of the
 * bitmap. The copy is walked breadth-first with a queue, and each pixel is cleared when it is
 * queued, so it is never queued twice.
 */
package com.zentenia.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;

import java.util.LinkedList;

public class EraseViewUtil {
	
	/**
	 * Auto erase method. Removes region, in which pixels have similar color range as source pixel located in (seedX, seedY).   
	 * @param bmp - source bitmap
	 * @param seedX - x coordinate of the source pixel
	 * @param seedY - y coordinate of the source pixel
	 * @return erased copy of the bitmap, or the source bitmap if the seed is outside of it
	 */
	public static Bitmap getAutoErasedBitmap(final Bitmap bmp, int seedX, int seedY) {
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();
        
        // A seed outside the bitmap returns the source object itself, not a copy.
        if(!inRange(seedX, 0, bmpWidth) || !inRange(seedY, 0, bmpHeight)) {
        	return bmp;
        }
        
        // Drawing the source onto a new ARGB_8888 bitmap gives an editable copy and leaves bmp
        // untouched.
        Bitmap eBmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);       
        Canvas canvas = new Canvas(eBmp);
        canvas.drawBitmap(bmp, 0, 0, null);
        
        int color = eBmp.getPixel(seedX, seedY);
        
        // Example: a seed red of 200 gives a range of 150 to 250, and a channel of 0 allows only
        // 0. Upper bounds can exceed 255 and then do not limit.
        short minR = (short)getPixelPropPercentData(color, 16, 0.75); 
        short maxR = (short)getPixelPropPercentData(color, 16, 1.25); 
        short minG = (short)getPixelPropPercentData(color, 8, 0.75); 
        short maxG = (short)getPixelPropPercentData(color, 8, 1.25); 
        short minB = (short)getPixelPropPercentData(color, 0, 0.75); 
        short maxB = (short)getPixelPropPercentData(color, 0, 1.25); 
        
        LinkedList<Point> queue = new LinkedList<Point>();

		queue.add(new Point(seedX, seedY));

		while (true) {
			Point point = queue.poll();
			// The seed is cleared here; neighbours are cleared as they are queued, and the
			// transparent check keeps them from being added again.
			eBmp.setPixel(point.x, point.y, Color.TRANSPARENT);
			int i = point.x - 1;
			int j = point.y;
			Log.d("Erase", "queue.size = " + queue.size() + " % = " + (queue.size() * 100 / (bmpWidth * bmpHeight)));
			// A pixel exactly equal to Color.TRANSPARENT, all zero, counts as visited and stops
			// the fill there.
			if ((inRange(i, 0, bmpWidth)) && (eBmp.getPixel(i, j) != Color.TRANSPARENT) && (inRange(eBmp.getPixel(i, j), minR, maxR, minG, maxG, minB, maxB))) {
				eBmp.setPixel(i, j, Color.TRANSPARENT);
				queue.add(new Point(i, j));
			}
			i = point.x + 1;
			j = point.y;
			if ((inRange(i, 0, bmpWidth)) && (eBmp.getPixel(i, j) != Color.TRANSPARENT) && (inRange(eBmp.getPixel(i, j), minR, maxR, minG, maxG, minB, maxB))) {
				eBmp.setPixel(i, j, Color.TRANSPARENT);
				queue.add(new Point(i, j));
			}
			i = point.x;
			j = point.y - 1;
			if ((inRange(j, 0, bmpHeight)) && (eBmp.getPixel(i, j) != Color.TRANSPARENT) && (inRange(eBmp.getPixel(i, j), minR, maxR, minG, maxG, minB, maxB))) {
				eBmp.setPixel(i, j, Color.TRANSPARENT);
				queue.add(new Point(i, j));
			}
			i = point.x;
			j = point.y + 1;
			if ((inRange(j, 0, bmpHeight)) && (eBmp.getPixel(i, j) != Color.TRANSPARENT) && (inRange(eBmp.getPixel(i, j), minR, maxR, minG, maxG, minB, maxB))) {
				eBmp.setPixel(i, j, Color.TRANSPARENT);
				queue.add(new Point(i, j));
			}
			// The loop polls before it checks, which works because the seed is queued first and
			// the check comes after each round.
			if (queue.isEmpty())
				break;
		}
		return eBmp;
	}
	
	private static int getPixelPropPercentData(int color, int shift, double percent) {
		// Takes the 8-bit channel at the given shift (16 for red, 8 for green, 0 for blue) and
		// scales it with truncation, so 0.75 times 201 gives 150.
		int data = (color >> shift) & 0xFF;
		return (int)(data * percent);		
	}
	
	private static boolean inRange(int x, int min, int max) {
		return x >= min && x < max;
	}
	
	private static boolean inRange(int color, short minR, short maxR, short minG, short maxG, short minB, short maxB) {
		short r = (short)((color >> 16) & 0xFF);
		short g = (short)((color >> 8) & 0xFF);
		short b = (short)(color & 0xFF);
		
		return  minR <= r && maxR >= r &&
				minG <= g && maxG >= g &&
				minB <= b && maxB >= b; 
	}

}
