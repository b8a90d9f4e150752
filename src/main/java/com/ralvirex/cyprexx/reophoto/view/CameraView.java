package com.ralvirex.cyprexx.reophoto.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Surface that shows a camera's preview. The preview starts once both the camera and the surface
 * are there, whichever comes last.
 */
@SuppressWarnings("deprecation")
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

	private Camera camera;
	private boolean surfaceReady = false;

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * Shows the given camera's preview. Null stops the preview of the camera shown so far and
	 * forgets it, so it can be released.
	 */
	public void setCamera(Camera c) {
		if (camera != null) {
			camera.stopPreview();
		}
		camera = c;
		if (camera != null && surfaceReady) {
			startPreview();
		}
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(getHolder());
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The preview must be stopped before the surface it draws on changes.
		if (camera != null) {
			camera.stopPreview();
			startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		if (camera != null) {
			camera.stopPreview();
		}
	}
}
