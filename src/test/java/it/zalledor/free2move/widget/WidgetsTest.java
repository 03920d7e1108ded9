/*
 * Robolectric tests that drive each home-screen widget end to end against a local Backend, which
 * is started on Backend.PORT before every test and stopped after it. configure() adds a widget,
 * opens its configuration activity with the widget id, types into the autocomplete box, selects a
 * suggestion and presses OK. update() then sends the update broadcast, and shown() flattens the
 * widget's visible texts for the assertions. stored() checks the widget's row in WidgetStore;
 * address lookups are answered by the GazetteerGeocoder shadow.
 */
package it.zalledor.free2move.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import it.zalledor.free2move.widget.database.WidgetStore;
import it.zalledor.free2move.widget.park.ParkWidgetConfiguration;
import it.zalledor.free2move.widget.park.ParkWidgetProvider;
import it.zalledor.free2move.widget.stoppoint.StopPointWidgetConfiguration;
import it.zalledor.free2move.widget.stoppoint.StopPointWidgetProvider;
import it.zalledor.free2move.widget.traffic.TrafficWidgetConfiguration;
import it.zalledor.free2move.widget.traffic.TrafficWidgetProvider;
import it.zalledor.freetomove.tiemme.R;

import launcher.GazetteerGeocoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The three widgets as the home screen runs them: configuration, then updates, taps, removal. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GazetteerGeocoder.class)
public class WidgetsTest {
	private Backend backend;
	/**
	 * JUnit creates a new instance for each test, so this manager is fetched once per test.
	 */
	private final AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());

	@Before
	public void startBackend() {
		backend = Backend.start(Backend.PORT);
	}

	@After
	public void stopBackend() {
		// The stop-point test stops the backend itself and sets the field to null, so the backend
		// is not stopped twice.
		if (backend != null)
			backend.stop();
	}

	/**
	 * Runs 20 rounds of 50 ms real sleep plus a drain of the main looper, about one second in all.
	 * Background work such as network calls and autocomplete filtering needs real time, and the
	 * results it posts to the main thread need the drain.
	 */
	private static void idle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Adds the widget, types in its configuration screen, picks a suggestion and confirms. */
	private int configure(Class<? extends AppWidgetProvider> provider, int layout, Class<? extends Activity> screen, String typed,
			String suggestion, int ok) throws Exception {
		// Binds a new widget id to the provider and layout, as the home screen would before
		// opening configuration.
		int id = shadowOf(manager).createWidget(provider, layout);
		Activity activity = Robolectric.buildActivity(screen, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
				.setup().get();
		AutoCompleteTextView box = (AutoCompleteTextView) activity.findViewById(R.id.autocomplete__search_for_txt);
		box.setText(typed);
		// Gives the autocomplete filter time to run its query and fill the adapter.
		idle();
		ListAdapter suggestions = box.getAdapter();
		// A detached ListView serves only as the AdapterView argument the item listener expects.
		ListView popup = new ListView(activity);
		popup.setAdapter(suggestions);
		// Every suggestion whose converted text equals the wanted one is clicked. If none matches,
		// nothing is selected, and the OK step decides the outcome.
		for (int i = 0; i < suggestions.getCount(); i++)
			if (((Filterable) suggestions).getFilter().convertResultToString(suggestions.getItem(i)).equals(suggestion))
				box.getOnItemClickListener().onItemClick(popup, null, i, i);
		View button = activity.findViewById(ok);
		// A disabled OK button is left alone, so the result code stays not OK.
		if (button.isEnabled())
			button.performClick();
		idle();
		// -1 marks a configuration the screen refused or never confirmed.
		return shadowOf(activity).getResultCode() == Activity.RESULT_OK ? id : -1;
	}

	private void update(int id) throws Exception {
		// The update goes through onReceive with the id array, as the system broadcast would,
		// rather than calling onUpdate directly.
		shadowOf(manager).getAppWidgetProviderFor(id).onReceive(RuntimeEnvironment.getApplication(),
				new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		idle();
	}

	private String shown(int id) {
		StringBuilder out = new StringBuilder();
		texts(shadowOf(manager).getViewFor(id), out);
		return out.toString();
	}

	/**
	 * Depth-first traversal; each TextView that is itself VISIBLE is appended, followed by '|'.
	 * Only the view's own visibility is checked, not its ancestors', so expected strings look like
	 * "Harbour Multi-storey|Free places: 137 of 420|".
	 */
	private static void texts(View v, StringBuilder out) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			out.append(((TextView) v).getText()).append('|');
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			texts(((ViewGroup) v).getChildAt(i), out);
	}

	private static boolean stored(int id) {
		// A fresh store is opened for each check, and the cursor and helper are closed afterwards,
		// so the provider's own connections are not disturbed.
		WidgetStore store = new WidgetStore(RuntimeEnvironment.getApplication()).open();
		Cursor row = store.queryWidget(id);
		boolean found = row.getCount() == 1;
		row.close();
		store.dbHelper.close();
		return found;
	}

	@Test
	public void parkWidgetShowsFreePlacesAndGoesAwayWhenDeleted() throws Exception {
		int id = configure(ParkWidgetProvider.class, R.layout.park_widget_box, ParkWidgetConfiguration.class, "Harbour",
				"Harbour Multi-storey", R.id.park_widget_configuration__ok);
		assertTrue(stored(id));
		update(id);
		// The shown text doubles as the failure message, so a mismatch prints what the widget
		// really displayed.
		assertTrue(shown(id), shown(id).startsWith("Harbour Multi-storey|Free places: 137 of 420|"));
		// Deletion carries a single id extra; the provider must remove the widget's stored row.
		shadowOf(manager).getAppWidgetProviderFor(id).onReceive(RuntimeEnvironment.getApplication(),
				new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		assertFalse(stored(id));
	}

	@Test
	public void stopWidgetShowsDeparturesAndTheErrorWithoutNetwork() throws Exception {
		int id = configure(StopPointWidgetProvider.class, R.layout.stop_point_widget_box, StopPointWidgetConfiguration.class,
				"Market", "Market Square", R.id.stop_point_widget_configuration__ok);
		update(id);
		assertTrue(shown(id), shown(id).startsWith("Market Square|1 towards "));
		// Stopping the server makes the next update's requests fail. Setting the field to null
		// keeps stopBackend from stopping it again.
		backend.stop();
		backend = null;
		update(id);
		assertTrue(shown(id), shown(id).contains(RuntimeEnvironment.getApplication().getString(R.string.global__retrive_data_error)));
	}

	@Test
	public void trafficWidgetListsEventsNearTheAddressAndRefusesAnUnknownOne() throws Exception {
		// A street the geocoder cannot find must leave the configuration unconfirmed, so configure
		// returns -1; a known street then succeeds.
		assertEquals(-1, configure(TrafficWidgetProvider.class, R.layout.traffic_widget_box, TrafficWidgetConfiguration.class,
				"Nowhere Lane", "Nowhere Lane", R.id.traffic_widget_configuration__ok));
		int id = configure(TrafficWidgetProvider.class, R.layout.traffic_widget_box, TrafficWidgetConfiguration.class,
				"Market Street", "Market Street", R.id.traffic_widget_configuration__ok);
		update(id);
		assertTrue(shown(id), shown(id).startsWith("Market Street|Accident on Market Street"));
	}
}
