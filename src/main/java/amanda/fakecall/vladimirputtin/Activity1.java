/*
 * Serves as the launch screen: it starts two ad SDKs, picks one startup action, and wires image
 * buttons to open Activity2, show an about dialog, show ads, or open store pages for three fixed
 * packages. The first launch always runs DownloadTask and then stores the "one" flag. Later
 * launches pick at random between the MyRatingRequest dialog (or an ad once "rating" is false), an
 * ad, or DownloadTask. DownloadTask fetches a short text from URLTXT and takes a package name from
 * it. If that package is installed it shows an ad; otherwise it chains DownloadTask2, which
 * fetches URLIMAGE and shows a MyAdvertising dialog. The inner tasks reach the activity through
 * the context and activity fields and share ads() with the click handlers.
 */
package amanda.fakecall.vladimirputtin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.base.Appnext;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Random;

public class Activity1 extends Activity {

	/**
	 * Public so Activity2 can pass the same StartApp and Appnext ids when it sets up its own ads.
	 */
	public static final String startapp = "YOUR_STARTAPP_APP_ID";
	public static final String appnext = "YOUR_APPNEXT_PLACEMENT_ID";
	public static final String urlPOLICY = "http://policy.example/privacy-policy.html";
	SharedPreferences prefs;
	/**
	 * Assigned in onCreate only on API 14 and up and stays null below that, which is why ads()
	 * repeats the same version check before touching it.
	 */
	private Interstitial interstitial_Ad;
	
	/**
	 * Prefers a loaded Appnext interstitial and requests the next one right after showing it, so a
	 * later call may find it ready. Otherwise it falls back to a StartApp ad and still requests an
	 * interstitial. Below API 14 only StartApp is used, since no interstitial object exists.
	 */
	private void ads() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			if(interstitial_Ad.isAdLoaded()) {
				interstitial_Ad.showAd();
				interstitial_Ad.loadAd();
				return;
			}
		StartAppAd.showAd(this);
		interstitial_Ad.loadAd();
		return;
		}
		StartAppAd.showAd(this);
	}
	
	@Override
	public void onBackPressed() {
    // Hands the back press to the StartApp SDK first, then lets the activity finish as usual.
    StartAppAd.onBackPressed(this);
    super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		StartAppSDK.init(this, startapp, false); /** This one - application id **/
		// The file is named after the package, and Activity2 opens the same name, so both screens
		// read and write one shared set of keys.
		prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		StartAppAd.disableSplash();
		Appnext.init(this);
		setContentView(R.layout.activity12);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
		interstitial_Ad = new Interstitial(this, appnext);
		interstitial_Ad.loadAd();
		}
		// Java binds each else to the nearest open if, so after the first launch: first coin true
		// gives the rating dialog (or an ad if "rating" is false), about 1/2. First coin false,
		// then a second coin picks an ad or DownloadTask, about 1/4 each.
		if(prefs.getBoolean("one", false)){
			// Defaults to true, so the rating dialog stays possible until some other code stores
			// false under "rating".
			boolean shouldAskAboutRate = prefs.getBoolean("rating", true);
			if(new Random().nextBoolean()) 
				if(shouldAskAboutRate){
					MyRatingRequest alert = new MyRatingRequest();
					alert.showDialog(this);
				} else
				ads();
			else
			if(new Random().nextBoolean())
				ads();
			else
			new DownloadTask(getApplicationContext()).execute();
		} else {
			// The task runs asynchronously, so the "one" flag is committed before its result
			// arrives; a failed download still counts as the first launch.
			new DownloadTask(getApplicationContext()).execute();
			prefs.edit().putBoolean("one",true).commit();
		}
		ImageView imageView1 = (ImageView) findViewById(R.id.imageView1);
		imageView1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
                startActivity(new Intent(getApplicationContext(), Activity2.class));
			}
		});
		
		ImageView about = (ImageView) findViewById(R.id.imageView2);
		about.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
	      // Uses the context field because this inside the listener is the listener. The dialog is
	      // not cancelable, so its only way out is the positive button, which shows an ad.
	      new AlertDialog.Builder(context)
		        .setTitle("Fake call")
		        .setMessage("App creates virtual fake call which can be customized. It's helpful when you want to receive a call."+
				"\n\nPrivacy policy: "+urlPOLICY)
		        .setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								ads();
							}
						}).setCancelable(false)
		        .setIcon(android.R.drawable.ic_dialog_alert).show();
			}
		});
		
		ImageView other = (ImageView) findViewById(R.id.imageView3);
		other.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
                ads();
			}
		});
		ImageView whistleFind = (ImageView) findViewById(R.id.whistlefind);
		whistleFind.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
         // If the package is missing, opens its store page through a market: URI. When no app can
         // handle that URI, startActivity throws and an ad is shown instead. An installed package
         // also leads to an ad.
         boolean installed = isAppInstalled("com.famousteam.calling.santaclaus.prank");
         if (!installed) {
            try{
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + "com.famousteam.calling.santaclaus.prank"));
                activity.startActivity(intent);
            } catch (Exception e){
                ads();
            }
         } else ads();
		}});
ImageView clapFind = (ImageView) findViewById(R.id.clapfind);
clapFind.setOnClickListener(new OnClickListener() {
	@Override
	public void onClick(View arg0) {
   // Same flow as the whistlefind button, with a different fixed package.
   boolean installed = isAppInstalled("com.famouscalling.from.jockersquad.prank");
   if (!installed) {
            try{
               Intent intent = new Intent(Intent.ACTION_VIEW);
               intent.setData(Uri.parse("market://details?id=" + "com.famouscalling.from.jockersquad.prank"));
               activity.startActivity(intent);
            } catch (Exception e){
                 ads();
            }  					
   } else ads();
		}});
ImageView clapflash = (ImageView) findViewById(R.id.clapflash);
clapflash.setOnClickListener(new OnClickListener() {
	@Override
	public void onClick(View arg0) {
   // Same flow again, for a third fixed package.
   boolean installed = isAppInstalled("com.fakecall.calling.harleyquinn.prank");
   if (!installed) {
      try{
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(Uri.parse("market://details?id=" + "com.fakecall.calling.harleyquinn.prank"));
          activity.startActivity(intent);
      } catch (Exception e){
           ads();
      }  					
   } else ads();
		}});
	}

	/**
	 * getApplicationInfo throws NameNotFoundException for an unknown package, so reaching the
	 * assignment means the package is installed.
	 */
	public boolean isAppInstalled(String packageName) {
		boolean app_installed = false;
		try {
			context.getPackageManager().getApplicationInfo(packageName, 0);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return app_installed;
	}

	/**
	 * Fetches the promo image from URLIMAGE on a background thread. The execute arguments are
	 * ignored, and the package name comes from the constructor.
	 */
	private class DownloadTask2 extends AsyncTask<String, Integer, Bitmap> {

		private String packageName;
		
		public DownloadTask2(String pack) {
			this.packageName = pack;
		}
		
		@Override
		protected Bitmap doInBackground(String... sUrl) {
			return getBitmapFromURL(URLIMAGE);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A failed download or undecodable image gives null, so nothing is shown. The
			// isFinishing check keeps a dialog from being attached to an activity that is closing.
			if (result != null && packageName != null) {
				MyAdvertising alert = new MyAdvertising();
				if(!activity.isFinishing())
					alert.showDialog(activity, packageName, result);
			}
		}

		/**
		 * Returns null on any IOException or when BitmapFactory cannot decode the stream.
		 */
		public Bitmap getBitmapFromURL(String src) {
			Bitmap bitmap = null;
			try {
				java.net.URL url = new java.net.URL(src);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				bitmap = BitmapFactory.decodeStream(input);
				input.close();

			} catch (IOException e) {

			}
			return bitmap;
		}

	}

	String URLIMAGE = "http://promo.example/makefunads.png";
	String URLTXT = "http://promo.example/makefunads.html";
	/**
	 * Outer-activity references used by the listeners and the inner tasks. Field initializers run
	 * at construction, so both are set before onCreate.
	 */
	Context context = this;
	Activity activity = this;

	/**
	 * Downloads at most 800 characters from URLTXT and chooses between an ad, the promo chain, or
	 * the rating dialog.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, String> {

		/**
		 * Holds the application context, which cannot be cast to Activity; the isFinishing checks
		 * below use activity instead.
		 */
		private Context context;

		public DownloadTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... sUrl) {
			String tmp = null;
			try {
				tmp = downloadUrl(URLTXT);
			} catch (IOException e) {
			}
			return tmp;
		}

		@Override
		protected void onPostExecute(String result) {
			// Null opens the rating dialog, while an empty string does nothing at all.
			if (result != null) {
				if (!result.equals("")) {
					try {
						// Example: "a=b.c rest" splits into tokens[0] "a=b.c", whose part after
						// '=' is "b.c". Text with no '=' makes index 1 throw, which the catch
						// below turns into an ad.
						String[] tokens = result.split(" ");
						String packageName = tokens[0].split("=")[1];
						if (!isPackageInstalled(packageName, context)) {
							new DownloadTask2(packageName).execute();
						} else
							if(!activity.isFinishing())
								ads();
					} catch (Exception e) {
						if(!activity.isFinishing())
							ads();
					}
				}
			} else {
				if(!activity.isFinishing()){
					MyRatingRequest alert = new MyRatingRequest();
					alert.showDialog(activity);
				}
			}
		}

		/**
		 * Same installed check as isAppInstalled, but through getPackageInfo and with the
		 * application context held by the task.
		 */
		private boolean isPackageInstalled(String packagename, Context context) {
			PackageManager pm = context.getPackageManager();
			try {
				pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			} catch (NameNotFoundException e) {
				return false;
			}
			return true;
		}

		/**
		 * Uses a 15 s connect and 10 s read timeout. With HttpURLConnection, getInputStream throws
		 * an IOException for error status codes, which ends up as null upstream. The finally block
		 * closes the stream even when readIt throws.
		 */
		private String downloadUrl(String myurl) throws IOException {
			InputStream is = null;
			int len = 800;

			try {
				java.net.URL url = new java.net.URL(myurl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(10000 /* milliseconds */);
				conn.setConnectTimeout(15000 /* milliseconds */);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);

				conn.connect();
				conn.getResponseCode();

				is = conn.getInputStream();

				return readIt(is, len);

			} finally {
				if (is != null) {
					is.close();
				}
			}
		}

		/**
		 * Makes a single read call, so the result holds at most len characters and may be shorter
		 * than the body. At end of stream read returns -1, and Math.max turns that into length 0:
		 * an empty string rather than an exception.
		 */
		public String readIt(InputStream stream, int len) throws IOException,
				UnsupportedEncodingException {
			Reader reader = new InputStreamReader(stream, "UTF-8");
			char[] buffer = new char[len];
			int read = reader.read(buffer);
			return new String(buffer, 0, Math.max(read, 0));
		}

	}

}
