package amanda.fakecall.vladimirputtin;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import promo.PromoServer;

/** Starts the app as Android does: the activity that the manifest marks MAIN/LAUNCHER. */
final class App {

	static Activity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
		// The promo downloads run in place, so their results are in once the main looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity activity = Robolectric.buildActivity(
				Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
		shadowOf(getMainLooper()).idle();
		return activity;
	}

	/** Launches with the promo download failing at once: nothing listens where it is sent. */
	static Activity launchWithNothingListening() throws Exception {
		PromoServer.start(new File("stubs/promo")).stop(0);
		return launch();
	}

	/** How many ads the ad stand-ins were asked to show. */
	static int ads() {
		return ShadowLog.getLogsForTag("ad").size();
	}
}
