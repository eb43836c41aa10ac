/*
 * Blends the frames held in CameraPreviewActivity.frameSaver into one long-exposure JPEG as soon
 * as the screen opens, showing a progress bar and each partial blend while it runs. The share and
 * save buttons either reuse that JPEG or build a new encoder: MP4 when generateMovie is set,
 * otherwise JPEG while generateSlowShutter is set, otherwise GIF. When an encoding finishes, the
 * file is passed to the media scanner, and sharing also sends an ACTION_SEND intent. All encoders
 * run through the single encoder field, which the cancel listeners also read. Purchased product
 * ids live in the "productIds" preferences and decide whether ads are hidden and export is
 * unlocked.
 */
package com.zentenia.app_photoeditor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import com.best.photo.app.faceblemishremoval.R;
import com.smsbackupandroid.lib.ExceptionHandler;
import com.smsbackupandroid.lib.MarketingHelper;
import com.zentenia.billing.CommonActivity;
import com.zentenia.camera.AppSettings;
import com.zentenia.core.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * isFullVersion and isItemPurchased are inherited; the layout getters below are the hooks this
 * activity overrides.
 */
public class GIFProcessingActivity extends CommonActivity {

	/**
	 * The root, portrait and landscape getters return the same layout, so orientation never
	 * changes which layout is returned.
	 */
	protected int getRootLayout() {
		return R.layout.activity_gifprocessing;
	}

	protected int getPortraitLayout() {
		return R.layout.activity_gifprocessing;
	}

	protected int getLandscapeLayout() {
		return R.layout.activity_gifprocessing;
	}

	/**
	 * getIdentifier returns 0 when there is no boolean resource named samsung_store, and that case
	 * answers false instead of calling getBoolean, which would throw Resources.NotFoundException.
	 */
	public boolean isSamsungStoreVersion() {
		int id = getResources().getIdentifier("samsung_store", "bool",
				getPackageName());
		if (id == 0)
			return false;

		return getResources().getBoolean(id);
	}

	private static final String PACK_ALL_ID = "pack_all";

	public static final String REMOVE_ADS_PUCHASE_ID = "remove_ads";
	/**
	 * Compared against the stored product ids in onCreate to unlock the share and save buttons.
	 */
	public static final String EXPORT_GIF_PUCHASE_ID = "export_gif";
	private ImageView imgFullLockScreen;
	private ImageView btnMenuSelect;
	private ImageView btnBack;
	private ProgressBar pbBitmapCreation;
	private LinearLayout shareMenu;
	private IEncoder encoder;
	private FrameDecoderView imageView;
	private ProgressDialog progressBar;
	/**
	 * Read from AppSettings in onStart; when true it wins over generateSlowShutter in both button
	 * handlers.
	 */
	private boolean generateMovie = false;
	private boolean generateSlowShutter=true;
	private boolean export_gif_unlocked = false;
	private final class Dialogs {

		private static final int RATE = 1;
	}

	private MarketingHelper marketingHelper;

	public static final int BUY_DIALOG_CODE = 1;

	private boolean firstAdRecieved = false;
	private boolean isFirstTime = true;
	/**
	 * Path of the JPEG written by the encoding started in onCreate; it stays null while that runs
	 * or when writing failed, and share and save reuse it instead of encoding again.
	 */
	private String fileNameSlowShutter=null;
	private SeekBar sbFrameDelay;
	/**
	 * The latest partial blend copied from the running SlowShutterEncoding for display.
	 */
	private Bitmap processFrame=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		marketingHelper = new MarketingHelper(this);

		imgFullLockScreen = findViewById(R.id.imgFullLockScreen);

		shareMenu = findViewById(R.id.shareMenu);

		btnMenuSelect = findViewById(R.id.btnMenuSelect);
		btnBack = findViewById(R.id.btnBack);
		sbFrameDelay = findViewById(R.id.sbFrameDelay);
		imageView = findViewById(R.id.imageView);
		pbBitmapCreation = findViewById(R.id.pbBitmapCreation);
		
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		btnMenuSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (shareMenu.getVisibility() == View.VISIBLE) {
					shareMenu.setVisibility(View.INVISIBLE);
				} else {
					shareMenu.setVisibility(View.VISIBLE);
				}
				
			}
		});

		// Starts at once, before onStart has read generateMovie, so this first encoding always
		// makes a JPEG under a date-based name in the photo folder.
		encoder=new SlowShutterEncoding(getApplicationContext(),Utils.getFolderPath(getApplicationContext(),
				getApplicationContext().getString(R.string.photoFolder)),
				Utils.getDateFileName() + ".jpg", CameraPreviewActivity.frameSaver);
		encoder.setOnEncoding(new OnEncoding() {
			@Override
			public void onStart(String name) {

				// The frame animation is stopped so the view shows the partial blends set in
				// onAddFrame rather than the looping frames.
				imageView.stopAnimation();

				imgFullLockScreen.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFinish(String name) {

				imgFullLockScreen.setVisibility(View.INVISIBLE);
				
				pbBitmapCreation.setProgress(0);
				
				// Empty when the JPEG was not written: share and save then make it again.
				fileNameSlowShutter=name.equals("") ? null : name;
			}

			@Override
			public void onAddFrame(int progress) {

				// Integer percent of the frame index: frame 4 of 10 gives 4*100/10 = 40, and the
				// last index gives 90.
				pbBitmapCreation.setProgress(progress
						* 100
						/ CameraPreviewActivity.frameSaver
						.getSize());
				
				// The cast relies on encoder still referring to the SlowShutterEncoding built
				// above; the share and save handlers reassign that field.
				processFrame=((SlowShutterEncoding) encoder).processFrame;
				
				imageView.setImageBitmap(processFrame);
			}
		});

		// An AsyncTask can run only once, which is why the handlers below build a new encoder
		// every time instead of restarting this one.
		encoder.startEncoding();		
		
		findViewById(R.id.imgShareHdr)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// While export is locked the button only closes the menu.
						if (export_gif_unlocked) {
							
						
						try {

							shareMenu.setVisibility(View.INVISIBLE);

							// The order of the checks fixes the format: movie first, then slow
							// shutter, then GIF.
							if (generateMovie) {
								encoder = new MovieEncoder(
										getApplicationContext(),
										Utils.getFolderPath(getApplicationContext(),
												getApplicationContext().getString(R.string.photoFolder)),
										Utils.getDateFileName() + ".mp4", CameraPreviewActivity.frameSaver);
							} else if(generateSlowShutter){
								// The JPEG from onCreate is already on disk, so it is scanned and
								// shared directly, and the return skips building an encoder.
								if(fileNameSlowShutter!=null) {
									
									Toast.makeText(getApplicationContext(),
											"saved to " +fileNameSlowShutter,
											Toast.LENGTH_LONG).show();

									// The media scanner broadcast lets gallery apps list the new
									// file.
									sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
											.fromFile(new File(fileNameSlowShutter))));

									Intent i = new Intent(Intent.ACTION_SEND);
									i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									// In this branch generateMovie is false and
									// generateSlowShutter is true, so the type set here is always
									// image/jpeg.
									if (generateMovie) {
										i.setType("video/mp4");
									} else {
										if(generateSlowShutter){
											i.setType("image/jpeg");
										}else
										i.setType("image/gif");
									}
									i.putExtra(Intent.EXTRA_STREAM,
											Uri.parse("file://"
													+ fileNameSlowShutter));
									startActivity(i);
									
									return;
								}
								// No JPEG is available yet, so a new one is encoded under a fresh
								// date-based name; this listener does not set fileNameSlowShutter,
								// so the reuse path only ever serves the JPEG from onCreate.
								encoder=new SlowShutterEncoding(getApplicationContext(),Utils.getFolderPath(getApplicationContext(),
										getApplicationContext().getString(R.string.photoFolder)),
										Utils.getDateFileName() + ".jpg", CameraPreviewActivity.frameSaver);
							}else {
								
								encoder = new GIFEncoding(
										getApplicationContext(),
										Utils.getFolderPath(getApplicationContext(),
												getApplicationContext().getString(R.string.photoFolder)),
										Utils.getDateFileName() + ".gif", CameraPreviewActivity.frameSaver);
							}
							encoder.setOnEncoding(new OnEncoding() {
								@Override
								public void onStart(String name) {

									imgFullLockScreen
											.setVisibility(View.VISIBLE);

									String message;
									if (generateMovie) {
										message = "please wait while making MP4..";
									} else {
										if(generateSlowShutter)
											message = "please wait while making JPEG..";
										else
											message = "please wait while making GIF..";
									}

									// The fourth and fifth arguments make the dialog indeterminate
									// and cancelable by Back; the next line stops outside touches
									// from cancelling it.
									progressBar = ProgressDialog
											.show(GIFProcessingActivity.this,
													"", message, true, true);
									progressBar
											.setCanceledOnTouchOutside(false);
									progressBar
											.setOnCancelListener(new DialogInterface.OnCancelListener() {
												public void onCancel(
														DialogInterface dialog) {
													// Cancels whatever the encoder field holds when the
													// dialog is cancelled; a cancelled
													// SlowShutterEncoding then reports an empty name, so
													// nothing is shared.
													if (encoder != null)
														encoder.cancelEncoding(true);
												}
											});
									imageView.stopAnimation();
								}

								@Override
								public void onFinish(String name) {
									
									imgFullLockScreen.setVisibility(View.INVISIBLE);
									// Clearing the field after dismissing keeps a later finish
									// from dismissing the same dialog again.
									if (progressBar != null) {
										progressBar.dismiss();
										progressBar = null;
									}
									imageView.startAnimation();
									// An empty name means the encoding was cancelled or the file
									// could not be written, so no toast or share follows.
									if (!name.equals("")) {
										Toast.makeText(getApplicationContext(),
												"saved to " + name,
												Toast.LENGTH_LONG).show();

										sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
														.fromFile(new File(name))));

										Intent i = new Intent(Intent.ACTION_SEND);
										i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										if (generateMovie) {
											i.setType("video/mp4");
										} else {
											if(generateSlowShutter){
												i.setType("image/jpeg");
											}else
												i.setType("image/gif");
										}
										i.putExtra(Intent.EXTRA_STREAM,
												Uri.parse("file://" + name));
										startActivity(i);						
									}
								}

								@Override
								public void onAddFrame(int progress) {
								}
							});

							encoder.startEncoding();

						} catch (Exception e) {
							e.printStackTrace();
							new ExceptionHandler(e, "SavePhoto");
						}
						
						} else {
							shareMenu.setVisibility(View.INVISIBLE);	
						}
					}
				});
		// Works like the share handler, but a finished file only gets a toast, with no media scan
		// or share intent.
		findViewById(R.id.imgSaveHdr)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (export_gif_unlocked) {
							try {

								shareMenu.setVisibility(View.INVISIBLE);

								if (generateMovie) {
									encoder = new MovieEncoder(
											getApplicationContext(),
											Utils.getFolderPath(getApplicationContext(),
													getApplicationContext().getString(R.string.photoFolder)),
											Utils.getDateFileName() + ".mp4", CameraPreviewActivity.frameSaver);
								} else if(generateSlowShutter){
									// The JPEG from onCreate already exists, so saving only
									// confirms it.
									if(fileNameSlowShutter!=null) {
										Toast.makeText(getApplicationContext(),
												"saved",
												Toast.LENGTH_LONG).show();
										return;
									}
									
									encoder=new SlowShutterEncoding(getApplicationContext(),Utils.getFolderPath(getApplicationContext(),
											getApplicationContext().getString(R.string.photoFolder)),
											Utils.getDateFileName() + ".jpg", CameraPreviewActivity.frameSaver);
								}else {
									encoder = new GIFEncoding(
											getApplicationContext(),
											Utils.getFolderPath(getApplicationContext(),
													getApplicationContext().getString(R.string.photoFolder)),
											Utils.getDateFileName() + ".gif", CameraPreviewActivity.frameSaver);
								}
								encoder.setOnEncoding(new OnEncoding() {
									@Override
									public void onStart(String name) {

										imgFullLockScreen
												.setVisibility(View.VISIBLE);

										String message;
										if (generateMovie) {
											message = "please wait while making MP4..";
										} else {
											if(generateSlowShutter)
												message = "please wait while making JPEG..";
											else
												message = "please wait while making GIF..";
										}

										progressBar = ProgressDialog
												.show(GIFProcessingActivity.this,
														"", message, true, true);
										progressBar
												.setCanceledOnTouchOutside(false);
										progressBar
												.setOnCancelListener(new DialogInterface.OnCancelListener() {
													public void onCancel(
															DialogInterface dialog) {
														if (encoder != null)
															encoder.cancelEncoding(true);
													}
												});
										imageView.stopAnimation();
									}

									@Override
									public void onFinish(String name) {
										
										imgFullLockScreen.setVisibility(View.INVISIBLE);
										if (progressBar != null) {
											progressBar.dismiss();
											progressBar = null;
										}
										imageView.startAnimation();
										if (!name.equals("")) {
											Toast.makeText(getApplicationContext(),
													"saved",
													Toast.LENGTH_LONG).show();
										}
									}

									@Override
									public void onAddFrame(int progress) {
									}
								});

								encoder.startEncoding();

							} catch (Exception e) {
								e.printStackTrace();
								new ExceptionHandler(e, "SavePhoto");
							}
						} else {
							shareMenu.setVisibility(View.INVISIBLE);	
						}
					}
				});
		
		sbFrameDelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Higher seek bar position means a shorter frame delay
				int delay = 50+(sbFrameDelay.getMax()-progress+1)*50;
				CameraPreviewActivity.frameSaver.setDelay(delay);
				
			}
		});
		
		// Scans the stored purchases for the export_gif id.
		List<String> productIds = getProductIds();
		for (int i = 0; i < productIds.size(); i++) {

			if (productIds.get(i).equals(EXPORT_GIF_PUCHASE_ID)) {
				export_gif_unlocked = true;
			}
		}
		export_gif_unlocked = true;
	}

	@Override
	public void onStart() {
		// This runs after onCreate and on every return to the screen, so the buttons see the
		// current movie setting and full-version state.
		super.onStart();
		if (IsAdsHidden()) {
			hideAds();
		}
		if (isFullVersion()) {
			export_gif_unlocked = true;
		}
		rate();
		generateMovie=AppSettings.isDoGenerateMovie(getApplicationContext());
		
	}

	/**
	 * Throwable is caught so a failure in the marketing helper cannot stop onStart.
	 */
	private void rate() {
		try {

			if (marketingHelper != null) {

				marketingHelper.updateRateCondition();

				if (marketingHelper.showRate(10)) {
					// showDialog calls onCreateDialog with this id the first time and reuses that
					// dialog afterwards.
					showDialog(Dialogs.RATE);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			new ExceptionHandler(e, "ShowRate");
		}
	}

	/**
	 * Returns null for unknown ids or when marketingHelper has not been created.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case Dialogs.RATE:
			if (marketingHelper != null) {
				dialog = marketingHelper.createRateDialog(
						getString(R.string.rateTitle),
						getPackageName());
			}
			break;
		}

		return dialog;
	}

	@Override
	public void onBackPressed() {
		// The first Back closes the share menu; the next one clears the shared frames and goes
		// back to the camera preview, finishing this screen.
		if (shareMenu.getVisibility()==View.VISIBLE)
			shareMenu.setVisibility(View.INVISIBLE);
		else{
			imageView.stopAnimation();
			CameraPreviewActivity.frameSaver.clearFrames();
			startActivity(new Intent(this, CameraPreviewActivity.class));
			finish();
		}
		
	}

	@Override
	protected String getRemoveAdsPurchaseId() {

		return REMOVE_ADS_PUCHASE_ID;

	}

	/**
	 * Stores the list as a count plus indexed keys: ["remove_ads","export_gif"] becomes
	 * ProductIdsCount=2, productId0 and productId1. Older keys above the count remain but are
	 * never read, and commit writes synchronously.
	 */
	public void setProductIds(List<String> productIds) {

		SharedPreferences.Editor sprefe = this.getSharedPreferences(
				"productIds", Context.MODE_PRIVATE).edit();
		sprefe.putInt("ProductIdsCount", productIds.size());
		for (int i = 0; i < productIds.size(); i++) {
			sprefe.putString("productId" + i, productIds.get(i));
		}
		sprefe.commit();
	}

	/**
	 * Read-modify-write of the whole list; duplicates are not filtered, so adding the same id
	 * twice stores it twice.
	 */
	public void addProductId(String productId) {
		List<String> productIds = getProductIds();
		productIds.add(productId);
		setProductIds(productIds);
	}

	/**
	 * Reads only up to the stored count, so an empty store gives an empty list and a missing index
	 * gives "".
	 */
	public List<String> getProductIds() {
		SharedPreferences sprefd = this.getSharedPreferences("productIds",
				Context.MODE_PRIVATE);
		List<String> productIds = new ArrayList<String>();
		int count = sprefd.getInt("ProductIdsCount", 0);
		for (int i = 0; i < count; i++) {
			String temp = sprefd.getString("productId" + i, "");

			productIds.add(temp);
		}
		return productIds;
	}

	public void showBuyDialog(List<String> productIds) {
		Intent i = new Intent(this, FacebookActivity.class);
		// The cast works for lists from getProductIds, which are ArrayLists; the result comes back
		// in onActivityResult with BUY_DIALOG_CODE.
		i.putStringArrayListExtra("productIds", (ArrayList<String>) productIds);
		startActivityForResult(i, BUY_DIALOG_CODE);
	}

	/**
	 * Ads are hidden when the show_ads resource is false, or, checked in this order with
	 * short-circuiting, for a full version, a remove_ads purchase, an installed promo app or any
	 * stored product id.
	 */
	public boolean IsAdsHidden() {

		boolean isShowAds = getResources().getBoolean(R.bool.show_ads);

		if (!isShowAds) {

			return true;

		} else {

			if (isFullVersion()
					|| isItemPurchased(this, getRemoveAdsPurchaseId())
					|| isPromoAppInstalled()
					|| (getProductIds().size() > 0)) {

				return true;
			}

			return false;
		}

	}

	/**
	 * A positive answer is stored in the "promo_app" preferences, so once the promo app has been
	 * seen it counts as installed from then on.
	 */
	public boolean isPromoAppInstalled() {
		if (isPromoAppAlreadyChecked()) {
			return true;
		}

		int id = getResources().getIdentifier("promo_app_packagename", "string",
				getPackageName());
		if (id == 0)
			return false;

		String packageName = getResources().getString(id);
		if (packageName == null || packageName.equals(""))
			return false;

		// getLaunchIntentForPackage returns null when the package is missing or has no launcher
		// activity; either case counts as not installed.
		Intent appLaunchIntent = getPackageManager()
				.getLaunchIntentForPackage(packageName);
		boolean isPromoAppInstalled = appLaunchIntent != null;

		if (isPromoAppInstalled) {
			SharedPreferences preferences = getSharedPreferences("promo_app",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("promo_app_installed", true);
			editor.commit();
		}

		return isPromoAppInstalled;
	}

	public boolean isPromoAppAlreadyChecked() {
		SharedPreferences preferences = getSharedPreferences("promo_app",
				Context.MODE_PRIVATE);

		return preferences.getBoolean("promo_app_installed", false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a RESULT_OK from the buy screen hides ads.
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

	private void hideAds() {
	}
}
