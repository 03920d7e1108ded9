package it.zalledor.free2move;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import backend.Backend;

import it.zalledor.freetomove.tiemme.R;

import java.time.Duration;

import launcher.GazetteerGeocoder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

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

	@Before
	public void newProcess() throws Exception {
		for (Class<?> singleton : new Class<?>[] { AppSettings.class, it.zalledor.free2move.business.AppState.class }) {
			java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis()));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.4642);
		fix.setLongitude(9.19);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	@After
	public void stopBackend() {
		if (backend != null)
			backend.stop();
	}

	/** Waits (the splash keeps its minimum time) for the next activity the app starts, and starts it. */
	protected Activity next() throws Exception {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null)
				return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
						.setup().get();
			Thread.sleep(50);
		}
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

	/** The first start to Home. */
	protected Home home() throws Exception {
		acceptTerms();
		return (Home) next();
	}
}
