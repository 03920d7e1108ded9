/*
 * Checks the traffic screens. shown filters the texts of a screen down to the expected names while
 * keeping their order on screen. report fills and sends the feedback dialog, and pickOnMap picks a
 * point in the map activity and passes the result back to the report. Each test opens its screen
 * through the driver's open or home and reads the backend's recorded inserts. The last test stops
 * the backend after both screens have loaded.
 */
package it.zalledor.free2move;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import it.zalledor.free2move.cam.CamDialog;
import it.zalledor.free2move.traffic.TrafficFeedbackFragment;
import it.zalledor.free2move.trafficsensor.TrafficSensorMapActivity;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Traffic: the events near the fix and a report sent, the traffic flow map, the sensors and the cams. */
public class TrafficTest extends AppDriver {
	/** The names shown, among those given, in the order shown. */
	private static List<String> shown(Activity screen, String... names) {
		// The texts are copied before retainAll, so filtering leaves the screen's own list alone.
		List<String> shown = new ArrayList<String>(texts(screen.getWindow().getDecorView()));
		shown.retainAll(Arrays.asList(names));
		return shown;
	}

	/** Opens the report dialog from the Feedback action mode, with an accident described. */
	private void report(Activity traffic) throws Exception {
		// The report dialog sits behind the Feedback action mode, so the menu comes first and "New
		// report" second.
		menu((SherlockFragmentActivity) traffic, "Feedback");
		tap(traffic, "New report");
		waitForIdle();
		Dialog dialog = dialog((FragmentActivity) traffic, TrafficFeedbackFragment.class);
		((Spinner) dialog.findViewById(R.id.traffic_new_data__traffic_type)).setSelection(1);
		((EditText) dialog.findViewById(R.id.traffic_new_data__description)).setText("Two cars on the kerb");
		dialog.findViewById(R.id.traffic_new_data__send_data).performClick();
		waitForIdle();
	}

	@Test
	public void theEventsNearTheFixAreListedNearestFirstAndAReportedAccidentIsPosted() throws Exception {
		// traffic.json by distance from the fix.
		String[] events = { "Broken-down lorry on Cathedral Street", "Accident on Market Street, right lane blocked",
				"New roundabout under construction on Mill Road", "Resurfacing works on Lakeshore Drive, one lane open",
				"Slow traffic on Ring Road North towards the lake" };
		Activity traffic = open("Traffic");
		assertEquals(Arrays.asList(events), shown(traffic, events));
		report(traffic);
		assertEquals(app.getString(R.string.global__feedback_sent), toast());
		JSONObject sent = backend.inserts("TrafficFeedback").get(0);
		assertEquals(2, sent.getInt("type"));
		assertEquals("Two cars on the kerb", sent.getString("com"));
		// The report carries the position of the device fix, 45.4642, 9.19, with a 1e-6 tolerance.
		assertEquals(45.4642, sent.getDouble("lat"), 1e-6);
		assertEquals(9.19, sent.getDouble("lon"), 1e-6);
	}

	/** Picks the point on PickPositionMapActivity's map from the report's map button, and saves it. */
	private void pickOnMap(Activity traffic, Dialog dialog, LatLng point) throws Exception {
		dialog.findViewById(R.id.traffic_new_data__choose_position_on_map).performClick();
		// The intent is peeked, not taken, so that next() can still return the picker activity
		// built from it.
		Intent asked = shadowOf(traffic).peekNextStartedActivityForResult().intent;
		Activity pick = next();
		waitForIdle();
		((GoogleMap.OnMapClickListener) map((FragmentActivity) pick).mapClickListener).onMapClick(point);
		shadowOf(pick).clickMenuItem(16);
		// The picker's result is handed to the traffic activity by hand, as the system would
		// deliver it.
		shadowOf(traffic).receiveResult(asked, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
	}

	@Test
	public void aPointPickedOnTheMapIsTheReportsPlaceInsideTheCityAndRefusedOutside() throws Exception {
		Activity traffic = open("Traffic");
		menu((SherlockFragmentActivity) traffic, "Feedback");
		tap(traffic, "New report");
		waitForIdle();
		Dialog dialog = dialog((FragmentActivity) traffic, TrafficFeedbackFragment.class);
		TextView place = (TextView) dialog.findViewById(R.id.traffic_new_data__current_location);
		pickOnMap(traffic, dialog, new LatLng(45.4601, 9.1822));
		// A point inside the city becomes the custom position label.
		assertEquals(app.getString(R.string.global__custom_position), place.getText().toString());
		pickOnMap(traffic, dialog, new LatLng(46.5, 10.5));
		// A point at 46.5, 10.5 falls outside the city, so a toast is shown and the place text is
		// emptied.
		assertEquals(app.getString(R.string.global__position_not_available), toast());
		assertEquals("", place.getText().toString());
	}

	@Test
	public void theTrafficFlowMapShowsTheTrafficLayerAroundTheFix() throws Exception {
		GoogleMap map = map((FragmentActivity) open("Traffic flow"));
		// The TrafficSegments source asks for the native traffic layer.
		assertTrue(map.trafficEnabled);
		// The camera's target must equal the fix exactly, since LatLng equality compares the
		// coordinates.
		assertEquals(new LatLng(45.4642, 9.19), map.getCameraPosition().target);
	}

	@Test
	public void theSensorsAreListedNearestFirstAndOneIsShownOnItsMap() throws Exception {
		Activity sensors = open("Traffic sensors");
		// traffic_sensors.json by distance from the fix.
		String[] names = { "Mill Road bridge", "Lakeshore Drive south", "Ring Road North km 3", "West Gate" };
		assertEquals(Arrays.asList(names), shown(sensors, names));
		tap(sensors, "West Gate");
		waitForIdle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The first text of the dialog is the sensor's name.
		assertEquals("West Gate", texts(dialog.getWindow().getDecorView()).get(0));
		dialog.findViewById(R.id.traffic_sensor_details__map).performClick();
		Activity map = next();
		assertEquals(TrafficSensorMapActivity.class, map.getClass());
		waitForIdle();
		// The sensor map shows the sensor as its first marker, placed at the sensor's coordinates.
		Marker marker = map((FragmentActivity) map).markers.get(0);
		assertEquals("West Gate", marker.getTitle());
		assertEquals(new LatLng(45.4605, 9.1210), marker.getPosition());
	}

	@Test
	public void aCamShowsItsImageScaledToTheDialog() throws Exception {
		tap(open("Traffic cameras"), "Town Hall Square");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Town Hall Square", texts(dialog.getWindow().getDecorView()).get(0));
		waitForIdle();
		ImageView image = (ImageView) dialog.findViewById(R.id.cam_details__cam_imgview);
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// cam.png is 64 x 48: as wide as the dialog, in the same proportion.
		int width = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).getWidth();
		// A width of 0 would make both scale checks pass trivially, so a positive width is
		// required first.
		assertTrue(width > 0);
		assertEquals(width, bitmap.getWidth());
		assertEquals(width * 48 / 64, bitmap.getHeight());
		assertEquals(View.GONE, dialog.findViewById(R.id.cam_details__image_not_available).getVisibility());
	}

	@Test
	public void withoutTheBackendAReportIsNotSentAndACamShowsNoImage() throws Exception {
		Home home = home();
		tap(home, "Traffic cameras");
		// Both screens are opened and allowed to load while the backend still runs, so only the
		// later report and cam image requests meet the stopped backend.
		Activity cams = next();
		waitForIdle();
		tap(home, "Traffic");
		Activity traffic = next();
		waitForIdle();
		backend.stop();
		backend = null;
		report(traffic);
		assertEquals(app.getString(R.string.global__feedback_not_sent), toast());
		tap(cams, "Town Hall Square");
		waitForIdle();
		// With no image to fetch, the dialog shows its "image not available" view.
		assertEquals(View.VISIBLE, dialog((FragmentActivity) cams, CamDialog.class).findViewById(R.id.cam_details__image_not_available)
				.getVisibility());
	}
}
