package com.garsarex.app;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Background process start method.
 * Calls an URL and gets back the additional positions to be displayed on the map.
 *
 */
public class UpdateMyPosition extends AsyncTask<String, Void, String> {

    Activity mActivity;
  
    public UpdateMyPosition(Activity activity)
    {
    	mActivity = activity;
    }

    // get data from server on background url=calling server.
    protected String doInBackground(String... uri) {
        StringBuilder buffer = new StringBuilder(100000);
        String responseString = "";
        
        for (String url : uri) 
        {
       	  DefaultHttpClient httpclient = new DefaultHttpClient();
          HttpGet httpget = new HttpGet(url);
          try {
            HttpResponse response = httpclient.execute(httpget);
            InputStream inputStream = response.getEntity().getContent();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            while ((responseString = bufferedReader.readLine()) != null) 
            	buffer.append(responseString);
            
          }
          catch (Exception e) {   }
          finally {
            httpclient.getConnectionManager().shutdown();
          }
        }
        return buffer.toString();
      }

      // parses the other users' positions and passes them to MainActivity
    @Override
    protected void onPostExecute(String result) {
     // Users are separated by ##$$%%. Limit -1 keeps a trailing empty piece, which has no '#' and
     // is skipped.
     String[] MainItems = result.split("\\#\\#\\$\\$\\%\\%", -1);
     UsersPositions[] OtherUsers = null;
     // Any parse failure ends parsing silently. Users read before it are still passed on, and
     // slots not filled stay null.
     try
    {
      // Each item holds: nickname#$%latitude#$%longitude
      // we put all the info in a structure    	
      if(MainItems.length > 1)
      {
       // OtherUsers stays null when the response holds at most one piece.
       OtherUsers = new UsersPositions[MainItems.length - 1];
       int i=0;
      	for(String s : MainItems)
      	{
      		// Only pieces containing '#' are read as nickname#$%latitude#$%longitude.
      		int pos = s.indexOf('#');
          	if(pos != -1)
          	{
          		String[] items = s.split("\\#\\$\\%", -1);
              		OtherUsers[i] = new UsersPositions();
              		OtherUsers[i].NickName = items[0];
              		OtherUsers[i].Latitude = Double.parseDouble(items[1]);
              		OtherUsers[i].Longitude = Double.parseDouble(items[2]);
      		        i++;
          	}
      	}
      }
    }
    catch (Exception e)
    {
    	
    }
    ((MainActivity)mActivity).onOtherPositionsChanged(OtherUsers);
    }

}
