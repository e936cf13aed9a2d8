package amanda.fakecall.vladimirputtin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
		return Robolectric.buildActivity(Activity3.class, shadowOf(setUp).getNextStartedActivity()).setup().get();
	}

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

	@Test
	public void callNowStoresNumberedCallsAndRingsWithThem() {
		Activity setUp = setUp(false);
		setUp.findViewById(R.id.nbv).performClick();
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
		assertTrue(answer(call).getText().toString().matches("\\d\\d:\\d\\d"));
		assertFalse(proximityLockHeld());
		touch(call, 10);
		assertEquals("Call ended", ((TextView) call.findViewById(R.id.bsfdx)).getText().toString());
		ContentValues row = callLog(call).get(0).getContentValues();
		assertEquals(CallLog.Calls.INCOMING_TYPE, (int) row.getAsInteger("type"));
		assertEquals("+7 900 123", row.getAsString("number"));
		assertTrue(row.getAsInteger("duration") >= 1);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(shadowOf(call).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(call.isFinishing());
	}

	@Test
	public void screenOffBoxTakesProximityLockAndUntickedCallLogWritesNothing() throws Exception {
		Activity setUp = setUp(true);
		setUp.findViewById(R.id.screenoff).performClick();
		assertFalse(((CheckBox) setUp.findViewById(R.id.nml)).isChecked());
		Activity3 call = next(setUp);
		answer(call);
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
		touch(call, 310);
		assertEquals("Call ended", ((TextView) call.findViewById(R.id.bsfdx)).getText().toString());
		assertEquals(CallLog.Calls.MISSED_TYPE, (int) callLog(call).get(0).getContentValues().getAsInteger("type"));
	}
}
