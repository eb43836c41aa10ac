/*
 * Resolves the intent's image Uris to file paths, shows the first one, copies the bundled
 * backgrounds to external storage and builds the panels Main, Background and OK/Cancel that drive
 * a BackgroundService. The service and the panels call back into this activity through its public
 * members: processImage to render the queued services' presets, the face-in-hole view switches,
 * the grid, photo selection and the buy dialog. Only the first path is shown or processed, and
 * every processing run writes to the same temp file name. A finished photo pick goes to whichever
 * ImageLoadTask listener was set last.
 */
package com.zentenia.app_photoeditor;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.best.photo.app.faceblemishremoval.R;
import com.zentenia.billing.v3.BillingActivity;
import com.zentenia.core.ImageProcessing;
import com.zentenia.core.Preset;
import com.zentenia.core.Presets;
import com.zentenia.core.ProcessingCallback;
import com.zentenia.core.Utils;
import com.zentenia.gallery.ImageLoadTask;
import com.zentenia.panels.ButtonPanel;
import com.zentenia.panels.IPanel;
import com.zentenia.panels.LauncherItemView;
import com.zentenia.panels.PanelManager;
import com.zentenia.panels.fragment.grid.GridPagerPanel;
import com.zentenia.panels.okcancel.OKCancelBarsPanel;
import com.zentenia.service.BackgroundService;
import com.zentenia.service.ShapeService;
import com.zentenia.service.base.ServicesManager;
import com.zentenia.views.FaceInHoleView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The editor: shows the photo of "uris" and runs the services of its panels on it. "Background"
 * puts the photo into a background with a hole (BackgroundService).
 */
public class ChooseProcessingActivity extends BillingActivity {

	/**
	 * The extra must be present and hold at least one Uri: onCreate iterates it and then reads the
	 * first resolved path.
	 */
	public static final String INTENT_PARAM_URIS = "uris";
	public static final String REMOVE_ADS_PUCHASE_ID = "remove_ads";
	public static final int BUY_DIALOG_CODE = 1;
	private static final int SELECT_PHOTO_CODE = 3;

	public FaceInHoleView faceInHole;
	/**
	 * Set when a processing run succeeds; nothing in this class resets it.
	 */
	public boolean faceInHoleProcessedFileReady = false;
	/**
	 * One path per intent Uri, kept in the same order.
	 */
	public List<String> originalFileNames = new ArrayList<String>();

	private ImageView imageView;
	private PanelManager panelManager;
	private GridPagerPanel gridPanel;
	private ProcessingCallback processingCallback;
	private ImageLoadTask.OnCompleteListener onCompleteListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageView = findViewById(R.id.imageView);
		faceInHole = findViewById(R.id.faceInHole);
		gridPanel = new GridPagerPanel(findViewById(R.id.grid));

		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		for (Parcelable imageParcel : getIntent().getParcelableArrayExtra(INTENT_PARAM_URIS)) {
			Uri imageUri = (Uri) imageParcel;
			Cursor cursor = managedQuery(imageUri, filePathColumn, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				originalFileNames.add(cursor.getString(cursor.getColumnIndexOrThrow(filePathColumn[0])));
			} else {
				originalFileNames.add(imageUri.getPath());
			}
		}
		// decodeFile returns null for an unreadable path, which leaves the view empty.
		imageView.setImageBitmap(BitmapFactory.decodeFile(originalFileNames.get(0)));

		// The backgrounds must be on disk before createPanels builds items that point at the
		// copied files.
		copyBackgrounds();
		createPanels();
	}

	/** Copies the app's backgrounds (assets sd/) once to the files folder's assets/sd/. */
	private void copyBackgrounds() {
		File dir = new File(getExternalFilesDir(null), "assets/sd");
		dir.mkdirs();
		try {
			for (String name : getAssets().list("sd")) {
				File file = new File(dir, name);
				// Files that already exist are kept, so each name is copied only once, and a
				// changed asset under the same name is not copied again.
				if (!file.exists()) {
					Utils.copy(getAssets().open("sd/" + name), file);
				}
			}
		} catch (IOException e) {
			// A failure stops the loop; files copied before it stay in place.
			e.printStackTrace();
		}
	}

	private void createPanels() {
		ViewGroup container = findViewById(R.id.panelContainer);
		panelManager = new PanelManager();
		final ButtonPanel mainPanel = new ButtonPanel(container);
		ButtonPanel backgroundPanel = new ButtonPanel(container);
		OKCancelBarsPanel okCancelPanel = new OKCancelBarsPanel(container);
		panelManager.addPanel("Main", mainPanel);
		panelManager.addPanel("Background", backgroundPanel);
		panelManager.addPanel("OKCancelBackground", okCancelPanel);

		// The two arrays are read pairwise by index, so background_product_ids needs at least as
		// many entries as backgrounds. An empty entry gives an empty id list; otherwise "a,b"
		// gives [a, b].
		String[] backgrounds = getResources().getStringArray(R.array.backgrounds);
		String[] productIds = getResources().getStringArray(R.array.background_product_ids);
		File dir = new File(getExternalFilesDir(null), "assets/sd");
		for (int i = 0; i < backgrounds.length; i++) {
			List<String> ids = productIds[i].isEmpty() ? new ArrayList<String>()
					: Arrays.asList(productIds[i].split(","));
			// Items get no click listener; the panel's state listener, set below, is the only hook
			// attached here.
			backgroundPanel.addItem(new LauncherItemView(this, new File(dir, backgrounds[i]).getPath(),
					backgrounds[i], ids), null);
		}
		mainPanel.addItem(new LauncherItemView(this, "Background", getString(R.string.background),
				new ArrayList<String>()), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				panelManager.ShowPanel("Background", mainPanel);
			}
		});

		// The service's listeners exist only once its constructor has returned.
		BackgroundService backgroundService = new BackgroundService(this, panelManager, "Background", "Background");
		backgroundPanel.setOnStateListener(backgroundService.getOnStateListener());
		okCancelPanel.setOkCancelListener(backgroundService.getOkCancelListener());
		panelManager.ShowPanel("Main", null);
	}

	/**
	 * Runs the presets of the queued services on the photo into getTempProcessedFileName(), shows
	 * the result, then calls the callback that setOnProcessingCallback set.
	 */
	public void processImage() {
		// Presets are gathered from every queued service in queue order and serialised into one
		// JSON string, which ImageProcessing parses back into filters.
		List<Preset> presets = new ArrayList<Preset>();
		for (ShapeService service : ServicesManager.getServicesQueue()) {
			presets.addAll(service.getFilterPreset());
		}
		String jsonPresets = new Presets(null, presets.toArray(new Preset[0]), null).convertToJSON();
		String source = originalFileNames.get(0);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode reads the source's size without loading its pixels, so the output
		// keeps the original resolution and ImageProcessing does not rescale. For an unreadable
		// file the size is -1 by -1, and the run ends in onFail.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(source, options);

		new ImageProcessing(this, jsonPresets, options.outWidth, options.outHeight, new ProcessingCallback() {
			@Override
			public void onStart() {
				if (processingCallback != null)
					processingCallback.onStart();
			}

			@Override
			public void onSuccess(String fileName) {
				// The flag is set before the optional callback runs, so the callback already sees
				// it.
				faceInHoleProcessedFileReady = true;
				imageView.setImageBitmap(BitmapFactory.decodeFile(fileName));
				// Hides the face-in-hole editor, so the processed picture in imageView is the one
				// that shows.
				disableFaceInHole();
				if (processingCallback != null)
					processingCallback.onSuccess(fileName);
			}

			@Override
			public void onFail(Throwable th) {
				if (processingCallback != null)
					processingCallback.onFail(th);
			}

			@Override
			public void onBitmapCreated(Bitmap bitmap) {
			}

			@Override
			public void onBitmapCreatedOpenCV() {
			}

			@Override
			public void onCancelled() {
			}
		}).processPictureAsync(Collections.singletonList(source), getTempProcessedFileName());
	}

	/**
	 * The same hidden file name on every call, so every run targets one file.
	 */
	public String getTempProcessedFileName() {
		return Utils.getFolderPath(getApplicationContext(), getString(R.string.photoFolder)) + "/.processed.png";
	}

	public void setOnProcessingCallback(ProcessingCallback processingCallback) {
		this.processingCallback = processingCallback;
	}

	/**
	 * Only the last listener set here receives the next picked photo.
	 */
	public void setOnCompleteListener(ImageLoadTask.OnCompleteListener onCompleteListener) {
		this.onCompleteListener = onCompleteListener;
	}

	/**
	 * The two views are swapped so that exactly one of them is visible.
	 */
	public void enableFaceInHole() {
		faceInHole.setVisibility(View.VISIBLE);
		imageView.setVisibility(View.GONE);
	}

	public void disableFaceInHole() {
		faceInHole.setVisibility(View.GONE);
		imageView.setVisibility(View.VISIBLE);
	}

	public void showGrid(ButtonPanel panel, String actionGroup, List<LauncherItemView> items,
			GridPagerPanel.OnGridItemClickListener onGridItemClickListener) {
		// The action group's name becomes the screen title while the grid is shown.
		setTitle(actionGroup);
		gridPanel.show(items, onGridItemClickListener);
	}

	public void hideGrid() {
		gridPanel.hide();
	}

	public void selectPhoto() {
		// Any app that provides images may answer; its result returns through onActivityResult
		// under SELECT_PHOTO_CODE.
		startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), SELECT_PHOTO_CODE);
	}

	public void showBuyDialog(List<String> productIds) {
		Intent intent = new Intent(this, FacebookActivity.class);
		intent.putStringArrayListExtra("productIds", new ArrayList<String>(productIds));
		startActivityForResult(intent, BUY_DIALOG_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks, empty results and every other request code, BUY_DIALOG_CODE included,
		// are ignored here.
		if (requestCode == SELECT_PHOTO_CODE && resultCode == RESULT_OK && data != null) {
			new ImageLoadTask(this, data.getData(), onCompleteListener).execute();
		}
	}

	@Override
	public void onBackPressed() {
		// Back climbs one panel level while the current panel has a root panel; only at the top
		// level does it leave the activity.
		IPanel panel = panelManager.getCurrPanel();
		if (panel != null && panel.getRootPanel() != null) {
			panelManager.upLevel();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected int getRootLayout() {
		// One layout serves every orientation.
		return R.layout.activity_choose_processing;
	}

	@Override
	protected int getPortraitLayout() {
		return R.layout.activity_choose_processing;
	}

	@Override
	protected int getLandscapeLayout() {
		return R.layout.activity_choose_processing;
	}

	@Override
	protected String getRemoveAdsPurchaseId() {
		return REMOVE_ADS_PUCHASE_ID;
	}

	@Override
	protected void onItemPurchased(String item, boolean isPurchased) {
		// Only a successful remove-ads purchase hides the button; other items change nothing here.
		if (isPurchased && REMOVE_ADS_PUCHASE_ID.equals(item)) {
			hideRemoveAdsButton();
		}
	}

	@Override
	protected String getItemPurchasedNotification(String item, boolean isPurchased) {
		if (REMOVE_ADS_PUCHASE_ID.equals(item)) {
			return getString(isPurchased ? R.string.remove_ads_purchased_ok : R.string.remove_ads_purchased_error);
		}
		// The empty notice makes BillingActivity skip the toast.
		return "";
	}

	@Override
	protected View getRemoveAdsButton() {
		return findViewById(R.id.remove_ads);
	}

	@Override
	protected void onRestoreFinished() {
	}
}
