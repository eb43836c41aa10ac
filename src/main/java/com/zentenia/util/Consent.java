/*
 * Keeps a consent choice as an int in the private "consent" preferences and a boolean in a
 * separate "consent_eea" file, and builds the dialogs that set the int. showConsentDialog goes
 * straight to a permission request when the stored value is already 1 or 2. Otherwise either
 * dialog button stores a value, runs the caller's runnable and dismisses, while cancelling stores
 * 0 and finishes the activity. showWithdrawConsentDialog stores 0 and starts HomeScreenActivity
 * again, so the next showConsentDialog call shows the dialog again.
 */
package com.zentenia.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.best.photo.app.faceblemishremoval.R;
import com.zentenia.app_photoeditor.HomeScreenActivity;

public class Consent {
	public static final int CONSENT_TYPE_NOT_ACCEPTED = 0;
	public static final int CONSENT_TYPE_ACCEPTED = 1;
	public static final int CONSENT_TYPE_ACCEPTED_ONLY_NPA = 2;

	public static final int getConsentType(Context context) {
		SharedPreferences pref = context.getSharedPreferences("consent", Context.MODE_PRIVATE);
		// Returns 0 (not accepted) when nothing has been stored yet, which is what makes
		// showConsentDialog show the dialog on first run.
		return pref.getInt("consent_type", CONSENT_TYPE_NOT_ACCEPTED);
	}

	public static final void setConsentType(Context context, int consent_type) {
		SharedPreferences pref = context.getSharedPreferences("consent", Context.MODE_PRIVATE);

		SharedPreferences.Editor ed = pref.edit();
		ed.putInt("consent_type", consent_type);
		// commit writes synchronously, so the new value is stored before this method returns.
		ed.commit();
	}

	public static final boolean isConsentEEA(Context context) {
		SharedPreferences pref = context.getSharedPreferences("consent_eea", Context.MODE_PRIVATE);

		return pref.getBoolean("consent_eea", true); // default true
	}

	public static final void setConsentEEA(Context context, boolean consent_eea) {
		SharedPreferences pref = context.getSharedPreferences("consent_eea", Context.MODE_PRIVATE);

		SharedPreferences.Editor ed = pref.edit();
		ed.putBoolean("consent_eea", consent_eea);
		ed.commit();
	}

	public static void showConsentDialog(final Activity activity, final Runnable askPermissionRunnable) {
		int consentType = Consent.getConsentType(activity);
		// Either stored acceptance skips the dialog, and the request goes to PermissionUtils with
		// the camera and storage permissions and request code 10 instead of through
		// askPermissionRunnable.
		if (consentType == Consent.CONSENT_TYPE_ACCEPTED || consentType == Consent.CONSENT_TYPE_ACCEPTED_ONLY_NPA) {
			PermissionUtils.askPermission(activity,
					new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE },
					10, null);
			return;
		}

		final Dialog dialog = new Dialog(activity);

		Window window = dialog.getWindow();
		window.setBackgroundDrawableResource(R.drawable.consent_bg);
		// Android requires window features to be requested before content is set, so this has to
		// stay ahead of setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// With outside touches ignored, the back key is the only way to cancel, and that leads to
		// the cancel listener below.
		dialog.setCanceledOnTouchOutside(false);

		dialog.setContentView(R.layout.consent_dialog);

		TextView tvConsent = dialog.findViewById(R.id.tvConsent);
		tvConsent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.privacy_policy_url))));
			}
		});

		View btnConsentYes = dialog.findViewById(R.id.btnConsentYes);

		btnConsentYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Consent.setConsentType(activity, Consent.CONSENT_TYPE_ACCEPTED);
				askPermissionRunnable.run();
				// dismiss does not fire the cancel listener, so choosing a button keeps the
				// activity running.
				dialog.dismiss();
			}
		});

		View btnConsentNo = dialog.findViewById(R.id.tvConsentNo);
		btnConsentNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The negative answer still counts as a stored choice, value 2, so the dialog is
				// not shown again.
				Consent.setConsentType(activity, Consent.CONSENT_TYPE_ACCEPTED_ONLY_NPA);
				askPermissionRunnable.run();
				dialog.dismiss();

			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling stores 0 and closes the activity, so the dialog comes back on the
				// next start.
				Consent.setConsentType(activity, Consent.CONSENT_TYPE_NOT_ACCEPTED);
				activity.finish();
			}
		});

		// When HomeScreenActivity reports itself inactive, the dialog is built but never shown and
		// nothing is stored.
		if (HomeScreenActivity.isActivityActive) {
			dialog.show();
		}
	}

	public static void showWithdrawConsentDialog(final Activity activity) {
		final Dialog dialog = new Dialog(activity);

		Window window = dialog.getWindow();
		window.setBackgroundDrawableResource(R.drawable.consent_bg);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.consent_dialog2);

		dialog.findViewById(R.id.buttonYes).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resetting to 0 and then starting HomeScreenActivity makes the consent dialog
				// appear there again.
				Consent.setConsentType(activity, Consent.CONSENT_TYPE_NOT_ACCEPTED);

				activity.startActivity(new Intent(activity, HomeScreenActivity.class));
				dialog.dismiss();
				activity.finish();
			}
		});

		dialog.findViewById(R.id.buttonNo).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

}
