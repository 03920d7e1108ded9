/*
 * Fills in a details dialog for the traffic sensor held in SimplePoi.trafficSensor.selectedPoi:
 * its name becomes the dialog title next to the sensor icon, a WebView shows placeholder info, and
 * a map button can open TrafficSensorMapActivity on that sensor. The layout is inflated in
 * onCreateView and filled in onActivityCreated, so the dialog's views already exist when they are
 * looked up.
 */
package it.zalledor.free2move.trafficsensor;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.AppState;
import it.zalledor.free2move.BookmarksHome;
import it.zalledor.free2move.Home;
import it.zalledor.free2move.business.LabeledPoint;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.genericpoi.GenericGeoPOI;
import it.zalledor.freetomove.tiemme.R;

/**
 * Traffic sensor details dialog.
 */
public final class TrafficSensorDialogs extends AppState {

	private View rootView = null;

	private String className = null;
	// parameters
	private GenericGeoPOI poi = null;

	public static TrafficSensorDialogs newInstance() {
		TrafficSensorDialogs fragment = new TrafficSensorDialogs();
		return fragment;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getArguments();
		className = getActivity().getClass().getName();
		// The caller must store the sensor in the singleton before the dialog is shown, because
		// the title reads poi.name straight away.
		poi = SimplePoi.getInstance().trafficSensors.selected;
		getDialog().setTitle(poi.name);
		getDialog().setCanceledOnTouchOutside(true);
		// change drawable
		((TextView) getDialog().findViewById(android.R.id.title))
			.setCompoundDrawablesWithIntrinsicBounds(R.drawable.traffic_sensor, 0, 0, 0);
		((TextView) getDialog().findViewById(android.R.id.title))
			.setCompoundDrawablePadding(getResources().getInteger(
				R.integer.parameters__dialog_icon_padding
			));
		// info
		WebView info = (WebView) getDialog().findViewById(R.id.traffic_sensor_details__info);
		getResources();
		// The info WebView shows "-" on a transparent background so the dialog colour shows
		// through.
		info.loadDataWithBaseURL(null, "-", "text/html", "UTF-8", null);
		getDialog().findViewById(R.id.traffic_sensor_details__info).setBackgroundColor(0x00000000);
		// map button and intent
		if (
			!isTablet || className != null &&
			(className.equalsIgnoreCase(BookmarksHome.class.getName()) ||
			className.equalsIgnoreCase(Home.class.getName()))
		) {
			ImageView map = (ImageView) getDialog().findViewById(R.id.traffic_sensor_details__map);
			map.setVisibility(View.VISIBLE);
			map.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				try {
					// The sensor is written to the current position and to the singleton before
					// the map activity starts, so both are set by the time that activity's
					// onCreate builds the map.
					AppSettings.getInstance(getActivity()).currentPosition = new LabeledPoint(
						poi.getLocation(), poi.name
					);
					// now poi is passed via singleton
					SimplePoi.getInstance().trafficSensors.selected = poi;
					Intent intent = new Intent(getActivity(), TrafficSensorMapActivity.class);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			});
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.traffic_sensor_details, container, false);
		return rootView;
	}

}
