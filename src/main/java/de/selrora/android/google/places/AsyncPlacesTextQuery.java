/*
 * Runs Places text-search requests off the UI thread. doInBackground fetches each given URL with
 * one shared HTTP client, and Gson turns each response body into a PlacesSearchResult.
 * onPostExecute then hands the collected list to the callbacks object passed to the constructor. A
 * request or parse that fails is printed and skipped rather than ending the batch.
 */
package de.selrora.android.google.places;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class AsyncPlacesTextQuery extends AsyncTask<String, Integer, ArrayList<PlacesSearchResult>> {

	private placesQueryCallbacks mCallbacks;

	public AsyncPlacesTextQuery(placesQueryCallbacks mCallbacks) {
		this.mCallbacks = mCallbacks;
	}

	@Override
	protected ArrayList<PlacesSearchResult> doInBackground(String... urls) {
		ArrayList<PlacesSearchResult> result = new ArrayList<PlacesSearchResult>();
		HttpResponse currentResponse = null;
		Gson mGson = new Gson();

		// One client serves every URL and is closed only after the loop, so it must not be used
		// once this method returns.
		AndroidHttpClient mClient = AndroidHttpClient.newInstance("Android");

		for (String url : urls) {
			try {
				currentResponse = mClient.execute(new HttpGet(url));
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (currentResponse != null) {
				try {
					result.add(mGson.fromJson(EntityUtils.toString(currentResponse.getEntity()), PlacesSearchResult.class));
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				} catch (JsonIOException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		mClient.close();
		return result;
	}

	@Override
	protected void onPostExecute(ArrayList<PlacesSearchResult> result) {
		// Runs on the UI thread, so the callback may touch views; it gets an empty list when no
		// URL was given or none parsed.
		mCallbacks.queryComplete(result);
		super.onPostExecute(result);
	}

	/**
	 * Receives the finished result list once per executed task.
	 */
	public static interface placesQueryCallbacks {
		void queryComplete(ArrayList<PlacesSearchResult> result);
	}
}
