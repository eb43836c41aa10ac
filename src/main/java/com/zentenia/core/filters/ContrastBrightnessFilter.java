/*
 * Brightens or darkens a picture by adding one offset to its red, green and blue channels, drawing
 * it through a colour matrix onto a new ARGB_8888 bitmap; write and read keep the offset under
 * "brightness".
 */
package com.zentenia.core.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.zentenia.core.Filter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the brightness (-255 to 255) to each colour channel.
 */
public class ContrastBrightnessFilter extends Filter {
	private int brightness = 0;

	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}

	@Override
	public Bitmap apply(Context context, Bitmap bitmap) {
		// The fifth column is added to each channel, so brightness 40 turns red 200 into 240 and
		// red 230 into 255 (clamped); alpha passes unchanged.
		ColorMatrix matrix = new ColorMatrix(new float[] {
				1, 0, 0, 0, brightness,
				0, 1, 0, 0, brightness,
				0, 0, 1, 0, brightness,
				0, 0, 0, 1, 0 });
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
		return result;
	}

	@Override
	protected void write(JSONObject json) throws JSONException {
		json.put("brightness", brightness);
	}

	@Override
	protected void read(JSONObject json) throws JSONException {
		brightness = json.getInt("brightness");
	}
}
