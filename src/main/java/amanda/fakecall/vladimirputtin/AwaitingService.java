/*
 * Wakes the screen, disables the keyguard and starts the call screen in a new task, passing on the
 * "call" number when the start intent has extras. The bright wake lock is held only for the
 * launch. The service then stops itself and returns START_NOT_STICKY, so the system does not
 * restart it.
 */
package amanda.fakecall.vladimirputtin;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

public class AwaitingService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		@SuppressWarnings("deprecation")
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "AwaitingService");
		wl.acquire();
			
		KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		@SuppressWarnings("deprecation")
		KeyguardManager.KeyguardLock lock = keyguardManager.newKeyguardLock("AwaitingService");
		lock.disableKeyguard();

		Intent callScreen = new Intent(getBaseContext(), Activity3.class);
		Bundle extras = intent.getExtras();
		if (extras != null) {
			callScreen.putExtra("call",extras.getInt("call"));
		}
		// NEW_TASK is needed to start an activity from a service context.
		callScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getBaseContext().startActivity(callScreen);
		// The call screen keeps the display on by its own window flags from here.
		wl.release();
		stopSelf();
		return START_NOT_STICKY;
	}
}
