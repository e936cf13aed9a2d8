package amanda.fakecall.vladimirputtin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Asks the user to rate the app. Rating opens the app's store page and sets "rating" to false,
 * so Activity1 shows ads instead of this prompt from then on.
 */
public class MyRatingRequest {

	public void showDialog(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle("Rate Fake call")
				.setMessage("Do you like the app? Please rate it.")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
								.edit().putBoolean("rating", false).commit();
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
							activity.startActivity(intent);
						} catch (Exception e) {
						}
					}
				})
				.setNegativeButton("Later", null)
				.show();
	}
}
