/*
 * Downloads a JSON list of photos when the service starts, unless MainActivity reports a Twitter
 * session, and publishes each photo's "source" URL, resized to its 320x320 variant, in the static
 * links list. onStartCommand launches DoBackgroundTask. Its doInBackground resets links and calls
 * readJSONFeed off the main thread. Its onPostExecute then parses the text on the main thread,
 * broadcasts PHOTO_RETRIEVED and stops the service, so links is complete only once that broadcast
 * arrives.
 */
package com.brilerex.beaverdambaptistchurch;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoService extends Service {

	/**
	 * Replaced by a new empty list at the start of each fetch, so it only ever holds URLs from the
	 * most recent response.
	 */
	public static List links;
	public static Context context;
    String accessToken="Fake";
	
	/**
	 * The "data" array of the last response that parsed; if the JSON text fails to parse, it keeps
	 * the value from the previous fetch.
	 */
	public static JSONArray jsonArrayFacebook = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("Starting Photo Service", "Work better than Toast?");

		// When this flag is set no task runs, so nothing is broadcast and the service does not
		// stop itself.
		if (!MainActivity.loggedIntoTwitterSession) {
			DoBackgroundTask task= new DoBackgroundTask();
			task.execute("https://graph.facebook.com/000000000000000/photos?access_token="+accessToken);
		}

		return START_STICKY;
	}


	/**
	 * Blocking GET that joins the body's lines without separators; returns an empty string on a
	 * non-200 status or a network exception.
	 */
	public String readJSONFeed(String URL) {

		Log.e("JSON Photos", "Started");


		StringBuilder stringBuilder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(URL);
		try {
			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == 200) {
				Log.e("JSON", "Good Facebook Photos code status");
				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream));
				String line = "";
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line);
				}
			} else {
				Log.e("JSON", "Failed to download Photos file");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		client.getConnectionManager().shutdown();
		return stringBuilder.toString();
	}

	private class DoBackgroundTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... urls) {

			links = new ArrayList();

			Log.i("Is Facebook Photos Working?", "STILL H-A-T-E Facebook");
			return readJSONFeed(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {

			JSONObject jsonObject;
			try {
				// An empty result from a failed download throws here, and the catch absorbs it, so
				// the broadcast below still goes out.
				jsonObject = new JSONObject(result);
				jsonArrayFacebook = jsonObject.getJSONArray("data");
				for (int i = 0; i < jsonArrayFacebook.length(); i++) {
					// Point every photo link at its 320x320 variant
					String photoLink = jsonArrayFacebook.getJSONObject(i)
							.get("source").toString().replace("s2048x2048", "s320x320").replace("s720x720", "s320x320").replace("s600x600", "s320x320").replace("s480x480", "s320x320");
					// A source URL with none of the four listed size segments is added unchanged.
					links.add(photoLink);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Sent whether or not parsing succeeded, so receivers can find links empty; stopSelf
			// then ends the service after this single fetch.
			Intent intent = new Intent();
			intent.setAction("PHOTO_RETRIEVED");
			getBaseContext().sendBroadcast(intent);
			stopSelf();
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}



}
