/*
 * Drives the app's call flow under Robolectric. Each test fills the set-up screen with a name and
 * number, clicks next and builds the call screen by hand from the intent that click started. The
 * call screen is then worked by touches on one panel. Results are read back from shadows:
 * content-resolver inserts as call-log rows, the latest wake lock as the proximity lock, and the
 * alarm manager for delayed calls. Contact and picture picks are faked by handing a result intent
 * back to the set-up screen.
 */
package amanda.fakecall.vladimirputtin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.widget.ImageView;
import android.widget.Spinner;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

/** Call set-up (Activity2) placing calls, and the call screen (Activity3) ringing them. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

	/**
	 * Adds the proximity sensor before the activity is built, because the tests read the
	 * screen-off box's visibility right after creation; the name and number typed here are the
	 * ones later asserted on the call screen and in the call-log row.
	 */
	private static Activity setUp(boolean proximitySensor) {
		if (proximitySensor) {
			SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		}
		Activity setUp = Robolectric.buildActivity(Activity2.class).setup().get();
		((EditText) setUp.findViewById(R.id.gf)).setText("Ivan");
		((EditText) setUp.findViewById(R.id.bi)).setText("+7 900 123");
		return setUp;
	}

	/** Clicks "next" and returns the call screen that it opens. */
	private static Activity3 next(Activity setUp) {
		setUp.findViewById(R.id.nbv).performClick();
		// Robolectric records the started intent instead of launching it, so the call screen is
		// built from that intent, which carries extras such as the call number.
		return Robolectric.buildActivity(Activity3.class, shadowOf(setUp).getNextStartedActivity()).setup().get();
	}

	/**
	 * Sends a down and an up at one point, y 10, on the call panel: x 10 answers or ends, x 310
	 * declines. Idling then runs whatever the touch posted.
	 */
	private static void touch(Activity3 call, float x) {
		View panel = call.findViewById(R.id.cawse);
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
		shadowOf(getMainLooper()).idle();
	}

	/** Answers on the left half and waits for the timer's first tick. */
	private static TextView answer(Activity3 call) throws InterruptedException {
		touch(call, 10);
		TextView info = call.findViewById(R.id.bsfdx);
		// Polls up to 100 times with 20 ms sleeps, about two seconds, until the info text is
		// non-empty; the view is returned either way, so a timer that never ticks shows up as a
		// failed assert in the caller.
		for (int i = 0; i < 100 && info.getText().length() == 0; i++) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
		return info;
	}

	private static List<InsertStatement> callLog(Activity3 call) {
		return shadowOf(call.getContentResolver()).getInsertStatements();
	}

	private static boolean proximityLockHeld() {
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		return lock != null && lock.isHeld();
	}

	private static RoboCursor cursor(String[] columns, Object... row) {
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(Arrays.asList(columns));
		cursor.setResults(new Object[][] {row});
		return cursor;
	}

	private static InputStream png(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Encodes a blank ARGB bitmap of the given size as PNG, in a new stream per call so each
		// open reads from the start.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	/** Clicks a picker button and hands the picked item back as the picker would. */
	private static void pick(Activity setUp, int button, Uri picked) {
		setUp.findViewById(button).performClick();
		// Passing back the very intent the click started lets Robolectric match it to its request
		// code when delivering the result.
		shadowOf(setUp).receiveResult(shadowOf(setUp).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
	}

	private static Bitmap photo(Activity setUp) {
		return ((BitmapDrawable) ((ImageView) setUp.findViewById(R.id.ph)).getDrawable()).getBitmap();
	}

	@Test
	public void callNowStoresNumberedCallsAndRingsWithThem() {
		Activity setUp = setUp(false);
		setUp.findViewById(R.id.nbv).performClick();
		// The first click's call carries number 1; next() clicks again, so the call screen gets 2
		// and a file named Call 2 must exist in the files folder.
		assertEquals(1, shadowOf(setUp).getNextStartedActivity().getIntExtra("call", 0));
		Activity3 call = next(setUp);
		assertEquals(2, call.getIntent().getIntExtra("call", 0));
		assertTrue(new File(setUp.getFilesDir(), "Call 2").isFile());
		assertEquals("Ivan", ((TextView) call.findViewById(R.id.brsrfv)).getText().toString());
		assertEquals("+7 900 123", ((TextView) call.findViewById(R.id.rbfgvf)).getText().toString());
		assertTrue(shadowOf((Vibrator) call.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	@Test
	public void withoutProximitySensorScreenOffIsHiddenAndCallLogBoxStillLogsAnsweredCall() throws Exception {
		Activity setUp = setUp(false);
		assertEquals(View.INVISIBLE, setUp.findViewById(R.id.screenoff).getVisibility());
		CheckBox log = setUp.findViewById(R.id.nml);
		assertEquals(View.VISIBLE, log.getVisibility());
		log.performClick();
		Activity3 call = next(setUp);
		// The call-log box was ticked above; answering shows a two-digit minutes:seconds timer.
		assertTrue(answer(call).getText().toString().matches("\\d\\d:\\d\\d"));
		assertFalse(proximityLockHeld());
		touch(call, 10);
		assertEquals("Call ended", ((TextView) call.findViewById(R.id.bsfdx)).getText().toString());
		ContentValues row = callLog(call).get(0).getContentValues();
		assertEquals(CallLog.Calls.INCOMING_TYPE, (int) row.getAsInteger("type"));
		assertEquals("+7 900 123", row.getAsString("number"));
		// answer() waited for the first tick, so the logged duration must be at least 1.
		assertTrue(row.getAsInteger("duration") >= 1);
		// A touch after the call has ended must not write a second row.
		touch(call, 10);
		assertEquals(1, callLog(call).size());
		// Three seconds after the end the screen sends the user home and finishes; the null check
		// proves nothing else was started.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(shadowOf(call).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertNull(shadowOf(call).getNextStartedActivity());
		assertTrue(call.isFinishing());
	}

	@Test
	public void screenOffBoxTakesProximityLockAndUntickedCallLogWritesNothing() throws Exception {
		Activity setUp = setUp(true);
		setUp.findViewById(R.id.screenoff).performClick();
		assertFalse(((CheckBox) setUp.findViewById(R.id.nml)).isChecked());
		setUp.findViewById(R.id.nbv).performClick();
		ActivityController<Activity3> screen = Robolectric.buildActivity(Activity3.class, shadowOf(setUp).getNextStartedActivity()).setup();
		Activity3 call = screen.get();
		answer(call);
		assertTrue(proximityLockHeld());
		// The proximity lock follows the screen's lifecycle: released on pause, taken again on
		// resume, and released once the call is ended.
		screen.pause();
		assertFalse(proximityLockHeld());
		screen.resume();
		assertTrue(proximityLockHeld());
		touch(call, 10);
		assertFalse(proximityLockHeld());
		assertTrue(callLog(call).isEmpty());
	}

	@Test
	public void declineWritesMissedCall() {
		Activity setUp = setUp(false);
		setUp.findViewById(R.id.nml).performClick();
		Activity3 call = next(setUp);
		// A touch at x 310 instead of 10 declines the ringing call, which is logged as missed.
		touch(call, 310);
		assertEquals("Call ended", ((TextView) call.findViewById(R.id.bsfdx)).getText().toString());
		assertEquals(CallLog.Calls.MISSED_TYPE, (int) callLog(call).get(0).getContentValues().getAsInteger("type"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pickedContactFillsNumberNameAndPhotoAndOneWithoutPhoneKeepsTheNumber() {
		Activity setUp = setUp(false);
		ShadowContentResolver contacts = shadowOf(setUp.getContentResolver());
		Uri olga = ContentUris.withAppendedId(Contacts.CONTENT_URI, 7);
		// Olga, id 7, has HAS_PHONE_NUMBER 1, so the number field takes +7 111 from the Phone
		// cursor; with one photo-type Data row her 60 by 40 photo stream is shown, and width 60
		// means it was kept full size.
		contacts.setCursor(olga, cursor(new String[] {Contacts._ID, Contacts.HAS_PHONE_NUMBER, Contacts.DISPLAY_NAME}, "7", "1", "Olga"));
		contacts.setCursor(Phone.CONTENT_URI, cursor(new String[] {"data1"}, "+7 111"));
		contacts.setCursor(Data.CONTENT_URI, cursor(new String[] {Data.MIMETYPE}, "vnd.android.cursor.item/photo"));
		contacts.registerInputStreamSupplier(Uri.withAppendedPath(olga, "photo"), () -> png(60, 40));
		pick(setUp, R.id.cvty, olga);
		assertEquals("Olga", ((EditText) setUp.findViewById(R.id.gf)).getText().toString());
		assertEquals("+7 111", ((EditText) setUp.findViewById(R.id.bi)).getText().toString());
		assertEquals(60, photo(setUp).getWidth());

		Uri boris = ContentUris.withAppendedId(Contacts.CONTENT_URI, 8);
		// Boris, id 8, has HAS_PHONE_NUMBER 0 and an empty Data cursor, so only the name changes
		// and the number field keeps +7 111 from the earlier pick.
		contacts.setCursor(boris, cursor(new String[] {Contacts._ID, Contacts.HAS_PHONE_NUMBER, Contacts.DISPLAY_NAME}, "8", "0", "Boris"));
		contacts.setCursor(Data.CONTENT_URI, new RoboCursor());
		pick(setUp, R.id.cvty, boris);
		assertEquals("Boris", ((EditText) setUp.findViewById(R.id.gf)).getText().toString());
		assertEquals("+7 111", ((EditText) setUp.findViewById(R.id.bi)).getText().toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pickedPictureIsShownDownsampled() {
		Activity setUp = setUp(false);
		Uri picture = Uri.parse("content://media/external/images/media/1");
		shadowOf(setUp.getContentResolver()).registerInputStreamSupplier(picture, () -> png(2000, 1200));
		pick(setUp, R.id.ph, picture);
		// A 2000 by 1200 picture comes out at 1000 by 600, halved on each side; native graphics
		// mode is needed for the PNG to decode.
		assertEquals(1000, photo(setUp).getWidth());
		assertEquals(600, photo(setUp).getHeight());
	}

	@Test
	public void delayedCallSetsAlarmWhoseServiceOpensTheCall() {
		Activity setUp = setUp(false);
		((Spinner) setUp.findViewById(R.id.nou)).setSelection(2);
		// Idling lets the spinner's selection callback run before the clicks, so the chosen delay
		// is in force.
		shadowOf(getMainLooper()).idle();
		setUp.findViewById(R.id.nbv).performClick();
		long clicked = System.currentTimeMillis();
		setUp.findViewById(R.id.nbv).performClick();
		assertTrue(shadowOf(setUp).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		ScheduledAlarm alarm = shadowOf((AlarmManager) setUp.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The alarm must fire 30 seconds after the timestamp taken between the clicks, within a
		// one-second tolerance.
		assertEquals(30000, alarm.triggerAtTime - clicked, 1000);
		Intent service = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AwaitingService.class.getName(), service.getComponent().getClassName());
		// Starting the service with the alarm's saved intent must open the call screen as call 2,
		// with no proximity lock taken.
		Robolectric.buildService(AwaitingService.class, service).create().startCommand(0, 1);
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Activity3.class.getName(), call.getComponent().getClassName());
		assertEquals(2, call.getIntExtra("call", 0));
		assertFalse(proximityLockHeld());
	}

	@Test
	public void callScreenWithoutExtrasShowsThePreferences() {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
				.putString("name", "Olga").putString("number", "555").putBoolean("vibr", false).commit();
		Activity3 call = Robolectric.buildActivity(Activity3.class).setup().get();
		assertEquals("Olga", ((TextView) call.findViewById(R.id.brsrfv)).getText().toString());
		assertEquals("555", ((TextView) call.findViewById(R.id.rbfgvf)).getText().toString());
		assertFalse(shadowOf((Vibrator) call.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		assertEquals(R.drawable.xzcas, shadowOf(((ImageView) call.findViewById(R.id.redfews)).getDrawable()).getCreatedFromResId());
	}
}
