/*
 * Robolectric tests of the start path: the splash starts HomeScreenActivity and finishes, and
 * home's consent dialog must be answered before home requests camera and storage permissions.
 * Consent stored through Consent carries over to later activities in the same test, so
 * consentChoices depends on the order of its steps.
 */
package com.zentenia.app_photoeditor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.best.photo.app.faceblemishremoval.R;
import com.zentenia.util.Consent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartAndConsentTest {

	private static final String[] PERMISSIONS = { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/**
	 * Robolectric does not launch the started activity, so home is built by hand from the very
	 * intent the splash started, keeping any extras it carries.
	 */
	private Activity startHome() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(HomeScreenActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		return Robolectric.buildActivity(HomeScreenActivity.class, next).setup().get();
	}

	private static void assertPermissionsAsked(Activity home) {
		ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
		// Home must use request code 10 and ask for exactly these permissions in this order.
		assertEquals(10, request.requestCode);
		assertArrayEquals(PERMISSIONS, request.requestedPermissions);
	}

	@Test
	public void launcherReachesHomeWithConsentDialog() {
		Activity home = startHome();
		assertTrue(HomeScreenActivity.isActivityActive);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(dialog.findViewById(R.id.btnConsentYes).isShown());
		// No request yet, because home waits for a consent answer before asking.
		assertNull(shadowOf(home).getLastRequestedPermission());
	}

	@Test
	public void consentChoices() {
		Activity home = startHome();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnConsentYes).performClick();
		assertEquals(Consent.CONSENT_TYPE_ACCEPTED, Consent.getConsentType(home));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertPermissionsAsked(home);

		// A later start with consent stored asks for the permissions without a dialog.
		ShadowDialog.reset();
		// The reset above cleared the first home's dialog, so a null latest dialog proves this
		// home opened none.
		Activity later = startHome();
		assertNull(ShadowDialog.getLatestDialog());
		assertPermissionsAsked(later);

		// Withdrawing resets consent and opens home again, which shows the dialog.
		later.findViewById(R.id.btnWithdrawConsent).performClick();
		// buttonYes confirms the withdrawal in the dialog that the withdraw button opened.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
		assertEquals(Consent.CONSENT_TYPE_NOT_ACCEPTED, Consent.getConsentType(later));
		assertTrue(later.isFinishing());
		Intent reopened = shadowOf(later).getNextStartedActivity();
		assertEquals(HomeScreenActivity.class.getName(), reopened.getComponent().getClassName());
		ActivityController<HomeScreenActivity> again = Robolectric.buildActivity(HomeScreenActivity.class, reopened).setup();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		ShadowDialog.getLatestDialog().findViewById(R.id.tvConsentNo).performClick();
		// tvConsentNo stores CONSENT_TYPE_ACCEPTED_ONLY_NPA rather than a refusal, and the
		// permissions are still requested.
		assertEquals(Consent.CONSENT_TYPE_ACCEPTED_ONLY_NPA, Consent.getConsentType(again.get()));
		assertPermissionsAsked(again.get());
	}

	@Test
	public void backOnConsentDialogResetsConsentAndClosesHome() {
		Activity home = startHome();
		// Accepted is stored first, so the check below shows that cancelling resets a stored value
		// rather than leaving the default.
		Consent.setConsentType(home, Consent.CONSENT_TYPE_ACCEPTED);
		ShadowDialog.getLatestDialog().cancel();
		// Runs the queued main-looper work so the dialog's cancel handling is done before consent
		// and finishing are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Consent.CONSENT_TYPE_NOT_ACCEPTED, Consent.getConsentType(home));
		assertTrue(home.isFinishing());
	}
}
