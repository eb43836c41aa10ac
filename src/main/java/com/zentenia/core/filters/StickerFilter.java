package com.zentenia.core.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.zentenia.core.Filter;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Places a picture on another. The sticker is the picture at path (relative paths are under the
 * app's assets/sd copy). Normally it is drawn over the input; with reverse blend the output is
 * the sticker at its own size with the input drawn under it, so that the input shows through the
 * sticker's transparent hole. The placed picture is centred at x, y (fractions of the base),
 * drawn scaleW x scaleH base pixels, turned by angle degrees, with the alpha, the brightness as
 * a factor and, unless 0, the colour as a tint.
 */
public class StickerFilter extends Filter {
	private String path;
	private double x;
	private double y;
	private double scaleW;
	private double scaleH;
	private double angle;
	private int alpha = 255;
	private int color = 0;
	private float brightness = 1f;
	private boolean reverseBlend = false;

	@Override
	public Bitmap apply(Context context, Bitmap bitmap) {
		File file = new File(path);
		if (!file.isAbsolute()) {
			file = new File(context.getExternalFilesDir(null), "assets/sd/" + path);
		}
		Bitmap sticker = BitmapFactory.decodeFile(file.getPath());
		Bitmap base = reverseBlend ? sticker : bitmap;
		Bitmap placed = reverseBlend ? bitmap : sticker;

		Matrix matrix = new Matrix();
		matrix.postScale((float) (scaleW / placed.getWidth()), (float) (scaleH / placed.getHeight()));
		matrix.postTranslate((float) (-scaleW / 2), (float) (-scaleH / 2));
		matrix.postRotate((float) angle);
		matrix.postTranslate((float) (x * base.getWidth()), (float) (y * base.getHeight()));

		float r = brightness, g = brightness, b = brightness;
		if (color != 0) {
			r *= Color.red(color) / 255f;
			g *= Color.green(color) / 255f;
			b *= Color.blue(color) / 255f;
		}
		ColorMatrix colorMatrix = new ColorMatrix();
		colorMatrix.setScale(r, g, b, 1);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
		paint.setAlpha(alpha);
		paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

		Bitmap result = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		if (reverseBlend) {
			canvas.drawBitmap(placed, matrix, paint);
			canvas.drawBitmap(base, 0, 0, null);
		} else {
			canvas.drawBitmap(base, 0, 0, null);
			canvas.drawBitmap(placed, matrix, paint);
		}
		return result;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	public void setScaleW(double scaleW) {
		this.scaleW = scaleW;
	}

	public void setScaleH(double scaleH) {
		this.scaleH = scaleH;
	}

	public void setAngle(double angle) {
		this.angle = angle;
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setBrightness(float brightness) {
		this.brightness = brightness;
	}

	public void setReverseBlend(boolean reverseBlend) {
		this.reverseBlend = reverseBlend;
	}

	@Override
	protected void write(JSONObject json) throws JSONException {
		json.put("path", path).put("x", x).put("y", y).put("scaleW", scaleW).put("scaleH", scaleH)
				.put("angle", angle).put("alpha", alpha).put("color", color)
				.put("brightness", (double) brightness).put("reverseBlend", reverseBlend);
	}

	@Override
	protected void read(JSONObject json) throws JSONException {
		path = json.getString("path");
		x = json.getDouble("x");
		y = json.getDouble("y");
		scaleW = json.getDouble("scaleW");
		scaleH = json.getDouble("scaleH");
		angle = json.getDouble("angle");
		alpha = json.getInt("alpha");
		color = json.getInt("color");
		brightness = (float) json.getDouble("brightness");
		reverseBlend = json.getBoolean("reverseBlend");
	}
}
