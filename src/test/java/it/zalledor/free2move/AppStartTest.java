package it.zalledor.free2move;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.directions.DirectionsResult;
import it.zalledor.free2move.business.directions.JourneyLocation;
import it.zalledor.free2move.business.directions.RequestInfo;
import it.zalledor.free2move.business.directions.Segment;
import it.zalledor.free2move.business.directions.Trip;
import it.zalledor.free2move.directions.DirectionsHome;
import it.zalledor.freetomove.tiemme.R;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start as a new user makes it: terms, splash and registry, the city, the version check, Home. */
public class AppStartTest extends AppDriver {
	@Test
	public void acceptedTermsLeadThroughTheRegistryToHomeAndAreKept() throws Exception {
		// acceptTerms returns the first own activity that the terms screen starts, which here must
		// be the splash.
		assertTrue(acceptTerms() instanceof SplashScreen);
		Activity home = next();
		assertTrue(home instanceof Home);
		// The registry's one city is chosen and saved.
		assertEquals(1, AppSettings.getInstance(app).getCurrentCity().id);
		// The city is kept in preferences as the string form of its id, so id 1 is stored as "1".
		assertEquals("1", AppSettings.getInstance(app).preferences.getString(AppSettings.PREF_KEY__CURRENT_CITY, null));
		GridView grid = (GridView) home.findViewById(R.id.home__buttons_container);
		// Only a lower bound is checked, so the test does not depend on the exact set of Home
		// buttons.
		assertTrue(grid.getAdapter().getCount() > 10);

		// A second start skips the accepted terms.
		Robolectric.buildActivity(TermOfUse.class).setup();
		// The terms screen is built again in the same process, and it must start the splash
		// straight away because the acceptance is already saved.
		assertEquals(SplashScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aJourneyOnFootOrByCarGetsOneTripPerModeWithItsEmissions() throws Exception {
		acceptTerms();
		// This waits for the splash to move on to Home, so the city is chosen before directions
		// are requested.
		next();
		// The request is set directly on the shared directions state, and DirectionsHome reads it
		// when it is built.
		SimplePoi.getInstance().directions.requestInfo = new RequestInfo(new JourneyLocation(new LatLng(45.4641, 9.1900), "Town Hall"),
				new JourneyLocation(new LatLng(45.4521, 9.1612), "Harbour Station"), 1 | 8, new Date());
		Robolectric.buildActivity(DirectionsHome.class).setup();
		waitForIdle();
		DirectionsResult result = SimplePoi.getInstance().directions.directionsOptions;
		assertEquals("Harbour Station", result.destination.name);
		// With the mode value 1 | 8, exactly two trips are expected.
		assertEquals(2, result.trips.size());
		for (Trip trip : result.trips) {
			int type = trip.segments.get(0).type;
			assertTrue(type == Segment.SEGMENT_FOOT || type == Segment.SEGMENT_CAR);
			// Each trip is identified by its first segment, and only a car trip must report
			// positive CO2.
			assertEquals(type == Segment.SEGMENT_CAR, trip.co2Emission > 0);
		}
	}

	@Test
	public void anOlderAppVersionIsStoppedByTheUpdateDialog() throws Exception {
		// Setting the installed versionCode to 0 puts it below the version that the check asks
		// for.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
		Activity splash = acceptTerms();
		waitForIdle();
		// The splash must not move on to any activity while the update dialog is shown.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNotNull(((SplashScreen) splash).getSupportFragmentManager().findFragmentByTag(VersionDialog.class.getName()));
	}

	@Test
	public void withoutTheBackendTheSplashSaysSo() throws Exception {
		// Setting backend to null stops the @After method from stopping it a second time.
		backend.stop();
		backend = null;
		acceptTerms();
		waitForIdle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.global__no_network_connection),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// After the error the splash starts nothing, so the user stays there.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
