/*
 * Sets up a fake call: name, number, photo (from a contact or the gallery), a delay, and flags for
 * logging and the proximity screen-off option. Pressing next writes these choices to the
 * preferences file shared with Activity1 and reads them back into a CallingType. The CallingType
 * is serialized to a private file "Call N", where N is the incremented "lastf" counter. Then it
 * either opens Activity3 at once or schedules AwaitingService through AlarmManager and goes to the
 * home screen. The delay lives in the "time" key, which onCreate resets to 0 and the spinner
 * rewrites.
 */
package amanda.fakecall.vladimirputtin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.appnext.ads.interstitial.Interstitial;
import com.startapp.android.publish.ads.splash.SplashConfig;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class Activity2 extends Activity {

	private ImageView phonebook, photo,next;
	private CheckBox  log, screen;
	private EditText name, number;
	private Spinner time;
	/**
	 * Set by a gallery pick or by the contact photo lookup. Null is stored as an empty "photo"
	 * string.
	 */
	private Uri imageUri = null;
	private SharedPreferences prefs;
	/**
	 * Spinner labels. Their index is mapped to seconds in onItemSelected.
	 */
	private ArrayList<String> times = new ArrayList<String>();
	private Interstitial interstitial_Ad;
	
	/**
	 * Same fallback order as Activity1.ads(): a loaded Appnext interstitial, otherwise StartApp,
	 * with only StartApp below API 14.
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
    StartAppAd.onBackPressed(this);
    super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		StartAppSDK.init(this, Activity1.startapp, false);
		StartAppAd.showSplash(this, savedInstanceState,
        new SplashConfig()
            .setTheme(SplashConfig.Theme.GLOOMY)
    );
		setContentView(R.layout.activity2);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
		interstitial_Ad = new Interstitial(this, Activity1.appnext);
		interstitial_Ad.loadAd();
		}
		prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		prefs.edit().putString("photo","").commit(); //Clear photo from previous call
		
		screen = (CheckBox) findViewById(R.id.screenoff);
		
		SensorManager mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // Without a proximity sensor the screen-off option cannot work, so the box is hidden and
        // "light" is forced false. The next handler still reads screen.isChecked(), which stays
        // false.
        if (mProximity == null)
        {
        	screen.setVisibility(View.INVISIBLE);
        	prefs.edit().putBoolean("light", false).commit();
        	screen.setChecked(false);
        }
		
		name = (EditText) findViewById(R.id.gf);
		number = (EditText) findViewById(R.id.bi);
		
		phonebook = (ImageView) findViewById(R.id.cvty);
		photo = (ImageView) findViewById(R.id.ph);
		next = (ImageView) findViewById(R.id.nbv);
		phonebook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Launch pick contact activity to choose contact from
				// contacts list
				try{
				Intent intent = new Intent(Intent.ACTION_PICK,
						ContactsContract.Contacts.CONTENT_URI);
				// Request code 9 selects the contact branch of onActivityResult. If no app can
				// pick contacts, the thrown exception shows an ad instead.
				startActivityForResult(intent, 9);
				} catch (Exception e){
					ads();
				}
			}
		});

		photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*");
				// Request code 8 selects the gallery branch of onActivityResult.
				startActivityForResult(photoPickerIntent, 8);
			}
		});
		
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
                SharedPreferences.Editor e = prefs.edit();
                
                e.putString("name", name.getText().toString());
                e.putString("number", number.getText().toString());
                // This commit already writes name, number and photo. The final commit below adds
                // the remaining flags.
                if (imageUri != null)
                  e.putString("photo", imageUri.toString()).commit();
                else e.putString("photo","").commit();
                // Vibration and sound are always stored as true, because this screen has no
                // control for them.
                e.putBoolean("vibr", true);
                e.putBoolean("soun", true);
                e.putBoolean("logg", log.isChecked());
                e.putBoolean("light", screen.isChecked());
                e.commit();
                
                // Built by reading back from prefs, so a default such as "Private number" applies
                // only to a missing key. An empty name field stores "" and yields an empty name,
                // not the default.
                CallingType model = new CallingType(prefs.getString("name", "Private number"),prefs.getString("number", ""),
        		prefs.getString("photo", ""),prefs.getBoolean("soun", true),prefs.getBoolean("vibr", true),
        		prefs.getBoolean("logg", true),prefs.getLong("time", 0),prefs.getBoolean("light", true));
        		
                // Example: with lastf at 4, the file is "Call 5" and the extra is call=5. The
                // counter is committed before the file is written, so every press gets a fresh
                // number even if serialization fails.
                int currentCallNo = prefs.getInt("lastf", 0);
                currentCallNo++;
                prefs.edit().putInt("lastf", currentCallNo).commit();
                
                // writeObject needs CallingType to be Serializable. Any failure here is swallowed,
                // and the call is still started or scheduled.
                try{
                FileOutputStream fos = context.openFileOutput("Call "+currentCallNo, Context.MODE_PRIVATE);
		        ObjectOutputStream os = new ObjectOutputStream(fos);
		        os.writeObject(model);
		        os.close();
		        fos.close();
                } catch (Exception ex){   
                }
             long timing = prefs.getLong("time", 0);   
             if(timing == 0){ //Call immediately
            	 Intent i = new Intent(getApplicationContext(), Activity3.class);
                 i.putExtra("call",currentCallNo);
                 startActivity(i);
             }
             else {
            	 // Values 1 to 600 are a delay in seconds from now; the spinner gives 10 to 600,
            	 // so 30 fires about 30 s later. Larger values are passed to AlarmManager directly
            	 // as an absolute wall-clock time in milliseconds.
            	 if(timing < 601){
     		    Intent i = new Intent(getApplicationContext(), AwaitingService.class);
                i.putExtra("call",currentCallNo);
     	        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
     	        // its call extra. Scheduling again therefore replaces a pending alarm instead of
     	        // adding a second one.
     	        PendingIntent pendingIntent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
     	        AlarmManager alarmmanager = (AlarmManager) getSystemService(Activity.ALARM_SERVICE);
     	       
     	       Calendar calendar = Calendar.getInstance();
               calendar.setTimeInMillis(System.currentTimeMillis());
               calendar.add(Calendar.SECOND, (int) timing);
                
     	       alarmmanager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
               
     	       // Goes to the home screen while the alarm waits.
     	       Intent startMain = new Intent(Intent.ACTION_MAIN);
     	       startMain.addCategory(Intent.CATEGORY_HOME);
     	       startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
     	       startActivity(startMain);
            	 } else {
        		    Intent i = new Intent(getApplicationContext(), AwaitingService.class);
                     i.putExtra("call",currentCallNo);
             	        PendingIntent pendingIntent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
             	        AlarmManager alarmmanager = (AlarmManager) getSystemService(Activity.ALARM_SERVICE);
             	       alarmmanager.set(AlarmManager.RTC_WAKEUP, timing, pendingIntent);                     
             	       Intent startMain = new Intent(Intent.ACTION_MAIN);
             	       startMain.addCategory(Intent.CATEGORY_HOME);
             	       startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
             	       startActivity(startMain);
            	 }
             }
			}
	
		});
		
        // Resets the delay on every creation so an untouched spinner means an immediate call.
        prefs.edit().putLong("time", 0).commit();
		
		// Assigned after the next listener is set, which is fine because clicks can only arrive
		// after onCreate returns.
		log = (CheckBox) findViewById(R.id.nml);
		time = (Spinner) findViewById(R.id.nou);		
		times.add("Call now");
		times.add("After 10 sec.");
		times.add("After 30 sec.");
		times.add("After 1 min.");
		times.add("After 5 min.");
		times.add("After 10 min.");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.timeselect, times);
		time.setAdapter(adapter);
		time.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				SharedPreferences.Editor e = prefs.edit();
				// Maps positions 0 to 5 to 0, 10, 30, 60, 300 and 600 seconds, matching the labels
				// in times.
				if (position == 0) 
					e.putLong("time",0);
				else 
				if (position == 1) 
					e.putLong("time",10);
				else
				if (position == 2) 
					e.putLong("time",30);
				else 
				if (position == 3) 
					e.putLong("time",60);
				else
				if (position == 4) 
					e.putLong("time",300);
				else 
				if (position == 5) 
					e.putLong("time",600);
				e.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		log.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// Every toggle of the log box, on or off, shows an ad.
				ads();
			}
		});
		
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		// Any failure in either branch, such as a missing column or a contact with no phone row,
		// ends in the catch below and shows an ad.
		try {
		    if (reqCode == 9 && resultCode == Activity.RESULT_OK) {
			     String num = "", nam = "";
			     Uri contactData = data.getData();
			     // managedQuery ties the cursor to the activity lifecycle, which is why it is
			     // never closed here.
			     Cursor cursor =  managedQuery(contactData, null, null, null, null);
			
			     if (cursor.moveToFirst())  {
				     String id =cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
			
				     String hasPhone =cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
			
				     // Only the first phone row is used. "data1" is the column behind
				     // Phone.NUMBER.
				     if (hasPhone.equalsIgnoreCase("1"))  {
					    Cursor phones = getContentResolver().query ( ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?", new String[]{id}, null);
					    phones.moveToFirst();
					    num =phones.getString(phones.getColumnIndex("data1"));
					    phones.close();
				     }
				     
				        // Has its own try, so a photo failure still keeps the name and number
				        // found.
				        try {
				        Uri tmp = getPhotoUri(id);
				        if(tmp != null){
				        imageUri = tmp;
						photo.setImageBitmap(decodeUri(imageUri));
				        }
				        } catch (Exception e){
				        	          				
				        }
			
				nam = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			
			     }
			     // Empty values leave the existing text unchanged.
			     if(!num.equals(""))
			    	 number.setText(num);
			     if(!nam.equals(""))
	    		name.setText(nam);
			     
			     ads();
			
		   } else if (reqCode == 8 && resultCode == Activity.RESULT_OK && data != null) {
				// decodeUri can throw FileNotFoundException, which the outer catch turns into an
				// ad.
				imageUri = data.getData();
				photo.setImageBitmap(decodeUri(imageUri));
			}
	} catch(Exception e) {
		ads();
	}

	}

	/**
	 * Returns the contacts/<id>/photo URI only when the contact has a photo data row. It returns
	 * null when there is none or when the query fails. contactId must parse as a long.
	 */
	public Uri getPhotoUri(String contactId) {
		try{
	    Cursor cur = this.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + "=?" + " AND "
	            + ContactsContract.Data.MIMETYPE + "='vnd.android.cursor.item/photo'", new String[]{contactId}, null);
	    if (cur != null) {
	        // The cursor only proves that a photo row exists, so it is closed before any return.
	        boolean found = cur.moveToFirst();
	        cur.close();
	        if (!found) {
	            return null;
	        } 
	    } else return null;
		} catch (Exception e){
			ads();
			return null;
		}
	    return Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId)), "photo");
	}

	
	
	/**
	 * Decodes in two passes. The first reads only the dimensions; the second decodes with a
	 * power-of-two inSampleSize that keeps both sides at least 500 px. Example: 4000x3000 halves
	 * to 2000x1500, then 1000x750, and stops because 750/2 is below 500, giving scale 4.
	 */
	private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // The stream is opened twice because the bounds pass consumes the first one.
        InputStream bounds = getContentResolver().openInputStream(selectedImage);
        BitmapFactory.decodeStream(bounds, null, o);
        try{bounds.close();
        }catch(IOException e){}

        final int REQUIRED_SIZE = 500;

        // If the bounds pass fails, outWidth is -1. Then -1/2 is 0, below 500, so the loop breaks
        // at once with scale 1.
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
        InputStream image = getContentResolver().openInputStream(selectedImage);
        Bitmap bitmap = BitmapFactory.decodeStream(image, null, o2);
        try{image.close();
        }catch(IOException e){}
        return bitmap;

    }
	/**
	 * Lets listeners pass the activity where this would be the listener itself.
	 */
	Context context = this;
}
