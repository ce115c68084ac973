/*
 * Runs a service, both startable and bound, that lays a see-through camera preview over other
 * apps. Commands arrive as intent extras or Messenger messages; a run applies the settings, tears
 * down any old overlay, posts the foreground notification and then opens the camera and adds the
 * overlay window. From API 14 a texture preview is faded with view alpha. Below API 14, preview
 * frames go to PreviewTask, which converts NV21 to ARGB with the alpha built in, rotates them and
 * hands a bitmap to CameraDrawer. The overlay, camera, preview and drawer are static and shared,
 * and lock guards settings, teardown and frame conversion.
 */
package com.caltaro.transparentphone;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

public class CameraService extends Service {

    /**
     * Set in onCreate and cleared in onDestroy; while it is null, message handling and
     * runSmartwatchCommand do nothing.
     */
    static CameraService instance = null; 
    
	private static RelativeLayout overlayLayout;
	private static CameraPreview cameraPreview;
	private static CameraPreview2 texturePreview;
	private static Camera camera;
	static CameraDrawer drawer;
	
	static PreviewTask previewTask;
	
	Notification notification = null;
	
	WindowManager windowManager = null;
	
	/**
	 * True from API 14 on; chooses between the texture preview, faded by view alpha, and the
	 * frame-callback path that draws through drawer.
	 */
	private static boolean useTextureView;
	
	/**
	 * Opacity from 0 to 255, used both as view alpha (transparency/255f, so 190 gives about 0.745)
	 * and as the per-pixel alpha byte in convertFrame.
	 */
	private static int transparency = 190;
	/**
	 * Fixed degrees, or Integer.MIN_VALUE for auto, which rotation() works out from the sensor and
	 * display orientation.
	 */
	private static int rotation = 0;
	
	/**
	 * Stays 90 unless the info for camera 0 can be read in onCreate.
	 */
	private int sensorOrientation = 90;
	
	int displayRotation = 0;
	
	/**
	 * Shared by updateSettings, releaseCamera and PreviewTask, so a settings change or a teardown
	 * can't overlap a frame conversion.
	 */
	private Object lock = new Object();
	
    /**
     * Its binder is what onBind returns, so bound clients drive the service through
     * MessageHandler.
     */
    final Messenger messenger = new Messenger(new MessageHandler());
	
	static class MessageHandler extends Handler
    {

        @Override
        public void handleMessage(Message msg) 
        {
    		Logger.log("Service handleMessage="+msg.what);

            // Codes: 0 applies the settings and shows the overlay, 1 tears everything down and
            // stops the service, and 2 only updates the settings.
            switch(msg.what)
            {
                
                case 1:
			    	if(instance != null) {
			    		instance.releaseCamera();
			    		instance.stopSelf();
			    	}
                    break;
                    
                case 0:
			    	runSmartwatchCommand(msg.getData());
                    break;
                    
                case 2:
			    	if(instance != null) {
			    		instance.updateSettings(msg.getData());
			    	}
                    break;
                    
                default:
                    super.handleMessage(msg);
            }                          
        }
    }
	
	/**
	 * Called only on API 26 and up, where a foreground notification needs a channel; returns the
	 * channel id for the builder.
	 */
	private String createNotificationChannel() {

	    String channelName = "Transparent Channel";
	    NotificationChannel chan = new NotificationChannel("transparent_channel", channelName, NotificationManager.IMPORTANCE_HIGH);

	    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    notificationManager.createNotificationChannel(chan);

	    return chan.getId();
	}
	
    /**
     * Returns null instead of throwing when Camera.open fails, so callers must check; showOverlay
     * then shows an error and stops the service.
     */
    public static Camera openCamera() {
    	Camera c = null;
    	try {
	        // attempt to get a Camera instance
	        c = Camera.open();
    	}
    	catch (Exception e) {
            // Camera is not available (in use or does not exist)
    	}
        return c; 
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}
	
	@Override
	public void onRebind (Intent i) {
		
	}
	
	@Override
	public boolean onUnbind (Intent i) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}
	
	/**
	 * Uses the white status-bar icon from API 21 and the launcher icon below it.
	 */
	private int notificationIcon() {
		boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP); 
		//Drawable resource id of the small notification icon
		return (useWhiteIcon) ? R.drawable.ic_stat_notify : R.mipmap.ic_launcher;
	}
	
	private void startForegroundNotification() {
		// Channels exist only from API 26, so older versions get a fixed id and no channel is
		// created.
		String channelId = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? createNotificationChannel() : "miscellaneous";
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this,channelId);
		builder.setSmallIcon(notificationIcon());
		builder.setContentTitle(getResources().getString(R.string.app_name));
		builder.setContentText(getResources().getString(R.string.turn_off_transparent_camera));
		// Tapping the notification opens LoadingActivity with REMOVE_CAMERA set to true.
		Intent intent = new Intent(this, LoadingActivity.class);
		intent.setAction("bugfixtransparentcamera");
		intent.putExtra("REMOVE_CAMERA",true);

		// FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent instead
		// of keeping the old ones.
		builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setOngoing(true);
		
		notification = builder.build();
		
		notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
		// Uses the fixed notification id 128; the stopForeground(true) in releaseCamera removes
		// this notification, so each run posts it again.
		startForeground(128, notification);
		
		}
	
	/**
	 * Returns the fixed rotation, or in auto mode the sensor angle minus the display angle,
	 * wrapped into 0-359. For example, a sensor at 90 with the display at ROTATION_270 gives
	 * (90-270+360)%360 = 180. As a side effect it also stores displayRotation.
	 */
	private int rotation() {
						
		int rotation = CameraService.rotation;
						
		if(CameraService.rotation == Integer.MIN_VALUE) { //Auto
			
			int r = windowManager.getDefaultDisplay().getRotation();

			switch (r) {
        		case Surface.ROTATION_0: displayRotation = 0; break;
        		case Surface.ROTATION_90: displayRotation = 90; break;
        		case Surface.ROTATION_180: displayRotation = 180; break;
        		case Surface.ROTATION_270: displayRotation = 270; break;
			}
			rotation = (sensorOrientation - displayRotation + 360) % 360;
		}
		return rotation;
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set first, so that messages handled after onCreate can reach this instance.
		instance = this;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			useTextureView = true;
		else
			useTextureView = false;
		
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			
			try {
	    		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	    		
	    		// Reads only camera 0, the same id that setCameraDisplayOrientation is given; any
	    		// failure keeps the default of 90.
	    		Camera.getCameraInfo(0, cameraInfo);
	    		
	    		sensorOrientation = cameraInfo.orientation;
			}
			catch(Exception e) {
				//Not important
			}
		}
		
		Logger.log("Service created");
		
	}

	@Override
	public void onDestroy() {
		// Tears down the camera and overlay while windowManager is still set.
		releaseCamera();
		
		instance = null;
		
		Logger.log("Service destroyed");
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("SMARTWATCH_RUN")) {
			runSmartwatchCommand(intent.getExtras());
		} 
		// START_STICKY makes the system recreate the service after it is killed, passing a null
		// intent, which the check above allows for.
		return START_STICKY;
	}
	
    /**
     * The order matters. Settings come first so showOverlay uses the new alpha. releaseCamera
     * comes next so the guard in showOverlay (overlay and camera both null) passes. The foreground
     * notification comes last, because releaseCamera would remove it.
     */
    protected static void runSmartwatchCommand(Bundle bundle) {
    	
    	if(instance != null) {
	    	
    		instance.updateSettings(bundle);
			
			instance.releaseCamera();

			// Show the foreground notification before overlaying
			instance.startForegroundNotification();
			
			instance.showOverlay();
    	}
    }
	
    /**
     * Synchronized on the service and safe to repeat: after the first call overlayLayout is null,
     * so later calls only drop the foreground state.
     */
    public synchronized void releaseCamera() {
	
		stopForeground(true);
					
		if (overlayLayout != null) {
	
			// Clearing running ends the loop in PreviewTask; a frame callback that still sees the
			// old task only fills that task's pending frame.
			if(previewTask != null) {
				previewTask.running = false;
				previewTask = null;
			}
	
			synchronized (lock) {
	
				// The preview callback is detached before release so that no more frames reach
				// PreviewFrameListener.
				if (camera != null) {
	
					camera.setPreviewCallbackWithBuffer(null);
					camera.release();
					camera = null;
				}
	
				overlayLayout.removeAllViews();
				// removeView may throw if the window was never added, for example after a
				// BadTokenException in showOverlay; the exception is ignored.
				try {
					windowManager.removeView(overlayLayout);
				} catch (Exception e) {
				}
				
				//Release some memory explicitly
				if (drawer != null) {
					drawer.bitmap = null;
				}
				if (useTextureView) {
					texturePreview = null;
				}
				overlayLayout = null;
				drawer = null;
				cameraPreview = null;
	
				System.gc();
			}
		}
    }
	
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void updateSettings(Bundle bundle) {
    		
    	// Missing keys fall back to 190 opacity and 0 degrees, so a bundle without them resets
    	// both.
    	synchronized (lock) {
        			
    		transparency = bundle.getInt("TRANSPARENT_CAMERA_TRANSPARENCY", 190);
        			
    		rotation = bundle.getInt("TRANSPARENT_CAMERA_ROTATION", 0);
    	}
		
		// Only the texture path applies the change here: the alpha goes onto the view and the
		// camera orientation is recomputed from the display. The frame path reads transparency and
		// rotation() again on every frame.
		if (useTextureView) {
            if(overlayLayout != null)
            	overlayLayout.setAlpha(transparency/255f);	
			if(camera != null)
				try {
					setCameraDisplayOrientation(windowManager, 0, camera);
				}
				catch(RuntimeException e) {
					//Camera has been released
				}
		} 
    }
	
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private synchronized void showOverlay() {
	    	
    	// Does nothing while an overlay or a camera already exists, which is why
    	// runSmartwatchCommand calls releaseCamera first.
    	if (overlayLayout == null && camera == null) {
	
    		// Overlays need TYPE_APPLICATION_OVERLAY from API 26; older versions use the system
    		// overlay type.
    		int type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
		    			
	    	// The window is full-screen, translucent, and neither focusable nor touchable, so
	    	// input passes through to the apps underneath.
	    	WindowManager.LayoutParams wml = new WindowManager.LayoutParams(
	    			WindowManager.LayoutParams.MATCH_PARENT, 
	    			WindowManager.LayoutParams.MATCH_PARENT,
	    			type, 
	    			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
	    			| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
	    			| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
	    			PixelFormat.TRANSLUCENT);
	    			
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				camera = openCamera();
				
				if(camera == null) {
					
	    	    	showErrorAndStop("Camera not found.");
				}
				else {
					if(useTextureView) {
						// SCREEN_ORIENTATION_BEHIND makes the overlay follow the orientation of
						// the activity beneath it.
						wml.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
			    			
						overlayLayout = (RelativeLayout) inflater.inflate(R.layout.activity_main_api14, null);
			
						setCameraDisplayOrientation(windowManager, 0, camera);

						overlayLayout.setAlpha(transparency/255f);
						
						texturePreview = new CameraPreview2(this, camera, 5);
						overlayLayout.addView(texturePreview,0,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
						
					}	
					else {
						overlayLayout = (RelativeLayout) inflater.inflate(R.layout.activity_main, null);
			    			
						drawer = overlayLayout.findViewById(R.id.cameraDrawer);
						
						// With the buffer variant, frames arrive only in buffers added with
						// addCallbackBuffer; PreviewTask calls cameraPreview.addBuffer after each
						// conversion.
						camera.setPreviewCallbackWithBuffer(new PreviewFrameListener());
		 		 
						cameraPreview = new CameraPreview(this, camera, 2);
		 		 
						// The preview view is laid out at only 1x1 pixels; what shows on screen is
						// drawer, fed from the frame callbacks.
						overlayLayout.addView(cameraPreview, 0, new RelativeLayout.LayoutParams(1, 1));
						
					}
					try {
						windowManager.addView(overlayLayout, wml);
					}catch (WindowManager.BadTokenException e) {
						showErrorAndStop("Unable to add transparent view. Please try again later...");
					}
				}
    	}
    }
	
	class PreviewFrameListener implements Camera.PreviewCallback {
			
		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void onPreviewFrame(byte[] data, Camera camera) {
    		
			// Frames are dropped until the preview reports a width, and whenever drawer is gone.
			if(data != null) {
								
		    	int cameraWidth  = cameraPreview.getCameraPreviewWidth();
			    int cameraHeight = cameraPreview.getCameraPreviewHeight();
			    
				if(cameraWidth != 0 && drawer != null) {
				
					//Efficient implementation using an asynctask
					
					PreviewTask task = previewTask;
					if(task != null) {
						//Update buffer, don't create new task
						task.setFrame(data);
					}
					else {
						
						//After receiving a new frame, start a background task to draw it on the bitmap
						previewTask = new PreviewTask(cameraWidth, cameraHeight);			
    					previewTask.setFrame(data);
    					// From API 11, execute() runs tasks one at a time on a shared serial
    					// executor; the thread pool keeps this long-running loop from blocking
    					// other AsyncTasks.
    					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    						previewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    					}
    					else {
    						previewTask.execute();
    					}
					}
					
					
				}
			}
		}
	}
	
	/**
	 * stopSelf ends the service only if no client is still bound.
	 */
	public void showErrorAndStop(String m) {
		
		Toast.makeText(CameraService.this, m, Toast.LENGTH_SHORT).show();
		CameraService.this.stopSelf();
	}
	
	/**
	 * frame holds width*height luma bytes, then one V/U pair (NV21) per 2x2 pixel block. width and
	 * height must be even, and argb needs width*height entries.
	 */
	public static int[] convertFrame(byte[] frame, int[] argb, int width, int height, byte alpha) {
	
		alpha %= 255;
		
        // Chroma starts right after the width*height luma bytes.
        int size = width*height;
        int uoff = size;
        int u, v, y1, y2, y3, y4;

		// i walks the even columns of even rows, filling one 2x2 block per step with the V/U pair
		// at k. For example, with width 4 and height 2, i=0 fills pixels 0, 1, 4 and 5 using k=0,
		// then i=2 fills 2, 3, 6 and 7 using k=2.
		for (int i=0, k=0 ; i < size ; i+=2, k+=2) {
	            y1 = frame[i  ]&0xff; 
	            y2 = frame[i+1]&0xff;
	            y3 = frame[width+i  ]&0xff;
	            y4 = frame[width+i+1]&0xff;

	            // NV21 stores V before U, and both are centred on 128.
	            v = frame[uoff+k  ]&0xff;
	            u = frame[uoff+k+1]&0xff;
	            u = u-128;
	            v = v-128;

	            argb[i  ] = applyAlpha(yuvToArgb(y1, u, v),alpha);
	            argb[i+1] = applyAlpha(yuvToArgb(y2, u, v),alpha);
	            argb[width+i  ] = applyAlpha(yuvToArgb(y3, u, v),alpha);
	            argb[width+i+1] = applyAlpha(yuvToArgb(y4, u, v),alpha);
	
	            // At the end of an even row, this skips the odd row already filled; with width 4,
	            // i goes from 2 to 6, and the loop's +2 lands on 8, the start of the next even
	            // row.
	            if (i!=0 && (i+2)%width==0)
	                i+=width;
		}
	        
		return argb;
	}
	
	//Set the alpha level with no clamp checking
	private static int applyAlpha(int color, byte alpha) {
		// alpha is sign-extended, but shifting by 24 drops the extra bits. Transparency 190 as a
		// byte is -66, and (-66<<24)|0x00FFFFFF is 0xBEFFFFFF, so an opaque colour 0xFFrrggbb
		// becomes 0xBErrggbb. A value of 255 gives 0xFFFFFFFF and leaves the colour unchanged.
		return (color & (((alpha<<24)|0x00FFFFFF)));
	}

	//YUV to RGB conversion with clamping
	private static int yuvToArgb(int y, int u, int v) {
			
	    int r, g, b;

	    // u and v arrive with 128 already subtracted. For example, y 100, u 0 and v 50 give r =
	    // 100 + (int)68.5 = 168, g = 100 - 35 = 65 and b = 100.
	    r =  y                    + (int) (1.370705f * v);
	    g =  y - (int) (u * 0.344f + v * 0.714f);
	    b =  y + (int) (1.732446f * u);
	    // Each channel is clamped to 0-255 so it can't spill into its neighbour when shifted into
	    // place.
	    r = r>255? 255 : r<0 ? 0 : r;
	    g = g>255? 255 : g<0 ? 0 : g;
	    b = b>255? 255 : b<0 ? 0 : b;
	    
		//Set alpha channel to 255 by default
	    return 0xff000000 | (r<<16) | (g<<8) | b;
	}
	
	public static void setCameraDisplayOrientation(WindowManager windowManager, int cameraId, Camera camera) {
 	   
		// Stays 0 if getRotation returns a value outside the four Surface constants.
		int degrees = 0;

		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int rotation = windowManager.getDefaultDisplay().getRotation();

		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		int result;
		// For a front camera, orientation 270 at ROTATION_0 gives 270, then 360-270 = 90 after
		// undoing the mirror. For a back camera, orientation 90 at ROTATION_90 gives
		// (90-90+360)%360 = 0.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}
		try {
			camera.setDisplayOrientation(result);
		} catch (RuntimeException e) {
			// Camera has been released
		}
	}

    /**
     * A background loop that converts the newest pending frame to ARGB, rotates it into a bitmap
     * sized for rotation(), and asks drawer to show it on the UI thread; it runs until
     * releaseCamera clears running, then drops its buffers.
     */
    class PreviewTask extends AsyncTask<Void, Void, Void> {
    	
    	private Bitmap bitmap = null;
    	
    	/**
    	 * Holds the latest frame from setFrame and is cleared once converted; a new frame replaces
    	 * one that hasn't been read yet.
    	 */
    	private byte[] pendingFrame = null;
    	
    	private int width, height;
    	private int rotation;
    	/**
    	 * Volatile so that the loop sees the clear made by releaseCamera on another thread.
    	 */
    	public volatile boolean running = false;
    	
    	/**
    	 * Both arrays hold width*height pixels; a rotated image has the same count, with width and
    	 * height swapped.
    	 */
    	private int[] pixels = null;
    	private int[] pixelsRotated = null;
    	
    	public PreviewTask(int width, int height) {
    		running = true;
    		this.width = width;
    		this.height = height;
    		pixels = new int[width*height];
    		pixelsRotated = new int[width*height];
    		// Rotation is captured here and checked again on each frame; a change rebuilds the
    		// bitmap.
    		rotation = rotation();
    		createBitmap();
    	}
    	
        public void setFrame(byte[] frame) { 
        	pendingFrame = frame;
        }
        
    	/**
    	 * Runs on the UI thread, where drawer.setNewBitmap may call invalidate.
    	 */
    	@Override
		protected void onProgressUpdate(Void...voids) {
			
    		if(bitmap != null) {
    			//updates BITMAP with the new DATA and REQUEST to DRAW IT
    			if(drawer != null) {
    				drawer.setNewBitmap(bitmap);
    			}
    		}
		}
    	
        @Override
        protected Void doInBackground(Void... voids) {

        	//If this task has been released, abort immediately
        	while(running) {	
	        	
        		// Without a frame, the loop yields and spins rather than blocking.
        		if(pendingFrame != null) {
	        		
	        		if(rotation() != rotation) {
	        			rotation = rotation();
	        			createBitmap();
	        		}
	        		
	        		// Held so that transparency is read consistently and releaseCamera can't null
	        		// cameraPreview or release the camera mid-conversion.
	        		synchronized(lock) {	        			
	        			//Long operation, based on resolution
	        			convertFrame(pendingFrame,pixels,width,height,(byte)transparency);
	        			pendingFrame = null;
	        			// cameraPreview is null once releaseCamera has run; the frame is then
	        			// converted but not copied into the bitmap.
	        			if(cameraPreview != null) {
	        				cameraPreview.addBuffer();
	        				
	        				switch(rotation) {
	        					case 90:
	        						rotate90(pixels, pixelsRotated);
	        						// For 90 and 270 the rotated image is height pixels wide, so
	        						// height is both the stride and the width here.
	        						bitmap.setPixels(pixelsRotated, 0, height, 0, 0, height, width);
	        						break;
	        					case 180:
	        						rotate180(pixels, pixelsRotated);
	        						bitmap.setPixels(pixelsRotated, 0, width, 0, 0, width, height);
	        						break;
	        					case 270:
	        						rotate270(pixels, pixelsRotated);
	        						bitmap.setPixels(pixelsRotated, 0, height, 0, 0, height, width);
	        						break;
								case 0:
				        			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	        						break;
	        							
	        				}
	        			}
	        		}
	        		//Ask UI Thread to redraw image
		        	publishProgress();
		        	
	        	}
	        	else {
	        		//Wait for new frame to arrive
	        		Thread.yield();
	        	}
        	}
			// Dropping the bitmap and arrays lets them be collected once the task ends.
			bitmap = null;
			pendingFrame = null;
			
			pixels = null;
			pixelsRotated = null;
			
			System.gc();
			
        	return null;
        }
		
        /**
         * Turns the image a quarter clockwise: source row i, column j goes to row j, column
         * height-1-i of an image height pixels wide. For example, with width 3 and height 2, index
         * 0 moves to index 1.
         */
        private void rotate90(int src[], int dst[]) {
			for(int i=0;i<height;i++) {
				for(int j=0;j<width;j++) {
					dst[j*height+(height-i-1)] = src[j+width*i];
				}
			}
    	}

        /**
         * Half turn: the two indices always add up to width*height-1, so this reverses the array.
         */
        private void rotate180(int src[], int dst[]) {
			// Since the loop is a plain reversal, the result is an image width pixels wide turned
			// end to end, which setPixels reads with stride width.
			for(int i=0;i<height;i++) {
				for(int j=0;j<width;j++) {
					dst[j*height+(height-i-1)] = src[(width-j-1)*height+i];
				}
			}
    	}

        /**
         * Turns the image a quarter counter-clockwise: row i, column j goes to row width-1-j,
         * column i. For example, with width 3 and height 2, index 0 moves to index 4.
         */
        private void rotate270(int src[], int dst[]) {
			for(int i=0;i<height;i++) {
				for(int j=0;j<width;j++) {
					dst[(width-j-1)*height+i] = src[j+width*i];
				}
			}
    	}
        /**
         * Swaps the dimensions for 90 and 270 to match the rotated pixels; any other rotation
         * leaves bitmap as it was.
         */
        private void createBitmap() {
			switch(rotation) {
				case 90:
				case 270:
					bitmap = Bitmap.createBitmap(height, width, Config.ARGB_8888);
					break;
				case 0:
				case 180:
					bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
					break;
			}
        	
        }
    }
}
