/*
 * Forwards its extras to MenuActivity and finishes at once.
 */
package com.caltaro.transparentphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hands on to MenuActivity with the extras it got, such as REMOVE_CAMERA from the foreground
 * notification. A running MenuActivity gets them in onNewIntent.
 */
public class LoadingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = new Intent(this, MenuActivity.class);
		intent.putExtras(getIntent());
		// If a MenuActivity is already in the task, the activities above it close and it receives
		// this intent instead of a new copy starting.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
}
