package it.zalledor.free2move;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import backend.Backend;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import it.zalledor.freetomove.tiemme.R;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import launcher.GazetteerGeocoder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * What the tests of the jobs share: the backend stand-in, a new process (the singletons built
 * again), a location fix in the city, the geocoder answering from the gazetteer, and the host's
 * part of starting the activities the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GazetteerGeocoder.class)
public abstract class AppDriver {
	protected final Application app = RuntimeEnvironment.getApplication();
	protected Backend backend = Backend.start(Backend.PORT);

	static {
		// As on Android, URL.getContent gives the stream for every type (the JVM makes images AWT objects).
		try {
			URLConnection.setContentHandlerFactory(mime -> new ContentHandler() {
				@Override
				public Object getContent(URLConnection c) throws IOException {
					return c.getInputStream();
				}
			});
		} catch (Error alreadySet) {
		}
	}

	@Before
	public void newProcess() throws Exception {
		for (Class<?> singleton : new Class<?>[] { AppSettings.class, it.zalledor.free2move.business.AppState.class }) {
			java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis()));
		fix(45.4642, 9.19);
	}

	/** The phone's GPS fix. */
	protected void fix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	@After
	public void stopBackend() {
		if (backend != null)
			backend.stop();
	}

	/** Waits (the splash keeps its minimum time) for the next intent the app starts, for an activity of its own or outside. */
	protected Intent started() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null)
				return intent;
			Thread.sleep(50);
		}
		return null;
	}

	/** Starts the next activity of the app's own that it asks for, passing over the outside ones (the TTS check). */
	protected Activity next() throws Exception {
		for (Intent intent; (intent = started()) != null;)
			if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName()))
				return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
						.setup().get();
		return null;
	}

	/** Lets background work (the requests to the backend) finish and its results reach the screen. */
	protected void waitForIdle() throws InterruptedException {
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	protected Activity acceptTerms() throws Exception {
		TermOfUse terms = Robolectric.buildActivity(TermOfUse.class).setup().get();
		assertTrue(!terms.findViewById(R.id.term_of_use__confirm_btn).isEnabled());
		terms.findViewById(R.id.term_of_use__accept).performClick();
		terms.findViewById(R.id.term_of_use__confirm_btn).performClick();
		assertTrue(terms.isFinishing());
		return next();
	}

	/** Opens a screen from Home's grid and lets it load. */
	protected Activity open(String button) throws Exception {
		tap(home(), button);
		Activity screen = next();
		waitForIdle();
		return screen;
	}

	/** What is on screen: the shown dialogs, newest first, then the activity's window. */
	protected static List<View> roots(Activity activity) {
		List<View> roots = new ArrayList<View>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				roots.add(0, d.getWindow().getDecorView());
		roots.add(activity.getWindow().getDecorView());
		return roots;
	}

	/** The visible texts under a view, in order; a list or grid gives every row its adapter makes. */
	protected static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v.getVisibility() != View.VISIBLE)
			return out;
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0)
			out.add(((TextView) v).getText().toString().trim());
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				out.addAll(texts(list.getAdapter().getView(i, null, list)));
		} else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	/** Every text on screen. */
	protected static List<String> screen(Activity activity) {
		List<String> out = new ArrayList<String>();
		for (View root : roots(activity))
			out.addAll(texts(root));
		return out;
	}

	/** Taps what shows the text (or an icon described so), in the top dialog first: a view, or a row of a list or grid (as if scrolled to it). */
	protected static void tap(Activity activity, String text) {
		for (View root : roots(activity))
			if (tap(root, text, null, null, 0)) {
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("nothing shows " + text + ": " + screen(activity));
	}

	/** Taps what shows the text inside a view. */
	protected static void tap(View root, String text) {
		if (!tap(root, text, null, null, 0))
			throw new AssertionError("nothing shows " + text + ": " + texts(root));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the view of that text, or the nearest one above it that listens, or else its row of the list. */
	private static boolean tap(View v, String text, AdapterView<?> list, View row, int position) {
		if (v.getVisibility() != View.VISIBLE)
			return false;
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text) || text.equals(String.valueOf(v.getContentDescription()))) {
			while (!v.hasOnClickListeners() && v != row && v.getParent() instanceof View)
				v = (View) v.getParent();
			if (v.hasOnClickListeners() || v != row)
				v.performClick();
			else
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
			return true;
		}
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			AdapterView<?> rows = (AdapterView<?>) v;
			for (int i = 0; i < rows.getAdapter().getCount(); i++) {
				View item = rows.getAdapter().getView(i, null, rows);
				if (tap(item, text, rows, item, i))
					return true;
			}
		} else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (tap(((ViewGroup) v).getChildAt(i), text, list, row, position))
					return true;
		return false;
	}

	/** Picks the options-menu item of that title, from the menu the activity makes. */
	protected static void menu(SherlockFragmentActivity activity, String title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(new MenuWrapper(menu));
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				shadowOf(activity).clickMenuItem(menu.getItem(i).getItemId());
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no menu item " + title);
	}

	/** The dialog that the activity shows through a DialogFragment of that type. */
	protected static Dialog dialog(FragmentActivity activity, Class<? extends DialogFragment> type) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				return ((DialogFragment) f).getDialog();
		throw new AssertionError("no " + type.getSimpleName() + " on " + activity);
	}

	/** The map of the screen's map fragment. */
	protected static GoogleMap map(FragmentActivity activity) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof SupportMapFragment)
				return ((SupportMapFragment) f).getMap();
		throw new AssertionError("no map on " + activity);
	}

	/** The text of the last toast, plain or with its own view. */
	protected static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : toast.getView() != null ? String.join(" ", texts(toast.getView())) : ShadowToast.getTextOfLatestToast();
	}

	/** The first start to Home. */
	protected Home home() throws Exception {
		acceptTerms();
		return (Home) next();
	}
}
