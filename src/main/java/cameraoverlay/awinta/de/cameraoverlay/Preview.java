/*
 * Starts the camera preview when the later of setCamera and surfaceCreated happens. Both call
 * startPreview, which does nothing until a camera is set and the surfaceCreated flag is true, so
 * callers may set the camera before or after the surface appears. surfaceDestroyed clears the
 * flag, so a camera set after that waits for the next surface.
 */
package cameraoverlay.awinta.de.cameraoverlay;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

/**
 * Joins the camera to the SurfaceView of the layout: once the surface exists and a camera is set,
 * the camera shows its preview in that surface.
 */
public class Preview extends View implements SurfaceHolder.Callback
{
	SurfaceHolder holder;
	Camera camera;
	boolean surfaceCreated = false;

	public Preview(Context context, SurfaceView surfaceView)
	{
		super(context);
		holder = surfaceView.getHolder();
		holder.addCallback(this);
	}

	public void setCamera(Camera camera)
	{
		this.camera = camera;
		startPreview();
	}

	//Starts the preview in the surface, as soon as both the camera and the surface are there
	private void startPreview()
	{
		if (camera != null && surfaceCreated)
		{
			try
			{
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			}
			catch (IOException e)
			{
				// A failed attach is only logged, and startPreview is then never called on the
				// camera.
				Log.d("Preview error!", e.toString());
			}
		}
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		surfaceCreated = true;
		startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		surfaceCreated = false;
	}
}
