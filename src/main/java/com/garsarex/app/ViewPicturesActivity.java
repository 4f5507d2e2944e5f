/*
 * Lays out a vertical list inside a ScrollView, then starts one AsyncTask for each id in the
 * ImageIDs extra, each fetching poza.php from the prefServer base. Each task decodes the answer
 * off the UI thread, and its onPostExecute appends the image on the UI thread. The layout must
 * exist before the tasks start, because onPostExecute adds to PicturesHolder.
 */
package com.garsarex.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Shows the pictures of a track, fetched one by one from the server by id.
 * Extras: ImageIDs (int[]) and TrackTitle.
 */
public class ViewPicturesActivity extends Activity
{
	LinearLayout PicturesHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("TrackTitle"));

		PicturesHolder = new LinearLayout(this);
		PicturesHolder.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(PicturesHolder);
		setContentView(scroll);

		// The base is joined as it is, so it must end with a slash before poza.php.
		String server = PreferenceManager.getDefaultSharedPreferences(this).getString("prefServer", MainActivity.DEFAULT_SERVER);
		// The caller must pass ImageIDs; the loop reads the extra with no check for it.
		for (int id : getIntent().getIntArrayExtra("ImageIDs"))
			new RetrievePicture().execute(server + "poza.php?id=" + id);
	}

	// Gets one picture on background and adds it below the previous ones
	private class RetrievePicture extends AsyncTask<String, Void, Bitmap>
	{
		protected Bitmap doInBackground(String... uri)
		{
			DefaultHttpClient httpclient = new DefaultHttpClient();
			try
			{
				HttpResponse response = httpclient.execute(new HttpGet(uri[0]));
				return BitmapFactory.decodeStream(response.getEntity().getContent());
			}
			catch (Exception e)
			{
				// Any failure yields null, and decodeStream also gives null for bytes that are not
				// an image.
				return null;
			}
			finally
			{
				// Runs on both paths after the stream has been read, releasing the client's
				// connections.
				httpclient.getConnectionManager().shutdown();
			}
		}

		// A picture that could not be fetched is left out.
		@Override
		protected void onPostExecute(Bitmap picture)
		{
			if (picture == null)
				return;
			ImageView image = new ImageView(ViewPicturesActivity.this);
			image.setImageBitmap(picture);
			PicturesHolder.addView(image);
		}
	}
}
