/*
 * Robolectric tests that drive CameraActivity from its launch intent to its result. They read its
 * package-visible camera, imageWidth and imageHeight fields and find views by resource name
 * through FakeR. The static helpers launch with the three extras, fire the surface callbacks,
 * press the shutter and advance the main looper; ImagePreviewActivityTest reuses them.
 * Robolectric's shadow Camera replaces the hardware, and tests run on an 800x480 landscape screen
 * unless they set their own qualifiers.
 */
package cameraoverlay.awinta.de.cameraoverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * At mdpi one dp is one pixel, so the padding assertions below are in screen pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class CameraActivityTest
{
	//Launches CameraActivity as a caller does
	static ActivityController<CameraActivity> start(String width, String height, boolean saveImage)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class);
		intent.putExtra("IMAGE_WIDTH", width);
		intent.putExtra("IMAGE_HEIGHT", height);
		intent.putExtra("SAVE_IMAGE", saveImage);
		// setup() runs create, start and resume, so tests may use activity.camera as soon as this
		// returns.
		return Robolectric.buildActivity(CameraActivity.class, intent).setup();
	}

	static CameraActivity launch(String width, String height, boolean saveImage)
	{
		return start(width, height, saveImage).get();
	}

	static View view(Activity activity, String name)
	{
		return activity.findViewById(new FakeR(activity).getId("id", name));
	}

	//Shutter button, then the second that takePicture waits
	static ShadowActivity.IntentForResult capture(CameraActivity activity)
	{
		view(activity, "imageView_foto").performClick();
		// Runs the main-looper tasks due within that second; the result is null when no activity
		// was started.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	//The SurfaceView's surface comes up, as it does once the screen shows
	static SurfaceHolder surface(CameraActivity activity)
	{
		SurfaceView surfaceView = (SurfaceView) view(activity, "CameraOverlayFragment");
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
		// The fake holder never brings up a surface itself, so each registered callback, Preview's
		// included, is told directly, and that is what lets the preview start.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		return holder;
	}

	static int mipmap(ImageView button)
	{
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void openPreviewsInSurfaceWithContinuousFocus()
	{
		// Focus modes are set on a camera opened before launch; the focus assertion relies on the
		// activity's camera seeing the same parameters.
		Camera camera = Camera.open();
		shadowOf(camera.getParameters()).setSupportedFocusModes("auto", "continuous-picture");
		camera.release();

		CameraActivity activity = launch("640", "480", false);
		SurfaceHolder holder = surface(activity);

		assertFalse(activity.isFinishing());
		assertSame(holder, shadowOf(activity.camera).getPreviewDisplay());
		assertTrue(shadowOf(activity.camera).isPreviewing());
		Camera.Parameters params = activity.camera.getParameters();
		// With auto and continuous-picture both supported, continuous-picture is the one chosen.
		assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, params.getFocusMode());
		assertEquals(640, activity.imageWidth);
		assertEquals(480, activity.imageHeight);
		// first 4:3 preview size; 800x480 screen, so 80 px pillarbox on each side
		assertEquals(320, params.getPreviewSize().width);
		// At 4:3 a 480 px tall preview is 640 px wide, so 800 - 640 = 160 px are split into left
		// and right padding.
		FrameLayout frame = (FrameLayout) view(activity, "preview");
		assertEquals(80, frame.getPaddingLeft());
		assertEquals(0, frame.getPaddingTop());
	}

	@Test
	public void deadCameraIsReopenedIntoPreview()
	{
		CameraActivity activity = launch("640", "480", false);
		SurfaceHolder holder = surface(activity);
		Camera dead = activity.camera;
		// Reads the error callback the activity registered from the camera's private field and
		// calls it as if the service died.
		Camera.ErrorCallback errorCallback = ReflectionHelpers.getField(dead, "mErrorCallback");
		errorCallback.onError(Camera.CAMERA_ERROR_SERVER_DIED, dead);

		// The dead camera must be released and replaced by a new one in the same holder with the
		// same callback.
		assertTrue(shadowOf(dead).isReleased());
		assertSame(holder, shadowOf(activity.camera).getPreviewDisplay());
		assertTrue(shadowOf(activity.camera).isPreviewing());
		assertSame(errorCallback, ReflectionHelpers.getField(activity.camera, "mErrorCallback"));
	}

	@Test
	public void pauseReleasesCameraAndDropsPendingCapture()
	{
		ActivityController<CameraActivity> controller = start("640", "480", false);
		CameraActivity activity = controller.get();
		Camera camera = activity.camera;
		View fotoButton = view(activity, "imageView_foto");
		fotoButton.performClick();
		// Pause comes before the one-second delay ends, so the capture must be dropped and the
		// screen left idle.
		controller.pause();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		assertTrue(shadowOf(camera).isReleased());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(fotoButton.isClickable());
		assertEquals(View.GONE, view(activity, "progress_layout").getVisibility());

		controller.resume();
		assertFalse(shadowOf(activity.camera).isReleased());
		assertNotNull(capture(activity));
	}

	@Test
	@Config(qualifiers = "w600dp-h600dp-mdpi")
	public void squareScreenLetterboxesPreview()
	{
		// On a 600x600 screen a 4:3 preview 600 px wide is 450 px high, leaving 150 px split into
		// 75 at top and bottom.
		CameraActivity activity = launch("800", "600", false);
		FrameLayout frame = (FrameLayout) view(activity, "preview");
		assertEquals(0, frame.getPaddingLeft());
		assertEquals(75, frame.getPaddingTop());
		assertEquals(75, frame.getPaddingBottom());
	}

	@Test
	public void openWithOneDimensionCloses()
	{
		// One zero dimension alone is enough for the activity to finish during launch.
		assertTrue(launch("640", "0", false).isFinishing());
	}

	/**
	 * Replaces Camera.open with one that always throws, as when the camera cannot be connected.
	 */
	@Implements(Camera.class)
	public static class ShadowBusyCamera
	{
		@Implementation
		protected static Camera open()
		{
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = ShadowBusyCamera.class)
	public void cameraThatCannotOpenCloses()
	{
		CameraActivity activity = launch("640", "480", false);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pictureResolutionRules()
	{
		// Both dimensions zero do not finish the activity; it ends up at 320x240 here.
		CameraActivity activity = launch("0", "0", false);
		assertEquals(320, activity.imageWidth);
		assertEquals(240, activity.imageHeight);
		Camera camera = activity.camera;

		// exact size is kept
		activity.imageWidth = 640;
		activity.imageHeight = 480;
		// 640x480 is in the list exactly, so the request stays as it is.
		activity.setSupportedPictureResolution(Arrays.asList(camera.new Size(320, 240), camera.new Size(640, 480)));
		assertEquals(640, activity.imageWidth);

		// same ratio first: the first one, kept until a narrower one than requested follows
		activity.imageWidth = 1024;
		activity.imageHeight = 768;
		// 1600x1200 and 640x480 share the 4:3 ratio of 1024x768 while 1280x720 does not; the
		// expected result is the first entry, 1600x1200.
		activity.setSupportedPictureResolution(Arrays.asList(camera.new Size(1600, 1200), camera.new Size(1280, 720), camera.new Size(640, 480)));
		assertEquals(1600, activity.imageWidth);
		assertEquals(1200, activity.imageHeight);

		// no size of that ratio: a wider one of another ratio
		activity.imageWidth = 1000;
		activity.imageHeight = 1000;
		// 1000x1000 is 1:1, which neither size matches; 1280 is wider than 1000 and 320 is not, so
		// 1280x720 is taken and the activity keeps running.
		activity.setSupportedPictureResolution(Arrays.asList(camera.new Size(320, 240), camera.new Size(1280, 720)));
		assertEquals(1280, activity.imageWidth);
		assertEquals(720, activity.imageHeight);
		assertFalse(activity.isFinishing());

		// one dimension missing
		activity.imageWidth = 640;
		activity.imageHeight = 0;
		activity.setSupportedPictureResolution(Arrays.asList(camera.new Size(320, 240)));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void captureStartsReviewAndRestartsPreview()
	{
		CameraActivity activity = launch("640", "480", false);
		View fotoButton = view(activity, "imageView_foto");
		View exitButton = view(activity, "button_exit");
		View progress = view(activity, "progress_layout");
		assertEquals(View.GONE, progress.getVisibility());

		// Right after the click the buttons are disabled, progress shows and the width is already
		// on the parameters.
		fotoButton.performClick();
		assertFalse(fotoButton.isClickable());
		assertFalse(exitButton.isClickable());
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(640, shadowOf(activity.camera.getParameters()).getPictureWidth());

		// After the delay the review starts with REQUEST_CODE and the preview, buttons and
		// progress return to idle.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ImagePreviewActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(CameraActivity.REQUEST_CODE, started.requestCode);
		assertNotNull(CameraActivity.DataHolder.getInstance().getData());
		assertTrue(shadowOf(activity.camera).isPreviewing());
		assertTrue(fotoButton.isClickable());
		assertTrue(exitButton.isClickable());
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void maskButtonHidesAndShowsMask()
	{
		CameraActivity activity = launch("640", "480", false);
		FakeR fakeR = new FakeR(activity);
		ImageView button = (ImageView) view(activity, "button_showMask");
		View mask = view(activity, "overlay_layout");
		assertEquals(View.VISIBLE, mask.getVisibility());
		assertEquals(fakeR.getId("mipmap", "mask_on"), mipmap(button));

		// Each click flips the mask's visibility and switches the icon between mask_off and
		// mask_on.
		button.performClick();
		assertEquals(View.GONE, mask.getVisibility());
		assertEquals(fakeR.getId("mipmap", "mask_off"), mipmap(button));

		button.performClick();
		assertEquals(View.VISIBLE, mask.getVisibility());
		assertEquals(fakeR.getId("mipmap", "mask_on"), mipmap(button));
	}

	@Test
	public void flashButtonSwitchesFlash()
	{
		CameraActivity activity = launch("640", "480", false);
		FakeR fakeR = new FakeR(activity);
		ImageView button = (ImageView) view(activity, "button_changeFlashMode");
		// Flash is set straight on the parameters object, relying on the shadow returning that
		// same object on later getParameters calls.
		activity.camera.getParameters().setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);

		// From auto a click gives off and the next gives on, each with its matching icon.
		button.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, activity.camera.getParameters().getFlashMode());
		assertEquals(fakeR.getId("mipmap", "flash_off"), mipmap(button));

		button.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_ON, activity.camera.getParameters().getFlashMode());
		assertEquals(fakeR.getId("mipmap", "flash_on"), mipmap(button));
	}

	@Test
	public void exitButtonCancels()
	{
		CameraActivity activity = launch("640", "480", false);
		view(activity, "button_exit").performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
