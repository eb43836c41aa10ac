/*
 * Drives the editor's Background panel under Robolectric. setUp writes an 80 x 60 solid red JPEG
 * into the app folder and opens ChooseProcessingActivity on it with the camera flag set. Each test
 * then picks a tile and checks three things: the FaceInHoleView preview, the file written when OK
 * is pressed, and the image shown afterwards. Tests share the activity, the photo path and the sd
 * asset folder created in setUp. The services queue and BillingStore are reset before and after
 * each test so that queued work or purchase state cannot reach the next one. Colours are compared
 * with a per-channel tolerance so that JPEG loss does not fail the checks.
 */
package com.zentenia.app_photoeditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.vending.billing.BillingStore;
import com.best.photo.app.faceblemishremoval.R;
import com.zentenia.billing.CommonActivity;
import com.zentenia.core.ImageProcessing;
import com.zentenia.core.Utils;
import com.zentenia.core.filters.StickerFilter;
import com.zentenia.service.base.ServicesManager;
import com.zentenia.views.FaceInHoleView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor's "Background", started as the eraser's OK starts it, and the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundEditorTest {
	/**
	 * The photo's single colour; the hole checks look for it in the preview and in the composed
	 * output.
	 */
	private static final int PHOTO = Color.rgb(200, 40, 40);
	private ChooseProcessingActivity activity;
	private String photo;
	private String sd;

	@Before
	public void setUp() throws Exception {
		ServicesManager.getServicesQueue().clear();
		BillingStore.reset();
		Context context = RuntimeEnvironment.getApplication();
		// The name erase_manual.jpg matches the file the eraser's OK hands over in
		// BlemishEraserTest, so this intent looks like the one the eraser sends.
		photo = Utils.getFolderPath(context, "FaceBlemishRemoval") + "/erase_manual.jpg";
		write(solid(80, 60, PHOTO), photo);
		Intent intent = new Intent(context, ChooseProcessingActivity.class);
		intent.putExtra(ChooseProcessingActivity.INTENT_PARAM_URIS, new Uri[] { Uri.parse(photo) });
		intent.putExtra("start_from_camera", true);
		// setup() runs create, start and resume, so views are laid out before the tests measure
		// and draw them.
		activity = Robolectric.buildActivity(ChooseProcessingActivity.class, intent).setup().get();
		// Folder of background assets; frame.jpg and frame.png are read from here as the picture
		// and mask behind the frame tile.
		sd = activity.getExternalFilesDir(null) + "/assets/sd/";
	}

	@After
	public void tearDown() {
		ServicesManager.getServicesQueue().clear();
		BillingStore.reset();
	}

	@Test
	public void frameTakesThePhotoInItsHoleAndOkComposesIt() throws Exception {
		// Original bytes are kept so the test can show that Cancel leaves the photo file exactly
		// as written.
		byte[] photoBytes = Files.readAllBytes(Paths.get(photo));
		pickTile("frame.jpg");

		Bitmap jpg = BitmapFactory.decodeFile(sd + "frame.jpg");
		Bitmap png = BitmapFactory.decodeFile(sd + "frame.png");
		assertEquals(jpg.getWidth(), png.getWidth());
		assertEquals(jpg.getHeight(), png.getHeight());
		// The mask's pixel at (100, 75) has alpha 0, the hole, and the same pixel is later
		// expected to show the photo in the composed output.
		assertEquals(0, Color.alpha(png.getPixel(100, 75)));
		assertColor(jpg.getPixel(5, 5), png.getPixel(5, 5));
		// The frame colour comes from the JPEG, since the border checks compare against the
		// picture and not the mask.
		int frameColor = jpg.getPixel(5, 5);

		FaceInHoleView view = activity.faceInHole;
		Bitmap preview = shot(view);
		// The hole centre is taken from the photo's centre in view coordinates, so the check holds
		// whatever scale the view fits the background to.
		int holeX = (int) view.getPhoto().getCenterX();
		int holeY = (int) view.getPhoto().getCenterY();
		assertColor(PHOTO, preview.getPixel(holeX, holeY));
		// The whole background is fitted into the view, its bottom edge too.
		assertColor(frameColor, preview.getPixel(holeX, (int) view.getFaceInHole().getMaxY() - 2));

		// Cancel is expected to hide the preview and bring back the untouched 80-wide original.
		activity.findViewById(R.id.btnPanelCancel).performClick();
		assertEquals(View.GONE, view.getVisibility());
		Bitmap shown = shownBitmap();
		assertEquals(80, shown.getWidth());
		assertColor(PHOTO, shown.getPixel(40, 30));
		assertArrayEquals(photoBytes, Files.readAllBytes(Paths.get(photo)));

		pickTile("frame.jpg");
		// The brightness bar is found by layout position, as the first child of the OK button's
		// grandparent, so reordering that panel breaks this line.
		SeekBar brightness = (SeekBar) ((ViewGroup) activity.findViewById(R.id.btnPanelOK).getParent().getParent()).getChildAt(0);
		brightness.setProgress(20);
		// The listener is invoked directly with fromUser true, as a user drag would report it.
		shadowOf(brightness).getOnSeekBarChangeListener().onProgressChanged(brightness, 20, true);
		// Progress 20 is expected to scale each channel by 0.6: 200 becomes 120 and 40 becomes 24.
		int darker = Color.rgb(120, 24, 24);
		assertColor(darker, shot(view).getPixel(holeX, holeY));

		activity.findViewById(R.id.btnPanelOK).performClick();
		// OK finishes asynchronously, so the test pumps the looper until the preview hides.
		waitFor(() -> view.getVisibility() == View.GONE);
		Bitmap out = BitmapFactory.decodeFile(activity.getTempProcessedFileName());
		// The output takes the background's 200 x 150 size, not the photo's 80 x 60. (62, 42) lies
		// near the hole's corner, and (100, 145) checks the bottom border.
		assertEquals(200, out.getWidth());
		assertEquals(150, out.getHeight());
		assertColor(darker, out.getPixel(100, 75));
		assertColor(darker, out.getPixel(62, 42));
		assertColor(frameColor, out.getPixel(5, 5));
		assertColor(frameColor, out.getPixel(100, 145));
		// The shown image is expected to be the composed 200-wide result.
		assertEquals(200, shownBitmap().getWidth());
	}

	@Test
	public void yourBackgroundTakesAPickedPngWithAHole() throws Exception {
		String picked = new File(activity.getCacheDir(), "picked.png").getPath();
		Bitmap background = solid(100, 80, Color.BLUE);
		// Cuts a transparent 40 x 40 hole from x 30 to 69 and y 20 to 59; write keeps the alpha
		// because the name ends in .png.
		clear(background, 30, 20, 70, 60);
		write(background, picked);
		pickTile("your_background.png");
		// This tile opens a GET_CONTENT picker; the result handed back below points at the PNG
		// just written.
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(picked))));
		waitFor(() -> activity.faceInHole.getVisibility() == View.VISIBLE);

		FaceInHoleView view = activity.faceInHole;
		assertColor(PHOTO, shot(view).getPixel((int) view.getPhoto().getCenterX(), (int) view.getPhoto().getCenterY()));
		activity.findViewById(R.id.btnPanelOK).performClick();
		waitFor(() -> view.getVisibility() == View.GONE);
		Bitmap out = BitmapFactory.decodeFile(activity.getTempProcessedFileName());
		// The picked background's size wins: (31, 21) is just inside the hole's corner and (75,
		// 40) is just right of it.
		assertEquals(100, out.getWidth());
		assertEquals(80, out.getHeight());
		assertColor(PHOTO, out.getPixel(50, 40));
		assertColor(PHOTO, out.getPixel(31, 21));
		assertColor(Color.BLUE, out.getPixel(5, 5));
		assertColor(Color.BLUE, out.getPixel(75, 40));
	}

	@Test
	public void soldBackgroundEndsInTheBuyDialogWithNothingApplied() throws Exception {
		// window.png is a sold tile; OK is expected to start the buy dialog for backgrounds_pack
		// instead of composing.
		pickTile("window.png");
		activity.findViewById(R.id.btnPanelOK).performClick();
		ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(FacebookActivity.class.getName(), buy.intent.getComponent().getClassName());
		assertEquals(Arrays.asList("backgrounds_pack"), buy.intent.getStringArrayListExtra("productIds"));

		// The store answers unpaid: the dialog's buy button leaves the item unbought.
		Activity dialog = Robolectric.buildActivity(FacebookActivity.class, buy.intent).setup().get();
		// The buy button is found by its label, the buy string followed by the product id.
		find(dialog.findViewById(android.R.id.content), dialog.getString(R.string.buy) + " backgrounds_pack").performClick();
		// With the store answering unpaid, the dialog stays open and the item stays unbought.
		assertFalse(dialog.isFinishing());
		assertFalse(CommonActivity.isItemPurchased(activity, "backgrounds_pack"));
		shadowOf(activity).receiveResult(buy.intent, Activity.RESULT_CANCELED, null);

		// The sleep gives any background work time to post before the looper is idled and the
		// queue is checked for emptiness.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ServicesManager.getServicesQueue().isEmpty());
		assertEquals(View.VISIBLE, activity.faceInHole.getVisibility());
		// A width of 80 shows the processed file is still the original photo.
		assertEquals(80, BitmapFactory.decodeFile(activity.getTempProcessedFileName()).getWidth());
	}

	@Test
	public void holeAndReverseBlendRules() throws Exception {
		String path = new File(activity.getCacheDir(), "hole.png").getPath();
		Bitmap background = solid(60, 40, Color.BLUE);
		write(background, path);
		// A fully opaque image yields its whole bounds as the hole, given as left, top, right and
		// bottom.
		assertArrayEquals(new double[] { 0, 0, 60, 40 }, ImageProcessing.defineHole(path), 0);
		clear(background, 20, 10, 40, 30);
		write(background, path);
		// Clearing x 20 to 39 and y 10 to 29 yields {20, 10, 40, 30}, so right and bottom are
		// exclusive, like clear's bounds.
		assertArrayEquals(new double[] { 20, 10, 40, 30 }, ImageProcessing.defineHole(path), 0);

		StickerFilter filter = new StickerFilter();
		filter.setPath(path);
		filter.setX(0.5);
		filter.setY(0.5);
		filter.setScaleW(24);
		filter.setScaleH(24);
		// With reverse blend the output takes the sticker's 60 x 40 size and the photo shows
		// through the hole. (21, 11) and (38, 28) are near opposite hole corners, and (45, 20) is
		// outside it.
		filter.setReverseBlend(true);
		Bitmap out = filter.apply(activity, solid(12, 8, PHOTO));
		assertEquals(60, out.getWidth());
		assertEquals(40, out.getHeight());
		assertColor(PHOTO, out.getPixel(30, 20));
		assertColor(PHOTO, out.getPixel(21, 11));
		assertColor(PHOTO, out.getPixel(38, 28));
		assertColor(Color.BLUE, out.getPixel(5, 5));
		assertColor(Color.BLUE, out.getPixel(45, 20));
	}

	/** "Background", then the grid's tile, then waits for the photo in the hole (or the picker). */
	private void pickTile(String name) throws Exception {
		// Later picks in one test may find the grid already open, so the Background item is
		// clicked only when the grid is hidden.
		if (activity.findViewById(R.id.grid).getVisibility() != View.VISIBLE) {
			View item = find(activity.findViewById(R.id.panelContainer), activity.getString(R.string.background));
			item.performClick();
		}
		View tile = find(activity.findViewById(R.id.grid), name);
		tile.performClick();
		// Waits for either the preview or an activity started for result, so tiles that open a
		// picker or the buy dialog also return.
		waitFor(() -> activity.faceInHole.getVisibility() == View.VISIBLE
				|| shadowOf(activity).peekNextStartedActivityForResult() != null);
	}

	/**
	 * Depth-first search returning the first shown view whose text (for TextView) or content
	 * description equals text; it returns null when nothing matches.
	 */
	private static View find(View view, String text) {
		CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
		if (view.isShown() && label != null && text.contentEquals(label)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Polls every 10 ms for up to 10 s. The looper is idled before each check and once more
		// after success, so callbacks posted with the final state also run.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	private Bitmap shownBitmap() {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap();
	}

	private static Bitmap shot(View view) {
		// The view must already have a size, since a bitmap cannot be created with zero width or
		// height.
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		return shot;
	}

	private static Bitmap solid(int w, int h, int color) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	private static void clear(Bitmap bitmap, int left, int top, int right, int bottom) {
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				bitmap.setPixel(x, y, Color.TRANSPARENT);
			}
		}
	}

	private static void write(Bitmap bitmap, String path) throws Exception {
		FileOutputStream out = new FileOutputStream(path);
		// PNG is used only for .png paths, which keeps transparent holes; everything else goes to
		// JPEG at quality 100, which drops alpha.
		bitmap.compress(path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
	}

	private static void assertColor(int expected, int actual) {
		// Takes the largest per-channel difference, alpha included. For example, expected (120,
		// 24, 24) against actual (126, 20, 24) gives 6, which passes the limit of 8.
		int diff = Math.max(Math.max(Math.abs(Color.red(expected) - Color.red(actual)), Math.abs(Color.green(expected) - Color.green(actual))),
				Math.max(Math.abs(Color.blue(expected) - Color.blue(actual)), Math.abs(Color.alpha(expected) - Color.alpha(actual))));
		assertTrue(String.format("expected %08x, got %08x", expected, actual), diff <= 8);
	}
}
