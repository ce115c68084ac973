/*
 * Shows the latest camera frame in a translucent SurfaceView, stretched over the whole view;
 * setNewBitmap swaps in a bitmap and schedules a redraw.
 */
package com.caltaro.transparentphone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class CameraDrawer extends SurfaceView {

	public Bitmap bitmap = null;
	
	/**
	 * Both rects are reused on every draw; left and top stay 0, so the whole bitmap fills the
	 * whole view.
	 */
	private Rect sourceRect = new Rect(0, 0, 0, 0);
	private Rect destRect = new Rect(0, 0, 0, 0);

	public CameraDrawer(Context context) {
		super(context);
		initView();
	}

	public CameraDrawer(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initView();
	}

	public CameraDrawer(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		initView();
	}

	private void initView() {
		// SurfaceView skips onDraw by default, so drawing must be turned on here.
		setWillNotDraw(false);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
	}

	@Override
	public void onDraw(Canvas canvas) {
		if(bitmap != null) {
			sourceRect.right = bitmap.getWidth();
			sourceRect.bottom = bitmap.getHeight();
			destRect.right = getWidth();
			destRect.bottom = getHeight();
			canvas.drawBitmap(bitmap, sourceRect, destRect, null);
		}
	}

	public void setNewBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		// invalidate must be called on the UI thread.
		invalidate();
	}
}
