/*
 * Lets the user choose a stop point for one home-screen widget and then fills that widget with the
 * stop's schedule. onCreate reads the widget id from the launching intent and wires up three
 * listeners. Typing starts a stop search whose results go into the suggestion list. Picking a
 * StopPoint suggestion records it and enables OK. Pressing OK stores the choice in WidgetStore,
 * then starts a StopPointTask whose callback renders the widget through StopPointWidgetProvider's
 * static helpers. onDestroy cancels the latest search and schedule tasks.
 */
package it.zalledor.free2move.widget.stoppoint;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import it.zalledor.free2move.SuggestionAdapter;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.stoppoint.Schedule;
import it.zalledor.free2move.business.stoppoint.StopPoint;
import it.zalledor.free2move.business.stoppoint.StopPointSearchTask;
import it.zalledor.free2move.business.stoppoint.StopPointTask;
import it.zalledor.free2move.widget.WidgetBounds;
import it.zalledor.free2move.widget.database.WidgetStore;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

public class StopPointWidgetConfiguration extends Activity {

	/**
	 * Stays INVALID_APPWIDGET_ID when the intent carries no id, which makes onCreate call
	 * finish().
	 */
	int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	StopPointSearchTask searchTask = null;
	AutoCompleteTextView searchText = null;
	protected SuggestionAdapter adapter = null;
	/**
	 * Set only in the item-click listener, and only to a StopPoint; the OK handler dereferences it
	 * without a null check.
	 */
	StopPoint selectedStop = null;
	StopPointTask scheduleTask;
	protected WidgetStore database;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Sets the result to canceled first, so leaving before OK reports the configuration as
        // canceled; RESULT_OK is set only at the end of the OK handler.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.stop_point_widget_configuration);
        Bundle extras = getIntent().getExtras();
        if (extras != null) 
        {
        	widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, 
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
  
        if(widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
        {
        	finish();
        }
        final Button okButton = (Button) findViewById(R.id.stop_point_widget_configuration__ok);
        // Stays disabled until a StopPoint suggestion is picked, which is what guarantees
        // selectedStop is non-null inside onClick.
        okButton.setEnabled(false);
        okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try
				{
					// The store is created once and reused across clicks, opened before each
					// insert and closed in finally even when the insert throws.
					if(database == null)
					{
						database = new WidgetStore(StopPointWidgetConfiguration.this);
					}

					database.open();

					// The provider's onUpdate later reads this widget's row back by widget id to
					// reload the schedule.
					database.insertWidget(widgetId, selectedStop.getPoiId(), selectedStop.name.toString(), 0, selectedStop.getLocation());
					String.format("Insert %d - %s - %s", widgetId, selectedStop.getPoiId(), selectedStop.name);
				}
				catch (Exception e) {
				}
				finally
				{
					closeDatabase();
				}
				
				try
				{
					// The URL, the POST flag and a freshly computed time signature come from
					// resources; the task reports back asynchronously through onPostExecute.
					scheduleTask = new StopPointTask(selectedStop.getLocation(), 
							getResources().getString(R.string.widget_parameters__schedule_url),
							getResources().getBoolean(R.bool.parameters__use_post_method),
							SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password)))
							{

								@Override
								protected final void onPostExecute(Object result) {
									StopPoint point = (StopPoint)result;
									
									// A null point and a point without a schedule list both take
									// the error branch.
									ArrayList<Schedule> schedule = point != null ? point.schedules : null;

									if(schedule != null)
									{
										String.format("Schedule onPostExecute %s", schedule.size());
										AppWidgetManager manager = AppWidgetManager.getInstance(StopPointWidgetConfiguration.this);
										StopPointWidgetProvider.updateStopPointWidget(StopPointWidgetConfiguration.this, manager, widgetId, selectedStop.name, point);
										
										// The activity finishes only on success; on failure it
										// stays open while the widget shows the error text.
										StopPointWidgetConfiguration.this.finish();
									}
									else
									{
										AppWidgetManager manager = AppWidgetManager.getInstance(StopPointWidgetConfiguration.this);
										StopPointWidgetProvider.showWidgetError(StopPointWidgetConfiguration.this,
												manager, widgetId, selectedStop.name, StopPointWidgetConfiguration.this.getString(R.string.global__retrive_data_error));
									}

								}
					};
					
					// The node id has to be set before execute() so the task sends the selected
					// stop's POI id.
					scheduleTask.setNodeId(selectedStop.getPoiId());
					scheduleTask.execute();
				}
				catch (Exception e) {
					Toast.makeText(StopPointWidgetConfiguration.this.getApplicationContext(), getString(R.string.global__retrive_data_error), Toast.LENGTH_LONG).show();
				}
				
				
				// Runs right after execute() returns, before the schedule arrives, so RESULT_OK is
				// reported whether or not the fetch later succeeds.
				Intent mResultValue = new Intent();
				mResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                setResult(RESULT_OK, mResultValue);
			}
		});
        
        findViewById(R.id.stop_point_widget_configuration__loading).setVisibility(View.GONE);
        findViewById(R.id.stop_point_widget_configuration__autocomplete).setVisibility(View.VISIBLE);
        searchText = (AutoCompleteTextView)findViewById(R.id.autocomplete__search_for_txt);
        searchText.setHint(R.string.stop_point__widget_description);
		// The adapter is created once and its item list is edited in place by each search result.
		if(adapter == null)
		{
        	adapter = new SuggestionAdapter(this, R.layout.ab_autocomplete_item_plus);
		}
		searchText.setAdapter(adapter);
		

		searchText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit disables OK, so a previously picked stop cannot be confirmed once the
				// text has changed.
				okButton.setEnabled(false);
				// Uses the same length test as the execute guard below. For example, with a
				// threshold of 2, "abc" (3 > 2) shows the spinner and searches, while "ab" does
				// neither.
				if(s.toString().trim().length() > getResources().getInteger(R.integer.parameters__address_completion_threshold))
				{
					((ProgressBar)findViewById(R.id.autocomplete__progress)).setVisibility(View.VISIBLE);
				}
				else
				{
					((ProgressBar)findViewById(R.id.autocomplete__progress)).setVisibility(View.GONE);
				}
				// A new task is built on every keystroke, and the field keeps only the latest one,
				// so onDestroy can cancel only that one.
				searchTask = new StopPointSearchTask(WidgetBounds.getBounds(StopPointWidgetConfiguration.this), s.toString().trim(),
						getResources().getString(R.string.widget_parameters__stop_point_search_url),
						getResources().getBoolean(R.bool.parameters__use_post_method),
						SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password)))
						{
							@Override
							protected final void onPostExecute(Object result) {
								ArrayList<StopPoint> pointFound = (ArrayList<StopPoint>)result;
								((ProgressBar)StopPointWidgetConfiguration.this.findViewById(R.id.autocomplete__progress)).setVisibility(View.GONE);
								
								if(pointFound != null)
								{
									// replace the previous stop point suggestions with the new ones
									for(int i=adapter.getItems().size()-1;i>=0;i--)
									{
										if(adapter.getItems().get(i) instanceof StopPoint)
										{
											adapter.getItems().remove(i);
										}
									}
									adapter.notifyDataSetChanged();
									adapter.getItems().addAll(pointFound);
									
									adapter.notifyDataSetChanged();
								}
							}

							@Override
							protected final void executeSearch() {
								//do nothing
							}};
				
				if(!s.toString().trim().equals("") && s.toString().trim().length() > getResources().getInteger(R.integer.parameters__address_completion_threshold))
					searchTask.execute();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		searchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(parent.getItemAtPosition(position) instanceof StopPoint)
				{
					StopPoint selected = (StopPoint)parent.getItemAtPosition(position);
					selectedStop = selected;
			        // setText fires onTextChanged, which disables OK and may start a search;
			        // enabling OK on the next line undoes that, so the order matters.
			        searchText.setText(selectedStop.name);
					okButton.setEnabled(true);
				}
				
				((ProgressBar)findViewById(R.id.autocomplete__progress)).setVisibility(View.GONE);
			}
		});
	}
    
    
    /**
     * Closes through dbHelper; the next OK click calls open() again on the same WidgetStore.
     */
    final void closeDatabase() {
		if (database != null) {
			database.dbHelper.close();
		}
	}
    
    @Override
	public void onDestroy() {

		// Cancels the most recent search and schedule tasks so their callbacks do not act on a
		// destroyed activity.
		if (searchTask != null) {
			searchTask.cancel(true);
		}
		if (scheduleTask != null) {
			scheduleTask.cancel(true);
		}
		super.onDestroy();
	}

}
