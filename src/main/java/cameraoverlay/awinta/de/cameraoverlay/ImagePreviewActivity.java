/*
 * Shows the JPEG of the latest capture and ends with a result for the screen that started it.
 * onCreate reads the byte array from CameraActivity.DataHolder into data and decodes it into the
 * preview image. usePhoto and retakePhoto then finish with RESULT_OK plus the encoded bytes, or
 * with RESULT_CANCELED. Only usePhoto touches the gallery, and only when the static
 * CameraActivity.savePhotoToGallery flag is set.
 */
package cameraoverlay.awinta.de.cameraoverlay;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.OutputStream;

public class ImagePreviewActivity extends Activity
{
	private static FakeR fakeR;
	byte[] data;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		fakeR = new FakeR(this);
		setContentView(fakeR.getId("layout", "activity_image_preview"));

		// The intent carries no extras: the JPEG of the last capture stands in DataHolder.
		data = CameraActivity.DataHolder.getInstance().getData();
		ImageView imageView = (ImageView) findViewById(fakeR.getId("id", "imageView_preview"));
		// DataHolder must hold bytes before this activity starts, since data.length is read with
		// no null check.
		imageView.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
	}

	//Use button: returns the photo to CameraActivity, Base64 encoded
	public void usePhoto(View v)
	{
		if (CameraActivity.savePhotoToGallery)
			savePhotoToGallery();

		Intent returnIntent = new Intent();
		// NO_WRAP keeps the string free of line breaks.
		returnIntent.putExtra("CAMERA_OVERLAY_RESULT", Base64.encodeToString(data, Base64.NO_WRAP));
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

	//Retake button: back to the camera, which opens again on resume
	public void retakePhoto(View v)
	{
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	//Writes the JPEG unchanged into the device's gallery
	private void savePhotoToGallery()
	{
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "CameraOverlay_" + System.currentTimeMillis() + ".jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		try
		{
			Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			OutputStream out = getContentResolver().openOutputStream(uri);
			out.write(data);
			out.close();
		}
		catch (Exception e)
		{
			// Any failure is only logged, so usePhoto still goes on to return the photo.
			Log.d("Gallery error!", e.toString(), e);
		}
	}
}
