/*
 * Runs the app by hand as one JUnit test. run() splits the launch property into steps and either
 * drives a widget's configuration or starts the launcher activity, then feeds each step to step().
 * Every step and every start ends in settle(), which waits, prints the screen, and follows the
 * next activity start or finish. A start pushes onto stack, whose last controller is the top
 * activity; a finish pops it and delivers its result to the one below, then settles again. outside
 * keeps the last intent sent out of the app for answer(). All lookups act on the top activity and
 * its topmost dialog.
 */
package launcher;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsSeekBar;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import backend.Backend;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program as a user would, with the backend stand-in, and does the host's part: it
 * starts each activity the app asks for, delivers results, gives a location fix, taps what the
 * command line names, and prints each screen (and saves it under target/screens/).
 * Not part of the test pass; run it with
 *   mvn -q test -Dtest=Launch -Dlaunch="STEP STEP ..."
 * Steps: tap:TEXT-OR-ID (a view, list row, dialog button, menu or action mode item, map marker or
 * its info window, or a point LAT,LNG of the map), hold:TEXT-OR-ID (a long press), type:ID=TEXT,
 * pick:TEXT (an autocomplete suggestion), set:TEXT-OR-ID=VALUE (a spinner's item, a rating or seek
 * bar's value, a number picker's number, a date picker's YYYY-MM-DD, a time picker's HH:MM),
 * link:TEXT (a link in a text or web view), answer:TEXT (the outside app's answer to the last
 * request), back. Quotes keep a text that holds a word such as back in one step. The first step
 * widget=park|stoppoint|traffic runs that widget's configuration activity with the steps that
 * follow, then updates the widget and prints it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GazetteerGeocoder.class, qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Activities in start order; the last one is the top, which all steps and printing act on.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * The last intent that resolved outside the app; answer() uses it as the request being
	 * answered, so answer needs such a start first.
	 */
	private Intent outside;
	/**
	 * screen numbers the printouts and names the saved images; toasts counts the toasts already
	 * printed, so each one is printed once.
	 */
	private int screen, toasts;

	@Test
	public void run() throws Exception {
		Backend backend = Backend.start(Backend.PORT);
		try {
			// Advances the emulated clock by the present wall-clock time, so times read through it
			// land near now.
			ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis()));
			// The phone's SMS app, speech recognizer and barcode scanner, outside the app, and its shared storage.
			IntentFilter sms = new IntentFilter(Intent.ACTION_VIEW);
			// Only ACTION_VIEW intents with an smsto: address resolve to the sms activity.
			sms.addDataScheme("smsto");
			host(sms, "sms");
			host(new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), "speech");
			host(new IntentFilter("com.google.zxing.client.android.SCAN"), "scanner");
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// As on Android, URL.getContent gives the stream for every type (the JVM makes images AWT objects).
			URLConnection.setContentHandlerFactory(mime -> new ContentHandler() {
				@Override
				public Object getContent(URLConnection c) throws IOException {
					return c.getInputStream();
				}
			});
			// A fixed GPS fix is fed to the location manager, so location requests receive it.
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(45.4642);
			fix.setLongitude(9.19);
			shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
					.simulateLocation(fix);
			List<String> steps = new ArrayList<String>();
			// Splits on whitespace only where the next word starts a step (a keyword with its
			// colon, back as a whole word, or widget=), and only outside quotes, which the
			// even-quote lookahead checks. For example, type:name=Ann tap:"Go back" gives the
			// steps type:name=Ann and tap:Go back once the quotes are removed.
			for (String s : System.getProperty("launch", "").trim()
					.split("\\s+(?=(tap|hold|type|pick|set|link|answer):|back(\\s|$)|widget=)(?=([^\"]*\"[^\"]*\")*[^\"]*$)"))
				if (!s.isEmpty())
					steps.add(s.replace("\"", ""));
			// widget= counts only as the first step; substring(7) strips "widget=".
			if (!steps.isEmpty() && steps.get(0).startsWith("widget="))
				widget(steps.remove(0).substring(7), steps);
			else {
				start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
				for (String step : steps)
					step(step);
			}
		} finally {
			backend.stop();
		}
	}

	private void host(IntentFilter filter, String packageName) throws Exception {
		// Registers a package.Main activity with the filter, so the app's implicit intents resolve
		// to an app outside the package, and settle reports them as outside.
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		// Implicit activity starts carry CATEGORY_DEFAULT, so a filter without it would not match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	private void widget(String name, List<String> steps) throws Exception {
		// Builds the class prefix from the widget name: "park" gives ...widget.park.Park, and
		// "stoppoint" gives ...widget.stoppoint.StopPoint.
		String base = "it.zalledor.free2move.widget." + name + "."
				+ Character.toUpperCase(name.charAt(0)) + name.substring(1).replace("point", "Point");
		@SuppressWarnings("unchecked")
		Class<? extends AppWidgetProvider> provider = (Class<? extends AppWidgetProvider>) Class.forName(base + "WidgetProvider");
		// For example, stoppoint gives stop_point_widget_box, and park gives park_widget_box.
		String layout = name.replace("stoppoint", "stop_point") + "_widget_box";
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider,
				app.getResources().getIdentifier(layout, "layout", app.getPackageName()));
		start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(app, base + "WidgetConfiguration")
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		for (String step : steps)
			step(step);
		// The update comes after the steps, so the provider reads whatever the configuration
		// stored.
		shadowOf(AppWidgetManager.getInstance(app)).getAppWidgetProviderFor(id).onReceive(app,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		idle();
		View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
		List<String> out = new ArrayList<String>();
		texts(view, out);
		System.out.println("== widget " + name + " " + id + ": " + out);
		save(view, "widget-" + name);
	}

	private void start(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// The current top is paused before the new activity builds, as on a real start.
		if (!stack.isEmpty())
			stack.get(stack.size() - 1).pause();
		// An activity flagged noHistory leaves the stack when another starts over it, so back does
		// not return to it.
		if (!stack.isEmpty() && (app.getPackageManager().getActivityInfo(top().getComponentName(), 0).flags
				& ActivityInfo.FLAG_NO_HISTORY) != 0)
			stack.remove(stack.size() - 1);
		// setup() runs the new activity through create, start and resume before settle prints it.
		stack.add(Robolectric.buildActivity(type, intent).setup());
		settle("start " + type.getSimpleName());
	}

	private Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	private void step(String step) throws Exception {
		Activity top = top();
		// Everything after the first colon; "back" has no colon, so indexOf gives -1 and arg is
		// the whole step. p splits once, at the first '=', into a target and a value.
		String arg = step.substring(step.indexOf(':') + 1);
		String[] p = arg.split("=", 2);
		if (step.equals("back")) {
			// back closes the topmost dialog of the top activity first, and reaches the activity
			// only when no dialog shows.
			if (!dialogs().isEmpty())
				dialogs().get(dialogs().size() - 1).cancel();
			else
				top.onBackPressed();
		}
		else if (step.startsWith("type:")) {
			((TextView) find(p[0])).setText(p[1]);
		} else if (step.startsWith("pick:")) {
			AutoCompleteTextView box = null;
			for (View v : views())
				box = box == null && v instanceof AutoCompleteTextView && v.isShown() ? (AutoCompleteTextView) v : box;
			ListAdapter a = box.getAdapter();
			ListView popup = new ListView(app);
			popup.setAdapter(a);
			List<String> offered = new ArrayList<String>();
			for (int i = 0; i < a.getCount(); i++)
				offered.add(((Filterable) a).getFilter().convertResultToString(a.getItem(i)).toString());
			// The match is exact against the converted suggestion strings; on a miss the offered
			// list is printed and nothing changes.
			int i = offered.indexOf(arg);
			if (i < 0)
				System.out.println("-- no such suggestion; offered: " + offered);
			else {
				// The box gets the suggestion's text first, as a real selection replaces what was
				// typed, then the listener receives the row view the adapter builds.
				box.setText(offered.get(i));
				box.getOnItemClickListener().onItemClick(popup, a.getView(i, null, popup), i, a.getItemId(i));
			}
		} else if (step.startsWith("set:"))
			set(find(p[0]), p[1]);
		else if (step.startsWith("link:"))
			link(arg);
		else if (step.startsWith("answer:"))
			answer(arg);
		else if (step.startsWith("hold:")) {
			View v = find(arg);
			// Climbs to the nearest long-clickable ancestor, but stops below an AdapterView so a
			// list row stays the target.
			while (!v.isLongClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView))
				v = (View) v.getParent();
			v.performLongClick();
		} else if (item(menu(top), arg) != null)
			menu(top).performIdentifierAction(item(menu(top), arg).getItemId(), 0);
		else if (find(arg, false) == null && dialogs().isEmpty() && (marker(arg) != null || arg.matches("-?[\\d.]+,-?[\\d.]+")))
			tapMap(arg);
		else {
			View v = find(arg);
			View row = v;
			// Climbs to the first ancestor with a click listener, or to a CompoundButton, stopping
			// at a list row.
			while (!row.hasOnClickListeners() && !(row instanceof CompoundButton) && row.getParent() instanceof View
					&& !(row.getParent() instanceof AdapterView))
				row = (View) row.getParent();
			if (!row.isEnabled())
				System.out.println("-- " + arg + " is disabled");
			else if (row.hasOnClickListeners() || row instanceof CompoundButton || !(row.getParent() instanceof AdapterView))
				row.performClick();
			else {
				AdapterView<?> list = (AdapterView<?>) row.getParent();
				int position = list.getPositionForView(row);
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
			}
		}
		// Every step ends in settle, so its effects are followed and printed before the next step
		// runs.
		settle(step);
	}

	/** Sets a spinner, a rating or seek bar (touched where the value lies), a number, date or time picker. */
	private void set(View v, String value) throws Exception {
		// The named view, for example a label, must lie inside one of these controls; the loop
		// climbs to the enclosing one.
		while (!(v instanceof AbsSpinner || v instanceof AbsSeekBar || v instanceof NumberPicker
				|| v instanceof DatePicker || v instanceof TimePicker))
			v = (View) v.getParent();
		// Dates and times split on '-' or ':'; for example, 14:30 gives ["14","30"].
		String[] n = value.split("[-:]");
		if (v instanceof AbsSpinner) {
			List<String> offered = new ArrayList<String>();
			for (int i = 0; i < ((AbsSpinner) v).getCount(); i++) {
				List<String> row = new ArrayList<String>();
				texts(((AbsSpinner) v).getAdapter().getView(i, null, (ViewGroup) v), row);
				// Spinner items are compared by their rendered texts joined with spaces, the same
				// form the screen printout shows.
				offered.add(String.join(" ", row));
			}
			if (offered.contains(value))
				((AbsSpinner) v).setSelection(offered.indexOf(value));
			else
				System.out.println("-- no such item; offered: " + offered);
		} else if (v instanceof NumberPicker) {
			// where a scroll ends: the value set and the picker's listener told
			Method scrolled = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
			scrolled.setAccessible(true);
			scrolled.invoke(v, Integer.parseInt(value), true);
		} else if (v instanceof DatePicker)
			((DatePicker) v).updateDate(Integer.parseInt(n[0]), Integer.parseInt(n[1]) - 1, Integer.parseInt(n[2]));
		else if (v instanceof TimePicker) {
			((TimePicker) v).setHour(Integer.parseInt(n[0]));
			((TimePicker) v).setMinute(Integer.parseInt(n[1]));
		} else {
			AbsSeekBar bar = (AbsSeekBar) v;
			// Converts the value into a fraction of the track. On a RatingBar half a step is
			// subtracted, so the touch lands inside the segment that rounds to the value: 3 on 5
			// stars with step 1 gives (3-0.5)/5 = 0.5. On a seek bar from 0 to 100, the value 25
			// gives 0.25.
			float f = bar instanceof RatingBar
					? (Float.parseFloat(value) - ((RatingBar) bar).getStepSize() / 2) / ((RatingBar) bar).getNumStars()
					: (Float.parseFloat(value) - bar.getMin()) / (bar.getMax() - bar.getMin());
			// The fraction is turned into an x offset within the padded track.
			float x = bar.getPaddingLeft() + f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
			// Sends a down and an up at the same x, halfway up the bar, which the bar reads as a
			// tap.
			for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
				bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0));
		}
	}

	/** Taps a link: a clickable span of a text view that links are tapped in, or a link of a web view's page. */
	private void link(String text) {
		for (View v : views()) {
			// Only text views using LinkMovementMethod pass their spans to touches, so only they
			// are searched.
			if (v instanceof TextView && ((TextView) v).getMovementMethod() instanceof LinkMovementMethod
					&& ((TextView) v).getText() instanceof Spanned) {
				Spanned s = (Spanned) ((TextView) v).getText();
				for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class))
					if (text.equals(s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString())
							|| span instanceof URLSpan && text.equals(((URLSpan) span).getURL())) {
						span.onClick(v);
						return;
					}
			}
			// html() returns "" for anything but a WebView, so only web views can match here. The
			// pattern finds an anchor whose inner text equals the link text, allowing surrounding
			// whitespace, and captures its href.
			Matcher m = Pattern.compile("<a [^>]*href=\"([^\"]*)\"[^>]*>\\s*" + Pattern.quote(text) + "\\s*</a>").matcher(html(v));
			if (m.find()) {
				// The page's WebViewClient gets the first say; the URL is loaded only when the
				// client does not take it over.
				if (!shadowOf((WebView) v).getWebViewClient().shouldOverrideUrlLoading((WebView) v, m.group(1)))
					((WebView) v).loadUrl(m.group(1));
				return;
			}
		}
		System.out.println("-- no such link: " + text);
	}

	/** The outside app answers the last request (the speech recognizer its sentence, the scanner its text) and the phone returns to the app. */
	private void answer(String text) {
		Intent data = new Intent();
		// A speech request gets the text as its result list; any other outside request gets the
		// scanner's result extras.
		if (RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(outside.getAction()))
			data.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(text)));
		else
			data.putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
		ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
		// The result arrives between pause and resume, as on a real return to the app.
		c.pause();
		shadowOf(c.get()).receiveResult(outside, Activity.RESULT_OK, data);
		c.resume();
	}

	/** Waits for background work, follows the activities the app started or finished, prints. */
	private void settle(String what) throws Exception {
		// Each settle follows at most one started intent; the start it triggers settles again and
		// picks up the next.
		idle();
		print(what);
		Activity top = top();
		Intent intent = shadowOf(app).getNextStartedActivity();
		// An intent without a component, or one naming another package, is treated as leaving the
		// app.
		if (intent != null && intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName()))
			start(intent);
		else if (intent != null) {
			// A chooser wraps the real intent in EXTRA_INTENT; it is printed with its data.
			Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			System.out.println("-- outside the app: " + (outside = intent) + (inner != null ? " for " + inner + " " + inner.getData() : ""));
		}
		else if (top.isFinishing() && stack.size() > 1) {
			// The finished top is popped, and its result is delivered to the new top, keyed by the
			// intent it was started with. Settling again unwinds chains of finishes.
			stack.remove(stack.size() - 1);
			shadowOf(top()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
			stack.get(stack.size() - 1).resume();
			settle("back from " + top.getClass().getSimpleName());
		}
	}

	/** Waits, while the main looper's clock moves on and the phone's frames lay out the views. */
	private void idle() throws Exception {
		// 30 rounds of 100 ms move the looper clock and real time by about 3 s each, letting
		// posted delays and frames run.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	/** The menu the action bar holds: the action mode's while one shows, else the options menu. */
	private static Menu menu(Activity top) throws Exception {
		// Reads private window fields by name, so it depends on the framework internals
		// Robolectric runs.
		ActionMode mode = (ActionMode) field(top.getWindow().getDecorView(), "mPrimaryActionMode");
		if (mode != null)
			return mode.getMenu();
		Method panel = top.getWindow().getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
		panel.setAccessible(true);
		// Passing false keeps the panel state from being created; it is null when no options menu
		// was ever prepared.
		Object state = panel.invoke(top.getWindow(), Window.FEATURE_OPTIONS_PANEL, false);
		return state == null ? null : (Menu) field(state, "menu");
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The menu item titled so, when no view on screen shows that name. */
	private MenuItem item(Menu menu, String title) {
		// Returns null whenever a dialog shows or a view carries the title, so views win over menu
		// items. Titles compare case-insensitively, and only visible items count.
		for (int i = 0; menu != null && dialogs().isEmpty() && i < menu.size() && find(title, false) == null; i++)
			if (menu.getItem(i).isVisible() && title.equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle())))
				return menu.getItem(i);
		return null;
	}

	private List<GoogleMap> maps() {
		List<GoogleMap> maps = new ArrayList<GoogleMap>();
		// The fragment list can be null, so it is checked before iterating.
		if (top() instanceof FragmentActivity && ((FragmentActivity) top()).getSupportFragmentManager().getFragments() != null)
			for (Fragment f : ((FragmentActivity) top()).getSupportFragmentManager().getFragments())
				if (f instanceof SupportMapFragment)
					maps.add(((SupportMapFragment) f).getMap());
		return maps;
	}

	private Marker marker(String title) {
		for (GoogleMap map : maps())
			for (Marker m : map.markers)
				if (title.equals(m.getTitle()))
					return m;
		return null;
	}

	/** A tap on a marker (on its info window once that shows), or on a point of the map. */
	private void tapMap(String name) {
		Marker m = marker(name);
		// For each map: a marker whose info window shows gets its window clicked, and any other
		// marker of that map gets a marker click. With no marker by that name, the name is parsed
		// as "lat,lng" and passed to the map click listener.
		for (GoogleMap map : maps())
			if (map.markers.contains(m) && m.infoWindowShown)
				map.clickInfoWindow(m);
			else if (map.markers.contains(m))
				map.click(m);
			else if (m == null && map.mapClickListener != null)
				((GoogleMap.OnMapClickListener) map.mapClickListener).onMapClick(new LatLng(Double.parseDouble(name.split(",")[0]),
						Double.parseDouble(name.split(",")[1])));
	}

	/** The top activity's dialogs that show. */
	private List<Dialog> dialogs() {
		List<Dialog> dialogs = new ArrayList<Dialog>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			Context c = d.getContext();
			// Unwraps context wrappers down to the owning activity, so only the top activity's
			// dialogs count.
			while (!(c instanceof Activity) && c instanceof ContextWrapper)
				c = ((ContextWrapper) c).getBaseContext();
			if (d.isShowing() && c == top())
				dialogs.add(d);
		}
		return dialogs;
	}

	private List<View> roots() {
		List<View> roots = new ArrayList<View>();
		// The decor view comes first, then dialogs in shown order, so the last root is the topmost
		// window.
		roots.add(top().getWindow().getDecorView());
		for (Dialog d : dialogs())
			roots.add(d.getWindow().getDecorView());
		return roots;
	}

	/** The views that the user can touch: the top dialog's, else the screen's. */
	private List<View> views() {
		List<View> out = new ArrayList<View>();
		// Only the topmost root is searched, since a showing dialog covers the screen.
		views(roots().get(roots().size() - 1), out);
		return out;
	}

	private static void views(View v, List<View> out) {
		// Invisible or gone subtrees are skipped as a whole.
		if (v.getVisibility() != View.VISIBLE)
			return;
		out.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			views(((ViewGroup) v).getChildAt(i), out);
	}

	private View find(String name) {
		return find(name, true);
	}

	private View find(String name, boolean needed) {
		for (View v : views())
			if (v.getId() > 0 && name.equals(idName(v)) || v instanceof TextView && label(v).equalsIgnoreCase(name))
				return v;
		if (needed)
			throw new IllegalArgumentException("nothing shows " + name);
		return null;
	}

	private String idName(View v) {
		try {
			// Ids with no resource entry throw here and map to "", so they never match a name.
			return v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return "";
		}
	}

	private static String label(View v) {
		return v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
	}

	private static void texts(View v, List<String> out) {
		List<View> views = new ArrayList<View>();
		views(v, views);
		for (View t : views)
			if (!label(t).isEmpty())
				out.add((t instanceof CompoundButton ? ((CompoundButton) t).isChecked() ? "[x] " : "[ ] " : "") + label(t));
			else if (t instanceof AbsSeekBar)
				out.add("(" + (t instanceof RatingBar ? ((RatingBar) t).getRating() + " stars" : ((AbsSeekBar) t).getProgress()) + ")");
	}

	/** The page a web view loaded, as HTML or its address. */
	private static String html(View v) {
		if (!(v instanceof WebView))
			return "";
		ShadowWebView web = shadowOf((WebView) v);
		// Prefers data given to loadDataWithBaseURL, then loadData, else the last URL, which
		// prints as "null" if none was loaded.
		return web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data
				: web.getLastLoadData() != null ? web.getLastLoadData().data : String.valueOf(web.getLastLoadedUrl());
	}

	private void print(String what) throws Exception {
		Activity top = top();
		System.out.println("== " + ++screen + " after " + what + ": " + top.getClass().getSimpleName() + " \"" + top.getTitle() + "\"");
		for (View root : roots()) {
			List<String> out = new ArrayList<String>();
			texts(root, out);
			System.out.println("   " + (root == roots().get(0) ? "screen" : "dialog") + ": " + out);
			// Dialogs are saved here; the screen itself is saved at the end from the decor view.
			if (root != roots().get(0))
				save(root, screen + "-dialog");
			List<View> views = new ArrayList<View>();
			views(root, views);
			for (View v : views)
				if (v instanceof WebView)
					System.out.println("   web page: " + html(v));
		}
		for (GoogleMap map : maps()) {
			List<String> markers = new ArrayList<String>();
			for (Marker m : map.markers) {
				markers.add(m.getTitle() != null ? m.getTitle() : m.getPosition().latitude + "," + m.getPosition().longitude);
				List<String> window = new ArrayList<String>();
				if (m.infoWindowShown && map.infoWindowAdapter != null && map.infoWindowAdapter.getInfoWindow(m) != null)
					texts(map.infoWindowAdapter.getInfoWindow(m), window);
				if (m.infoWindowShown)
					System.out.println("   info window: " + (map.infoWindowAdapter != null ? window : m.getTitle()));
			}
			System.out.println("   map markers" + (map.trafficEnabled ? " (traffic layer on)" : "") + ": " + markers);
		}
		// A toast is printed only when the shown count has grown since the last print.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			Toast toast = ShadowToast.getLatestToast();
			List<String> out = new ArrayList<String>();
			if (toast.getView() != null)
				texts(toast.getView(), out);
			System.out.println("   toast: " + (toast.getView() != null ? out : ShadowToast.getTextOfLatestToast()));
		}
		Menu menu = menu(top);
		List<String> items = new ArrayList<String>();
		for (int i = 0; menu != null && i < menu.size(); i++)
			if (menu.getItem(i).isVisible())
				items.add(String.valueOf(menu.getItem(i).getTitle()));
		// The label tells whether the items listed come from an action mode or from the options
		// menu.
		System.out.println("   " + (field(top.getWindow().getDecorView(), "mPrimaryActionMode") != null ? "action mode" : "menu") + ": " + items);
		save(top.getWindow().getDecorView(), screen + "-" + top.getClass().getSimpleName());
	}

	private void save(View view, String name) throws Exception {
		// Views outside any window, such as a widget's or an info window's, are laid out at 480
		// wide and at most 800 high, matching the qualifiers.
		if (!view.isAttachedToWindow()) {
			view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		// Each side is at least 1 pixel, since a zero size cannot make a bitmap; a white fill
		// shows transparent areas as white.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFFFFFFFF);
		view.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so images land under the build's target
		// folder when run through mvn.
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   saved " + file);
	}
}
