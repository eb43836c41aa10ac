/*
 * Wires three buttons: the system photo picker, whose result opens BackgroundManualEraserActivity
 * with the chosen Uri; the camera preview; and the consent withdrawal dialog. On the first resume
 * it shows the consent dialog, then asks for the camera and storage permissions from that dialog's
 * callback. A static flag records whether this screen is in front.
 */
package com.zentenia.app_photoeditor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.best.photo.app.faceblemishremoval.R;
import com.zentenia.util.Consent;
import com.zentenia.util.PermissionUtils;

/**
 * Home: pick a photo for the blemish eraser, open the camera, or withdraw the ad consent.
 */
public class HomeScreenActivity extends Activity {
	/**
	 * True between onResume and onPause. It is static, so it is shared by every instance and can
	 * be read without a reference to one.
	 */
	public static boolean isActivityActive = false;
	private static final int PICK_PHOTO_CODE = 2;
	/**
	 * Per instance: a recreated activity, e.g. after a rotation, shows the consent dialog again.
	 */
	private boolean consentAsked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_screen);

		findViewById(R.id.btnPickPhoto).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
						PICK_PHOTO_CODE);
			}
		});
		findViewById(R.id.btnCamera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HomeScreenActivity.this, CameraPreviewActivity.class));
			}
		});
		findViewById(R.id.btnWithdrawConsent).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Consent.showWithdrawConsentDialog(HomeScreenActivity.this);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActivityActive = true;
		// The dialog shows only while this screen is in front, so it is asked for here, once.
		if (!consentAsked) {
			consentAsked = true;
			// The permissions are requested only when the consent dialog runs this callback.
			Consent.showConsentDialog(this, new Runnable() {
				@Override
				public void run() {
					PermissionUtils.askPermission(HomeScreenActivity.this, new String[] {
							Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 10, null);
				}
			});
		}
	}

	@Override
	protected void onPause() {
		isActivityActive = false;
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both RESULT_OK and a Uri are required; a cancelled pick does nothing.
		if (requestCode == PICK_PHOTO_CODE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			// Passed as a one-element Uri array under the editor's own extra key.
			startActivity(new Intent(this, BackgroundManualEraserActivity.class).putExtra(
					BackgroundManualEraserActivity.INTENT_PARAM_URIS, new Uri[] { data.getData() }));
		}
	}
}
