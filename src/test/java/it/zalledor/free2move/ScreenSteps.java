package it.zalledor.free2move;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import backend.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

/** The user's steps that the jobs' tests share: menus, rows, dialogs, suggestions and what is shown. */
public abstract class ScreenSteps extends AppDriver {
	/** Home, with the outside requests of its start (the speech engine's check) left to the phone. */
	protected Home start() throws Exception {
		Home home = home();
		drain();
		return home;
	}

	protected void drain() {
		while (shadowOf(app).getNextStartedActivity() != null)
			;
	}

	/** Picks an options-menu item and follows the activity it starts, if any. */
	protected Activity menu(Activity activity, int id) throws Exception {
		shadowOf(activity).clickMenuItem(id);
		return next();
	}

	/** Taps the row (of a list or grid) that shows the text, and follows the activity it starts. */
	protected Activity tap(AdapterView<?> list, String text) throws Exception {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = ((ListAdapter) list.getAdapter()).getView(i, null, list);
			if (text(row).contains(text)) {
				View button = clickable(row);
				if (button != null)
					button.performClick();
				else
					list.performItemClick(row, i, list.getItemIdAtPosition(i));
				return next();
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/** The list (or grid) on screen under the root. */
	protected static AdapterView<?> list(View root) {
		if (root instanceof AdapterView && root.getVisibility() == View.VISIBLE)
			return (AdapterView<?>) root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			AdapterView<?> found = list(((ViewGroup) root).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	/** Opens the screen of the Home button that shows the label, and lets it load. */
	protected Activity open(Home home, int label) throws Exception {
		Activity screen = tap(list(home.getWindow().getDecorView()), app.getString(label));
		waitForIdle();
		return screen;
	}

	private static View clickable(View v) {
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = clickable(((ViewGroup) v).getChildAt(i));
			if (found != null)
				return found;
		}
		return v.hasOnClickListeners() ? v : null;
	}

	/** The suggestions the box offers for the text, once the searches answered. */
	protected ListView suggest(AutoCompleteTextView box, String text) throws Exception {
		box.setText(text);
		waitForIdle();
		ListView popup = new ListView(app);
		popup.setAdapter(box.getAdapter());
		popup.setOnItemClickListener(box.getOnItemClickListener());
		return popup;
	}

	protected DialogFragment dialog(Activity activity, String tag) {
		DialogFragment dialog = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull("no dialog " + tag, dialog);
		return dialog;
	}

	/** Every text under the view, a line each. */
	protected static String text(View v) {
		return String.join("\n", texts(v));
	}

	/** The text of the stand-in's data file (stubs/backend/data/NAME.json). */
	protected static String dataFile(String name) throws Exception {
		return new String(Files.readAllBytes(Backend.DATA.resolve(name + ".json")), "UTF-8");
	}

	/** The stand-in's list of items (stubs/backend/data/NAME.json). */
	protected static JSONArray data(String name) throws Exception {
		return new JSONArray(dataFile(name));
	}

	protected static JSONObject region() throws Exception {
		return new JSONObject(dataFile("region"));
	}

	/** Presses a button of the newest alert dialog and lets the app answer. */
	protected static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static JSONObject find(JSONArray items, String key, String value) throws Exception {
		for (int i = 0; i < items.length(); i++)
			if (value.equals(items.getJSONObject(i).optString(key)))
				return items.getJSONObject(i);
		throw new AssertionError("no " + key + " " + value);
	}
}
