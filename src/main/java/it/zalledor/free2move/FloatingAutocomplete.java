/*
 * An address picker. The user types into an auto-complete field, and tapping a suggestion (a Park,
 * StopPoint or Address) returns its name and coordinates to the calling activity. The field's text
 * watcher is an AddressTextWatcher given the SuggestionAdapter and the POI flag from the intent.
 * returnLocation is the only way out with a result: it finishes with RESULT_OK only when
 * AppSettings maps the position to a city. Otherwise it clears the field and stays open.
 */
package it.zalledor.free2move;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.AppUtils;
import it.zalledor.free2move.business.park.Park;
import it.zalledor.free2move.business.stoppoint.StopPoint;
import it.zalledor.freetomove.tiemme.R;

public class FloatingAutocomplete extends Activity{

	private AutoCompleteTextView addressText;
	private SuggestionAdapter suggestionAdapter;	
    
    /**
     * The result carries the extras NAME, LATITUDE and LONGITUDE. A cityId of -1 means the
     * position lies in no known city.
     */
    protected final void returnLocation(String address, LatLng position) {
		try {
			int cityId = AppSettings.getInstance(this).findCityId(position);
			if (cityId != -1) {
				Intent intent = new Intent();
				intent.putExtra("NAME", address);
				intent.putExtra("LATITUDE", position.latitude);
				intent.putExtra("LONGITUDE", position.longitude);
				setResult(RESULT_OK, intent);				
				finish();
			} else {
				Toast.makeText(this, getString(R.string.global__position_not_available), Toast.LENGTH_SHORT).show();
				addressText.setText("");
				addressText.setHint(getString(R.string.directions__choose_an_address));				
				addressText.clearFocus();
			}
		} catch (Exception ex) {
		}    	
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.floating_autocomplete);

		// Defaults to true when the caller passes no POI_TO_SEARCH_FOR extra.
		boolean poiToSearchFor = true;
		
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("POI_TO_SEARCH_FOR")) {
			poiToSearchFor = getIntent().getExtras().getBoolean("POI_TO_SEARCH_FOR");
		}		
		
		addressText = (AutoCompleteTextView) findViewById(R.id.floating_autocomplete__address_txt);		
		addressText.requestFocus();

		// Keeps the soft keyboard open so typing can start at once.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		suggestionAdapter = new SuggestionAdapter(this, R.layout.autocomplete_item_plus);
		addressText.setAdapter(suggestionAdapter); 

		addressText.addTextChangedListener(new AddressTextWatcher(this, suggestionAdapter, poiToSearchFor) {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				super.onTextChanged(s, start, before, count);
				
				// count is the number of characters just inserted, so a deletion (count 0) hides
				// the progress bar while typing shows it.
				if(count > 0){
					((ProgressBar) findViewById(R.id.floating_autocomplete__progress)).setVisibility(View.VISIBLE);
				}
				else{
					((ProgressBar) findViewById(R.id.floating_autocomplete__progress)).setVisibility(View.GONE);
				}
			}
		});
		
		addressText.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Items are checked in the order Park, StopPoint, Address. An item of any other
				// type returns nothing and only hides the progress bar.
				if(parent.getItemAtPosition(position) instanceof Park){
					Park park = (Park) parent.getItemAtPosition(position);
					addressText.setText(park.name);					
					returnLocation(park.name, park.getLocation());
				} 
				else if(parent.getItemAtPosition(position) instanceof StopPoint){
					StopPoint point = (StopPoint) parent.getItemAtPosition(position);
					addressText.setText(point.name);					
					returnLocation(point.name, point.getLocation());
				} 
				else if(parent.getItemAtPosition(position) instanceof Address && parent.getItemAtPosition(position) != null){				
					Address addr = (Address) parent.getItemAtPosition(position);
					String addressDesc = AppUtils.formatAddress(addr);
					addressText.setText(addressDesc);
					returnLocation(addressDesc,
							new LatLng(addr.getLatitude(), addr.getLongitude()));
				}
				((ProgressBar) findViewById(R.id.floating_autocomplete__progress)).setVisibility(View.INVISIBLE);
				addressText.clearFocus();
			}
		});		
	}
}
