/*
 * Lets the user erase parts of a photo by hand, over a background built from a brightened copy of
 * the same image. onCreate resolves the source path from intent extras or from a path saved in
 * preferences. It writes an upright PNG copy beside the source and loads a screen-sized preview of
 * that copy into the EraseView. It then runs ImageProcessing on the copy and sets the output as
 * the view's background, covering the screen until the run ends. The OK button saves the view's
 * result as a JPEG and forwards it to ChooseProcessingActivity. Ad, rating and purchase state are
 * kept in SharedPreferences and checked on every onStart.
 */
package com.zentenia.app_photoeditor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.best.photo.app.faceblemishremoval.R;
import com.smsbackupandroid.lib.ExceptionHandler;
import com.smsbackupandroid.lib.MarketingHelper;
import com.zentenia.billing.v3.BillingActivity;
import com.zentenia.core.AllocationMemory;
import com.zentenia.core.Filter;
import com.zentenia.core.ImageProcessing;
import com.zentenia.core.Preset;
import com.zentenia.core.Presets;
import com.zentenia.core.ProcessingCallback;
import com.zentenia.core.Utils;
import com.zentenia.core.filters.ContrastBrightnessFilter;
import com.zentenia.views.EraseView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * All three layout overrides return the same resource, so portrait and landscape show the same
 * screen.
 */
public class BackgroundManualEraserActivity extends BillingActivity {

	/**
	 * Parallel to originalFileTypes for Uri input. The entry is false when the path came from the
	 * MediaStore DATA column or from preferences, and true when the raw Uri path was used. The
	 * "files" extra adds a name without a type, so the two lists can differ in length.
	 */
	public List<String> originalFileNames;
	private List<Boolean> originalFileTypes;

	public Bitmap mBitmap;
	private View imgOKDefectRemove, btnBackDefectRemove;
	private View eraserTopBar;
	private SeekBar sbDefectRemoveSize;
	private ProgressDialog progressBar;
	private ImageView btnMenuSelect;

	// add for locking screen
	private View imgLockScreen, pbLockScreen;

	/**
	 * Holds the editable image, the background set by blurImage, and the saved result read by the
	 * OK button and applyResult.
	 */
	private EraseView imageView;

	/**
	 * Key of the Uri array extra. onCreate reads it, and it is written again when forwarding to
	 * ChooseProcessingActivity.
	 */
	public static final String INTENT_PARAM_URIS = "uris";
	public static final String EXPORT_GIF_PUCHASE_ID = "export_gif";
	public static final String REMOVE_ADS_PUCHASE_ID = "remove_ads";

	private LinearLayout shareMenu;

	public ImageView btnModeManual, btnModeAuto, btnModeCutPath;

	private MarketingHelper marketingHelper = null;
	public static final int BUY_DIALOG_CODE = 1;
	private static final String PACK_ALL_ID = "pack_all";
	private boolean firstAdRecieved = false;
	private boolean isFirstTime = true;
	/**
	 * Taken from the "start_from_camera" extra in onCreate; onBackPressed uses it to choose
	 * between the camera screen and the home screen.
	 */
	private boolean returnToCameraActivity = false;

	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog.
	 */
	private final class Dialogs {
		private static final int RATE = 1;
	}

	/**
	 * Of the mode constants, only MODE_BRUSH is handed to the view, in onCreate.
	 */
	private static final int MODE_BLUR = 0;
	private static final int MODE_UNDO = 1;
	private static final int MODE_BRUSH = 2;

	private int mode = MODE_BRUSH;

	private int blurSize = 25;
	private int brushSize = 40;

	/**
	 * After createCopy this is the ".copy.png" path in the source image's folder. Every preview
	 * load and applyResult use this path, not the source file.
	 */
	private String imageFileName;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		marketingHelper = new MarketingHelper(this);

		imgLockScreen = findViewById(R.id.imgLockScreen);
		pbLockScreen = findViewById(R.id.pbLockScreen);

		shareMenu = findViewById(R.id.shareMenu);
        btnMenuSelect = findViewById(R.id.btnMenuSelect);

		sbDefectRemoveSize = findViewById(R.id.sbDefectRemoveSize);
		imageView = findViewById(R.id.eraser_image);
		imageView.setMode(MODE_BRUSH);

		createAndConfigurePreview(imageFileName);

		imgOKDefectRemove = findViewById(R.id.imgOKDefectRemove);
		btnBackDefectRemove = findViewById(R.id.btnBackDefectRemove);

		btnBackDefectRemove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelResult();
			}
		});
		// Centres ivCircle on the touch point by using margins of x - size/2 and y - size/2. For
		// example, x=300, y=200 and size=80 give margins of 260 and 160. The circle scales from
		// 10% to full size around its centre for 500 ms, then fades to 0.1 alpha over 300 ms.
		// Because fillAfter is false for both animations, the view returns to its normal state
		// afterwards.
		imageView.setOnAnim(new EraseView.OnAnim() {

			@Override
			public void onAnim(int x, int y, int size) {
				final View ivCircle = findViewById(R.id.ivCircle);
				// Clearing the running animation makes a new touch restart the effect instead of
				// overlapping the previous one.
				ivCircle.clearAnimation();

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						size, size);
				params.setMargins(x - size / 2, y - size / 2, 0, 0);
				ivCircle.setLayoutParams(params);
				Animation animation1 = new ScaleAnimation(0.1f, 1.0f, 0.1f,
						1.0f, size / 2, size / 2);
				animation1.setDuration(500);
				animation1.setFillAfter(false);
				animation1.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						Animation animation1 = new AlphaAnimation(1f, 0.1f);
						animation1.setDuration(300);
						animation1.setFillAfter(false);
						ivCircle.startAnimation(animation1);
					}
				});
				ivCircle.startAnimation(animation1);
			}
		});

		sbDefectRemoveSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// The offset keeps the size at least 10: progress 0 gives 10 and progress 50 gives
				// 60.
				imageView.setDefectSize(progress + 10);
			}
		});

		imgOKDefectRemove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The name is fixed, so each save overwrites the previous erase_manual.jpg in the
				// photo folder.
				String fileName = getProcessedFileName();
				OutputStream fOut = null;
				try {
					fOut = new FileOutputStream(fileName);
					Bitmap result = imageView.getSavedBitmap();

					// Quality is 100, but JPEG stores no alpha, so any transparency in the result
					// is lost in this file.
					result.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
					fOut.flush();
					fOut.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// When the file cannot be opened or written, the screen stays open and nothing
					// is forwarded.
					return;
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}

				Log
						.d("steps",
								"BackgroundEraserActivity step: " + fileName);

				Intent chooseProcess = new Intent(
						BackgroundManualEraserActivity.this,
						ChooseProcessingActivity.class);
				List<Uri> fileUris = new ArrayList<Uri>();
				// Uri.parse on a plain file path gives a Uri without a scheme. It is sent as a
				// one-element array under INTENT_PARAM_URIS.
				fileUris.add(Uri.parse(fileName));
				chooseProcess.putExtra(INTENT_PARAM_URIS, fileUris
						.toArray(new Uri[1]));
				// This is set to true whatever way this screen was opened.
				chooseProcess.putExtra("start_from_camera", true);
				startActivity(chooseProcess);
				finish();
			}
		});

		Intent intent = getIntent();

		Parcelable[] fileUris = intent.getParcelableArrayExtra(INTENT_PARAM_URIS);
		// A "files" string takes priority over the Uri array. The Uri array in turn takes priority
		// over the saved preference path.
		String originalFileName = intent.getStringExtra("files");

		returnToCameraActivity = intent.getBooleanExtra("start_from_camera", false);
		
		originalFileNames = new ArrayList<String>();
		originalFileTypes = new ArrayList<Boolean>();

		if (originalFileName != null) {
			originalFileNames.add(originalFileName);
		} else {
			if (fileUris != null) {
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				for (Parcelable imageParcel : fileUris) {
					Uri imageUri = (Uri) imageParcel;
					// managedQuery ties the cursor to the activity's lifecycle. Only the first row
					// is read.
					Cursor cursor = managedQuery(imageUri, filePathColumn, null,
							null, null);

					if (cursor != null) {
						int columnIndex = cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						originalFileNames.add(cursor.getString(columnIndex));
						originalFileTypes.add(false);
					} else {
						originalFileNames.add(imageUri.getPath());
						originalFileTypes.add(true);
					}
				}
			} else {
				// With no extras at all, the path saved by saveOriginalFilePath on an earlier
				// launch is reopened.
				String imagePath = getOriginalFilePath();
				if (imagePath != null) {
					originalFileNames.add(imagePath);
					originalFileTypes.add(false);
				}
			}
		}

		// At least one path must be resolved by this point, because get(0) here and in createCopy
		// needs a non-empty list.
		Log.d("steps",
				"BackgroundManualEraserActivity show: "
						+ originalFileNames.get(0));

		// createCopy must run first because it sets imageFileName, which the preview then loads.
		// The source path is stored so a later launch without extras can reopen it.
		createCopy();
		saveOriginalFilePath(originalFileNames.get(0));

		createAndConfigurePreview(imageFileName);
		Toast.makeText(this, "tap on the blemish", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sets imageFileName to ".copy.png" in the first source's folder. A .jpg or .jpeg source is
	 * decoded, rotated by its EXIF orientation and re-encoded as PNG, so the copy is upright
	 * without EXIF. Any other source is passed to Utils.copy with the folder and the ".copy.png"
	 * name. IOExceptions are only printed.
	 */
	private void createCopy() {
		imageFileName = originalFileNames.get(0);

		try {
			imageFileName = new File(imageFileName).getParentFile()
					.getAbsolutePath() + "/.copy.png";

			// endsWith is case-sensitive, so a name ending in ".JPG" takes the Utils.copy branch.
			if ((originalFileNames.get(0).endsWith(".jpg") || originalFileNames
					.get(0).endsWith(".jpeg"))) {

				Bitmap bt;
				// rotateAngle stays 0 when the EXIF data cannot be read, so the image is saved
				// unrotated.
				int rotateAngle = 0;
				try {
					ExifInterface exif = new ExifInterface(originalFileNames
							.get(0));
					rotateAngle = Utils.exifToDegrees(exif.getAttributeInt(
							ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_NORMAL));
				} catch (IOException e) {
					e.printStackTrace();
				}
				bt = BitmapFactory.decodeFile(originalFileNames.get(0));

				bt = Utils.rotateBitmap(bt, rotateAngle);

				OutputStream fOut = null;
				try {
					fOut = new FileOutputStream(imageFileName);
					bt.compress(Bitmap.CompressFormat.PNG, 100, fOut);
					fOut.flush();
					fOut.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				String newFileName = new File(imageFileName).getParentFile()
						.getAbsolutePath();
				Utils.copy(originalFileNames.get(0), newFileName,
						".copy.png");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recycles the previous preview bitmap, then decodes a thumbnail sized to the view. When the
	 * view is not laid out yet and reports 0, the display size is used instead. For an EXIF angle
	 * of 90 or 270 the requested size is swapped before rotation. For example, on a 1080x1920
	 * display the request is 1920x1080, and after rotation the image fits portrait. Each call also
	 * starts a new background processing run into ".temp.jpg". Any exception is reported through
	 * ExceptionHandler.
	 */
	private void createAndConfigurePreview(String fileName) {
		try {
			if (mBitmap != null && !mBitmap.isRecycled()) {
				mBitmap.recycle();
			}
			int width = imageView.getWidth();
			int height = imageView.getHeight();
			if (width <= 0)
				width = getProcImageViewWidth();
			if (height <= 0)
				height = getProcImageViewHeight();

			int rotateAngle = 0;
			try {
				ExifInterface exif = new ExifInterface(fileName);
				rotateAngle = Utils.exifToDegrees(exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL));
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (rotateAngle == 90 || rotateAngle == 270) {
				mBitmap = Utils.getThumbnailFromPath(fileName, height, width);
			} else {
				mBitmap = Utils.getThumbnailFromPath(fileName, width, height);
			}

			mBitmap = Utils.rotateBitmap(mBitmap, rotateAngle);

			// The view keeps its current image when decoding produced no bitmap.
			if (mBitmap != null) {
				imageView.setImageBitmap(mBitmap);
				imageView.invalidate();
			}

			String newFileName = Utils.getFolderPath(getApplicationContext(),
					getApplicationContext().getString(R.string.photoFolder))
					+ "/.temp.jpg";

			blurImage(this, imageView, fileName, newFileName);

		} catch (Exception e) {
			e.printStackTrace();
			new ExceptionHandler(e, "CreateAndConfigurePreviewError");

		}
	}

	/**
	 * Fallback height, used while the EraseView still reports 0.
	 */
	public int getProcImageViewHeight() {
		return getWindowManager().getDefaultDisplay().getHeight();
	}

	public int getProcImageViewWidth() {
		return getWindowManager().getDefaultDisplay().getWidth();
	}

	/**
	 * Runs on every start. It updates the remove-ads state, then the rating check, then the promo
	 * counter.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (IsAdsHidden()) {
			hideAds();
		} else if (firstAdRecieved) {
			showRemoveAdsButton();
		}
		rate();
		showPromo();

	}

	/**
	 * Updates the helper's rate condition and shows the RATE dialog when showRate(10) allows it.
	 * Throwable is caught so a failure here cannot stop onStart.
	 */
	private void rate() {
		try {
			if (marketingHelper != null) {
				marketingHelper.updateRateCondition();

				if (marketingHelper.showRate(10)) {
					showDialog(Dialogs.RATE);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			new ExceptionHandler(e, "ShowRate");
		}
	}

	/**
	 * Reads the stored promo display count. Only the first onStart of this instance, with a count
	 * of exactly 2, lowers the stored count to 1. isFirstTime is cleared at the end of every call.
	 */
	private void showPromo() {
		int displaysNumber = MarketingHelper.getPromoDisplaysNumber(this,
				isFirstTime);
		if (isFirstTime && displaysNumber == 2) {

			Log.d("test", "show promo");
			displaysNumber--;
			MarketingHelper.setPromoDisplaysNumber(
					getApplicationContext(), displaysNumber);
			if (isFirstTime)
				if (getResources().getBoolean(R.bool.use_admob_banner)) {

				} else {

				}
		} else if (isFirstTime) {
			if (getResources().getBoolean(R.bool.use_admob_banner)) {
			} else {
			}
		}
		isFirstTime = false;
	}

	/**
	 * Builds the rating dialog for RATE. Any other id, or a null helper, falls through to return
	 * null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case Dialogs.RATE:
			if (marketingHelper != null) {
				return marketingHelper.createRateDialog(
						getString(R.string.rateTitle), getPackageName());
			}
		}
		return null;
	}

	/**
	 * Reloads the preview from imageFileName, which only applyResult rewrites, so on-screen
	 * changes not yet applied are replaced. The background processing also runs again.
	 */
	private void cancelResult() {
		createAndConfigurePreview(imageFileName);
	}

	/**
	 * Writes the view's result as a PNG over the working copy, then reloads the preview and
	 * background from that copy. A write failure is only printed, and the reload still happens.
	 */
	private void applyResult() {
		String fileName = imageFileName;

		OutputStream fOut = null;
		try {
			fOut = new FileOutputStream(fileName);
			Bitmap result = imageView.getSavedBitmap();

			result.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
			fOut.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		createAndConfigurePreview(imageFileName);
	}

	/**
	 * Goes back to the camera screen when this screen was opened with start_from_camera; otherwise
	 * it goes to the home screen class from SplashActivity.
	 */
	@Override
	public void onBackPressed() {
		if(returnToCameraActivity){
			startActivity(new Intent(BackgroundManualEraserActivity.this, CameraPreviewActivity.class));
			finish();
		} else {
		startActivity(new Intent(BackgroundManualEraserActivity.this, SplashActivity.getHomeScreenClass(getApplicationContext())));
		BackgroundManualEraserActivity.this.finish();
		}
	}

	@Override
	protected int getRootLayout() {
		return R.layout.activity_background_manual_eraser;
	}

	@Override
	protected int getPortraitLayout() {
		return R.layout.activity_background_manual_eraser;
	}

	@Override
	protected int getLandscapeLayout() {
		return R.layout.activity_background_manual_eraser;
	}

	/**
	 * Storing the id makes getProductIds non-empty, so IsAdsHidden returns true on later starts.
	 */
	@Override
	protected void onItemPurchased(String item, boolean isPurchased) {

		if (isPurchased) {
			addProductId(item);
			hideAds();
		}
	}

	private void hideAds() {
		hideRemoveAdsButton();
	}

	/**
	 * Gives notification text only for the remove-ads id; other ids get an empty string.
	 */
	@Override
	protected String getItemPurchasedNotification(String item,
			boolean isPurchased) {
		if (REMOVE_ADS_PUCHASE_ID.equals(item)) {
			if (isPurchased) {
				return getString(R.string.remove_ads_purchased_ok);
			} else {
				return getString(R.string.remove_ads_purchased_error);
			}
		}
		return "";
	}

	/**
	 * Returns null when the store flag resource is true, so no remove-ads button is offered.
	 */
	@Override
	protected View getRemoveAdsButton() {
		if (isSamsungStoreVersion()) {
			return null;
		}
		return findViewById(R.id.remove_ads);
	}
	
	/**
	 * getIdentifier returns 0 when the bool resource does not exist, and that case counts as
	 * false.
	 */
	public boolean isSamsungStoreVersion() {
		int id = getResources().getIdentifier("samsung_store", "bool", getPackageName());
		if (id == 0) {
			return false;
		}
		return getResources().getBoolean(id);
	} 

	@Override
	protected String getRemoveAdsPurchaseId() {
		return REMOVE_ADS_PUCHASE_ID;
	}

	/**
	 * A single key in its own preferences file. commit writes synchronously before returning.
	 */
	public void saveOriginalFilePath(String path) {
		SharedPreferences preferences = getSharedPreferences(
				"originalfilepath", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("originalfilepath", path);
		editor.commit();
	}

	public String getOriginalFilePath() {
		SharedPreferences preferences = getSharedPreferences(
				"originalfilepath", MODE_PRIVATE);
		return preferences.getString("originalfilepath", null);
	}

	/**
	 * Stores a count plus indexed keys. For example, ["a","b"] gives ProductIdsCount=2,
	 * productId0=a and productId1=b. Keys past a smaller new count stay in the file but are not
	 * read.
	 */
	public void setProductIds(List<String> ids) {
		SharedPreferences prefs = getSharedPreferences("productIds",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("ProductIdsCount", ids.size());

		for (int index = 0; index < ids.size(); index++) {
			editor.putString("productId" + index, ids.get(index));
		}
		editor.commit();
	}

	/**
	 * Duplicates are not checked, so the same id can be stored more than once.
	 */
	public void addProductId(String id) {
		List<String> ids = getProductIds();
		ids.add(id);
		setProductIds(ids);
	}

	/**
	 * Reads entries 0 to count-1; a missing entry is returned as an empty string.
	 */
	public List<String> getProductIds() {
		SharedPreferences prefs = getSharedPreferences("productIds",
				Context.MODE_PRIVATE);
		List<String> ids = new ArrayList<String>();
		int count = prefs.getInt("ProductIdsCount", 0);
		for (int index = 0; index < count; index++) {
			ids.add(prefs.getString("productId" + index, ""));
		}
		return ids;
	}

	/**
	 * The cast needs an ArrayList; any other List type throws ClassCastException. The result
	 * returns to onActivityResult under BUY_DIALOG_CODE.
	 */
	public void showBuyDialog(List<String> productIds) {
		Intent intent = new Intent(this, FacebookActivity.class);
		intent.putStringArrayListExtra("productIds", (ArrayList<String>) productIds);
		startActivityForResult(intent, BUY_DIALOG_CODE);
	}

	/**
	 * When the build's show_ads flag is false, ads are always hidden. Otherwise they are hidden
	 * when any one of these holds: full version, the remove-ads purchase, the promo app, or any
	 * stored product id.
	 */
	public boolean IsAdsHidden() {
		boolean adsOn = getResources().getBoolean(R.bool.show_ads);
		if (!adsOn) { // if we disabled ads in the build, leave them hidden
			return true;
		}

		return (isFullVersion() || isItemPurchased(this, getRemoveAdsPurchaseId())
				|| isPromoAppInstalled() || getProductIds().size() > 0);
	}

	/**
	 * The result sticks once found: after a true result is stored, later calls return true without
	 * checking the package. A missing or empty promo_app_packagename string gives false. The app
	 * counts as installed when the package manager returns a launch intent for it.
	 */
	public boolean isPromoAppInstalled() {
		final String KEY_PROMO_APP = "promo_app_packagename";
		if (isPromoAppAlreadyChecked()) {
			return true;
		}
		int resId = getResources().getIdentifier(KEY_PROMO_APP, "string",
				getPackageName());
		if (resId == 0) {
			return false;
		} else {
			String promoAppPackageName = getResources().getString(resId);

			if (promoAppPackageName == null
					|| promoAppPackageName.equals("")) {
				return false;
			}

			boolean didItram = false;

			PackageManager pm = getPackageManager();
			Intent intent = pm.getLaunchIntentForPackage(promoAppPackageName);
			if (intent == null) {
				didItram = false;
			} else {
				didItram = true;
			}

			if (didItram) {
				SharedPreferences preferences = getSharedPreferences(
						"promo_app", MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("promo_app_installed", true);
				editor.commit();
			}

			return didItram;
		}
	}

	public boolean isPromoAppAlreadyChecked() {
		SharedPreferences preferences = getSharedPreferences("promo_app",
				MODE_PRIVATE);
		return preferences.getBoolean("promo_app_installed", false);
	}

	/**
	 * Shows the overlay and progress indicator. blurImage's onStart callback calls it.
	 */
	public void lockScreen() {
		imgLockScreen.setVisibility(View.VISIBLE);
		pbLockScreen.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides them again after processing succeeds, fails or is cancelled.
	 */
	public void unlockScreen() {

		imgLockScreen.setVisibility(View.INVISIBLE);
		pbLockScreen.setVisibility(View.INVISIBLE);
	}

	/**
	 * Only a RESULT_OK from the buy screen hides ads. No product id is stored here, so the state
	 * is not kept across starts.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == BUY_DIALOG_CODE) {
			if (resultCode == RESULT_OK) {
				try {
					Log.d("ads", "hideAds on ActivityResult");
					hideAds();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Always the same path: photo folder + "/erase_manual.jpg".
	 */
	public String getProcessedFileName() {
		String path = Utils.getFolderPath(getApplicationContext(),
				getApplicationContext().getString(R.string.photoFolder))
				+ "/";

		String name = path + "erase_manual";
		return name + ".jpg";
	}

	/**
	 * Compresses the view's current image as JPEG to newPath. When oldPath is given, it then calls
	 * AllocationMemory.restoreColor on the two paths. It forwards newPath to
	 * ChooseProcessingActivity the same way the OK button does.
	 */
	public class RestoreColorTask extends AsyncTask<Void, Integer, Void> {

		private String oldPath;
		private String newPath;

		private boolean finished = false;

		public RestoreColorTask(String oldPath, String newPath) {
			this.oldPath = oldPath;
			this.newPath = newPath;
		}

		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
			// it.
			progressBar = ProgressDialog.show(
					BackgroundManualEraserActivity.this, "",
					"please wait...", true, false);
		}

		@Override
		protected Void doInBackground(Void... params) {

			OutputStream fOut = null;
			try {
				fOut = new FileOutputStream(newPath);
				Bitmap result = imageView.getImageBitmap();

				result.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

				// restore color
				if (oldPath != null) {
					AllocationMemory.restoreColor(oldPath, newPath);
				}

				fOut.flush();
				fOut.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void p1) {
			// isFinished reads this flag.
			finished = true;

			progressBar.dismiss();

			Log
					.d("steps",
							"BackgroundManualEraserActivity step: " + newPath);

			Intent chooseProcess = new Intent(
					BackgroundManualEraserActivity.this,
					ChooseProcessingActivity.class);
			List<Uri> fileUris = new ArrayList<Uri>();
			fileUris.add(Uri.parse(newPath));
			chooseProcess.putExtra(INTENT_PARAM_URIS, fileUris
					.toArray(new Uri[1]));
			chooseProcess.putExtra("start_from_camera", true);
			startActivity(chooseProcess);
			finish();

		}

		public boolean isFinished() {
			return finished;
		}

	}

	/**
	 * Builds one preset with a single ContrastBrightnessFilter at brightness 20. It wraps the
	 * preset in Presets with null in the other two slots and returns the JSON that ImageProcessing
	 * takes.
	 */
	private String createBlurJSONPreset() {
		List<Preset> presets = new ArrayList<Preset>();

		List<Filter> tempFiltersList = new ArrayList<Filter>();

		ContrastBrightnessFilter tempFilter = new ContrastBrightnessFilter();
		tempFilter.setBrightness(20);

		tempFiltersList.add(tempFilter);

		Filter[] tempFilters = new Filter[tempFiltersList.size()];
		tempFiltersList.toArray(tempFilters);

		Preset tempPreset = new Preset();
		tempPreset.setFilters(tempFilters);

		presets.add(tempPreset);

		Preset[] forJSONprocess = new Preset[presets.size()];
		presets.toArray(forJSONprocess);

		Presets sources = new Presets(null, forJSONprocess, null);

		String jsonString = sources.convertToJSON();

		Log.d("processing", jsonString);

		return jsonString;
	}

	/**
	 * Runs the brightness preset on one file and writes the output to destination. onStart locks
	 * the screen. onSuccess decodes the output file, sets it as the EraseView background and
	 * unlocks. onFail and onCancelled only unlock.
	 */
	private void blurImage(final Context context, final EraseView eraseView,
			final String originalFileName, final String destination) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes bounds only, which gives the source dimensions without allocating pixels. When
		// the file cannot be decoded, BitmapFactory reports -1 for both sizes.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(originalFileName, options);

		int imageWidth = options.outWidth;

		int imageHeight = options.outHeight;

		ImageProcessing processing = new ImageProcessing(context,
				createBlurJSONPreset(), imageWidth, imageHeight,
				new ProcessingCallback() {

					@Override
					public void onSuccess(String fileName) {
						eraseView.setBGImage(BitmapFactory
								.decodeFile(fileName));
						unlockScreen();
					}

					@Override
					public void onFail(Throwable th) {
						unlockScreen();
					}

					@Override
					public void onBitmapCreated(Bitmap bitmap) {

					}

					@Override
					public void onBitmapCreatedOpenCV() {

					}

					@Override
					public void onStart() {
						lockScreen();
					}

					@Override
					public void onCancelled() {
						unlockScreen();
					}

				}) {

		};
		List<String> files = new ArrayList<String>();
		files.add(originalFileName);
		processing.processPictureAsync(files, destination);
	}

	/**
	 * Left empty, so nothing happens on this callback here.
	 */
	@Override
	protected void onRestoreFinished() {
	}

}
