/*
 * Each text change longer than a threshold starts up to three background searches: the geocoder
 * always, and a park search and a stop-point search when POIs are wanted and the current city
 * offers that service. Each search first cancels the previous task of its kind. Results come back
 * through onPostExecute into the one list shared with the adapter, by way of replace. Since
 * replace swaps out only items of the result's class, the searches can finish in any order without
 * erasing each other's suggestions.
 */
package it.zalledor.free2move;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;

import it.zalledor.free2move.business.GeocodeTask;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.Region;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.park.Park;
import it.zalledor.free2move.business.park.ParkAreaSearch;
import it.zalledor.free2move.business.stoppoint.StopPoint;
import it.zalledor.free2move.business.stoppoint.StopPointSearchTask;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

/**
 * Fills a SuggestionAdapter while the user types: the addresses the geocoder finds in the current
 * city and, when points of interest are searched for too, the parks and stop points whose name
 * matches. Each search replaces only its own kind of suggestion.
 */
public class AddressTextWatcher implements TextWatcher {
	private final Context context;
	private final SuggestionAdapter adapter;
	/**
	 * When false only the geocoder runs; the two-argument constructor sets it to true.
	 */
	private final boolean poiToSearchFor;
	/**
	 * The last task started of each kind, kept so the next text change can cancel it before its
	 * now stale result arrives.
	 */
	private GeocodeTask geocodeTask;
	private ParkAreaSearch parkTask;
	private StopPointSearchTask stopTask;

	public AddressTextWatcher(Context context, SuggestionAdapter adapter) {
		this(context, adapter, true);
	}

	public AddressTextWatcher(Context context, SuggestionAdapter adapter, boolean poiToSearchFor) {
		this.context = context;
		this.adapter = adapter;
		this.poiToSearchFor = poiToSearchFor;
	}

	/**
	 * Removes by class instead of clearing, walking backwards so removals don't shift the indexes
	 * still to visit. E.g. [Address a, Park p, Address b] with kind Address and found [c] becomes
	 * [Park p, c]. A null found just removes that kind.
	 */
	private void replace(Class<?> kind, ArrayList<?> found) {
		for (int i = adapter.getItems().size() - 1; i >= 0; i--)
			if (kind.isInstance(adapter.getItems().get(i)))
				adapter.getItems().remove(i);
		if (found != null)
			adapter.getItems().addAll(found);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String text = s.toString().trim();
		// The length is taken after trimming; text no longer than the configured threshold starts
		// nothing and leaves the current suggestions as they are.
		if (text.length() <= context.getResources().getInteger(R.integer.parameters__address_completion_threshold))
			return;
		Region city = AppSettings.getInstance(context).getCurrentCity();
		boolean post = context.getResources().getBoolean(R.bool.parameters__use_post_method);
		// The post flag and the time signature are computed once per change and shared by both POI
		// searches.
		String signature = SignatureUtils.computeTimeSignature(context.getString(R.string.parameters__authentication_password));

		if (geocodeTask != null)
			geocodeTask.cancel(true);
		// The geocoder searches within the city's bounds; a null result clears the address
		// suggestions, because replace accepts null.
		geocodeTask = new GeocodeTask(context, city.bounds, text) {
			@Override
			protected void onPostExecute(Object result) {
				replace(android.location.Address.class, (ArrayList<?>) result);
			}
		};
		geocodeTask.execute();

		if (poiToSearchFor && city.getService(ListTypes.parkSearch) != null) {
			if (parkTask != null)
				parkTask.cancel(true);
			parkTask = new ParkAreaSearch(city.bounds, text, city.getService(ListTypes.parkSearch).url, post, signature) {
				@Override
				protected void onPostExecute(Object result) {
					// Unlike the geocoder, a null park result leaves the previous parks in place;
					// the same holds for stop points below.
					if (result != null)
						replace(Park.class, (ArrayList<?>) result);
				}

				@Override
				protected void executeSearch() {
				}
			};
			parkTask.execute();
		}
		if (poiToSearchFor && city.getService(ListTypes.stopPointSearch) != null) {
			if (stopTask != null)
				stopTask.cancel(true);
			stopTask = new StopPointSearchTask(city.bounds, text, city.getService(ListTypes.stopPointSearch).url, post, signature) {
				@Override
				protected void onPostExecute(Object result) {
					if (result != null)
						replace(StopPoint.class, (ArrayList<?>) result);
				}

				@Override
				protected void executeSearch() {
				}
			};
			stopTask.execute();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
