/*
 * Shows scheduled events as map markers and reloads them as the camera moves. After the map is set
 * up, markers come from the event list cached in SimplePoi or from a load around the user's
 * position; a camera listener then starts a new list task over the visible region on every change
 * at or above a minimum zoom, and dropping below that zoom clears the map. The SimplePoi singleton
 * holds the marker cache keyed by event, the selected event and the camera position, so they
 * outlive a fragment instance, and marker and info-window clicks resolve events through that
 * cache. lastZoomLevel makes the first camera change after setup only record the zoom.
 */
package it.zalledor.free2move.scheduledvent;

import android.os.Bundle;
import android.util.Pair;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BaseDialogFragment;
import it.zalledor.free2move.BaseMapFragment;
import it.zalledor.free2move.business.GeoUtils;
import it.zalledor.free2move.business.JsonCallback;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.ValueCallback;
import it.zalledor.free2move.business.scheduledevent.ScheduledEvent;
import it.zalledor.free2move.business.scheduledevent.ScheduledEventListTask;
import it.zalledor.free2move.business.traffic.TrafficTypeLabels;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements JsonCallback to toast the outcome of a feedback request.
 */
public final class ScheduledEventMapFragment extends BaseMapFragment
    implements JsonCallback {

    /**
     * The events load task.
     */
    private ScheduledEventListTask loadTask;

    /**
     * The listener for poi selection.
     */
    ValueCallback<ScheduledEvent> selectionListener = null;

    /**
     * The last zoom level seen by the camera listener, -1 before the first change.
     */
    private float lastZoomLevel = -1;

    /**
     * Creates a new instance of the map fragment.
     * @return  the map fragment.
     */
    public static ScheduledEventMapFragment newInstance() {

        return new ScheduledEventMapFragment();
    }

    /**
     * Loads events around a given location.
     *
     * @param pos   The given location
     * @param move  whether to center the camera on the location keeping
     *              the stored zoom, instead of fitting the search bounds
     */
    final void loadEventsAround(final LatLng pos, final boolean move) {

        // The map and the marker cache are cleared together so the cache never points at markers
        // that are no longer drawn.
        map.clear();
        SimplePoi.getInstance().scheduledEvents.markers.clear();

        final LatLngBounds bounds =
            GeoUtils.clipCircleBounds(pos,
                getResources().getInteger(
                    R.integer.preferences__scheduled_event_radius_default),
                AppSettings.getInstance(getActivity())
                    .getCurrentCity().bounds);

        loadTask = new AsyncScheduledEventListTask(
            bounds,
            AppSettings.getInstance(getActivity())
                .getCurrentCity().getService(ListTypes.scheduledEvents).url,
            getResources().getBoolean(R.bool.parameters__use_post_method),
            SignatureUtils.computeTimeSignature(
                getString(R.string.parameters__authentication_password))) {

            @Override
            protected void onEventsLoaded(
                final ArrayList<ScheduledEvent> events) {

                super.onEventsLoaded(events);

                // The camera listener is detached while the camera is moved from code, so these
                // moves start no region load and no zoom toast; it is attached again at the end.
                // The camera moves even when the load failed and events is null.
                map.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener) null);

                // Without a stored camera the move flag has no effect and the camera fits the
                // search bounds with no padding.
                if (move && SimplePoi.getInstance().cameraPosition != null) {

                    map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(new CameraPosition(pos,
                        SimplePoi.getInstance().cameraPosition.zoom,
                        SimplePoi.getInstance().cameraPosition.tilt,
                        SimplePoi.getInstance().cameraPosition.bearing)));
                } else {

                    map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, 0));
                }

                // Never stay below the minimum zoom level
                if (map.getCameraPosition().zoom < getResources().getInteger(
                    R.integer.scheduled_event__min_zoom_level)) {

                    // The corrected position is stored so later restores also start at the minimum
                    // zoom; e.g. fitting that lands at zoom 11 with a minimum of 13 is moved to 13
                    // on the same target.
                    SimplePoi.getInstance().cameraPosition = new CameraPosition(
                        map.getCameraPosition().target,
                        getResources().getInteger(
                            R.integer.scheduled_event__min_zoom_level),
                        map.getCameraPosition().tilt,
                        map.getCameraPosition().bearing);

                    map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory
                        .newCameraPosition(SimplePoi.getInstance().cameraPosition));
                }

                map.setOnCameraChangeListener(createCameraListener());
            }

            @Override
            protected void onPostExecute(Object result) {

                onEventsLoaded((ArrayList<ScheduledEvent>) result);
            }
        };

        loadTask.execute();
    }

    /**
     * Task loading the scheduled events inside the given bounds.
     */
    class AsyncScheduledEventListTask
        extends ScheduledEventListTask {

        /**
         * Constructs an instance of the task class.
         *
         * @param viewBounds    current view bounds on the map
         * @param serviceUrl    current service url
         * @param usePostMethod current method from the configuration
         * @param requestParams the authentication signature
         */
        public AsyncScheduledEventListTask(final LatLngBounds viewBounds,
            final String serviceUrl,
            final boolean usePostMethod,
            final String requestParams) {

            super(viewBounds, serviceUrl, usePostMethod, requestParams);
        }

        /**
         * Here runSearch only shows the no-network dialog.
         */
        @Override
        protected void runSearch() {

            showNoNetworkDialog();
        }

        /**
         * Populates the map.
         *
         * @param events    the list of events to show.
         */
        protected void onEventsLoaded(
            final ArrayList<ScheduledEvent> events) {

            // A null result shows the no-network dialog. Markers are added only for a real
            // list.
            if (events != null) {

                addMarkers(events);
            } else {

                showNoNetworkDialog();
            }
        }

        @Override
        protected void onPostExecute(Object result) {

            // The untyped result is cast and routed to onEventsLoaded, which the task in
            // loadEventsAround extends with its camera handling.
            onEventsLoaded((ArrayList<ScheduledEvent>) result);
        }

    }


    /**
     * Adds the list of markers to the map.
     *
     * @param events   the events data.
     */
    private void addMarkers(
        final ArrayList<ScheduledEvent> events) {

        // Events are added from last to first. Loads started by camera moves do not clear the map,
        // so overlapping regions return events that already have a marker; the cache check below
        // drops those new duplicates.
        for (int i = events.size() - 1; i >= 0; i--) {

            ScheduledEvent event = events.get(i);

            // Each marker is titled with the event name and its type label and uses the scheduled
            // event pin.
            final Marker marker = map.addMarker(
                    new MarkerOptions().position(event.getLocation()).title(
                        event.name + " - " + getString(
                            TrafficTypeLabels.typeLabel(event.type))).icon(
                                BitmapDescriptorFactory
                                .fromResource(R.drawable.scheduled_event_pushpin)));

            // The first marker seen for an event is kept in the cache. A duplicate marker for an
            // event already mapped gets marker.remove() called on it.
            if (!SimplePoi.getInstance().scheduledEvents.markers
                .containsKey(event)) {

                SimplePoi.getInstance().scheduledEvents.markers.put(event, marker);
            } else {

                marker.remove();
            }

            // The info window opens for the selected event, so the selection stays visible after a
            // reload.
            if (event.equals(SimplePoi.getInstance().scheduledEvents.selected)
                && SimplePoi.getInstance().scheduledEvents.markers.containsKey(event)) {

                marker.showInfoWindow();
            }
        }
    }

    @Override
    public void onJsonResult(final JSONObject result) {

        // The toast goes through runOnUiThread, which runs it directly when already on the UI
        // thread and posts it otherwise.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    // A true SendTmdataFeedbackResult shows the sent message and false the
                    // not-sent one; a missing or non-boolean value throws JSONException, which is
                    // only printed, so no toast appears.
                    String message = result.getBoolean("SendTmdataFeedbackResult")
                        ? getString(R.string.global__feedback_sent)
                        : getString(R.string.global__feedback_not_sent);

                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT)
                    .show();
                } catch (JSONException e) {

                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void onMapSetUp() {
        // A new map holds none of the markers of an earlier one.
        SimplePoi.getInstance().scheduledEvents.markers.clear();

        // Reset to -1 so the first camera change after setup only records the zoom and neither
        // loads nor clears.
        lastZoomLevel = -1;

        map.setOnCameraChangeListener(createCameraListener());

        // Setup marker click
        map.setOnMarkerClickListener(
            new GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(
                    final Marker marker) {
                    ScheduledEvent event = null;

                    // The event is found by a linear scan of the cache for the entry whose value
                    // equals the clicked marker; a marker not in the cache leaves event null and
                    // selects nothing.
                    if (!SimplePoi.getInstance().scheduledEvents.markers.isEmpty()
                        && SimplePoi.getInstance().scheduledEvents.markers.containsValue(marker)) {

                        for (Map.Entry<ScheduledEvent, Marker>
                            entry : SimplePoi.getInstance().scheduledEvents.markers.entrySet()) {

                            if (entry.getValue().equals(marker)) {

                                event = entry.getKey();
                                break;
                            }
                        }
                    }

                    if (event != null) {

                        SimplePoi.getInstance().scheduledEvents.selected = event;

                        if (selectionListener != null) {

                            selectionListener.onResult(event);

                        }

                    }
                    // Returning false keeps the map's default click handling, which centres the
                    // marker and opens its info window.
                    return false;
                }
            });

        // Show the event dialog on info window click
        map.setOnInfoWindowClickListener(
            new GoogleMap.OnInfoWindowClickListener() {

                @Override
                public void onInfoWindowClick(
                    final Marker marker) {

                    ScheduledEvent event = null;

                    if (!SimplePoi.getInstance().scheduledEvents.markers.isEmpty()
                        && SimplePoi.getInstance().scheduledEvents.markers.containsValue(marker)) {

                        for (Map.Entry<ScheduledEvent, Marker>
                            entry : SimplePoi.getInstance().scheduledEvents.markers.entrySet()) {

                            if (entry.getValue().equals(marker)) {

                                event = entry.getKey();
                                break;
                            }
                        }
                    }

                    if (event != null) {

                        try {

                            BaseDialogFragment newFragment =
                                ScheduledEventDialogFactory.newInstance();

                            SimplePoi.getInstance().scheduledEvents.selected = event;
                            // Any exception while showing the dialog is printed and ignored.
                            newFragment.show(getFragmentManager(),
                                             "dialog");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        setHasOptionsMenu(true);

        // Restores from the cache only when the cached list is non-empty.
        if (SimplePoi.getInstance().scheduledEvents.results != null
            && SimplePoi.getInstance().scheduledEvents.results.second != null
            && SimplePoi.getInstance().scheduledEvents.results.second.size() != 0) {

            // With a stored camera only the camera is restored and no markers are added on this
            // path; since lastZoomLevel is -1, the listener set above only records the zoom on its
            // first call.
            if (SimplePoi.getInstance().cameraPosition != null) {

                map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory
                    .newCameraPosition(SimplePoi.getInstance().cameraPosition));

            } else {

                // Without a stored camera the cached events are drawn and the camera is placed on
                // the user's position at the minimum zoom with no tilt or bearing, with the
                // listener detached during the move.
                final Pair<Integer, ArrayList<ScheduledEvent>> events =
                    SimplePoi.getInstance().scheduledEvents.results;

                addMarkers(events.second);

                map.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener)
                    null);

                SimplePoi.getInstance().cameraPosition = new CameraPosition(
                    AppSettings.getInstance(
                        getActivity().getApplicationContext())
                        .currentPosition.position,
                    getResources().getInteger(
                        R.integer.scheduled_event__min_zoom_level),
                        0, 0);

                map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory
                    .newCameraPosition(SimplePoi.getInstance().cameraPosition));

                map.setOnCameraChangeListener(createCameraListener());
            }

        } else if (AppSettings.getInstance(
            getActivity().getApplicationContext()).currentPosition
                != null) {

            // A fresh load fits the camera to the search bounds because move is false, then the
            // user marker is placed.
            loadEventsAround(
                AppSettings.getInstance(getActivity())
                    .currentPosition.position, false);

            placeUserMarker();
        }
    }

    /**
     * @return  an instance of the camera change listener.
     */
    public GoogleMap.OnCameraChangeListener createCameraListener() {

        return new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(final CameraPosition cameraPosition) {

                // The user marker is refreshed on every camera change, including the first.
                placeUserMarker();

                if (lastZoomLevel != -1
                    && cameraPosition.zoom >= getResources()
                    .getInteger(R.integer.scheduled_event__min_zoom_level)) {

                    // Every qualifying camera change starts a new load for the visible region
                    // after cancelling the previous task.
                    if (loadTask != null) {

                        loadTask.cancel(true);
                    }
                    // The new task covers the visible region and uses the base task class, which
                    // adds markers without clearing the map.
                    loadTask = new AsyncScheduledEventListTask(
                        map.getProjection().getVisibleRegion().latLngBounds,
                        AppSettings.getInstance(getActivity()).getCurrentCity()
                            .getService(ListTypes.scheduledEvents).url,
                        getResources().getBoolean(
                            R.bool.parameters__use_post_method),
                        SignatureUtils.computeTimeSignature(
                            getString(R.string.parameters__authentication_password)));
                    // The camera position is stored before the load starts.
                    SimplePoi.getInstance().cameraPosition = cameraPosition;
                    loadTask.execute();
                } else if (lastZoomLevel != -1
                    && cameraPosition.zoom < getResources()
                    .getInteger(R.integer.scheduled_event__min_zoom_level)
                    && cameraPosition.zoom != lastZoomLevel) {
                    // This branch runs only when moving below the minimum zoom or changing zoom
                    // while below it: with a minimum of 13, going from 14 to 12 shows the toast
                    // and clears the map, while panning at 12 keeps the zoom equal to
                    // lastZoomLevel and does nothing.
                    if (getResources().getBoolean(R.bool.parameters__show_zoom_level_reached)) {
                        Toast.makeText(getActivity(),
                            getResources()
                                .getString(R.string.global__service_not_available_zoom_level),
                            Toast.LENGTH_LONG).show();
                    }

                    // The stored camera is raised to the minimum zoom without moving the map, so a
                    // later restore starts at a zoom where events load.
                    SimplePoi.getInstance().cameraPosition = new CameraPosition(
                        cameraPosition.target,
                        getResources().getInteger(
                            R.integer.scheduled_event__min_zoom_level),
                        cameraPosition.tilt,
                        cameraPosition.bearing);
                    // Clearing the marker cache along with the map also lets onResume reload when
                    // the fragment resumes.
                    map.clear();
                    SimplePoi.getInstance().scheduledEvents.markers.clear();
                }

                // Recorded after both branches so the next change compares against this zoom.
                lastZoomLevel = cameraPosition.zoom;
            }
        };
    }

    @Override
    public void onDestroy() {

        // Cancels any running load with interruption before the fragment is destroyed.
        if (loadTask != null) {

            loadTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {

        // Nothing is reloaded before the map exists; onMapSetUp covers that case.
        if (map != null) {

            // An empty marker cache means nothing is drawn, so events are reloaded around the
            // current location when that location is known.
            if (SimplePoi.getInstance().scheduledEvents.markers.isEmpty()
                && AppSettings.getInstance(getActivity()).currentPosition != null) {

                loadEventsAround(AppSettings.getInstance(getActivity())
                    .currentPosition.position, false);
            }
        }

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        if (map != null) {

            // The camera is kept in the SimplePoi singleton rather than in the Bundle, and
            // onMapSetUp and loadEventsAround read it back from there.
            SimplePoi.getInstance().cameraPosition = map.getCameraPosition();
        }
    }

}
