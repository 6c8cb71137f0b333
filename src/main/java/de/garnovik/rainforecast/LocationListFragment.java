/*
 * Lets the user search places by text and add a result to the saved list that MainActivity owns. A
 * submitted query goes to GooglePlaces, and its callback keeps only results with a type containing
 * "political". It then adds a single match directly, shows a toast when none remain, or opens
 * AlternativesSelectorDialog when there are several; the chosen index comes back through
 * alternativeClicked. Tapping a row opens that location on the main page, and a long press removes
 * it.
 */
package de.garnovik.rainforecast;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import de.selrora.android.google.places.AsyncPlacesTextQuery;
import de.selrora.android.google.places.GooglePlaces;
import de.selrora.android.google.places.PlacesSearchResult;

import java.util.ArrayList;

public class LocationListFragment extends ListFragment implements AlternativesSelectorDialog.AlternativesSelectorDialogCallback {
	private SearchView mSearchView;
	private GooglePlaces mGooglePlaces;
	/**
	 * Filtered results of the latest query, in the same order as the names given to the dialog, so
	 * a dialog index selects the matching location.
	 */
	private ArrayList<NamedLocation> multipleSearchResults;
	private String currentSearchString;
	private AlternativesSelectorDialog mSelectDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.location_list_fragment,container, false);
		mSearchView = (SearchView)rootView.findViewById(R.id.search_city_view);
		mGooglePlaces = new GooglePlaces(this.getResources().getString(R.string.places_api_key));
		mGooglePlaces.setQueryCallbacks(new AsyncPlacesTextQuery.placesQueryCallbacks() {
			@Override
			public void queryComplete(ArrayList<PlacesSearchResult> results) {
				ArrayList<String> alternatives = new ArrayList<String>();
				multipleSearchResults = new ArrayList<NamedLocation>();
				for(PlacesSearchResult result : results){
					for(PlacesSearchResult.ResultLocation resultLocation: result.getResults()){
                        Log.d("PlacesSearch Status",result.getStatus());
                        Log.d("PlacesSearch Address",resultLocation.getAddress());
                        Log.d("PlacesSearch Coordinates",resultLocation.getGeometry().getLocation().lat+","+resultLocation.getGeometry().getLocation().lng);

						NamedLocation namedLocation = new NamedLocation(resultLocation, getActivity());
						if(locationFilter(resultLocation)){
							alternatives.add(namedLocation.getName());
							multipleSearchResults.add(namedLocation);
						}
					}
				}
				// Several matches ask the user to pick; exactly one is added straight away, and
				// notifyDataSetChanged is called here because addFavouriteLocation does not notify
				// the adapter.
				if(alternatives.size()>1){
					Bundle mBundle = new Bundle();
					mBundle.putStringArrayList("alternatives", alternatives);
					mSelectDialog.setArguments(mBundle);
					mSelectDialog.setCallback(LocationListFragment.this);
					mSelectDialog.show(getActivity().getSupportFragmentManager(), "location_select_dialog");	
				}else if(alternatives.isEmpty()){
					Toast.makeText(getActivity(), "No lcoation \""+currentSearchString+"\" found!", Toast.LENGTH_SHORT).show();
				}else{
					((MainActivity) getActivity()).addFavouriteLocation(multipleSearchResults.get(0));
					((MainActivity) getActivity()).getLocationListAdapter().notifyDataSetChanged();
				}
			}
		});
		mSearchView.setIconifiedByDefault(false);
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String queryString) {
				mGooglePlaces.searchText(queryString, true);
				mSearchView.clearFocus();
				currentSearchString = queryString;
				// Each submission gets its own dialog instance; queryComplete fills in its
				// arguments and shows it when several places remain.
				mSelectDialog = new AlternativesSelectorDialog();
				// Returning false lets SearchView also perform its default submit action.
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		return rootView;
	}
	
	@Override
	public void onResume() {
		// Long press removes the tapped location from MainActivity's list; returning true consumes
		// the press, so no item click follows.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> locations, View view,
					int position, long id) {
				((MainActivity) getActivity()).removeLocation((NamedLocation)locations.getItemAtPosition(position));
				return true;
			}
		});
		
		// A tap hands the location to MainFragment, which fetches a forecast only if none is kept,
		// and then switches the pager to page 0.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> locations, View view,
					int position, long id) {
				 ((MainActivity) getActivity()).getMainFragment().setLocation((NamedLocation) locations.getItemAtPosition(position));
				 ((MainActivity) getActivity()).goToMainView();
			}
		});
		super.onResume();
	}
	

	/**
	 * Accepts a result only when one of its types contains "political"; a null type list, or one
	 * without such an entry, rejects it.
	 */
	private boolean locationFilter(PlacesSearchResult.ResultLocation r){
		if(r.getTypes()!=null){
			for(String s: r.getTypes()){
				if (s.contains("political")){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * which is an index into the names shown by the dialog, so it picks the same position in
	 * multipleSearchResults; the list is then cleared until the next query fills it.
	 */
	@Override
	public void alternativeClicked(int which) {
		((MainActivity) getActivity()).addFavouriteLocation(multipleSearchResults.get(which));
		((MainActivity) getActivity()).getLocationListAdapter().notifyDataSetChanged();
		multipleSearchResults.clear();
	}



}
