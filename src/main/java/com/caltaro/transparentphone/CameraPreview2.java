/*
 * A TextureView that shows a live camera preview from a camera the caller supplies. The
 * constructor registers the view as its own surface listener. When the surface becomes available,
 * it picks a preview size from the quality level, points the camera at the surface and starts the
 * preview. The other listener callbacks do nothing.
 */
package com.caltaro.transparentphone;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Build;
import android.view.TextureView;
import android.view.TextureView.SurfaceTextureListener;
import android.view.View;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class CameraPreview2 extends TextureView implements SurfaceTextureListener {
    private Camera camera;
    /**
     * Quality level that the size formula expects in 0 to 5: 0 picks the smallest preview size and
     * 5 picks the largest.
     */
    int quality;

    public CameraPreview2(Context context, Camera camera, int quality) {
        super(context);
        this.camera = camera;
        this.quality = quality;
        setSurfaceTextureListener(this);
    }

    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            Parameters parameters = this.camera.getParameters();
            List<Size> sizes = parameters.getSupportedPreviewSizes();
            // Sorts the sizes ascending by pixel area, so index 0 is the smallest size.
            Collections.sort(sizes, new Comparator<Size>() {
                public int compare(Size lhs, Size rhs) {
                    return lhs.width * lhs.height > rhs.width * rhs.height ? 1 : -1;
                }
            });
            // Picks a preview size from the sorted list according to the quality level (0..5)
            int index = ((sizes.size() - 1) * this.quality) / 5;
            // With 6 sizes and quality 3 the index is (5 * 3) / 5 = 3, the fourth smallest. With 3
            // sizes and quality 3 it is (2 * 3) / 5 = 1.
            parameters.setPreviewSize(sizes.get(index).width, sizes.get(index).height);
            this.camera.setParameters(parameters);
        } catch (RuntimeException e) {
        }
        // Runs even when choosing a size threw, so the preview starts at whatever size the camera
        // already had.
        try {
            this.camera.setPreviewTexture(surface);
            this.camera.startPreview();
        } catch (IOException e) {
            Logger.log("Error setting camera preview: " + e.getMessage());
        }
    }

    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the view release the SurfaceTexture itself.
        return true;
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
