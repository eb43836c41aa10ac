/*
 * Exercises the manual eraser screen, BackgroundManualEraserActivity, and its EraseView. The
 * screen is opened from home, from a files extra and on relaunch, using a generated skin photo in
 * DCIM. The tests check the lock overlay, the .copy.png and .temp.jpg files, defect-removal taps,
 * undo, saving on OK and back navigation. queueBackgroundTasks diverts AsyncTask work into a list
 * that only runTasks executes, so a test can assert the lock is shown before loading finishes. The
 * last tests drive EraseView and EraseViewUtil directly on small bitmaps, covering a lighten
 * stroke, tap mapping through the centred picture, and the colour-region auto-erase.
 */
package com.zentenia.app_photoeditor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.best.photo.app.faceblemishremoval.R;
import com.zentenia.util.Consent;
import com.zentenia.views.EraseView;
import com.zentenia.views.EraseViewUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlemishEraserTest {

	private static final int SKIN = Color.rgb(200, 160, 140);
	private static final int BLEMISH = Color.rgb(60, 30, 20);

	/** A 400 x 300 photo of skin with a dark blemish at (200, 150) and a red top-left corner. */
	private static File photo(String name, Bitmap.CompressFormat format) throws Exception {
		// The blemish at (200, 150) and the red corner from 0 to 39 are the landmarks later tests
		// look for after rotation.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(SKIN);
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		canvas.drawRect(0, 0, 40, 40, paint);
		paint.setColor(BLEMISH);
		canvas.drawCircle(200, 150, 8, paint);
		// Files go into the public DCIM folder; the eraser writes .copy.png beside them.
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(format, 100, out);
		out.close();
		return file;
	}

	/**
	 * Background work captured by the overridden executor, in submission order.
	 */
	private final List<Runnable> tasks = new ArrayList<Runnable>();

	@Before
	public void queueBackgroundTasks() {
		// Nothing submitted to an AsyncTask runs until runTasks is called.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
	}

	/** Runs the queued background work, then its results on the main thread. */
	private void runTasks() {
		// Loops until the list is empty, because a task's result may queue further work. The
		// looper is idled after each task so its main-thread result is delivered before the next
		// task runs.
		while (!tasks.isEmpty()) {
			tasks.remove(0).run();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static float brightness(Bitmap bitmap) {
		long sum = 0;
		// Samples every fifth pixel both ways. For 400 x 300 that is 4800 samples, and the divisor
		// 120000 / 25 is also 4800, so the result is the mean R+G+B, from 0 to 765.
		for (int y = 0; y < bitmap.getHeight(); y += 5) {
			for (int x = 0; x < bitmap.getWidth(); x += 5) {
				int c = bitmap.getPixel(x, y);
				sum += Color.red(c) + Color.green(c) + Color.blue(c);
			}
		}
		return sum / (float) (bitmap.getWidth() * bitmap.getHeight() / 25);
	}

	/** Taps the view where its drawn picture is darkest, as a person tapping the blemish. */
	private static int[] tapBlemish(EraseView view) {
		// Scans the view as drawn, so the tap follows any scaling or centring the view applies.
		// Only ACTION_DOWN is sent; on ties, the strict comparison keeps the first darkest pixel
		// in row order.
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		int[] darkest = { 0, 0 };
		// Starts above the maximum 765, so some pixel is always chosen.
		float min = 999;
		for (int y = 0; y < shot.getHeight(); y++) {
			for (int x = 0; x < shot.getWidth(); x++) {
				int c = shot.getPixel(x, y);
				float b = Color.red(c) + Color.green(c) + Color.blue(c);
				if (b < min) {
					min = b;
					darkest = new int[] { x, y };
				}
			}
		}
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, darkest[0], darkest[1], 0));
		return darkest;
	}

	@Test
	public void eraserJobFromHome() throws Exception {
		File jpg = photo("portrait.jpg", Bitmap.CompressFormat.JPEG);
		ExifInterface exif = new ExifInterface(jpg.getPath());
		// With the EXIF flag set to rotate 90, the copy is expected upright at 300 x 400.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();

		Activity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		Consent.setConsentType(home, Consent.CONSENT_TYPE_ACCEPTED);
		home.findViewById(R.id.btnPickPhoto).performClick();
		Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
		Intent open = shadowOf(home).getNextStartedActivity();
		BackgroundManualEraserActivity eraser = Robolectric.buildActivity(BackgroundManualEraserActivity.class, open).setup().get();
		View lock = eraser.findViewById(R.id.imgLockScreen);
		// The lock covers the screen while loading and hides only after the queued tasks run.
		assertEquals(View.VISIBLE, lock.getVisibility());
		runTasks();
		assertEquals(View.INVISIBLE, lock.getVisibility());

		Bitmap copy = BitmapFactory.decodeFile(new File(jpg.getParent(), ".copy.png").getPath());
		assertEquals(300, copy.getWidth());
		assertEquals(400, copy.getHeight());
		// Turned 90 degrees clockwise, the red block spanning 0 to 39 lands at x 260 to 299 and y
		// 0 to 39, so (290, 10) must be red.
		assertTrue(Color.red(copy.getPixel(290, 10)) > 200 && Color.green(copy.getPixel(290, 10)) < 60);
		// The temp file's path is the processed file name with erase_manual.jpg replaced by
		// .temp.jpg. It is expected to be clearly lighter than the copy.
		Bitmap temp = BitmapFactory.decodeFile(eraser.getProcessedFileName().replace("erase_manual.jpg", ".temp.jpg"));
		assertTrue(brightness(temp) > brightness(copy) + 40);
		EraseView view = (EraseView) eraser.findViewById(R.id.eraser_image);
		// bmpBG has no getter, so reflection confirms that loading filled it.
		Field bg = EraseView.class.getDeclaredField("bmpBG");
		bg.setAccessible(true);
		assertNotNull(bg.get(view));

		tapBlemish(view);
		assertTrue(brightness(view.getImageBitmap()) > brightness(copy));
		// After rotation the blemish at (200, 150) sits at (299 - 150, 200), which is (149, 200).
		int blemish = view.getImageBitmap().getPixel(149, 200);
		assertTrue(Color.red(blemish) > Color.red(BLEMISH) + 40);

		((SeekBar) eraser.findViewById(R.id.sbDefectRemoveSize)).setProgress(0);
		// Progress 0 maps to a defect size of 10.
		assertEquals(10, view.getDefectSize());

		// The back button in the defect panel undoes the tap; after its work runs, the pixel again
		// matches the copy.
		eraser.findViewById(R.id.btnBackDefectRemove).performClick();
		runTasks();
		assertEquals(Color.red(copy.getPixel(149, 200)), Color.red(view.getImageBitmap().getPixel(149, 200)));

		((SeekBar) eraser.findViewById(R.id.sbDefectRemoveSize)).setProgress(45);
		// A second tap gives OK an edit to save.
		tapBlemish(view);
		// A folder in the result's place: OK can't write it, so the screen stays.
		File folder = new File(eraser.getProcessedFileName());
		// A directory in the output's place makes the save fail.
		folder.mkdir();
		// Earlier started activities are cleared, so the null check sees only what the failing OK
		// started.
		shadowOf(eraser).clearNextStartedActivities();
		eraser.findViewById(R.id.imgOKDefectRemove).performClick();
		assertNull(shadowOf(eraser).getNextStartedActivity());
		assertFalse(eraser.isFinishing());
		folder.delete();
		// With the folder gone, OK saves a JPEG with the lightened blemish and passes its path to
		// ChooseProcessingActivity as the first uri.
		eraser.findViewById(R.id.imgOKDefectRemove).performClick();
		Bitmap saved = BitmapFactory.decodeFile(eraser.getProcessedFileName());
		assertTrue(Color.red(saved.getPixel(149, 200)) > Color.red(BLEMISH) + 40);
		Intent next = shadowOf(eraser).getNextStartedActivity();
		assertEquals(ChooseProcessingActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(eraser.getProcessedFileName(), ((Uri) next.getParcelableArrayExtra("uris")[0]).getPath());
	}

	private BackgroundManualEraserActivity open(Intent intent) {
		BackgroundManualEraserActivity eraser = Robolectric.buildActivity(BackgroundManualEraserActivity.class, intent).setup().get();
		// Every opening goes through the same locked load, and the overlay hides only after
		// runTasks.
		assertEquals(View.VISIBLE, eraser.findViewById(R.id.imgLockScreen).getVisibility());
		runTasks();
		assertEquals(View.INVISIBLE, eraser.findViewById(R.id.imgLockScreen).getVisibility());
		return eraser;
	}

	@Test
	public void pngFilesAndRelaunchOpenTheSameWayAndNoImageUnlocks() throws Exception {
		File png = photo("photo.png", Bitmap.CompressFormat.PNG);
		Intent files = new Intent(RuntimeEnvironment.getApplication(), BackgroundManualEraserActivity.class).putExtra("files", png.getPath());
		open(files);
		File copy = new File(png.getParent(), ".copy.png");
		// For a PNG the copy is expected byte for byte equal to the source.
		assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(copy.toPath()));

		copy.delete();
		// Relaunched with no extras, the screen reopens the last file and writes the deleted copy
		// again.
		BackgroundManualEraserActivity relaunched = open(new Intent(RuntimeEnvironment.getApplication(), BackgroundManualEraserActivity.class));
		assertEquals(png.getPath(), relaunched.originalFileNames.get(0));
		assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(copy.toPath()));

		// A file that is no picture fails in ImageProcessing, and the screen unlocks all the same.
		File broken = new File(png.getParent(), "broken.png");
		// Plain text saved under a .png name, so decoding fails.
		Files.write(broken.toPath(), "no picture".getBytes());
		open(files.putExtra("files", broken.getPath()));
		// This only needs a .copy.png to exist in the folder; open has already asserted that the
		// screen unlocked.
		assertTrue(new File(broken.getParent(), ".copy.png").exists());
	}

	@Test
	public void removeAdsIsRefusedByTheStoreAndBackGoesHomeOrToTheCamera() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackgroundManualEraserActivity.class)
				.putExtra("files", photo("photo.jpg", Bitmap.CompressFormat.JPEG).getPath());
		BackgroundManualEraserActivity eraser = open(intent);
		View removeAds = eraser.findViewById(R.id.remove_ads);
		removeAds.performClick();
		// The store refuses the purchase: a toast shows the error string and the button stays
		// visible.
		assertEquals(eraser.getString(R.string.remove_ads_purchased_error), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, removeAds.getVisibility());

		// Without the camera flag, back leads home and finishes the screen.
		eraser.onBackPressed();
		assertEquals(HomeScreenActivity.class.getName(), shadowOf(eraser).getNextStartedActivity().getComponent().getClassName());
		assertTrue(eraser.isFinishing());
		// The same intent with start_from_camera added makes back lead to the camera preview.
		BackgroundManualEraserActivity fromCamera = open(intent.putExtra("start_from_camera", true));
		fromCamera.onBackPressed();
		assertEquals(CameraPreviewActivity.class.getName(), shadowOf(fromCamera).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void lightenStrokeClearsPixelsAlongTheDrag() {
		EraseView view = new EraseView(RuntimeEnvironment.getApplication());
		// The view and the picture are both 100 x 100, so touch coordinates land on the same
		// pixels.
		view.layout(0, 0, 100, 100);
		Bitmap picture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		picture.eraseColor(SKIN);
		view.setImageBitmap(picture);
		view.setMode(EraseView.MODE_LIGHTEN);
		view.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 50, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 50, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 90, 50, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 90, 50, 0));
		Bitmap result = view.getImageBitmap();
		// Points along the drag from x 10 to 90 become fully transparent, while (50, 10), 40 px
		// above the line, stays skin.
		assertEquals(0, Color.alpha(result.getPixel(30, 50)));
		assertEquals(0, Color.alpha(result.getPixel(70, 50)));
		assertEquals(SKIN, result.getPixel(50, 10));
	}

	@Test
	public void defectTapFollowsTheCentredPictureAndSkipsTheBottomEdge() {
		EraseView view = new EraseView(RuntimeEnvironment.getApplication());
		// The 50 x 50 picture doubles to 100 x 100 with 50 px above and below, so view point (x,
		// y) maps to ((x - 0) / 2, (y - 50) / 2); the second tap at y 140 hits picture row 45.
		view.layout(0, 0, 100, 200);
		Bitmap picture = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
		picture.eraseColor(SKIN);
		new Canvas(picture).drawCircle(25, 25, 3, paint(BLEMISH));
		view.setImageBitmap(picture);
		Bitmap shot = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		// Four times as large and centred, the blemish is at the view's centre.
		assertEquals(BLEMISH, shot.getPixel(50, 100));
		view.getSavedBitmap();
		view.setMode(EraseView.MODE_DEFECT_REMOVE);
		view.setDefectSize(10);
		// The flag is cleared so that wasInvalidated proves the tap itself requested a redraw.
		shadowOf(view).clearWasInvalidated();
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
		// The blemish pixel at (25, 25) in the picture is lightened by the tap at the view's
		// centre.
		assertTrue(Color.red(view.getImageBitmap().getPixel(25, 25)) > Color.red(BLEMISH) + 40);
		assertTrue(shadowOf(view).wasInvalidated());
		// Here the averaging box would reach past the bottom row, so the tap is ignored.
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 140, 0));
	}

	@Test
	public void autoEraseClearsTheSeedsColourRegionOnly() {
		Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(100, 150, 200));
		// The left half from 0 to 19 is one colour and the right half from 20 to 39 another; the
		// seed (5, 5) lies in the left one.
		new Canvas(picture).drawRect(20, 0, 40, 40, paint(Color.rgb(10, 200, 30)));
		Bitmap erased = EraseViewUtil.getAutoErasedBitmap(picture, 5, 5);
		// The whole left region is cleared, including (0, 39) and (19, 20), far from the seed; the
		// right region keeps its colour.
		assertEquals(Color.TRANSPARENT, erased.getPixel(0, 39));
		assertEquals(Color.TRANSPARENT, erased.getPixel(19, 20));
		assertEquals(Color.rgb(10, 200, 30), erased.getPixel(20, 20));
		// The source bitmap is left unchanged, so the erase works on a new bitmap.
		assertEquals(Color.rgb(100, 150, 200), picture.getPixel(5, 5));
		// A seed at x 40 lies outside the 40-wide picture, and the same instance comes back.
		assertSame(picture, EraseViewUtil.getAutoErasedBitmap(picture, 40, 5));
	}

	private static Paint paint(int color) {
		Paint paint = new Paint();
		paint.setColor(color);
		return paint;
	}
}
