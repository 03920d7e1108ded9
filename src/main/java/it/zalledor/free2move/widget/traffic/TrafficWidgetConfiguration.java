package it.zalledor.free2move.widget.traffic;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.GeocodeTask;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.AppUtils;
import it.zalledor.free2move.business.GeoUtils;
import it.zalledor.free2move.business.traffic.TrafficListRequest;
import it.zalledor.free2move.SuggestionAdapter;
import it.zalledor.free2move.widget.database.WidgetStore;
import it.zalledor.free2move.widget.WidgetBounds;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

/**
 * The activity class to configure a traffic widget.
 */
public class TrafficWidgetConfiguration extends Activity {
    
    /**
     * Hold the task that perform an address search.
     */
    GeocodeTask addressSearchTask = null;

    /**
     * Textview to input parts of the address to search.
     */
    AutoCompleteTextView addressInput = null;

    /**
     * Adapter to supply the list of address suggestion to the listview under the address edittext.
     */
    protected SuggestionAdapter suggestionAdapter = null;

    /**
     * Address selected by user.
     */
    protected Address selectedAddress = null;

    /**
     * Helper class to connect to the access widgets saved into a database.
     * 
     * @see WidgetStore
     */
    protected WidgetStore dbHelper;

    /**
     * Contain the id of the widget that must be configurated.
     */
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    
    TrafficListRequest loadTask;

    /**
     * Utility method to close the dbhelper connection.
     * 
     * @see WidgetStore
     */
    final void closeDatabase() {
        if (dbHelper != null) {
            dbHelper.database.close();
        }        
    }

    /**
     * Sets up the widget configuration screen.
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starting as cancelled means backing out of the screen (or the early finish below) leaves
        // the host with a failed configuration rather than a half-made widget.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.traffic_widget_configuration);

        // Find the widget id from the intent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, 
                    AppWidgetManager.INVALID_APPWIDGET_ID
                    );
        }

        // If they gave us an intent without the widget id, just bail.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // finish() does not return, so the rest of onCreate still runs with an invalid widget
            // id; anything added below must tolerate that.
            finish();
        }
       
        final Button okButton =(Button) findViewById(R.id.traffic_widget_configuration__ok);   
        okButton.setOnClickListener(new android.view.View.OnClickListener(){

            /**
             * Razed when a user click the ok button.
             * 
             * @see View.OnClickListener#onClick(View)
             */
            @Override
            public final void onClick(View view) {

                // selectedAddress is only set in onItemClick, and the button is only enabled
                // there; typing disables it again, so a click here should always have a chosen
                // address.
                LatLng mapCenter = new LatLng(selectedAddress.getLatitude(), selectedAddress.getLongitude());
                
                // A database failure is swallowed here so the traffic request and the RESULT_OK
                // below still go ahead; the widget then shows data but has no stored row for later
                // updates.
                try {
                    if (dbHelper == null) {
                        dbHelper = new WidgetStore(TrafficWidgetConfiguration.this);
                    }
                    dbHelper.open();
                    // 4 is the widget type stored for traffic widgets
                    dbHelper.insertWidget(
                            widgetId, AppUtils.getFirstAddressLine(selectedAddress),
                            AppUtils.getFirstAddressLine(selectedAddress),
                            4,
                            mapCenter                            
                            );
                    String.format("Insert %d - %s", widgetId, AppUtils.getFirstAddressLine(selectedAddress));
                } catch(Exception ex) {
                } finally {
                    // The database is closed right after the insert, so every later access must
                    // reopen it through dbHelper.open().
                    closeDatabase();
                }
 
                String.format("Traffic to load: %s", AppUtils.getFirstAddressLine(selectedAddress));
                
                int radius = getResources().getInteger(R.integer.preferences__traffic_radius_default);
                LatLngBounds widgetBounds = WidgetBounds.getBounds(TrafficWidgetConfiguration.this);
                // The request area is the circle of the configured radius around the chosen point,
                // clipped to the app-wide widget bounds.
                LatLngBounds clipBounds = GeoUtils.clipCircleBounds(mapCenter, radius, widgetBounds);            
                // The request runs asynchronously; its callbacks reach back into this activity and
                // may fire after it has finished.
                loadTask = new TrafficListRequest(
                        clipBounds,
                        getResources().getString(R.string.widget_parameters__traffic_url),
                        mapCenter,
                        3,
                        getResources().getBoolean(R.bool.parameters__use_post_method),
                        SignatureUtils.computeTimeSignature(
                                TrafficWidgetConfiguration.this.getString(R.string.parameters__authentication_password))
                        ) {
                    
                    @Override
                    protected final void runSearch() {
                        // On failure the widget shows the no-network text with the address's first
                        // line as its label, and the screen stays open.
                        TrafficWidgetProvider.showLoadError(
                                TrafficWidgetConfiguration.this,
                                AppWidgetManager.getInstance(TrafficWidgetConfiguration.this),
                                widgetId,
                                AppUtils.getFirstAddressLine(selectedAddress));                    
                    }
                    
                    protected final void onPostExecute(Object result) {
                        
                        ArrayList list = (ArrayList) result; 
                        if(list != null) {
                            String.format("Traffic onPostExecute %s", list.size());
                            TrafficWidgetProvider.showTraffic(
                                    TrafficWidgetConfiguration.this,
                                    AppWidgetManager.getInstance(TrafficWidgetConfiguration.this),
                                    widgetId,
                                    AppUtils.getFirstAddressLine(selectedAddress),
                                    list);
                            // The screen only closes once traffic has loaded; a null result goes
                            // to runSearch instead and leaves it open.
                            TrafficWidgetConfiguration.this.finish();
                        } else {
                            runSearch();
                        }
                    }
                };                                
                loadTask.execute();

                // Make sure we pass back the original appWidgetId.
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                // RESULT_OK is set right after starting the load, so the widget is kept even if
                // the load later fails or the user leaves early.
                setResult(RESULT_OK, resultValue);                

            }
        });

        // make sure the progressbar is hidden and the autocomplete box is visible at the beginning
        ((View) findViewById(R.id.traffic_widget_configuration__loading)).setVisibility(View.GONE);
        // The progress bar starts hidden and the search box shown, whatever layout defaults say.
        findViewById(R.id.traffic_widget_configuration__autocomplete).setVisibility(View.VISIBLE);
        
        // Initialize the search address component
        addressInput = (AutoCompleteTextView) findViewById(R.id.autocomplete__search_for_txt);
        // Set the hint textview to something appropriate
        addressInput.setHint(R.string.traffic__widget_description);
        
        if (suggestionAdapter == null) {
            // A new adapter is made only when none exists yet, so a field set earlier is reused.
            suggestionAdapter = new SuggestionAdapter(this, R.layout.ab_autocomplete_item_plus);
        }
        addressInput.setAdapter(suggestionAdapter);
        
        // Add autocompletion for addresses
        addressInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            /**
             * Called when something change in the edittext
             *
             * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
             */
            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
            
                // Any edit drops the previous choice from the button's point of view, so OK needs
                // a fresh pick from the list.
                okButton.setEnabled(false);
                
                // only show the progress if the word is more than a minumum of char
                if (s.toString().trim().length() > getResources().getInteger(
                        R.integer.parameters__address_completion_threshold)) {
                    ((ProgressBar) TrafficWidgetConfiguration.this.findViewById(R.id.autocomplete__progress)).setVisibility(View.VISIBLE);
                } else {
                    ((ProgressBar) TrafficWidgetConfiguration.this.findViewById(R.id.autocomplete__progress)).setVisibility(View.GONE);
                }
    
                if (addressSearchTask != null) {
                    addressSearchTask.cancel(true);
                }

                // find address searching for partial and geocoding 
                addressSearchTask = new GeocodeTask(TrafficWidgetConfiguration.this, WidgetBounds.getBounds(TrafficWidgetConfiguration.this), s.toString().trim()) {             
                    
                    /**
                     * Razed when an address search completes.
                     * 
                     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
                     */
                    protected final void onPostExecute(Object result) {
    
                        // A fresh geocode task is built on every keystroke, and the previous one
                        // is cancelled, so only the latest search updates the list.
                        ((ProgressBar) TrafficWidgetConfiguration.this.findViewById(R.id.autocomplete__progress)).setVisibility(View.GONE);
                        ArrayList<Address> list = (ArrayList<Address>) result;
    
                        if (list != null) {
                            // There is some result update the dropdown list with the autocompleted list of address
                            // first emptying the adapter if necessary                    
                            for (int i = suggestionAdapter.getItems().size() - 1; i >= 0; i--) {
                                // Only Address entries are removed, going backwards so removal
                                // does not shift the indexes still to visit; other item types in
                                // the adapter are kept.
                                if (suggestionAdapter.getItems().get(i) instanceof Address) {
                                    suggestionAdapter.getItems().remove(i);
                                }
                            }

                            suggestionAdapter.notifyDataSetChanged();
                            if (list != null) {
                                suggestionAdapter.getItems().addAll(list);
                                suggestionAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                };
    
                if (!s.toString().trim().equals("")) {
                    // Search starts only when the trimmed text is longer than the threshold; with
                    // a threshold of 3, "Via" does not search and "Via " does not either, since
                    // trim drops the space.
                    if (s.toString().trim().length() > getResources().getInteger(R.integer.parameters__address_completion_threshold)) {
                        addressSearchTask.execute();                        
                    }
                }
            }
            
        });

        // When an address is selected by the user it is put into the autocomplete white box
        addressInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            /**
             * Razed when and address in the suggestion adapter is selected by the user.
             * 
             * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
             */
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                
                // Only Address rows can be chosen; clicking any other row just hides the progress
                // bar and keeps OK disabled.
                if (parent.getItemAtPosition(position) instanceof Address) {
    
                    selectedAddress = (Address) parent.getItemAtPosition(position);
                    addressInput.setText(AppUtils.getFirstAddressLine(selectedAddress));
                    
                    okButton.setEnabled(true);
                }
                
                ((ProgressBar) TrafficWidgetConfiguration.this.findViewById(R.id.autocomplete__progress)).setVisibility(View.GONE);
                
            }
        });
        
    }


    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        if (addressSearchTask != null) {
            // Only the last address search is cancelled; the traffic request keeps running.
            addressSearchTask.cancel(true);
        }
        super.onDestroy();
    }
}
