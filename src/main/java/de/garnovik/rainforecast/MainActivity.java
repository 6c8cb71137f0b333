/*
 * Hosts a two-page pager, with MainFragment showing one location's forecast and
 * LocationListFragment holding the saved list, and owns that list, which LocationListAdapter reads
 * directly. onCreate reads the list from a private file and picks the shown location by the name
 * stored in preferences. onStop writes both back and broadcasts the shown location to the
 * home-screen widgets. The list fragment changes the list only through addFavouriteLocation and
 * removeLocation.
 */
package de.garnovik.rainforecast;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.garnovik.rainforecast.appwidget.MyWidgetProvider;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends ActionBarActivity {
	/**
	 * Name of the preferences file that holds the shown location's name, lat and lng; it is read
	 * in onCreate and written by savePrefs.
	 */
	public static final String PREFS_NAME = "de.garnovik.rainpredictor";
	/**
	 * Shared by reference with mLocationListAdapter, so changes here appear in the rows once
	 * notifyDataSetChanged is called.
	 */
	private ArrayList<NamedLocation> mLocations;
	private LocationListAdapter mLocationListAdapter;
	private SectionsPagerAdapter mSectionsPagerAdapter;
	private MainFragment mMainFragment;
	private LocationListFragment mLocationListFragment;
	private ViewPager mViewPager;
	private AdView mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// No saved fragments are restored: the pager shows the fragments made below, which are
		// rebuilt from the saved list and selection, as onStop stores them.
		super.onCreate(null);
		setContentView(R.layout.activity_main);
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mMainFragment = new MainFragment();
		mLocationListFragment = new LocationListFragment();
		mLocations = new ArrayList<NamedLocation>();
		mLocationListAdapter = new LocationListAdapter(this.getBaseContext(), R.layout.location_list_fragment, mLocations);
		mLocationListFragment.setListAdapter(mLocationListAdapter);
		// Runs after the adapter exists because each loaded location registers it as a forecast
		// callback.
		loadMyLocations();
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Shows the saved location whose name equals the stored "location" preference, and the
		// last one wins if names repeat; with no match MainFragment keeps none and requests a
		// position fix in its onResume.
		for(NamedLocation l : mLocations){
			if(l.getName().equals(prefs.getString("location", ""))){
				mMainFragment.setLocation(l);
			}
		}
		
		mAdView = (AdView)findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		getWindow().setBackgroundDrawableResource(R.drawable.bg_default);
	}
	
	/**
	 * Runs on every stop, so the file and preferences match the list whenever the activity leaves
	 * the screen.
	 */
	protected void onStop() {
		savePrefs();
		saveMyLocations();
		super.onStop();
	};
	
	/**
	 * Each line is name;latitude;longitude as saveMyLocations writes it, so "Berlin;52.52;13.4"
	 * gives the name Berlin with those two coordinate strings.
	 */
	private void loadMyLocations() {
		try {
			FileInputStream mFileInputStream = openFileInput("mLocations");
			BufferedReader mBufferedReader = new BufferedReader(new FileReader(mFileInputStream.getFD()));
			String line;
			NamedLocation location;
			while ((line = mBufferedReader.readLine()) != null) {
				location = new NamedLocation(line.split(";")[0], line.split(";")[1], line.split(";")[2],this);
				location.addCallback(mLocationListAdapter);
				mLocations.add(location);
			}
			mBufferedReader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public LocationListAdapter getLocationListAdapter(){
		return mLocationListAdapter;
	}

	public MainFragment getMainFragment(){
		return mMainFragment;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		
		case R.id.feedback_link:
			Intent openLinkIntent = new Intent(Intent.ACTION_VIEW);
			openLinkIntent.setData(Uri.parse("http://www.garnovik.de"));
			startActivity(openLinkIntent);
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Ignores a location whose name is already listed and tells the user with a toast; otherwise
	 * it appends the location and registers the adapter for its forecast. Callers must call
	 * notifyDataSetChanged themselves.
	 */
	public void addFavouriteLocation(NamedLocation location){
		if(mLocations == null){
			mLocations = new ArrayList<NamedLocation>();
		}
		if(alreadyInList(location)){
			Toast.makeText(this, location.getName()+" already in list.", Toast.LENGTH_SHORT).show();
		}else{
			mLocations.add(location);
			location.addCallback(mLocationListAdapter);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Stores the shown location's name and coordinates as strings, then calls
	 * updateAppWidgetConfiguration, which also does nothing when no location is shown.
	 */
	public void savePrefs(){
		if (mMainFragment.getLocation() != null) {
			SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putString("location", mMainFragment.getLocation().getName());
			prefEditor.putString("lat", String.valueOf(mMainFragment.getLocation().getLatitude()));
			prefEditor.putString("lng", String.valueOf(mMainFragment.getLocation().getLongitude()));
			prefEditor.commit();
		}
		updateAppWidgetConfiguration();
	}
	
	/**
	 * Rewrites the whole file from the list in order; MODE_PRIVATE replaces the earlier contents,
	 * so removed locations disappear from it.
	 */
	private void saveMyLocations() {
		FileOutputStream mFileOutputStream;
		try {
			mFileOutputStream = openFileOutput("mLocations",MODE_PRIVATE);
			for (NamedLocation location : mLocations) {
				mFileOutputStream.write((location.getName()+";"+location.getLatitude()+";"+location.getLongitude()+"\n").getBytes());
			}
			mFileOutputStream.close();
		} catch (FileNotFoundException e) {
			Toast.makeText(this,"file not found ...",Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} catch (IOException e) {
			Toast.makeText(this,"io exception ...",Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares by name only, so two places that share a name count as duplicates whatever their
	 * coordinates.
	 */
	private boolean alreadyInList(NamedLocation location){
		boolean inList = false;
		for(NamedLocation l:mLocations){
			if(location.getName().equals(l.getName())){
				inList = true;
			}
		}
		return inList;
	}
	
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
		    switch (position) {
		    case 1:
		    	fragment = mLocationListFragment;
		    	break;
		    default:
		    	fragment = mMainFragment;
		    	break;
		    }
		    return fragment;
		
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			switch (position) {
			case 0:
				return getString(R.string.title_section1).toUpperCase(l);
			case 1:
				return getString(R.string.title_section2).toUpperCase(l);
			}
			return null;
		}
	}
	
	public void goToMainView(){
		mViewPager.setCurrentItem(0);
	}

	/**
	 * Removes the first element equal to the argument and refreshes the rows; the file changes
	 * only at the next onStop.
	 */
	public void removeLocation(NamedLocation locationToRemove){
		mLocations.remove(locationToRemove);
		mLocationListAdapter.notifyDataSetChanged();
	}
	
	private void updateAppWidgetConfiguration() {
		if (mMainFragment.getLocation() != null) {
			// An explicit intent with the update action reaches MyWidgetProvider along with the
			// "new_location" flag.
			Intent updateWidgetIntent = new Intent(this, MyWidgetProvider.class);
			updateWidgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			updateWidgetIntent.putExtra("location", mMainFragment.getLocation().getName());
			updateWidgetIntent.putExtra("lat", String.valueOf(mMainFragment.getLocation().getLatitude()));
			updateWidgetIntent.putExtra("lng", String.valueOf(mMainFragment.getLocation().getLongitude()));
			updateWidgetIntent.putExtra("new_location", true);
			// Addresses every MyWidgetProvider instance, and no other app, and passes the same name,
			// lat and lng that savePrefs stores.
			updateWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, MyWidgetProvider.class)));
			getApplicationContext().sendBroadcast(updateWidgetIntent);
		}
	}
	
}
