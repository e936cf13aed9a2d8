// Stand-in for the Appnext ad SDK (ad services are not rebuilt here): no ad network is reached,
// so no interstitial is ever loaded; one shown would write a log line under the tag "ad".
package com.appnext.ads.interstitial;

import android.content.Context;
import android.util.Log;

public class Interstitial {

	public Interstitial(Context context, String placementId) {
	}

	public void loadAd() {
	}

	public boolean isAdLoaded() {
		return false;
	}

	public void showAd() {
		Log.i("ad", "Appnext interstitial shown");
	}
}
