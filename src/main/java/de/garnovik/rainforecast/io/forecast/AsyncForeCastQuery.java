/*
 * Downloads forecast JSON from one or more URLs on a background thread and parses each successful
 * response into a ForeCast with Gson. Network errors, a non-OK status and parse errors are all
 * recorded in exceptionStr, where the last one wins. onPostExecute then runs on the main thread
 * and reports exactly one outcome to the callback. That outcome is a failure if any error was
 * recorded, even when some results parsed, and otherwise the result list.
 */
package de.garnovik.rainforecast.io.forecast;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class AsyncForeCastQuery extends
		AsyncTask<String, Integer, ArrayList<ForeCast>> {
	private forecastQueryCallback mCallbacks;
	/**
	 * Written on the background thread and read in onPostExecute; AsyncTask makes that write
	 * visible to the main thread.
	 */
	private String exceptionStr;

	
	
	@Override
	protected void onPostExecute(ArrayList<ForeCast> result) {
		if (exceptionStr != null) {
			// A failed DNS lookup is rewritten into a readable hint; other messages pass through
			// unchanged.
			if (exceptionStr.contains("Unable to resolve host")) {
				exceptionStr = "Unable to connect to forecast service, check your internet connection";
			}
			mCallbacks.queryFailed(exceptionStr);
		} else {
			if (!result.isEmpty()) {
				mCallbacks.queryComplete(result);
			} else {
				// No error and no result happens when execute was given no URL.
				mCallbacks.queryFailed("Unknown Error!");
			}
		}

		super.onPostExecute(result);
	}

	/**
	 * Called on the main thread with exactly one of these two methods per executed query.
	 */
	public interface forecastQueryCallback {
		public void queryComplete(ArrayList<ForeCast> result);
		public void queryFailed(String reason);
	}
	
	public AsyncForeCastQuery(forecastQueryCallback mCallbacks) {
		this.mCallbacks = mCallbacks;
	}

	@Override
	protected ArrayList<ForeCast> doInBackground(String... urls) {
		ArrayList<ForeCast> result = new ArrayList<ForeCast>();

		HttpResponse currentResponse = null;

		Gson mGson = new Gson();
		// One client serves all the URLs and is closed after the loop.
		AndroidHttpClient mClient = AndroidHttpClient.newInstance("Android");
		for (String url : urls) {
			try {
				currentResponse = mClient.execute(new HttpGet(url));
			} catch (IOException e) {
				e.printStackTrace();
				exceptionStr = e.getMessage();
			}
			// An error status carries an error body, not a forecast, so it fails the query.
			if (currentResponse != null && currentResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// The status line text, such as "HTTP/1.1 404 Not Found", becomes the failure
				// reason.
				exceptionStr = currentResponse.getStatusLine().toString();
			} else if (currentResponse != null) {
				try {
					result.add(mGson.fromJson(
							EntityUtils.toString(currentResponse.getEntity()),
							ForeCast.class));
				} catch (JsonSyntaxException e) {
					exceptionStr = e.getMessage();
					e.printStackTrace();
				} catch (JsonIOException e) {
					exceptionStr = e.getMessage();
					e.printStackTrace();
				} catch (IllegalStateException e) {
					exceptionStr = e.getMessage();
					e.printStackTrace();
				} catch (IOException e) {
					exceptionStr = e.getMessage();
					e.printStackTrace();
				}

			}
		}
		mClient.close();
		return result;
	}

	

}
