package amanda.fakecall.vladimirputtin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import promo.PromoServer;

/** The first launch's promo download, against the promo server stand-in, and the dialogs it opens. */
@RunWith(RobolectricTestRunner.class)
public class PromoTest {

	/**
	 * A new empty folder per test, for serving a reply made in the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Idles after the click so work the button posts has run before the asserts.
	 */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void promoReplyOpensPromoDialogWhoseAcceptOpensThePackagesStorePage() throws Exception {
		PromoServer.start(new File("stubs/promo"));
		Activity menu = App.launch();
		AlertDialog promo = ShadowAlertDialog.getLatestAlertDialog();
		Bitmap image = ((BitmapDrawable) ((ImageView) shadowOf(promo).getView()).getDrawable()).getBitmap();
		// The dialog's view must hold the 240 by 120 image served from stubs/promo.
		assertEquals(240, image.getWidth());
		assertEquals(120, image.getHeight());
		click(promo, AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.example.promo", shadowOf(menu).getNextStartedActivity().getDataString());
		assertEquals(0, App.ads());
	}

	@Test
	public void emptyReplyShowsNothing() throws Exception {
		PromoServer.start(folder.getRoot());
		// A zero-length reply file is served as a 200 with no body, and must lead to neither a
		// dialog nor an ad.
		new File(folder.getRoot(), "makefunads.html").createNewFile();
		App.launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, App.ads());
	}

	@Test
	public void replyNamingAnInstalledPackageAsksForAnAd() throws Exception {
		PromoServer.start(new File("stubs/promo"));
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.promo";
		// The package named in the stubs/promo reply is installed, so instead of the promo dialog
		// one ad is asked for.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
		App.launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, App.ads());
	}

	@Test
	public void failedDownloadOpensRatingPromptWhoseLaterKeepsIt() throws Exception {
		Activity menu = App.launchWithNothingListening();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(menu).getNextStartedActivity());
		// Reading with default true passes when the flag is unset or true, so Later must not have
		// set it false.
		assertTrue(prefs(menu).getBoolean("rating", true));
	}

	@Test
	public void ratingOpensTheAppsStorePageAndStopsThePrompt() throws Exception {
		Activity menu = App.launchWithNothingListening();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=" + menu.getPackageName(), shadowOf(menu).getNextStartedActivity().getDataString());
		assertFalse(prefs(menu).getBoolean("rating", true));
	}

	private static SharedPreferences prefs(Activity menu) {
		// The same preferences file, named after the package, that the rating dialog writes.
		return menu.getSharedPreferences(menu.getPackageName(), Context.MODE_PRIVATE);
	}
}
