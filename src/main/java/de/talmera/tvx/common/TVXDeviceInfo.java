package de.talmera.tvx.common;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain holder for one host device. Any field may be null; createJson still writes every key,
 * using JSON null for missing values.
 */
public class TVXDeviceInfo {
	private String mId = null;					// Host system id
	private String mAddr = null;				// Host system address
	private String mType = null;				// Host system type (usually "android")
	private String mName = null;				// Host system name
	private String mManufacturer = null;		// Host device manufacturer
	private String mModelName = null;			// Host device model name
	private String mModelNumber = null;			// Host device model number
	private String mModelDescription = null;	// Host device model description
	private String mDeviceId = null;			// Host device id (e.g. Android ID)
	
	// Create device info for own device
	public static TVXDeviceInfo createOwnDeviceInfo(Context context) {
		// Determine Android ID
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// Determine device type and name
		String deviceType = "android";
		// Display name from model and OS release, e.g. model "X1" on release "9" gives "X1 -
		// Android 9".
		String deviceName = Build.MODEL + " - Android " + Build.VERSION.RELEASE;

		// Create device info
		TVXDeviceInfo deviceInfo = new TVXDeviceInfo();
		// Id is the type, an underscore and the Android ID, e.g. "android_abc" for Android ID
		// "abc". A null Android ID yields "android_null", since string concatenation renders null
		// that way.
		deviceInfo.setId(deviceType + "_" + androidId);
		deviceInfo.setAddr(TVXTools.getOwnAddr(true));
		deviceInfo.setType(deviceType);
		deviceInfo.setName(deviceName);
		deviceInfo.setManufacturer(Build.MANUFACTURER);
		deviceInfo.setModelName(Build.MODEL);
		// No model number is known for the own device, so it is sent as JSON null.
		deviceInfo.setModelNumber(null);
		deviceInfo.setModelDescription(Build.PRODUCT);
		deviceInfo.setDeviceId(androidId);
		
		return deviceInfo;
	}
	
	// Get host system id
	public String getId() {
		return mId;
	}
	
	// Set host system id
	public void setId(String id) {
		this.mId = id;
	}
	
	// Get host system address
	public String getAddr() {
		return mAddr;
	}
	
	// Set host system address
	public void setAddr(String addr) {
		this.mAddr = addr;
	}
	
	// Get host system type
	public String getType() {
		return mType;
	}
	
	// Set host system type
	public void setType(String type) {
		this.mType = type;
	}
	
	// Get host system name
	public String getName() {
		return mName;
	}
	
	// Set host system name
	public void setName(String name) {
		this.mName = name;
	}
	
	// Get host device manufacturer
	public String getManufacturer() {
		return mManufacturer;
	}
	
	// Set host device manufacturer
	public void setManufacturer(String manufacturer) {
		this.mManufacturer = manufacturer;
	}
	
	// Get host device model name
	public String getModelName() {
		return mModelName;
	}
	
	// Set host device model name
	public void setModelName(String modelName) {
		this.mModelName = modelName;
	}
	
	// Get host device model number
	public String getModelNumber() {
		return mModelNumber;
	}
	
	// Set host device model number
	public void setModelNumber(String modelNumber) {
		this.mModelNumber = modelNumber;
	}
	
	// Get host device model description
	public String getModelDescription() {
		return mModelDescription;
	}
	
	// Set host device model description
	public void setModelDescription(String modelDescription) {
		this.mModelDescription = modelDescription;
	}
	
	// Get host device id (e.g. Android ID)
	public String getDeviceId() {
		return mDeviceId;
	}
	
	// Set host device id (e.g. Android ID)
	public void setDeviceId(String deviceId) {
		this.mDeviceId = deviceId;
	}
	
	// Create device info data
	public JSONObject createJson() {
		JSONObject data = new JSONObject();
        try {
			// Null fields map to JSONObject.NULL so the key stays present in the output instead of
			// being left out.
			data.put("id", mId != null ? mId : JSONObject.NULL);
			data.put("addr", mAddr != null ? mAddr : JSONObject.NULL);
			data.put("type", mType != null ? mType : JSONObject.NULL);
			data.put("name", mName != null ? mName : JSONObject.NULL);
			data.put("manufacturer", mManufacturer != null ? mManufacturer : JSONObject.NULL);
			data.put("modelName", mModelName != null ? mModelName : JSONObject.NULL);
			data.put("modelNumber", mModelNumber != null ? mModelNumber : JSONObject.NULL);
			data.put("modelDescription", mModelDescription != null ? mModelDescription : JSONObject.NULL);
			data.put("deviceId", mDeviceId != null ? mDeviceId : JSONObject.NULL);
		} catch (JSONException e) {
			// Write log
			TVXGlobal.error("Create device info data failed: " + TVXTools.createExceptionMessage(e));
		}
		
		// After a JSONException the object is still returned, holding only the keys added before
		// the failure.
		return data;
	}
}
