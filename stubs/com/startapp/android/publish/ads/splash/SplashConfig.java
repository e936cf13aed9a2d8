// Stand-in for the StartApp ad SDK (ad services are not rebuilt here): the splash settings the app
// passes, shown by no one.
package com.startapp.android.publish.ads.splash;

public class SplashConfig {

	public enum Theme { GLOOMY }

	public SplashConfig setTheme(Theme theme) {
		return this;
	}
}
