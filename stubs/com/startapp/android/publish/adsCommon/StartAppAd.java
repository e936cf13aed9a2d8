// Stand-in for the StartApp ad SDK (ad services are not rebuilt here): an ad that is asked for
// writes one log line under the tag "ad" instead of showing anything.
package com.startapp.android.publish.adsCommon;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.startapp.android.publish.ads.splash.SplashConfig;

public class StartAppAd {

	public static void showAd(Context context) {
		Log.i("ad", "StartApp ad shown");
	}

	public static void onBackPressed(Context context) {
	}

	public static void disableSplash() {
	}

	public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig config) {
	}
}
