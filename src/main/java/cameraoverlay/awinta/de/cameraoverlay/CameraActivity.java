package cameraoverlay.awinta.de.cameraoverlay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.List;

public class CameraActivity extends Activity
{
	/**
	 * Static, so the value from the most recent launch stays set until the next onCreate
	 * overwrites it.
	 */
	public static final int REQUEST_CODE = 501337887;
	public static boolean savePhotoToGallery = false;
	Camera camera;
	Preview preview;
	ImageView fotoButton;
	int imageWidth;
	int imageHeight;
	Activity context;
	private static FakeR fakeR;
	ProgressBar progressLayout;
	ImageView exitButton;

	final Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback()
	{

		public void onShutter()
		{
		}
	};

	/**
	 * The JPEG bytes reach ImagePreviewActivity only through DataHolder; the intent started below
	 * carries no extras.
	 */
	final Camera.PictureCallback jpegCallback = new Camera.PictureCallback()
	{
		public void onPictureTaken(byte[] data, Camera camera)
		{
			DataHolder.getInstance().setData(data);
			changeToPreviewImageActivity(data);
			// Android stops the preview after a capture, so it is restarted here for the next
			// shot; the buttons disabled in takePicture are enabled again.
			camera.startPreview();
			fotoButton.setClickable(true);
			exitButton.setClickable(true);
			progressLayout.setVisibility(View.GONE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		fakeR = new FakeR(this);
		setContentView(fakeR.getId("layout", "activity_camera"));

		context = this;

		fotoButton = (ImageView) findViewById(fakeR.getId("id", "imageView_foto"));
		exitButton = (ImageView) findViewById(fakeR.getId("id", "button_exit"));
		progressLayout = (ProgressBar) findViewById(fakeR.getId("id", "progress_layout"));
		
		preview = new Preview(this, (SurfaceView) findViewById(fakeR.getId("id", "CameraOverlayFragment")));
		FrameLayout frame = (FrameLayout) findViewById(fakeR.getId("id", "preview"));

		preview.setKeepScreenOn(true);
		frame.addView(preview);

		Intent intent = getIntent();
		// Both extras are required strings: a missing or non-numeric value makes parseInt throw.
		// Passing "0" for both selects the first supported picture size.
		imageWidth = Integer.parseInt(intent.getStringExtra("IMAGE_WIDTH"));
		imageHeight = Integer.parseInt(intent.getStringExtra("IMAGE_HEIGHT"));
		
		savePhotoToGallery = intent.getBooleanExtra("SAVE_IMAGE", false);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The camera is released in onPause, so each resume opens it again.
		if (camera == null)
		{

			try
			{
				camera = Camera.open();
			}
			catch (RuntimeException e)
			{
				Log.d("Camera error!", e.getMessage());
			}

			if (camera != null)
			{
				camera.startPreview();

				//Callback: CAMERA_DIED
				camera.setErrorCallback(new Camera.ErrorCallback()
				{
					public void onError(int error, Camera mcamera)
					{
						//camera is dead, reopen it and show its preview again
						camera.release();
						camera = Camera.open();
						camera.setErrorCallback(this);
						preview.setCamera(camera);
						Log.d("Camera died", "error camera");
					}
				});

				preview.setCamera(camera);

				startAutoFocus(camera);

				Camera.Parameters cameraParams = camera.getParameters();
				List<Camera.Size> supportedPictureSizes = cameraParams.getSupportedPictureSizes();

				// Must run before setScreenMargins, which derives the preview ratio from the
				// possibly adjusted imageWidth and imageHeight.
				setSupportedPictureResolution(supportedPictureSizes);

				setScreenMargins();

				hideNavigationBar();
			}
			else
				exitActivity();	//Camera is not available (in use or does not exist) 
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Releases the camera for other apps while in the background; a capture still pending is
		// dropped with it, so the buttons are enabled again.
		if (camera != null)
		{
			camera.stopPreview();
			camera.release();
			camera = null;
			fotoButton.setClickable(true);
			exitButton.setClickable(true);
			progressLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (camera != null)
		{
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void closeCamera(View v)
	{
		//Cancel button
		exitActivity();
	}

	public void takePicture(View v)
	{
		//Captures the requested resolution as set in the intents
		Camera.Parameters cameraParams = camera.getParameters();
		// imageWidth and imageHeight were already replaced by a supported size in
		// setSupportedPictureResolution.
		cameraParams.setPictureSize(imageWidth, imageHeight);
		camera.setParameters(cameraParams);

		// Buttons stay disabled until jpegCallback runs or the activity pauses, so a second capture
		// cannot start while one is pending.
		exitButton.setClickable(false);
		fotoButton.setClickable(false);
		progressLayout.setVisibility(View.VISIBLE);
		try
		{
			final Handler handler = new Handler();
			Runnable run = new Runnable()
			{
				public void run()
				{
					// no camera if the activity paused in the meantime
					if (camera != null)
						camera.takePicture(mShutterCallback, null, jpegCallback);

				}
			};
			handler.postDelayed(run, 1000);
		}
		catch (Exception e)
		{
			Log.d(e.getMessage(), e.toString(), e);
		}
	}

	//Mask (overlay) button
	public void showMask(View v)
	{
		RelativeLayout maskView = (RelativeLayout) findViewById(fakeR.getId("id", "overlay_layout"));
		int maskVisibility = maskView.getVisibility();
		ImageView buttonMask = (ImageView) findViewById(fakeR.getId("id", "button_showMask"));

		if (View.INVISIBLE == maskVisibility || View.GONE == maskVisibility)
		{
			maskView.setVisibility(View.VISIBLE);
			buttonMask.setImageResource(fakeR.getId("mipmap", "mask_on"));
		}
		else if (View.VISIBLE == maskVisibility)
		{
			maskView.setVisibility(View.GONE);
			buttonMask.setImageResource(fakeR.getId("mipmap", "mask_off"));
		}
	}

	//Flash button
	public void changeFlashMode(View v)
	{
		Camera.Parameters cameraParameters = camera.getParameters();
		String currentFlashMode = cameraParameters.getFlashMode();
		ImageView buttonChangeFlashMode = (ImageView) findViewById(fakeR.getId("id", "button_changeFlashMode"));

		// Any mode other than off, including null or auto, switches the flash to off.
		if (Camera.Parameters.FLASH_MODE_OFF.equals(currentFlashMode))
		{
			cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			buttonChangeFlashMode.setImageResource(fakeR.getId("mipmap", "flash_on"));
		}
		else
		{
			cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			buttonChangeFlashMode.setImageResource(fakeR.getId("mipmap", "flash_off"));
		}
		camera.setParameters(cameraParameters);
	}

	private void changeToPreviewImageActivity(byte[] data)
	{
		Intent intentImagePreview = new Intent(this, ImagePreviewActivity.class);
		startActivityForResult(intentImagePreview, REQUEST_CODE);
	}

	//Gets called when returning from ImagePreviewActivity
	//Waits for a return with the photo that should be used
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		Intent returnIntent = getIntent();
		
		if(requestCode == REQUEST_CODE)
		{
			if (resultCode == android.app.Activity.RESULT_OK)
			{
				if ((data != null) && (data.getExtras() != null) && (data.getExtras().containsKey("CAMERA_OVERLAY_RESULT")))
				{
					String result = data.getStringExtra("CAMERA_OVERLAY_RESULT");
					returnIntent.putExtra("CAMERA_OVERLAY_RESULT", result);
					
					setResult(android.app.Activity.RESULT_OK, returnIntent);
				}
				else
				{
					returnIntent.putExtra("CAMERA_OVERLAY_RESULT", "Error: Callback does not contains CAMERA_OVERLAY_RESULT!");
					
					setResult(android.app.Activity.RESULT_CANCELED, returnIntent);
				}
			}
			else
			{
				returnIntent.putExtra("CAMERA_OVERLAY_RESULT", "Error: Callback resultCode not OK!");
					
				setResult(android.app.Activity.RESULT_CANCELED, returnIntent);
			}
		}
		else {
			returnIntent.putExtra("CAMERA_OVERLAY_RESULT", "Error: Callback does not contain the requested code!");
			
			setResult(android.app.Activity.RESULT_CANCELED, returnIntent);
		}
		
		// Exit depends on the child's code, not the one set above: a child RESULT_OK without the
		// extra still exits, and the caller receives RESULT_CANCELED.
		if(resultCode == android.app.Activity.RESULT_OK)
			exitActivity();
		else
			startAutoFocus(camera);
	}

	private void setScreenMargins()
	{
		//Gets the parameters to set the camera preview frame
		Camera.Parameters cameraParams = camera.getParameters();
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		
		//Display size
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			// getRealSize includes the area under the system bars, which hideNavigationBar hides.
			display.getRealSize(size);
		}
		else
		{
			display.getSize(size);
		}

		int screenWidth = size.x;
		int screenHeight = size.y;
		double screenRatio = (double) screenWidth / screenHeight;
		
		//Image/Capture ratio dependent on resolution and not display
		double imageRatio = (double) imageWidth / imageHeight;
		
		//Find a preview resolution with the capture ratio
		Camera.Size previewResolution = getSupportedPreviewResolution(imageRatio);

		int widthMargin = 0;
		int heightMargin = 0;
		//If supported resolution is found
		if (previewResolution != null)
		{
			cameraParams.setPreviewSize(previewResolution.width, previewResolution.height);
			camera.setParameters(cameraParams);

			
			// Exact comparison, so ratios that differ only by rounding still get margins. Example:
			// screen 1920x1080 with a 4:3 image gives preferredWidth 1440 and preferredHeight
			// 1440; only the width fits, so widthMargin is (1920 - 1440) / 2 = 240.
			if (screenRatio != imageRatio)
			{
				// calculate the preferred width given the height and the preferred height given the width
				int preferredWidth = (int) (screenHeight * imageRatio);
				int preferredHeight = (int) (screenWidth / imageRatio);
				//Letterbox
				if (screenHeight >= preferredHeight)
				{
					heightMargin = (screenHeight - preferredHeight) / 2;
				}
				//Pillarbox
				if (screenWidth >= preferredWidth)
				{
					widthMargin = (screenWidth - preferredWidth) / 2;
				}
			}
		}

		// pad the preview FrameLayout so the preview keeps the capture ratio
		FrameLayout frame = (FrameLayout) findViewById(fakeR.getId("id", "preview"));
		frame.setPadding(widthMargin, heightMargin, widthMargin, heightMargin);

		//Bar code mask adapts to the screen 
		//16:9 screens
		if (imageRatio > 1.34 && screenRatio > 1.76 && screenRatio < 1.78)
		{
			ImageView imageOverlay = (ImageView) findViewById(fakeR.getId("id", "imageView_overlay"));
			int horizontalPadding = getPXFromDP(80);
			int verticalPadding = getPXFromDP(40);
			imageOverlay.setPadding(horizontalPadding, 0, horizontalPadding, verticalPadding);
		}
		//Screens narrower than 16:10
		else if (imageRatio > 1.34 && screenRatio < 1.61)
		{
			ImageView imageOverlay = (ImageView) findViewById(fakeR.getId("id", "imageView_overlay"));
			int horizontalPadding = getPXFromDP(140);
			int verticalPadding = getPXFromDP(40);
			imageOverlay.setPadding(horizontalPadding, 0, horizontalPadding, verticalPadding);
		}
	}

	public Camera.Size getSupportedPreviewResolution(double ratio)
	{
		Camera.Parameters cameraParams = camera.getParameters();
		List<Camera.Size> supportedPreviewSizes = cameraParams.getSupportedPreviewSizes();
		//Returns the first supported preview size with exactly the given ratio, or null if there is none
		
		if (supportedPreviewSizes != null && !supportedPreviewSizes.isEmpty())
		{
			int size = supportedPreviewSizes.size();
			for (int i = 0; i < size; i++)
			{
				Camera.Size previewSize = supportedPreviewSizes.get(i);
				double previewResolutionRatio = (double) previewSize.width / previewSize.height;
				// Exact double equality works for sizes that reduce to the same fraction, since
				// 1280/720 and 1920/1080 give the same double, but 854x480 (1.779) never matches
				// 16:9.
				if (previewResolutionRatio == ratio)
				{
					return previewSize;
				}
			}
		}
		return null;
	}

	public void setSupportedPictureResolution(List<Camera.Size> supportedPictureSizes)
	{
		//Check if capture resolution is supported
		if (supportedPictureSizes != null && !supportedPictureSizes.isEmpty() && imageHeight != 0 && imageWidth != 0)
		{
			int length = supportedPictureSizes.size();
			for (int i = 0; i < length; i++)
			{
				Camera.Size resolution = supportedPictureSizes.get(i);
				// The fallback search runs only when the last entry is reached without an exact
				// match.
				if (resolution.width == imageWidth && resolution.height == imageHeight)
					break;
				else if(i == length - 1){
					//Changes the capture resolution if not supported
					//Prefers a resolution with the same ratio, otherwise one with another ratio
					
					double imageRatio = (double) imageWidth / imageHeight;
					Camera.Size preferredResolution = null;
					Camera.Size alternativeResolution = null;
					
					
					for(int j = 0; j < length; j++){
							Camera.Size newResolution = supportedPictureSizes.get(j);
							double newResolutionRatio = (double) newResolution.width / newResolution.height;
							
							//If a resolution was found with the correct ratio
							if(imageRatio == newResolutionRatio ){
								//Takes the first one, or a wider one than requested; stops at a narrower one once one is found
								if((imageWidth < newResolution.width) || (preferredResolution == null))
									preferredResolution = newResolution;
								else
									break;
								
							}
							else {
								//Takes the first one of another ratio, or a wider one than requested
								if((imageWidth < newResolution.width) || (alternativeResolution == null))
									alternativeResolution = newResolution;
							}
					}
					
					
					if(preferredResolution != null){
						imageHeight = preferredResolution.height;
						imageWidth = preferredResolution.width;
					}
					else if (alternativeResolution != null){
						imageHeight = alternativeResolution.height;
						imageWidth = alternativeResolution.width;
					}
					// otherwise fall back to the first supported resolution
					else {
						imageWidth = supportedPictureSizes.get(0).width;
						imageHeight = supportedPictureSizes.get(0).height;
					}
					break;
				}
			}
		}
		// no size was requested, so use the first supported resolution
		else if (imageHeight == 0 && imageWidth == 0)
		{
			imageWidth = supportedPictureSizes.get(0).width;
			imageHeight = supportedPictureSizes.get(0).height;
		}
		// no supported sizes or only one dimension requested: exit the camera activity
		else
		{
			exitActivity();
		}
	}

	//Close entire camera activity
	public void exitActivity()
	{
		// The default back handling finishes the activity, delivering whatever was passed to
		// setResult.
		onBackPressed();
	}

	/*******************************************************************************************************
	 * @desp: set new focus mode, if available
	 */
	public void startAutoFocus(Camera camera)
	{
		if (camera != null)
		{
			Camera.Parameters params = camera.getParameters();
			// use continuous picture focus mode, if it is supported
			if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
			{

				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}
			// Called even when continuous focus is unsupported, leaving the current focus mode
			// unchanged.
			camera.setParameters(params);
		}
	}

	//hide navigation bar on devices with android api level 19 or newer
	public void hideNavigationBar()
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
		{
			getWindow().getDecorView()
					.setSystemUiVisibility(
							// Hide the Navigation bar.
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
									// Hide the status bar.
									| View.SYSTEM_UI_FLAG_FULLSCREEN
									// Set the sticky IMMERSIVE flag.
									| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	//returns size in pixels for a given size in dp
	public int getPXFromDP(int dp)
	{
		float scale = getBaseContext().getResources().getDisplayMetrics().densityDpi;
		// densityDpi relative to the 160 dpi baseline; example: 80 dp at 480 dpi gives 240 px,
		// truncated toward zero.
		return (int) (dp * scale / DisplayMetrics.DENSITY_DEFAULT);
	}
	
	/**
	 * Process-wide holder of the last captured JPEG; each capture replaces the previous reference.
	 */
	public static class DataHolder {
	    private byte[] data;
	    private static DataHolder holder = null;

	    public byte[] getData () {
	        return data;
	    }

	    public void setData (byte[] data) {
	        this.data = data;
	    }

	    public static DataHolder getInstance (){
	        if(holder==null)
	            holder = new DataHolder ();
	        return holder;
	    }
	}
}
