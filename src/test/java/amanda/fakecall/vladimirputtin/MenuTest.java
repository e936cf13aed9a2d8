package amanda.fakecall.vladimirputtin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	private Activity menu;

	@Before
	public void launch() throws Exception {
		// With nothing listening the download fails, which leaves the ad count at zero before each
		// test's click.
		menu = App.launchWithNothingListening();
	}

	@Test
	public void launcherOpensFullScreenMenuWithSixButtons() {
		assertTrue(menu instanceof Activity1);
		assertTrue((menu.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// All six menu buttons must show an image.
		for (int id : new int[] {R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.whistlefind, R.id.clapfind, R.id.clapflash})
			assertNotNull(((ImageView) menu.findViewById(id)).getDrawable());
	}

	@Test
	public void startOpensCallSetUp() {
		menu.findViewById(R.id.imageView1).performClick();
		assertEquals(Activity2.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutShowsPrivacyPolicyAndOkAsksForAnAd() {
		menu.findViewById(R.id.imageView2).performClick();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(about).getMessage().toString().contains("Privacy policy: " + Activity1.urlPOLICY));
		about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs work the OK click posted, so its ad request is counted.
		shadowOf(getMainLooper()).idle();
		assertEquals(1, App.ads());
	}

	@Test
	public void moreAsksForAnAd() {
		menu.findViewById(R.id.imageView3).performClick();
		assertEquals(1, App.ads());
	}

	@Test
	public void promotedAppOpensStorePageUnlessInstalled() {
		menu.findViewById(R.id.whistlefind).performClick();
		Intent store = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// With its package absent, the button opens that package's store page and asks for no ad.
		assertEquals("market://details?id=com.famousteam.calling.santaclaus.prank", store.getDataString());
		assertEquals(0, App.ads());

		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.fakecall.calling.harleyquinn.prank";
		shadowOf(menu.getPackageManager()).installPackage(installed);
		// Once its package is installed, the button starts nothing and asks for an ad instead.
		menu.findViewById(R.id.clapflash).performClick();
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertEquals(1, App.ads());
	}

	@Test
	public void backClosesMenuAndCallSetUp() {
		menu.onBackPressed();
		assertTrue(menu.isFinishing());
		// The set-up screen is built on its own here, not opened from the menu.
		Activity setUp = Robolectric.buildActivity(Activity2.class).setup().get();
		setUp.onBackPressed();
		assertTrue(setUp.isFinishing());
	}
}
