package com.zentenia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zentenia.core.Utils;

/**
 * Shows a background with a hole over a photo. The background is fitted to the view; the photo
 * is fitted to cover the hole, and one finger moves it, two fingers scale and turn it. The
 * brightness, saturation and temperature preview on the photo only.
 */
public class FaceInHoleView extends View {

	/**
	 * A picture on the view. Its scale is view pixels per pixel of the picture's file (its source),
	 * whatever size it was decoded at; the centre is in view pixels and the angle in degrees.
	 */
	public static class Img {
		private final Bitmap bitmap;
		private final int srcWidth;
		private final int srcHeight;
		private float centerX;
		private float centerY;
		private float scaleX;
		private float scaleY;
		private float angle;

		Img(String path, int maxWidth, int maxHeight) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			srcWidth = options.outWidth;
			srcHeight = options.outHeight;
			bitmap = Utils.getThumbnailFromPath(path, maxWidth, maxHeight);
		}

		public float getMinX() {
			return centerX - getScaledWidth() / 2;
		}

		public float getMinY() {
			return centerY - getScaledHeight() / 2;
		}

		public float getMaxX() {
			return centerX + getScaledWidth() / 2;
		}

		public float getMaxY() {
			return centerY + getScaledHeight() / 2;
		}

		public float getScaledWidth() {
			return srcWidth * scaleX;
		}

		public float getScaledHeight() {
			return srcHeight * scaleY;
		}

		public float getCenterX() {
			return centerX;
		}

		public float getCenterY() {
			return centerY;
		}

		/** The size the picture was decoded at. */
		public int getWidth() {
			return bitmap.getWidth();
		}

		public int getHeight() {
			return bitmap.getHeight();
		}

		public float getScaleX() {
			return scaleX;
		}

		public float getScaleY() {
			return scaleY;
		}

		/** View pixels per decoded pixel. */
		public float getRealScaleX() {
			return scaleX * srcWidth / bitmap.getWidth();
		}

		public float getRealScaleY() {
			return scaleY * srcHeight / bitmap.getHeight();
		}

		public int getSrcWidth() {
			return srcWidth;
		}

		public int getSrcHeight() {
			return srcHeight;
		}

		public float getAngle() {
			return angle;
		}

		Matrix getMatrix() {
			Matrix matrix = new Matrix();
			matrix.postScale(getRealScaleX(), getRealScaleY());
			matrix.postTranslate(-getScaledWidth() / 2, -getScaledHeight() / 2);
			matrix.postRotate(angle);
			matrix.postTranslate(centerX, centerY);
			return matrix;
		}
	}

	private Img faceInHole;
	private Img photo;
	private final Paint photoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private float brightness = 1f;
	private float saturation = 1f;
	private float temperature = 0f;

	private float lastX, lastY;
	private float startDistance, startAngle, startScaleX, startScaleY, startPhotoAngle;

	public FaceInHoleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private int viewWidth() {
		return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
	}

	private int viewHeight() {
		return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
	}

	/** Shows the background with the hole, fitted and centred in the view. */
	public void addFaceInHole(String path) {
		faceInHole = new Img(path, viewWidth(), viewHeight());
		float scale = Math.min((float) viewWidth() / faceInHole.srcWidth, (float) viewHeight() / faceInHole.srcHeight);
		faceInHole.scaleX = scale;
		faceInHole.scaleY = scale;
		faceInHole.centerX = viewWidth() / 2f;
		faceInHole.centerY = viewHeight() / 2f;
		invalidate();
	}

	/**
	 * Puts the photo under the background, covering the hole: left, top, right and bottom in the
	 * background's own pixels.
	 */
	public void addPhoto(String path, double[] hole) {
		photo = new Img(path, viewWidth(), viewHeight());
		float holeWidth = (float) (hole[2] - hole[0]) * faceInHole.scaleX;
		float holeHeight = (float) (hole[3] - hole[1]) * faceInHole.scaleY;
		float scale = Math.max(holeWidth / photo.srcWidth, holeHeight / photo.srcHeight);
		photo.scaleX = scale;
		photo.scaleY = scale;
		photo.centerX = faceInHole.getMinX() + (float) (hole[0] + hole[2]) / 2 * faceInHole.scaleX;
		photo.centerY = faceInHole.getMinY() + (float) (hole[1] + hole[3]) / 2 * faceInHole.scaleY;
		invalidate();
	}

	/**
	 * The pictures are placed while the view is still hidden (no size yet) or before the bars
	 * panel shrinks it: fits the background again and keeps the photo where it is on it.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (faceInHole == null) {
			return;
		}
		float oldMinX = faceInHole.getMinX();
		float oldMinY = faceInHole.getMinY();
		float factor = Math.min((float) w / faceInHole.srcWidth, (float) h / faceInHole.srcHeight) / faceInHole.scaleX;
		faceInHole.scaleX *= factor;
		faceInHole.scaleY *= factor;
		faceInHole.centerX = w / 2f;
		faceInHole.centerY = h / 2f;
		if (photo != null) {
			photo.centerX = faceInHole.getMinX() + (photo.centerX - oldMinX) * factor;
			photo.centerY = faceInHole.getMinY() + (photo.centerY - oldMinY) * factor;
			photo.scaleX *= factor;
			photo.scaleY *= factor;
		}
	}

	public Img getPhoto() {
		return photo;
	}

	public Img getFaceInHole() {
		return faceInHole;
	}

	/** A factor on the photo's colours; 1 leaves them. */
	public void setBrightness(float brightness) {
		this.brightness = brightness;
		updateColors();
	}

	/** 1 leaves the photo's colours, 0 makes it grey. */
	public void setSaturation(float saturation) {
		this.saturation = saturation;
		updateColors();
	}

	/** From -1 (cold, bluer) to 1 (warm, redder); 0 leaves the photo's colours. */
	public void setTemperature(float temperature) {
		this.temperature = temperature;
		updateColors();
	}

	private void updateColors() {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(saturation);
		ColorMatrix scale = new ColorMatrix();
		scale.setScale(brightness, brightness, brightness, 1);
		matrix.postConcat(scale);
		float shift = 60 * temperature;
		matrix.postConcat(new ColorMatrix(new float[] {
				1, 0, 0, 0, shift,
				0, 1, 0, 0, 0,
				0, 0, 1, 0, -shift,
				0, 0, 0, 1, 0 }));
		photoPaint.setColorFilter(new ColorMatrixColorFilter(matrix));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (photo != null) {
			canvas.drawBitmap(photo.bitmap, photo.getMatrix(), photoPaint);
		}
		if (faceInHole != null) {
			canvas.drawBitmap(faceInHole.bitmap, faceInHole.getMatrix(), null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (photo == null) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			startDistance = distance(event);
			startAngle = angle(event);
			startScaleX = photo.scaleX;
			startScaleY = photo.scaleY;
			startPhotoAngle = photo.angle;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger that stays goes on moving the photo from where it is.
			int staying = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(staying);
			lastY = event.getY(staying);
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() == 1) {
				photo.centerX += event.getX() - lastX;
				photo.centerY += event.getY() - lastY;
				lastX = event.getX();
				lastY = event.getY();
			} else if (startDistance > 0) {
				float factor = distance(event) / startDistance;
				photo.scaleX = startScaleX * factor;
				photo.scaleY = startScaleY * factor;
				photo.angle = startPhotoAngle + angle(event) - startAngle;
			}
			invalidate();
			break;
		}
		return true;
	}

	private static float distance(MotionEvent event) {
		return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
	}

	private static float angle(MotionEvent event) {
		return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
	}
}
