/*
 * Main screen that sets up and switches on or off the camera service. Transparency, rotation,
 * foreground mode and the rating state are kept in this activity's own preferences. The running
 * flag is kept in a separate named preferences file. A Start press passes through the overlay
 * permission (foreground mode, Android 6+), the camera permission and a possible rating prompt. It
 * then either launches the live-wallpaper picker or sends a numeric code plus the current settings
 * to CameraService through a bound Messenger. It also shakes a random promo view every few seconds
 * while resumed, and it handles intents carrying REMOVE_CAMERA by running the same toggle to stop
 * the camera.
 */
package com.caltaro.transparentphone;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.caltaro.transparentphone.gdpr.GDPRCheckActivity;
import com.caltaro.transparentphone.promo.PromoRotator;
import com.caltaro.transparentphone.util.StoreLauncher;

import java.util.Random;

public class MenuActivity extends Activity {

	/**
	 * The promo views that AnimationThread picks from at random; PromoRotator.init receives the
	 * same set.
	 */
	private static final int[] animatedViewIds = new int[] { R.id.iv_othergames1,
			R.id.iv_othergames2, R.id.iv_othergames3, R.id.iv_othergames4, R.id.iv_othergames5, 
			R.id.iv_othergames6, R.id.iv_othergames7, R.id.iv_othergames8, R.id.iv_othergames9 };

	Context context;
	StoreLauncher storeLauncher;
	View pendingView;
	private Button startButton;
	LinearLayout foregroundSettings;

	private SeekBar transparencyBar;
	private Spinner orientationSpinner;
	private CheckBox foregroundCheckBox;
	private int transparency;


	/**
	 * Set by serviceConnection on connect and cleared on disconnect. The worker thread in
	 * startCameraService polls this field until it becomes non-null.
	 */
	Messenger serviceMessenger = null;
	boolean serviceBound = false;
	/**
	 * Mirrors the STARTED flag in the named preferences file. It is loaded in onCreate and flipped
	 * by toggleService.
	 */
	private boolean cameraRunning = false;
	/**
	 * True between onResume and onPause; it keeps the animation from touching views while the
	 * screen is not in front.
	 */
	boolean resumed = false;

	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			serviceMessenger = new Messenger(service);
			serviceBound = true;
		}

		public void onServiceDisconnected(ComponentName name) {
			serviceMessenger = null;
			serviceBound = false;
		}

	};

	/**
	 * Every 5 seconds it posts one shake animation to the UI thread. It stops once onDestroy
	 * clears animationRunning.
	 */
	public class AnimationThread extends Thread {

		@Override
		public void run() {
			animationRunning = true;
			while (animationRunning) {
				try {
					// An interrupt from onDestroy lands in the empty catch below, and the loop
					// then exits because the flag is false.
					sleep(5000);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (resumed) {
								int n = new Random().nextInt(animatedViewIds.length);
								View v = findViewById(animatedViewIds[n]);
								// Hidden promo slots are skipped, so a tick may animate nothing.
								if (v != null && v.getVisibility() == View.VISIBLE) {
									Animation shake = AnimationUtils.loadAnimation(MenuActivity.this, R.anim.earthquake);
									v.startAnimation(shake);
								}
							}
						}
					});
				} catch (Exception e) {
				}
			}

		}
	}

	private boolean animationRunning = true;
	Handler handler = new Handler();
	AnimationThread animationThread;

	private boolean isForegroundModeEnabled() {
		// getPreferences uses this activity's private file, which WearMessageListenerService opens
		// by the name "MenuActivity".
		return getPreferences(0).getBoolean("Transparent_foregroundmode", false);
	}



	/**
	 * проверка, оценен ли пакет в сторе
	 */
	private boolean isRated() {
		return getPreferences(0).getBoolean("RATED", false);
	}

	/**
	 * метод | старт камеры
	 *
	 */
	private void startCameraByVersion() {
		// if SDK more 23
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// From Android 6 the camera permission has to be granted at runtime before the flow
			// continues.
			requestCameraPermission();
		} else {
			startCameraFlow();
		}
	}

	/**
	 * Returns false only when neither the direct live-wallpaper setter nor the generic chooser can
	 * be opened. On true, onActivityResult later receives request code 12456 and closes the menu.
	 */
	private boolean startWallpaperMode() {
		Logger.log("Starting wallpaper mode");

		try {
			// Preselects CameraWallpaperService in the live-wallpaper preview screen.
			ComponentName wallpaperComponent = new ComponentName(getPackageName(),
					CameraWallpaperService.class.getCanonicalName());
			Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
			intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, wallpaperComponent);

			startActivityForResult(intent, 12456);
			Logger.log("Started activity for wallapapr");
		} catch (ActivityNotFoundException e) {
			// Some devices lack the direct setter, so the generic live-wallpaper list is tried
			// with the same request code.
			Logger.log("Cannot find activity for wallpaper set. Trying wallpaper chooser");
			Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
			try {
				startActivityForResult(intent, 12456);
			} catch (ActivityNotFoundException e2) {
				Logger.log("Cannot find wallpaper chooser. Unchecking wallpaper mode and running foreground");
				
			  	return false;
			}
		}
		
		return true;
	}

	/**
	 * изменение кнопки старта
	 */
	private void updateStartButton() {
		startButton.setText(cameraRunning ? R.string.stop : R.string.start);
	}

	private int getCameraRotation() {
		// Integer.MIN_VALUE means no stored rotation and corresponds to spinner position 0.
		return getPreferences(0).getInt("TRANSPARENT_CAMERA_ROTATION", Integer.MIN_VALUE);
	}

	private boolean isFirstTime() {
		// The key ends in a tab character; clearFirstTimeFlag writes the identical literal, so the
		// two must stay in sync.
		return getPreferences(0).getBoolean("FIRST_TIME\t", true);
	}

	private void clearFirstTimeFlag() {
		SharedPreferences.Editor ed = getPreferences(0).edit();
		ed.putBoolean("FIRST_TIME\t", false);
		ed.commit();
	}

	private boolean isCameraStarted() {
		// Uses a named file rather than the per-activity one, so the running flag can be opened by
		// name from any component.
		SharedPreferences sp = getSharedPreferences("TRANSPARENT_PHONE_SCREEN_HD", MODE_PRIVATE);
		return sp.getBoolean("STARTED", false);
	}

	private boolean isStartedFromWearable() {
		return getPreferences(0).getBoolean("TransparentPhoneScreen_STARTED_FROM_WEARABLE", false);
	}

	private void clearWearableStartFlag() {
		SharedPreferences.Editor ed = getPreferences(0).edit();
		ed.putBoolean("TransparentPhoneScreen_STARTED_FROM_WEARABLE", false);
		ed.commit();
	}

	private long getLastRatedTime() {
		// -1 means no time has been stored yet; maybeShowRateDialog replaces it with 0 on first
		// use.
		return getPreferences(0).getLong("RATED_LAST_TIME", -1);
	}

	private void markRated() {
		SharedPreferences.Editor ed = getPreferences(0).edit();
		ed.putBoolean("RATED", true);
		ed.commit();
	}

	private int getTransparency() {
		// The default of 170 shows as progress 150, because the seek bar is offset by 20.
		return getPreferences(0).getInt("TRANSPARENT_CAMERA_TRANSPARENCY", 170);
	}




	/**
	 * Example: on the first press lastRatedTime is -1, so 0 is stored and the method returns
	 * false. On a later press while stopped and unrated, now minus 0 exceeds 5 minutes, so the
	 * current time is stored and the dialog opens. Further prompts then wait at least 5 more
	 * minutes.
	 */
	private boolean maybeShowRateDialog() {
		long lastRatedTime = getLastRatedTime();
		if (lastRatedTime != -1
				&& !cameraRunning
				&& !isRated()
				&& System.currentTimeMillis() - lastRatedTime > 5 * 60 * 1000) {
			// The time is stored before showing the dialog, so that repeated presses inside the
			// next 5 minutes skip it.
			saveRatedTime(System.currentTimeMillis());
			showDialog(DIALOG_RATE);

			return true;
		} else {
			if (lastRatedTime == -1) {
				saveRatedTime(0);
			}
		}
		return false;
	}




	private void toggleRunning() {
		// When the dialog opens, the toggle is left to its negative button, which calls
		// toggleService.
		if (!maybeShowRateDialog()) {
			toggleService(pendingView);
		}
	}

	/**
	 * при оплошности
	 */
	private void fallBackToForeground() {
		// Tries wallpaper mode first. Only if no picker exists does it switch foreground mode on,
		// tick the checkbox and toggle the service directly.
		if (!startWallpaperMode()) {
			saveForegroundMode(true);
			foregroundCheckBox.setChecked(true);
			toggleRunning();
		}
	}

	/** установка прозрачности и старт */
	private void startCameraService(final int msg) {
		// Starting the service keeps it alive after unbinding in onStop; binding is only for
		// obtaining the Messenger.
		startService(new Intent(this, CameraService.class));

		// Binds only when not already connected, so repeated calls reuse the existing connection.
		if (!serviceBound || serviceMessenger == null) {
			bindService(new Intent(this, CameraService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Waits on a worker thread because the service connection arrives on the UI thread, and
		// blocking that thread here would hold up the connection.
		new Thread(new Runnable() {
			@Override
			public void run() {
				int waits = 0;
				// Polls for at most 10 × 200 ms, about 2 seconds.
				while (serviceMessenger == null && waits < 10) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
					waits++;
				}
				if (waits >= 10) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MenuActivity.this,
									context.getResources().getString(R.string.serviceError), Toast.LENGTH_SHORT)
									.show();
						}
					});
					// Without a connection the toast is shown and the menu closes.
					finish();
					return;
				}
				// Every message carries the saved transparency and rotation, so each code,
				// including 2, also pushes the current settings.
				Bundle b = new Bundle();
				b.putInt("TRANSPARENT_CAMERA_TRANSPARENCY", getTransparency());
				b.putInt("TRANSPARENT_CAMERA_ROTATION", getCameraRotation());
				Message m = Message.obtain(null, msg);

				m.setData(b);
				try {
					// Send failures are dropped without retry.
					serviceMessenger.send(m);
				} catch (Exception e) {
				}
			}
		}).start();
	}

	private void saveCameraRotation(int rotation) {
		SharedPreferences.Editor ed = getPreferences(0).edit();
		ed.putInt("TRANSPARENT_CAMERA_ROTATION", rotation);
		ed.commit();
	}

	private void saveTransparency(int transparency) {
		SharedPreferences.Editor ed = getPreferences(0).edit();
		ed.putInt("TRANSPARENT_CAMERA_TRANSPARENCY", transparency);
		ed.commit();
	}

	/**
	 * Foreground mode shows its settings panel in place of the third promo row.
	 */
	private void updateSettingsVisibility() {
		if (isForegroundModeEnabled()) {
			foregroundSettings.setVisibility(View.VISIBLE);
			findViewById(R.id.othergames_third_row).setVisibility(View.GONE);
		} else {
			foregroundSettings.setVisibility(View.GONE);
			findViewById(R.id.othergames_third_row).setVisibility(View.VISIBLE);
		}
	}

	private void handleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if(extras != null){
			if (extras.getBoolean("REMOVE_CAMERA")) {
				if (isStartedFromWearable()) {
					clearWearableStartFlag();
				}
				// Forces the running state so that the Start flow below takes the stop branch:
				// toggleService sends code 1 and flips the flag to false.
				cameraRunning = true;
				setStartedState(cameraRunning, true);
				onClick_Start(null);

				// Removing the extra keeps a later handleIntent on this same Intent object from
				// stopping the camera again.
				intent.removeExtra("REMOVE_CAMERA");
			}
		}
	}

	/** старт камеры */
	public void startCameraFlow() {
		// Foreground mode, or any stop, goes straight to toggleRunning; only a wallpaper-mode
		// start reaches the branch below.
		if (isForegroundModeEnabled() || cameraRunning) {
			toggleRunning();
		} else {
			long lastRatedTime = getLastRatedTime();
			// Shows the optional rating prompt at most once every 10 minutes. A stored -1 or 0
			// always passes this check.
			if (System.currentTimeMillis() - lastRatedTime > 10 * 60 * 1000) {

				saveRatedTime(System.currentTimeMillis());
				// The dialog's buttons continue the flow: rate opens the store, and cancel calls
				// fallBackToForeground.
				showDialog(DIALOG_OPTIONAL_HOME);

			} else {
				fallBackToForeground();
			}
		}
	}

	private boolean hasCamera(Context context) {
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
			return true;
		else
			return false;
	}


	@TargetApi(Build.VERSION_CODES.M)
	private void requestOverlayPermission() {
		// Opens the system overlay settings page for this package; the outcome is checked in
		// onActivityResult.
		if (!Settings.canDrawOverlays(this)) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:" + getPackageName()));
			startActivityForResult(intent, REQUEST_OVERLAY);
		} else {
			startCameraByVersion();
		}
	}

	/** запрос разрешения на запуск камеры для Android 6+ */
	public void requestCameraPermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				== PackageManager.PERMISSION_GRANTED) {

			startCameraFlow();
		} else {
			// The answer arrives in onRequestPermissionsResult under REQUEST_CAMERA.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
		}
	}


	private static final int REQUEST_CAMERA = 538;
	private static final int REQUEST_OVERLAY = 537;

	/**
	 * Dialog ids for showDialog, resolved in onCreateDialog.
	 */
	final private static int DIALOG_RATE = 1;

	final private static int DIALOG_PERMISSION_DENIED = 4;
	final private static int DIALOG_PERMISSION_DENIED2 = 5;
	final private static int DIALOG_INFO = 6;
	final private static int DIALOG_OPTIONAL_HOME = 7;
	final private static int DIALOG_INFO_GDPR = 8;


	@Override
	@TargetApi(Build.VERSION_CODES.M)
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_OVERLAY) {
			// The permission is checked again here because returning from the settings page does
			// not itself say whether it was granted.
			if (!Settings.canDrawOverlays(this)) {
				showDialog(DIALOG_PERMISSION_DENIED);
			} else {
				startCameraByVersion();
			}
		} else if (requestCode == 12456) {
			finish();
		}
	}

	public void onClickInfo(View v) {
		showDialog(DIALOG_INFO);
	}

	public void onClick_Info(View v) {
		// Users from a saved GDPR country get the info dialog variant that includes a
		// consent-reset button.
		if (GDPRCheckActivity.isSavedGdprCountry(this)) {
			showDialog(DIALOG_INFO_GDPR);
		} else {
			showDialog(DIALOG_INFO);
		}
	}

	public void onClick_Start(View v) {
		pendingView = v;
		
		   // The overlay permission is requested only in foreground mode on Android 6+; the other
		   // paths go straight to the camera permission.
		   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isForegroundModeEnabled()) {
        		   requestOverlayPermission();
		    } else {

    			startCameraByVersion();
		    }
	}
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_menu);
		context = MenuActivity.this;

		// finish is only scheduled, so the rest of onCreate still runs and sets up the views.
		if (!hasCamera(this)) {
			showErrorAndFinish("Camera not found.");
		}

		storeLauncher = StoreLauncher.getInstance(this);

		startButton = findViewById(R.id.button1);
		
			transparencyBar = findViewById(R.id.seekBar1);
			transparency = getTransparency();
			cameraRunning = isCameraStarted();
			
		foregroundSettings = findViewById(R.id.foreground_settings);

		// Progress is the transparency minus 20; for example, 170 shows as 150.
		transparencyBar.setProgress(transparency - 20);
		transparencyBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Clamps to 0..255 before saving; code 2 then sends the new value to the service.
				transparency = Math.max(Math.min(255, transparency), 0);
				saveTransparency(transparency);
				startCameraService(2);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					// Example: progress 200 gives a transparency of 220. Programmatic changes are
					// ignored.
					transparency = progress + 20;
				}
			}
		});

		orientationSpinner = findViewById(R.id.spinner1);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.camera_orientation,
				R.layout.spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		orientationSpinner.setAdapter(adapter);

		// degreesToOrientationIndex maps the stored degrees back to the spinner position.
		orientationSpinner.setSelection(degreesToOrientationIndex(getCameraRotation()));
		orientationSpinner.post(new Runnable() {
			public void run() {
				orientationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// Position 0 stores Integer.MIN_VALUE; position n stores (n-1)*90, so
						// position 3 gives 180.
						saveCameraRotation(position == 0 ? Integer.MIN_VALUE : (position - 1) * 90);
						startCameraService(2);

					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}
		});

		foregroundCheckBox = findViewById(R.id.chb_foegroundmode);
		foregroundCheckBox.setChecked(isForegroundModeEnabled());
		foregroundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only saves the mode and swaps panels; the service is not notified until the next
				// Start.
				saveForegroundMode(isChecked);
				updateSettingsVisibility();
			}
		});
		updateSettingsVisibility();
		updateStartButton();
		PromoRotator.init(this, animatedViewIds);
		// Runs after all views are bound, because the REMOVE_CAMERA path updates the Start button.
		handleIntent(getIntent());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		Dialog dialog;
		switch (id) {
			case DIALOG_PERMISSION_DENIED:
				builder.setTitle(R.string.permission_title);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setMessage(R.string.permission_msg);
				builder.setPositiveButton(R.string.permission_again, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Goes back to the overlay settings page, which repeats the check on
						// return.
						requestOverlayPermission();
					}
				});
				builder.setNegativeButton(R.string.permission_cancel, null);
				dialog = builder.create();
				break;

			case DIALOG_PERMISSION_DENIED2:
				builder.setTitle(R.string.permission_other_title);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setMessage(R.string.permission_other_msg);
				builder.setPositiveButton(R.string.permission_other_again, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestCameraPermission();
					}
				});
				builder.setNegativeButton(R.string.permission_other_cancel, null);
				dialog = builder.create();
				break;

			case DIALOG_INFO:
				builder.setTitle(R.string.app_name);
				builder.setIcon(R.mipmap.ic_launcher_round);
				builder.setMessage(R.string.info);
				builder.setPositiveButton(R.string.ok, null);
				dialog = builder.create();
				break;

			case DIALOG_INFO_GDPR:
				builder.setTitle(R.string.app_name);
				builder.setIcon(R.mipmap.ic_launcher_round);
				builder.setMessage(R.string.info);
				builder.setPositiveButton(R.string.ok, null);
				builder.setNegativeButton(R.string.advertisements_consent, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clears the stored consent and restarts the app from its launcher intent,
						// with CLEAR_TOP, so the consent check runs again.
						GDPRCheckActivity.resetConsent(MenuActivity.this);
						Intent intent = getBaseContext().getPackageManager()
								.getLaunchIntentForPackage(getBaseContext().getPackageName());
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						MenuActivity.this.finish();
						startActivity(intent);
					}
				});
				dialog = builder.create();
				break;


			// Both ids share the rating layout; only the negative button's action depends on the
			// id.
			case DIALOG_OPTIONAL_HOME:
			case DIALOG_RATE:

				LayoutInflater inflater = LayoutInflater.from(this);
				View layout = inflater.inflate(R.layout.rate_layout, null);
				String msg = String.format(getString(R.string.rate_msg), StoreName.getStoreName());
				TextView text = layout.findViewById(R.id.msg_text);
				text.setText(msg);

				builder.setTitle(R.string.rate_title);
				builder.setIcon(R.mipmap.ic_launcher);
				// Not cancelable, so the user has to pick a button, and the flow continues through
				// one of them.
				builder.setCancelable(false);
				builder.setView(layout);

				builder.setPositiveButton(R.string.rate_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Sets the RATED flag, which stops any future maybeShowRateDialog prompt.
						// This button does not toggle the service.
						markRated();

						storeLauncher.openStore(
								MenuActivity.this,
								PromoRotator.getPackageForId(402),
								PromoRotator.getFallbackPackageForId(402));
						
		
					}
					
				});
				
				//negative rate options
				builder.setNegativeButton(R.string.rate_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel on the rating prompt still performs the pending toggle. Cancel on
						// the optional prompt instead tries wallpaper mode.
						if (id == DIALOG_RATE) {
							toggleService(null);

						} else {
							fallBackToForeground();

						}
					}
				});
				dialog = builder.create();
				break;
			default:
				dialog = null;
		}

		return dialog;
	}
	

	
	@Override
	protected void onDestroy() {
		// Uses the same version check as onResume, which is where the thread is created.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			animationRunning = false;
			if (animationThread != null) {
				// The interrupt wakes the thread from its 5-second sleep so it can see the cleared
				// flag.
				animationThread.interrupt();
				animationThread = null;
			}
		}
		super.onDestroy();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}
	
	/** при паузе или остановки работы с приложением*/
	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}
	
	/** разрешение на запрос доступа к камере */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CAMERA: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startCameraFlow();
				} else {
					// A refused or empty result shows a dialog whose positive button asks for the
					// permission again.
					showDialog(DIALOG_PERMISSION_DENIED2);
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// WearMessageListenerService sets this flag in the same preferences file after starting
		// the camera from a watch. The menu then shows Stop and clears the flag.
		if (isStartedFromWearable()) { 
			Logger.log("Started from wearable");
			clearWearableStartFlag();
			cameraRunning = true;
			updateStartButton();
		} else {
			Logger.log("Not started from wearable");
		}

		resumed = true;
		PromoRotator.showPromos(this);
		
		// The null check keeps at most one animation thread across repeated resumes; onDestroy
		// resets it to null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && animationThread == null) {
			animationThread = new AnimationThread();
			animationThread.start();
		}

		// The info dialog appears only on the first resume after install, because the flag is
		// cleared before the dialog is shown.
		if (isFirstTime()) {
			clearFirstTimeFlag();
			showDialog(DIALOG_INFO);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only the binding is dropped; the service started with startService keeps running.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	


	private void toggleService(View v) {
		// Sends code 1 while running and 0 otherwise, then flips the flag. This can be called from
		// a dialog, hence the persisted state update below.
		startCameraService(cameraRunning ? 1 : 0);
		cameraRunning = !cameraRunning;
		// The button update is posted with runOnUiThread because of the false argument.
		setStartedState(cameraRunning, false);
		if (cameraRunning) {
			// After a start, the app jumps to the home screen; a missing home activity is ignored.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(intent);
			} catch (Exception ignored) {
			}
		}
	}

	public void showErrorAndFinish(String error) {
		Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
		finish();
	}

	private void saveForegroundMode(boolean value) {
		SharedPreferences.Editor ed = getPreferences(0).edit();
		ed.putBoolean("Transparent_foregroundmode", value);
		ed.commit();
	}

	private void saveRatedTime(long time) {
		SharedPreferences.Editor ed = getPreferences(0).edit();
		ed.putLong("RATED_LAST_TIME", time);
		ed.commit();
	}

	private void setStartedState(boolean started, boolean syncFlag) {
		SharedPreferences sp = getSharedPreferences("TRANSPARENT_PHONE_SCREEN_HD", MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean("STARTED", started);
		ed.commit();

		// When true, the button updates at once on the calling thread; otherwise the update is
		// posted to the UI thread.
		if (syncFlag) {
			updateStartButton();
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					updateStartButton();
				}
			});
		}
	}

	/**
	 * Inverse of the spinner's (position-1)*90 rule: 0, 90, 180 and 270 give 1 to 4, and any other
	 * value, Integer.MIN_VALUE included, gives 0.
	 */
	public static final int degreesToOrientationIndex(int degrees) {
		switch (degrees) {
			case 0:
				return 1;
			case 90:
				return 2;
			case 180:
				return 3;
			case 270:
				return 4;
			default:
				return 0;
		}
	}

	public void onClick_Facebook(View v) {
		String url = getResources().getString(R.string.facebook_www);
		try {
			// Tries the Facebook app intent first and falls back to opening the page URL in a
			// browser.
			startActivity(StoreLauncher.getFacebookIntent(getPackageManager(), url,
					getResources().getString(R.string.facebook_pageID)));
		} catch (ActivityNotFoundException ignored) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(browserIntent);
		}
	}
}
