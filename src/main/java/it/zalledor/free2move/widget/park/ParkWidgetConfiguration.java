/*
 * Lets the user choose the park shown by a newly placed park widget. Each keystroke in the
 * autocomplete field starts a ParkAreaSearch inside WidgetBounds, and its results replace the Park
 * suggestions in the adapter. Picking a Park enables OK. OK stores the widget id and park in
 * WidgetStore, draws the first view through ParkWidgetProvider.updateWidgetPark, and returns
 * RESULT_OK with the id. The result starts out cancelled, so leaving the screen any other way
 * aborts the placement.
 */
package it.zalledor.free2move.widget.park;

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

import it.zalledor.free2move.SuggestionAdapter;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.park.Park;
import it.zalledor.free2move.business.park.ParkAreaSearch;
import it.zalledor.free2move.widget.WidgetBounds;
import it.zalledor.free2move.widget.database.WidgetStore;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

/**
 * The configuration screen for the {@link ParkWidgetProvider ParkWidgetProvider} AppWidget.
 */
public class ParkWidgetConfiguration extends Activity {

    /**
     * Created on the first OK click and opened on every click; closeStore releases its helper
     * afterwards.
     */
    protected WidgetStore widgetStore;
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries an id.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * The most recent search task, kept so the next keystroke or onDestroy can cancel it.
     */
    ParkAreaSearch searchTask = null;
    AutoCompleteTextView searchField = null;
    protected SuggestionAdapter adapter = null;
    /**
     * Set only when a Park is picked from the suggestions, and the OK button is enabled only at
     * that point.
     */
    Park selectedPark = null;

    /**
     * Closes the helper opened by WidgetStore.open; does nothing if no store was created yet.
     */
    final void closeStore() {
        if (widgetStore != null) {
            widgetStore.dbHelper.close();
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.park_widget_configuration);


        // Get the intent that started this activity, and extract the AppWidget ID from
        // the intent.

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // An intent without extras leaves the id invalid, which the next check handles.
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget ID, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // finish() only asks for the activity to close, so the rest of onCreate still runs;
            // with RESULT_CANCELED already set, the host drops the placement.
            finish();
        }

        final Button okButton = findViewById(R.id.park_widget_configuration__ok);
        // Starts disabled; only a Park chosen from the list enables it.
        okButton.setEnabled(false);
        okButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                try {
                    if (widgetStore == null) {
                        widgetStore = new WidgetStore(ParkWidgetConfiguration.this);
                    }

                    // open() builds a new helper and writable database on every click, and the
                    // finally block closes it again.
                    widgetStore.open();

                    // The widget id becomes the row's _id, which ParkWidgetProvider later queries
                    // and deletes by.
                    widgetStore.insertWidget(mAppWidgetId,
                            selectedPark.getPoiId(),
                            selectedPark.name.toString(),
                            1,
                            selectedPark.getLocation());

                    String.format("Insert %d - %s - %s", mAppWidgetId, selectedPark.getPoiId(), selectedPark.name);

                } catch (Exception ex) {
                } finally {
                    // Runs even when the insert throws, and the view update below still happens in
                    // that case.
                    closeStore();
                }

                // Push widget update with the selected park
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ParkWidgetConfiguration.this);
                // Draws the first view straight from the chosen park without a network fetch;
                // later refreshes come from ParkWidgetProvider.onUpdate reading the stored row.
                ParkWidgetProvider.updateWidgetPark(ParkWidgetConfiguration.this, appWidgetManager, mAppWidgetId, selectedPark);

                // Make sure we pass back the original appWidgetId
                Intent resultValue = new Intent();
                // The host needs the same id back in a RESULT_OK intent to keep the widget.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });

        // Swaps the loading indicator for the search field as soon as the layout is set.
        findViewById(R.id.park_widget_configuration__loading).setVisibility(View.GONE);
        findViewById(R.id.park_widget_configuration__autocomplete).setVisibility(View.VISIBLE);

        searchField = findViewById(R.id.autocomplete__search_for_txt);
        searchField.setHint(R.string.park__widget_description);

        // Created once and reused, so the suggestion list persists across searches.
        if (adapter == null) {
            adapter = new SuggestionAdapter(this, R.layout.ab_autocomplete_item_plus);
        }

        searchField.setAdapter(adapter);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                okButton.setEnabled(false);
                // Shows progress only past the threshold. For example, with a threshold of 2, "ab"
                // hides it and "abc" shows it; the same test decides below whether the search
                // runs.
                if (s.toString().trim().length() > getResources().getInteger(R.integer.parameters__address_completion_threshold)) {
                    ((ProgressBar) findViewById(R.id.autocomplete__progress)).setVisibility(View.VISIBLE);
                } else {
                    ((ProgressBar) findViewById(R.id.autocomplete__progress)).setVisibility(View.GONE);
                }

                // Cancelling the old task keeps a slower, outdated result from overwriting newer
                // suggestions.
                if (searchTask != null) {
                    searchTask.cancel(true);
                }

                // A new task is built on every keystroke, and the previous one is cancelled, so
                // only the latest search updates the list.
                searchTask = new ParkAreaSearch(WidgetBounds.getBounds(ParkWidgetConfiguration.this),
                        s.toString().trim(),
                        getResources().getString(R.string.widget_parameters__park_search_url),
                        getResources().getBoolean(R.bool.parameters__use_post_method),
                        SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {

                    @Override
                    protected final void onPostExecute(Object result) {
                        ((ProgressBar) ParkWidgetConfiguration.this.findViewById(R.id.autocomplete__progress)).setVisibility(View.GONE);
                        // A null result leaves the current suggestions untouched.
                        final ArrayList<Park> searchResult = (ArrayList<Park>) result;
                        if (searchResult != null) {
                            // Replace the previous park suggestions with the new ones
                            for (int i = adapter.getItems().size() - 1; i >= 0; i--) {
                                if (adapter.getItems().get(i) instanceof Park) {
                                    adapter.getItems().remove(i);
                                }
                            }

                            // Notifies after the removals and again after the additions, so the
                            // list reflects both changes.
                            adapter.notifyDataSetChanged();
                            adapter.getItems().addAll(searchResult);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    protected final void executeSearch() {

                    }
                };

                // Below the threshold the new task is never executed; it is simply cancelled on
                // the next keystroke.
                if (!s.toString().trim().equals("") && s.toString().trim().length() > getResources().getInteger(R.integer.parameters__address_completion_threshold)) {
                    searchTask.execute();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Items that are not Park entries are ignored and leave OK disabled.
                if (adapterView.getItemAtPosition(position) instanceof Park) {
                    selectedPark = (Park) adapterView.getItemAtPosition(position);
                    // setText fires the TextWatcher, which disables OK and may start a search with
                    // the park name, so OK must be enabled after this line.
                    searchField.setText(selectedPark.name);

                    okButton.setEnabled(true);
                }
                ((ProgressBar) findViewById(R.id.autocomplete__progress)).setVisibility(View.GONE);
            }
        });

    }

    @Override
    public void onDestroy() {
        // Stops a pending search so its onPostExecute does not touch the views of a destroyed
        // activity.
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        super.onDestroy();
    }
}
