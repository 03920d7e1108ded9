/*
 * Runs a geocoder lookup of a text query on a background thread and hands the matching addresses
 * to subclasses as the AsyncTask result, which AsyncTask delivers to onPostExecute. The query can
 * be extended with the current city name, and the number of results is capped by a resource value.
 * Only addresses inside the bounds given to the task are kept.
 */
package it.zalledor.free2move.business;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.AppSettings;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

public abstract class GeocodeTask extends AsyncTask {

	private Context context;
	private String query;
	private LatLngBounds bounds;

	public GeocodeTask(Context context, LatLngBounds bounds, String query) {

		this.context = context;
		this.bounds = bounds;
		this.query = query;
	}

	/**
	 * Ricerca degli indirizzi a partire dal testo contenuto nella query
	 * specificata.
	 * 
	 * @return lista di indirizzi corrispondenti alla query, null in caso di errore
	 */
	private ArrayList<Address> searchAddresses() {

		ArrayList<Address> addressList = null;

		try {
			Geocoder geocoder = new Geocoder(context.getApplicationContext());
			
			// The extended query is stored back in the query field.
			if (context.getResources().getBoolean(R.bool.parameters__append_city_name_in_gecoding_request))
				query = String.format("%s %s", query, AppSettings.getInstance(context).getCurrentCity().name);

			ArrayList<Address> addresses = (ArrayList<Address>) geocoder.getFromLocationName(query,
					context.getResources().getInteger(R.integer.parameters__max_geocoding_results));
			
			// The list is created only after the geocoder call succeeds, so any exception yields
			// null, while a lookup with no matches in the city yields an empty list.
			addressList = new ArrayList<Address>();
			
			for (Address address : addresses) {

				if (address == null)
					continue;
				
				if (bounds.contains(new LatLng(address.getLatitude(), address.getLongitude())))
					addressList.add(address);
			}
			
		} catch (Exception e) {
			addressList = null;
		}

		return addressList;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return searchAddresses();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
