/*
 * Serializable holder for one call's caller name, phone, photo URI, sound, vibration, call-log and
 * light choices and a time value; Activity3 reads it back with ObjectInputStream from a private
 * file.
 */
package amanda.fakecall.vladimirputtin;

import java.io.Serializable;

public class CallingType implements Serializable{
	/**
	 * Stored objects deserialize only while this stays 1 and the fields stay compatible; otherwise
	 * Activity3's read fails and it falls back to settings.
	 */
	private static final long serialVersionUID = 1L;
	private String name;
	private String phone;
	private String photoURI;
	private  boolean sound;
	private boolean vibration;
	private boolean callLog;
	private long time;
	/**
	 * When true, Activity3 uses the proximity wake lock during an answered call.
	 */
	private boolean light ;
	
	public CallingType() {}
	
	public CallingType(String name, String phone, String photoURI, boolean sound, boolean vibration, boolean callLog, long time, boolean light) {
		this.name=name;
		this.phone = phone;
		this.photoURI = photoURI;
		this.sound = sound;
		this.vibration = vibration;
		this.callLog = callLog;
		this.time = time;
		this.light =light;
	}

	public static long getSerialversionuid() {return serialVersionUID;}
	public String getName() {return name;}
	public String getPhone() {return phone;}
	public String getPhotoURI() {return photoURI;}
	public boolean isSound() {return sound;}
	public boolean isVibration() {return vibration;}
	public boolean isCallLog() {return callLog;}
	public long getTime(){return time;}
	public boolean getLight(){return light;}
}
