/*
 * Starts the camera service when a connected watch sends a "/button_pressed" message; all other
 * messages go to the base listener. The start intent carries the transparency and rotation saved
 * by MenuActivity, read from that activity's preferences file. It also records that the start came
 * from a watch, and MenuActivity picks that flag up on resume. On Android 6+ the start only
 * happens if the overlay permission is already granted; otherwise a toast asks the user to start
 * on the phone first.
 */
package com.caltaro.transparentphone;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class WearMessageListenerService extends WearableListenerService {

	@TargetApi(Build.VERSION_CODES.M)
	private void startIfOverlayAllowed() {
		// The overlay permission cannot be requested from this service, so the user is only told
		// to start the handheld app.
		if (!Settings.canDrawOverlays(this)) {
			Toast.makeText(this, "Start Transparent Phone on Handheld first!", Toast.LENGTH_LONG).show();
		} else {
			startCameraFromWatch();
		}
	}
	
	private void startCameraFromWatch() {
			int quality = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 3 : 1;
			SharedPreferences sp = getSharedPreferences(getPrefsName(), MODE_PRIVATE);
			quality = sp.getInt("Transparent_camera_quality", quality);
			Intent intent = new Intent(WearMessageListenerService.this, CameraService.class);
			// SMARTWATCH_RUN marks this start. The defaults, 190 for transparency and
			// Integer.MIN_VALUE for rotation, apply when MenuActivity has saved nothing.
			intent.putExtra("SMARTWATCH_RUN", true);
			intent.putExtra("TRANSPARENT_CAMERA_TRANSPARENCY",
					sp.getInt("TRANSPARENT_CAMERA_TRANSPARENCY", 190));
			intent.putExtra("TRANSPARENT_CAMERA_ROTATION",
					sp.getInt("TRANSPARENT_CAMERA_ROTATION", Integer.MIN_VALUE));
			startService(intent);

			SharedPreferences.Editor ed = sp.edit();
			// MenuActivity.onResume reads this flag, shows the running state and clears it.
			ed.putBoolean("TransparentPhoneScreen_STARTED_FROM_WEARABLE", true);
			ed.commit();
		
			Logger.log("Set started from wearable");
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private void onButtonPressed() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			startIfOverlayAllowed();
		} else {
			startCameraFromWatch();
		}
	}
	
	@Override
	public void onMessageReceived(MessageEvent messageEvent) {
		 // The path is matched ignoring case.
		 if (messageEvent.getPath().equalsIgnoreCase("/button_pressed")) {
			 onButtonPressed();	
		 } else {
		        super.onMessageReceived(messageEvent);
		 }
    }
	
	/**
	 * Returns "MenuActivity" for every package name, because that literal contains no '.' for the
	 * substring branch to find. That is the file name Activity.getPreferences uses for
	 * MenuActivity, so both components share one preferences file.
	 */
	public String getPrefsName() { 
        String pkgName = getPackageName(); 
        int pkgNameLen = pkgName.length(); 
        String className = "MenuActivity"; 

        final int patSize = 12; 

        if (className.startsWith(pkgName)) { 
            if (patSize > pkgNameLen) { 
                if (className.charAt(pkgNameLen) == '.') { 
                    return className.substring(pkgNameLen + 1); 
                } 
            } 
        } 
        return className; 
    }
}
