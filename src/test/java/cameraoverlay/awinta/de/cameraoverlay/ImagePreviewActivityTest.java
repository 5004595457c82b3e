/*
 * Tests the round trip from a capture through ImagePreviewActivity back into CameraActivity's
 * result, using the launch and capture helpers of CameraActivityTest. Every test that goes through
 * review() gets back the CameraActivity that has already received the review's result. It then
 * checks that activity's result code, its CAMERA_OVERLAY_RESULT extra and the gallery inserts seen
 * by the content resolver.
 */
package cameraoverlay.awinta.de.cameraoverlay;

import static cameraoverlay.awinta.de.cameraoverlay.CameraActivityTest.capture;
import static cameraoverlay.awinta.de.cameraoverlay.CameraActivityTest.launch;
import static cameraoverlay.awinta.de.cameraoverlay.CameraActivityTest.start;
import static cameraoverlay.awinta.de.cameraoverlay.CameraActivityTest.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ImagePreviewActivityTest
{
	/**
	 * Overwritten by every review() call; tests compare it with the returned string and the
	 * gallery copy after review returns.
	 */
	static byte[] jpeg;

	//Captures, opens the review screen that CameraActivity started, which pauses the camera screen,
	//clicks one of its buttons and hands the result back. The stand-in camera delivers no bytes, so
	//a real JPEG takes their place.
	static CameraActivity review(ActivityController<CameraActivity> controller, String button) throws IOException
	{
		CameraActivity camera = controller.get();
		ShadowActivity.IntentForResult started = capture(camera);
		controller.pause();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank 64x48 RGB image encoded by ImageIO gives bytes the review can decode, as the
		// drawable assertion below checks.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
		jpeg = out.toByteArray();
		// Set after the capture, so these bytes replace whatever the capture stored.
		CameraActivity.DataHolder.getInstance().setData(jpeg);
		ImagePreviewActivity review = Robolectric.buildActivity(ImagePreviewActivity.class, started.intent).setup().get();
		assertNotNull(((ImageView) view(review, "imageView_preview")).getDrawable());
		view(review, button).performClick();
		assertTrue(review.isFinishing());
		ShadowActivity shadowReview = shadowOf(review);
		shadowOf(camera).receiveResult(started.intent, shadowReview.getResultCode(), shadowReview.getResultIntent());
		return camera;
	}

	@Test
	public void useReturnsPhotoAndSavesToGallery() throws IOException
	{
		// SAVE_IMAGE true is what makes Use write to the gallery; with false the next test finds
		// no insert at all.
		ActivityController<CameraActivity> controller = start("640", "480", true);
		ShadowContentResolver resolver = shadowOf(controller.get().getContentResolver());
		ByteArrayOutputStream gallery = new ByteArrayOutputStream();
		// the review screen's content resolver numbers its first insert 1
		resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), gallery);

		CameraActivity camera = review(controller, "button_use");

		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		// Java's basic Base64 encoder adds no line breaks, matching the Android NO_WRAP output.
		String expected = java.util.Base64.getEncoder().encodeToString(jpeg);
		assertEquals(expected, shadowOf(camera).getResultIntent().getStringExtra("CAMERA_OVERLAY_RESULT"));
		// Exactly one insert, typed image/jpeg, holding the JPEG bytes unchanged.
		assertEquals(1, resolver.getInsertStatements().size());
		assertEquals("image/jpeg", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
		assertArrayEquals(jpeg, gallery.toByteArray());
	}

	@Test
	public void useWithoutSaveImageLeavesGallery() throws IOException
	{
		CameraActivity camera = review(start("640", "480", false), "button_use");

		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		assertTrue(shadowOf(camera.getContentResolver()).getInsertStatements().isEmpty());
	}

	@Test
	public void retakeReopensCameraForAnotherCapture() throws IOException
	{
		ActivityController<CameraActivity> controller = start("640", "480", false);
		CameraActivity camera = review(controller, "button_retake");
		// Retake cancels without finishing the camera screen; resume must reopen the camera so
		// another capture starts a review.
		controller.resume();

		assertFalse(camera.isFinishing());
		assertNotNull(capture(camera));
	}

	@Test
	public void otherResultsCancelWithMessage()
	{
		CameraActivity camera = launch("640", "480", false);
		// An OK result whose intent lacks CAMERA_OVERLAY_RESULT finishes with RESULT_CANCELED and
		// an error text in that extra.
		camera.onActivityResult(CameraActivity.REQUEST_CODE, Activity.RESULT_OK, new Intent());
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
		assertEquals("Error: Callback does not contains CAMERA_OVERLAY_RESULT!", shadowOf(camera).getResultIntent().getStringExtra("CAMERA_OVERLAY_RESULT"));

		camera = launch("640", "480", false);
		// Request code 1 is answered with a different error text, and a null intent is accepted.
		camera.onActivityResult(1, Activity.RESULT_CANCELED, null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
		assertEquals("Error: Callback does not contain the requested code!", shadowOf(camera).getResultIntent().getStringExtra("CAMERA_OVERLAY_RESULT"));
	}
}
