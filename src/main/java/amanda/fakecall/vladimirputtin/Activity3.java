/*
 * Shows a full-screen incoming-call screen that wakes the display and appears over the lock
 * screen. It rings and vibrates, and once answered it counts the call time until the call is
 * ended. Caller data comes from a CallingType object read from the private file named "Call " plus
 * the "call" extra when that read succeeds, and otherwise from shared preferences named after the
 * package. A release on the left half of the bottom panel answers the call and one on the right
 * half ends it. Ending writes an incoming or missed call-log entry when enabled and goes to the
 * home screen three seconds later.
 */
package amanda.fakecall.vladimirputtin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.CallLog;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class Activity3 extends Activity {
	private ImageView caller;
	private ImageView downPanel;
	/**
	 * Screen width in pixels, replaced in onCreate before use; it splits the panel into answer and
	 * end halves and is the target size in decodeUri.
	 */
	private int width = 1080;
	private TextView name;
	private TextView info;
	private TextView number;
	private MediaPlayer mMediaPlayer;
	private Vibrator vibrator;
	private SharedPreferences prefs;
	/**
	 * Elapsed call time, changed only on the UI thread by the timer; endCall turns it into seconds
	 * for the log, e.g. 2 minutes 5 seconds gives 125.
	 */
	private int seconds = 0;
	private int minutes = 0;
	/**
	 * Read by the timer thread on each loop; cleared by endCall, or by onPause's delayed check
	 * when the activity stays paused.
	 */
	private boolean counting = true;
	private ImageView up;
	/**
	 * Set when the bundled photo is shown, so answerCall shows that image again.
	 */
	private boolean defaultCaller = false;
	private boolean answered = false;
	private CallingType callObject;
	/**
	 * True only after the saved call object was read and applied; it decides both the settings
	 * fallback in onCreate and where endCall reads the call-log choice.
	 */
	private boolean gotDataFromObject = false;
	private boolean turnOffScreen = false;
	/**
	 * Remembers which half the last ACTION_DOWN hit, so the following ACTION_UP answers or ends.
	 */
	private boolean leftPanelTouched;
	/**
	 * Created on the main thread with the activity, so every runnable posted to it runs on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler();
	private PowerManager mPowerManager;
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Checked by the delayed runnables from onPause to tell whether the activity came back in
	 * time.
	 */
	private boolean resumed = true;
	/**
	 * Once set, answerCall and endCall both return at once, so the call ends at most once.
	 */
	boolean endedCall = false;
	@Override
	public void onAttachedToWindow() {
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				|  WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				|  WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
		WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				|  WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				|  WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.activity3);
		prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

		WindowManager w = getWindowManager();
		// Display.getSize exists from API 13; older releases use the deprecated getWidth.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			w.getDefaultDisplay().getSize(size);
			width = size.x;
		}else {
			Display d = w.getDefaultDisplay();
			width = d.getWidth();
		}

		caller = (ImageView) findViewById(R.id.redfews);
		name = (TextView) findViewById(R.id.brsrfv);
		info = (TextView) findViewById(R.id.bsfdx);
		number = (TextView) findViewById(R.id.rbfgvf);
		downPanel = (ImageView) findViewById(R.id.cawse);
		up = (ImageView) findViewById(R.id.bhdsb);

		// Settings values are shown first; a call object read below overwrites them.
		name.setText(prefs.getString("name", "Private number"));
		number.setText(prefs.getString("number", ""));
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			try{
				// getInt gives 0 when the key is absent, so extras without a call number open the
				// file "Call 0".
				int callNo = extras.getInt("call");
				// Any failure from here on, such as a missing file or a wrong stored type, is
				// swallowed; if it happens before the flag is set, gotDataFromObject stays false
				// and the settings path below runs.
				FileInputStream fis = openFileInput("Call "+callNo);
				ObjectInputStream is = new ObjectInputStream(fis);
				callObject = (CallingType) is.readObject();
				is.close();
				fis.close();
				if(callObject != null) {
					name.setText(callObject.getName());
					number.setText(callObject.getPhone());
					// An empty URI selects the bundled image; a URI that fails to decode leaves
					// the layout's own image.
					if (callObject.getPhotoURI().equals("")) {
						defaultCallerPhoto();
					}else{
						try{
							Uri myUri = Uri.parse(callObject.getPhotoURI());
							caller.setImageBitmap(decodeUri(myUri));
						}catch(Exception e){}
					}
					if(callObject.isSound()){
						playRingtone();
					}
					if(callObject.isVibration()){
						vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
						// No delay, 300 ms on, 300 ms off; repeat index 0 loops until
						// stopVibration cancels it.
						long[] pattern = {0, 300, 300};
						vibrator.vibrate(pattern, 0);
					}
					if(callObject.getLight()){turnOffScreen = true;
					}else{
						turnOffScreen = false;
					}
					gotDataFromObject = true;
				}
			}catch(Exception e){}

		}
		if(!gotDataFromObject){
			// Each setting defaults to true when it is not stored, so with no settings the call
			// rings, vibrates and uses the proximity lock.
			if (prefs.getBoolean("light", true)) {
				turnOffScreen = true;
			}else{
				turnOffScreen = false;
			}
			if (prefs.getBoolean("soun", true)) {
				playRingtone();
			}
			if (prefs.getBoolean("vibr", true)) {
				vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
				long[] pattern = {0, 300, 300};
				vibrator.vibrate(pattern, 0);
			}
			String tmp = prefs.getString("photo", "");
			if (tmp.equals("")) {
				defaultCallerPhoto();
			}else{
				Uri myUri = Uri.parse(tmp);
				try {
					caller.setImageBitmap(decodeUri(myUri));
				} catch (FileNotFoundException e) {}
			}
		}

		downPanel.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					float x = event.getX();
					// x is measured within the panel but compared with half the screen width: with
					// width 1080, a press at x 400 answers and one at x 700 ends.
					if (x<width/2) {
						leftPanelTouched = true;
					}else{
						leftPanelTouched = false;
					}
				}else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (leftPanelTouched) {
						answerCall();
					}else{
						endCall();
					}
				}
				// Returning true consumes ACTION_DOWN, which is what lets the matching ACTION_UP
				// reach this listener.
				return true;
			}
		});

		// The lock is only created here; answerCall and onResume acquire it, while endCall and
		// onPause release it. Below Lollipop mWakeLock stays null, and those calls throw inside
		// their try blocks, where the exception is ignored.
		if (turnOffScreen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Activity3");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		// The proximity lock released in onPause is taken again while the call is still on.
		if (turnOffScreen && answered && !endedCall) {
			try{mWakeLock.acquire();
			}catch(Exception e){}
		}
	}

	@Override
	protected void onPause() {
		resumed = false;
		// The ringtone stops only if the activity is still paused 1.5 seconds later, so a brief
		// pause keeps it ringing; vibration stops at once and is not restarted on resume.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!resumed) {
					stopRingtone();
				}
			}
		}, 1500);
		stopVibration();
		// Released only in the answered, still-running state that onResume restores.
		if (turnOffScreen && answered && !endedCall) {
			try{mWakeLock.release();
			}catch(Exception e){}
		}
		Handler handler2 = new Handler();
		handler2.postDelayed(new Runnable(){
			public void run(){
				// The call timer thread stops if the activity has not resumed within three minutes
				// of pausing.
				if (!resumed) {
					counting = false;
				}
			}
		},180000);
		super.onPause();
	}


	private void playRingtone(){
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The music stream is set to the ring stream's current volume before playback starts.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC,
				audio.getStreamVolume(AudioManager.STREAM_RING), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		try {
			Uri alert = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(this, alert);
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			// At ring volume zero the player is created but never prepared or started;
			// stopRingtone still releases it.
			if (volume != 0){
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				mMediaPlayer.setLooping(true);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			}
		}catch(Exception e){}
	}

	private void defaultCallerPhoto(){
		defaultCaller = true;
		caller.setImageResource(R.drawable.xzcas);
	}

	private void answerCall() {
		if (endedCall) return;
		if (turnOffScreen) {
			try{mWakeLock.acquire();
			}catch(Exception e){}
		}
		answered = true;
		stopRingtone();
		stopVibration();
		// The panel's touch listener is replaced below, so after answering a release on either
		// half ends the call.
		downPanel.setImageResource(R.drawable.adecw);
		up.setImageResource(R.drawable.fesb);
		downPanel.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					endCall();
				}
				return true;
			}
		});
		new Thread(new Runnable(){
			public void run() {
				// The background thread only paces the timer; seconds and minutes change only
				// inside the posted UI runnable. It may tick once more after counting is cleared.
				while (counting) {
					try {
						mHandler.post(new Runnable() {
							public void run() {
								String min; String sec;
								// Each part is padded to two digits, e.g. 3 minutes and 7 seconds
								// show "03:07". The text shows the value before the increment, so
								// the first tick shows 00:00.
								if(minutes<10){min = "0"+minutes;}else{min = ""+minutes;}
								if(seconds<10){sec = "0"+seconds;}else{sec = ""+seconds;}
								info.setText(min+":"+sec);
								seconds++;
								// Seconds roll over into minutes at 60; minutes above 99 simply
								// show more digits.
								if(seconds==60){seconds = 0;minutes++;}
							}
						});
						Thread.sleep(1000);
					} catch (Exception e) {}
				}
			}
		}).start();
		if (defaultCaller) {
			caller.setImageResource(R.drawable.xzcas);
		}
	}

	private void endCall() {
		if (endedCall) return;
		if (turnOffScreen) {
			try{mWakeLock.release();
			}catch(Exception e){}
		}
		endedCall = true;
		stopRingtone();
		stopVibration();
		downPanel.setImageResource(R.drawable.kigughs);
		up.setImageResource(R.drawable.ewh);
		info.setText("Call ended");
		// Stops the timer loop; the totals logged below are whatever the UI runnable had reached.
		counting = false;
		// Leaves "Call ended" on screen for three seconds, then opens the home screen and finishes
		// this activity.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(startMain);
				finish();	
			}
		}, 3000);
		//Saving to call log
		boolean saveCall ;
		// The object's choice applies only when the object was actually read; otherwise the "logg"
		// setting decides, defaulting to true.
		if(gotDataFromObject && callObject != null ){
			saveCall = callObject.isCallLog();
		}else{
			saveCall = prefs.getBoolean("logg", true);
		}

		if(saveCall){
			try{
				if(answered){
					// The number logged is the one shown on screen. An unanswered call never ran
					// the timer, so its missed entry has duration 0.
					insertPlaceholderCall(getContentResolver(), number.getText().toString(), (minutes*60+seconds));
				}else{
					insertPlaceholderCallNotAnswered(getContentResolver(), number.getText().toString(), (minutes*60+seconds));
				}
			}catch(Exception e){}
		}
	}

	/**
	 * Inserts an incoming call row with the given number and duration in seconds, dated now and
	 * marked new. The cached name is always "Private number", whatever name was shown. A failed
	 * insert throws back to endCall, which ignores it.
	 */
	private static void insertPlaceholderCall(ContentResolver contentResolver, String number, int callTime) {
		ContentValues values = new ContentValues();

		values.put("number", number);
		values.put("date", System.currentTimeMillis());
		values.put("duration", callTime);
		values.put("type", CallLog.Calls.INCOMING_TYPE);
		values.put("new", 1);
		values.put("name", "Private number");
		values.put("numbertype", 0);
		values.put("numberlabel", "");

		contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
	}

	/**
	 * Builds the same row as insertPlaceholderCall but with the missed type.
	 */
	private static void insertPlaceholderCallNotAnswered(ContentResolver contentResolver, String number, int callTime){
		ContentValues values = new ContentValues();

		values.put("number", number);
		values.put("date", System.currentTimeMillis());
		values.put("duration", callTime);
		values.put("type", CallLog.Calls.MISSED_TYPE);
		values.put("new", 1);
		values.put("name", "Private number");
		values.put("numbertype", 0);
		values.put("numberlabel", "");

		contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
	}

	/**
	 * Nulling the player after release turns later calls into no-ops, since endCall and onPause's
	 * delayed stop may both run.
	 */
	private void stopRingtone() {
		if (mMediaPlayer != null) {
			try{
				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}catch(Exception e){}
		}
	}

	private void stopVibration() {
		// Does nothing when vibration never started; the field is kept, so a repeated call cancels
		// again.
		if (vibrator != null){
			vibrator.cancel();
		}
	}

	//Getting a bitmap from the given Uri, downsampled by powers of two towards the screen width
	private Bitmap decodeUri(Uri selectedImage)
			throws FileNotFoundException {

		BitmapFactory.Options o = new BitmapFactory.Options();
		// The first pass reads only the image size, without allocating pixels.
		o.inJustDecodeBounds = true;
		InputStream bounds = getContentResolver().openInputStream(selectedImage);
		BitmapFactory.decodeStream(bounds, null, o);
		try{bounds.close();
		}catch(IOException e){}

		// Halving continues while both halved sides stay at least the screen width. With width
		// 1080 and a 4000x3000 image, 2000x1500 passes, giving scale 2, and 1000 fails, so the
		// result is about 2000x1500.
		final int REQUIRED_SIZE = width;
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		while (true) {
			if (width_tmp / 2 < REQUIRED_SIZE
					|| height_tmp / 2 < REQUIRED_SIZE) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		// The stream is opened again because the bounds pass has already consumed and closed the
		// first one.
		InputStream image = getContentResolver().openInputStream(selectedImage);
		Bitmap bitmap = BitmapFactory.decodeStream(image, null, o2);
		try{image.close();
		}catch(IOException e){}
		return bitmap;
	}
}
