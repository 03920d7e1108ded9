package launcher;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program as a user would, with the backend stand-in, and does the host's part: it
 * starts each activity the app asks for, delivers results, gives a location fix, taps what the
 * command line names, and prints each screen (and saves it under target/screens/).
 * Not part of the test pass; run it with
 *   mvn -q test -Dtest=Launch -Dlaunch="STEP STEP ..."
 * Steps: tap:TEXT-OR-ID (a view, list row or dialog button), type:ID=TEXT, pick:TEXT (an
 * autocomplete suggestion), back. The first step widget=park|stoppoint|traffic runs that widget's
 * configuration activity with the steps that follow, then updates the widget and prints it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GazetteerGeocoder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Activity> stack = new ArrayList<Activity>();
	private int screen;

	@Test
	public void run() throws Exception {
		Backend backend = Backend.start(Backend.PORT);
		try {
			ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis()));
			// The phone's SMS app and speech recognizer, outside the app.
			IntentFilter sms = new IntentFilter(Intent.ACTION_VIEW);
			sms.addDataScheme("smsto");
			host(sms, "sms");
			host(new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), "speech");
			// As on Android, URL.getContent gives the stream for every type (the JVM makes images AWT objects).
			URLConnection.setContentHandlerFactory(mime -> new ContentHandler() {
				@Override
				public Object getContent(URLConnection c) throws IOException {
					return c.getInputStream();
				}
			});
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(45.4642);
			fix.setLongitude(9.19);
			shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
					.simulateLocation(fix);
			List<String> steps = new ArrayList<String>();
			for (String s : System.getProperty("launch", "").trim().split("\\s+(?=(tap|type|pick|back|widget)\\b)"))
				if (!s.isEmpty())
					steps.add(s);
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
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	private void widget(String name, List<String> steps) throws Exception {
		String base = "it.zalledor.free2move.widget." + name + "."
				+ Character.toUpperCase(name.charAt(0)) + name.substring(1).replace("point", "Point");
		@SuppressWarnings("unchecked")
		Class<? extends AppWidgetProvider> provider = (Class<? extends AppWidgetProvider>) Class.forName(base + "WidgetProvider");
		String layout = name.replace("stoppoint", "stop_point") + "_widget_box";
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider,
				app.getResources().getIdentifier(layout, "layout", app.getPackageName()));
		start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(app, base + "WidgetConfiguration")
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		for (String step : steps)
			step(step);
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
		if (!stack.isEmpty() && (app.getPackageManager().getActivityInfo(stack.get(stack.size() - 1).getComponentName(), 0).flags
				& ActivityInfo.FLAG_NO_HISTORY) != 0)
			stack.remove(stack.size() - 1);
		stack.add(Robolectric.buildActivity(type, intent).setup().get());
		settle("start " + type.getSimpleName());
	}

	private void step(String step) throws Exception {
		Activity top = stack.get(stack.size() - 1);
		if (step.equals("back")) {
			Dialog dialog = null;
			for (Dialog d : ShadowDialog.getShownDialogs())
				dialog = d.isShowing() ? d : dialog;
			if (dialog != null)
				dialog.cancel();
			else
				top.onBackPressed();
		}
		else if (step.startsWith("type:")) {
			String[] p = step.substring(5).split("=", 2);
			((TextView) find(p[0])).setText(p[1]);
		} else if (step.startsWith("pick:")) {
			AutoCompleteTextView box = null;
			for (View root : roots())
				box = box != null ? box : autocomplete(root);
			ListAdapter a = box.getAdapter();
			ListView popup = new ListView(app);
			popup.setAdapter(a);
			List<String> offered = new ArrayList<String>();
			for (int i = 0; i < a.getCount(); i++)
				offered.add(((Filterable) a).getFilter().convertResultToString(a.getItem(i)).toString());
			int i = offered.indexOf(step.substring(5));
			if (i < 0)
				System.out.println("-- no such suggestion; offered: " + offered);
			else {
				box.setText(offered.get(i));
				box.getOnItemClickListener().onItemClick(popup, a.getView(i, null, popup), i, a.getItemId(i));
			}
		} else if (menuItem(top, step.substring(4)) != null)
			shadowOf(top).clickMenuItem(menuItem(top, step.substring(4)).getItemId());
		else {
			View v = find(step.substring(4));
			View row = v;
			while (!row.hasOnClickListeners() && row.getParent() instanceof View && !(row.getParent() instanceof AdapterView))
				row = (View) row.getParent();
			if (!row.isEnabled())
				System.out.println("-- " + step.substring(4) + " is disabled");
			else if (row.hasOnClickListeners() || !(row.getParent() instanceof AdapterView))
				row.performClick();
			else {
				AdapterView<?> list = (AdapterView<?>) row.getParent();
				int position = list.getPositionForView(row);
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
			}
		}
		settle(step);
	}

	/** Waits for background work, follows the activities the app started or finished, prints. */
	private void settle(String what) throws Exception {
		idle();
		print(what);
		Activity top = stack.get(stack.size() - 1);
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent != null && intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName()))
			start(intent);
		else if (intent != null)
			System.out.println("-- outside the app: " + intent);
		else if (top.isFinishing() && stack.size() > 1) {
			stack.remove(top);
			shadowOf(stack.get(stack.size() - 1)).receiveResult(top.getIntent(), shadowOf(top).getResultCode(),
					shadowOf(top).getResultIntent());
			settle("back from " + top.getClass().getSimpleName());
		}
	}


	private void idle() throws Exception {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	/** The options menu as the action bar shows it. */
	private static Menu menu(Activity top) {
		if (!(top instanceof SherlockFragmentActivity))
			return shadowOf(top).getOptionsMenu();
		RoboMenu menu = new RoboMenu(top);
		SherlockFragmentActivity activity = (SherlockFragmentActivity) top;
		activity.onCreateOptionsMenu(new MenuWrapper(menu));
		if (activity.getSupportFragmentManager().getFragments() != null)
			for (Fragment f : activity.getSupportFragmentManager().getFragments())
				if (f instanceof SherlockFragment && f.hasOptionsMenu())
					((SherlockFragment) f).onCreateOptionsMenu(new MenuWrapper(menu), activity.getSupportMenuInflater());
		return menu;
	}

	/** The options menu item titled so, when no view on screen shows that name. */
	private MenuItem menuItem(Activity top, String title) {
		Menu menu = menu(top);
		for (int i = 0; menu != null && i < menu.size() && find(title, false) == null; i++)
			if (title.equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle())))
				return menu.getItem(i);
		return null;
	}

	private List<View> roots() {
		List<View> roots = new ArrayList<View>();
		roots.add(stack.get(stack.size() - 1).getWindow().getDecorView());
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				roots.add(d.getWindow().getDecorView());
		return roots;
	}

	private View find(String name) {
		return find(name, true);
	}

	private View find(String name, boolean needed) {
		for (View root : roots()) {
			View v = find(root, name);
			if (v != null)
				return v;
		}
		if (needed)
			throw new IllegalArgumentException("nothing shows " + name);
		return null;
	}

	private View find(View v, String name) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v.getId() > 0 && name.equals(idName(v)) || v instanceof TextView && label(v).equalsIgnoreCase(name))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), name);
				if (found != null)
					return found;
			}
		return null;
	}

	private AutoCompleteTextView autocomplete(View v) {
		if (v instanceof AutoCompleteTextView && v.isShown())
			return (AutoCompleteTextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			AutoCompleteTextView found = autocomplete(((ViewGroup) v).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	private String idName(View v) {
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return "";
		}
	}

	private static String label(View v) {
		return v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
	}

	private void texts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && !label(v).isEmpty())
			out.add(label(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}

	private void print(String what) throws Exception {
		Activity top = stack.get(stack.size() - 1);
		System.out.println("== " + ++screen + " after " + what + ": " + top.getClass().getSimpleName() + " \"" + top.getTitle() + "\"");
		for (View root : roots()) {
			List<String> out = new ArrayList<String>();
			texts(root, out);
			System.out.println("   " + (root == roots().get(0) ? "screen" : "dialog") + ": " + out);
		}
		if (top instanceof FragmentActivity && ((FragmentActivity) top).getSupportFragmentManager().getFragments() != null)
			for (Fragment f : ((FragmentActivity) top).getSupportFragmentManager().getFragments())
				if (f instanceof SupportMapFragment) {
					List<String> markers = new ArrayList<String>();
					for (Marker m : ((SupportMapFragment) f).getMap().markers)
						markers.add(m.getTitle());
					System.out.println("   map markers: " + markers);
				}
		Menu menu = menu(top);
		List<String> items = new ArrayList<String>();
		for (int i = 0; menu != null && i < menu.size(); i++)
			items.add(String.valueOf(menu.getItem(i).getTitle()));
		System.out.println("   menu: " + items);
		save(top.getWindow().getDecorView(), screen + "-" + top.getClass().getSimpleName());
	}

	private void save(View view, String name) throws Exception {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFFFFFFFF);
		view.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   saved " + file);
	}
}
