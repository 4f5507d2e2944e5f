package com.garsarex.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Gets the track list data from the server.
 * Uses a ProgressDialog to inform user of an ongoing server access.
 * 
 */
public class RetrieveTrackListData extends AsyncTask<String, Void, String> {
    ProgressDialog progress=null;    
    Activity mActivity;
  
	// Constructor
	public RetrieveTrackListData(Activity activity)
	{
		mActivity = activity;
	}
    protected String doInBackground(String... uri) {
        // Lines from all given URLs are joined without separators. A URL whose request throws adds
        // nothing.
        StringBuilder buffer = new StringBuilder(100000);
        String responseString = "";
        
        for (String url : uri) {
              DefaultHttpClient httpclient = new DefaultHttpClient();
              HttpGet httpget = new HttpGet(url);
              try {
                HttpResponse response = httpclient.execute(httpget);
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                while ((responseString = bufferedReader.readLine()) != null) 
                {
                	buffer.append(responseString);
                }
              }
              catch (Exception e) {

              }
              finally {
                httpclient.getConnectionManager().shutdown();
              }
            }
        return buffer.toString();
      }

      // show the progress dialog
    @Override
    protected void onPreExecute() {
        if(progress == null)
            progress = new ProgressDialog(mActivity);
        progress.setTitle("Încărcare trasee");
        progress.setMessage("Vă rugam așteptați...");
        progress.show();
    }

      // parses the server response and passes the track list to MainActivity
    @Override
    protected void onPostExecute(String result) {
     TrackInfo[] Tracks2 = null;
     // Tracks are separated by ##$$%%. Without a limit, trailing empty pieces are dropped. A
     // response with no track fields (no #$%), including an empty one, leaves Tracks2 null.
     String[] items = result.split("\\#\\#\\$\\$\\%\\%");
     if(result.contains("#$%"))
     {
     	TrackInfo[] Tracks = new TrackInfo[items.length];
     	String[] TrackFields;
      	int i=0;
      	for(String s : items)
      	{
      		// Each track is id#$%name#$%judet#$%length#$%time#$%difficulty, in the order of the
      		// TrackInfo constructor. A bad number throws here.
      		TrackFields = s.split("\\#\\$\\%");
    		Tracks[i] = new TrackInfo(Integer.parseInt(TrackFields[0]), TrackFields[1], TrackFields[2],Double.parseDouble(TrackFields[3]),TrackFields[4],TrackFields[5]);
    		i++;
      	}
      	
      // Make Tracks smaller
	  Tracks2 = new TrackInfo[i];
      for (int j = 0; j < i; j++)
      {
      	Tracks2[j] = Tracks[j];
      }
     }
     
     // MainActivity receives null when the list could not be built.
     if(progress.isShowing())
         progress.dismiss();
     
     ((MainActivity)mActivity).onTrackListLoaded(Tracks2);
    }

}
