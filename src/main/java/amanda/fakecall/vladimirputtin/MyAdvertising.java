/*
 * Builds and shows a dialog whose only content is the given bitmap; its Install button sends a
 * view intent for the store page of the given package name, and Close just dismisses it.
 */
package amanda.fakecall.vladimirputtin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

/**
 * The promo dialog: shows the downloaded image; accepting opens the promoted package's store page.
 */
public class MyAdvertising {

	public void showDialog(final Activity activity, final String packageName, Bitmap image) {
		ImageView view = new ImageView(activity);
		view.setImageBitmap(image);
		new AlertDialog.Builder(activity)
				.setView(view)
				.setPositiveButton("Install", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// With no app to handle market: links startActivity throws, and the catch
						// swallows it, so Install then only closes the dialog.
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id=" + packageName));
							activity.startActivity(intent);
						} catch (Exception e) {
						}
					}
				})
				.setNegativeButton("Close", null)
				.show();
	}
}
