/*
 * Lists the segments of the trip selected in SimplePoi, one row per segment, and lets the user
 * open schedules, center the map on a segment or send feedback on it. onActivityCreated reads two
 * journey planner parameters into clickEnabled and turnByTurnEnabled, then bindTrip wraps the
 * trip's segments in a SegmentAdapter attached to the list. The adapter picks a row layout by
 * segment type and fills it through bindGetOnItem for underground, train and bus, or through
 * bindSegmentItem for foot, bicycle, car and taxi, which also adds turn-by-turn rows from
 * getTurnByTurnView. Each row's view id is set to its segment position, and click handlers read
 * that id back to store the selected index and a camera position in SimplePoi before notifying the
 * listener. Feedback replies come back through onJsonResult and are shown as a toast.
 */
package it.zalledor.free2move.directions;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BaseListFragment;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.JsonCallback;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.directions.JourneyPath;
import it.zalledor.free2move.business.directions.PathPoligon;
import it.zalledor.free2move.business.directions.Segment;
import it.zalledor.free2move.business.directions.Trip;
import it.zalledor.freetomove.tiemme.R;

import java.text.DateFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectionsFragment extends BaseListFragment implements JsonCallback {

	/**
	 * Callback fired with the position of the tapped segment in the selected trip, after
	 * SimplePoi.cameraPosition has been set for that segment.
	 */
	public interface OnSegmentSelectedListener {
		void onSegmentSelected(int segmentIndex);
	}

	/**
	 * Stays null until setListener is called; every click handler checks for null, so taps still
	 * update the camera position without a listener.
	 */
	protected OnSegmentSelectedListener listener = null;

	/**
	 * Defaults to true and may be overwritten in onActivityCreated from the TurnByTurn parameter;
	 * bindSegmentItem reads it when a row is built.
	 */
	private Boolean turnByTurnEnabled = true;
    /**
     * Defaults to true and may be overwritten from the PathPoligon parameter; it decides whether
     * rows get click handlers and which action a tap takes.
     */
    protected Boolean clickEnabled = true;

	/**
	 * Zoom level for every CameraPosition this fragment stores in SimplePoi when a segment is
	 * tapped.
	 */
	public static int defaultZoom = 17;

    /**
     * Adapter over the trip's segments; its count and list come from the Pair built in bindTrip,
     * and rows are inflated fresh on each call rather than reusing convertView.
     */
    protected class SegmentAdapter extends BaseListFragment.BaseListAdapter<Segment> {

        /**
         * Create the adapter
         *
         * @param array
         */
        public SegmentAdapter(Pair<Integer, ArrayList<Segment>> array) {
            super(array);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void loadPage(int position) {
            // here the current position can be checked to load new cells if needed
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            // The layout choice only decides which row views exist; the second switch below fills
            // them, so the two switches must agree on which types are vehicles.
            View result;

            // Get the object and build the resulting object
            Segment p = getItem(position);
            Segment q = null;

            // Underground, train and bus get the vehicle layout with get-on and get-off labels;
            // foot, bicycle, car, taxi and unknown types get the plain item layout.
            switch (p.type) {
                case Segment.SEGMENT_FOOT:
                case Segment.SEGMENT_BICYCLE:
                case Segment.SEGMENT_CAR:
                case Segment.SEGMENT_TAXI: {
                    result = getActivity().getLayoutInflater().inflate(R.layout.trip_details_item,
                            null);
                    break;
                }
                case Segment.SEGMENT_UNDERGROUND :
                case Segment.SEGMENT_TRAIN :
                case Segment.SEGMENT_BUS : {
                    result = getActivity().getLayoutInflater().inflate(
                            R.layout.trip_details_vehicle_item, null);
                    break;
                }
                default: {
                    result = getActivity().getLayoutInflater().inflate(R.layout.trip_details_item,
                            null);
                    break;
                }
            }

            // The last segment gets no next segment, so bindSegmentItem gets null and labels the
            // action with the request destination name.
            if ((position + 1 < getCount()))
                q = getItem(position + 1);

            ImageView imgIcon = (ImageView) result.findViewById(R.id.segmentIcon);
            // The row id carries the segment position; click handlers and the feedback dialog read
            // it back as the index into selectedTrip.segments.
            result.setId(position);
            switch (p.type) {
                case Segment.SEGMENT_CAR:
                    imgIcon.setImageResource(R.drawable.segment_car);
                    bindSegmentItem(p, q, getString(R.string.directions__action_drive), result);
                    break;
                case Segment.SEGMENT_FOOT:
                    imgIcon.setImageResource(R.drawable.segment_foot);
                    bindSegmentItem(p, q, getString(R.string.directions__action_walk), result);
                    break;
                case Segment.SEGMENT_UNDERGROUND:
                    imgIcon.setImageResource(R.drawable.segment_underground);
                    bindGetOnItem(p, result);
                    break;
                case Segment.SEGMENT_TRAIN:
                    imgIcon.setImageResource(R.drawable.segment_train);
                    bindGetOnItem(p, result);
                    break;
                case Segment.SEGMENT_BUS:
                    imgIcon.setImageResource(R.drawable.segment_bus);
                    bindGetOnItem(p, result);
                    break;
                case Segment.SEGMENT_BICYCLE:
                    imgIcon.setImageResource(R.drawable.segment_bicycle);
                    bindSegmentItem(p, q,getString(R.string.directions__action_ride), result);
                    break;
                case Segment.SEGMENT_TAXI:
                    imgIcon.setImageResource(R.drawable.segment_taxi);
                    bindSegmentItem(p, q, getString(R.string.directions__action_drive), result);
                    break;
                // An unknown type keeps the plain layout but gets no icon and no text or click
                // handlers.
                default:
                    break;
            }
            return result;
        }

        /**
         * Bind the segment item
         *
         * @param p
         * @param result
         */
        protected void bindGetOnItem(Segment p, View result) {

            // Fills a vehicle row from p.details: line name and optional heading, boarding stop,
            // optional direction, departure time, alighting stop and arrival time.
            TextView txtActionLbl, txtFromLbl, txtFromDirectionLbl, txtDepartureTimeLbl;
            txtActionLbl = (TextView) result.findViewById(R.id.trip_item__action_lbl);
            txtFromLbl = (TextView) result.findViewById(R.id.trip_item__from_lbl);
            txtFromDirectionLbl = (TextView) result.findViewById(R.id.trip_item__direction_lbl);
            txtDepartureTimeLbl = (TextView) result.findViewById(R.id.trip_item__departure_time_lbl);
            TextView txtGetOnLbl=(TextView) result.findViewById(R.id.trip_item__get_on);

            // The literal text "null" is treated like a missing value, so the heading is appended
            // only when towards holds real text; otherwise the action shows just the get-on label.
            if (p.details.towards!=null && !p.details.towards.equals("") && !p.details.towards.equals("null")){
            	txtActionLbl.setText(
            			String.format(getString(R.string.directions__action_get_on), p.details.name)+
            			getString(R.string.directions__action_separator)+
            			String.format(getString(R.string.directions__action_towards), p.details.towards));
            } else txtActionLbl.setText(String.format(getString(R.string.directions__action_get_on), p.details.name));

            // The get-on label is optional in the layout, so it is only set when that view exists.
            if (txtGetOnLbl != null) txtGetOnLbl.setText(String.format(getString(R.string.directions__action_get_on), p.details.name));
            txtFromLbl.setText(Html.fromHtml(String.format(getString(R.string.directions__from),
                    p.details.fromName)));
            // Without a usable direction the label is hidden rather than left empty.
            if (p.details.direction!=null && !p.details.direction.equals("") && !p.details.direction.equals("null")){
            	txtFromDirectionLbl.setText(
            			String.format(getString(R.string.directions__direction),
                    p.details.direction));
            } else txtFromDirectionLbl.setVisibility(View.GONE);
            // Times are shown in the device locale's short time style.
            txtDepartureTimeLbl.setText(String.format(getString(R.string.directions__departure_time),
            		DateFormat.getTimeInstance(DateFormat.SHORT).format(p.details.departureTime)));

            TextView txtGetOffLbl, txtArrivalTimeLbl;
            txtGetOffLbl = (TextView) result.findViewById(R.id.trip_item__get_off_lbl);
            txtArrivalTimeLbl = (TextView) result.findViewById(R.id.trip_item__arrival_time_lbl);
            txtGetOffLbl.setText(String.format(getString(R.string.directions__get_off), p.details.getOffName));
            txtArrivalTimeLbl.setText(String.format(getString(R.string.directions__arrival_time),
            		DateFormat.getTimeInstance(DateFormat.SHORT).format(p.details.arrivalTime)));
            // The feedback control is shown only when the current city offers the
            // JPQualityFeedback service; otherwise it keeps its layout visibility.
            if (AppSettings.getInstance(getActivity()).getCurrentCity().getService("JPQualityFeedback") != null) {
                RelativeLayout tempLayout = (RelativeLayout) result.findViewById(R.id.trip_item__action_container);
                tempLayout.setVisibility(View.VISIBLE);
                tempLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the row id set in getItemView, which is the segment position, before
                        // the dialog builds its argument string from it.
                        SimplePoi.getInstance().directions.selectedIndex = result.getId();
                        showFeedbackDialog();
                    }
                });
            }

            // Read from a boolean resource, so whether schedules are offered is fixed per build
            // rather than per city.
            final boolean showSchedules=getResources().getBoolean(R.bool.parameters__show_schedules_in_directions);

            // With both flags false the row gets no click handler at all.
            if (clickEnabled || showSchedules) {
            	result.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both flags true opens the actions dialog for the segment; only
						// clickEnabled centers the map; only showSchedules opens the stop
						// schedule.
						if (clickEnabled && showSchedules) {
							DirectionsActions da=new DirectionsActions(getActivity());
                            da.showDialog(v.getId(), v, listener);
						} else if (clickEnabled){
	                    	// The first point of the polyline is "lng,lat" pairs separated by "|";
	                    	// for example "9.19,45.46|9.20,45.47" gives LatLng(45.46, 9.19).
	                    	// Without a polygon the city location is used.
	                    	PathPoligon poligon = SimplePoi.getInstance().directions.selectedTrip.segments.get(v.getId()).polygon;
					LatLng cameraPos = AppSettings.getInstance(DirectionsFragment.newInstance().getActivity()).getCurrentCity().location;
					if (poligon!=null) {
						String[] coordinates=poligon.polyline.split("\\|");
						cameraPos = new LatLng(Double.parseDouble(coordinates[0].split(",")[1]),
								Double.parseDouble(coordinates[0].split(",")[0]));
					}
					SimplePoi.getInstance().cameraPosition = new CameraPosition(cameraPos, DirectionsFragment.defaultZoom, 0, 0);
					if (listener != null) {
						listener.onSegmentSelected(v.getId());
					}
						} else {
							DirectionsActions da=new DirectionsActions(getActivity());
							da.showStopSchedule(v.getId());
						}
					}
				});
            }
        }
    }

    /**
     * Returns a plain instance with no arguments; the trip to show is read from SimplePoi in
     * onActivityCreated.
     */
    static DirectionsFragment newInstance() {
        DirectionsFragment fragment = new DirectionsFragment();
        return fragment;
    }

	/**
	 * Replaces the adapter with one over the trip's segments, passing their count with the list; a
	 * trip of 4 segments gives the Pair (4, segments).
	 */
	protected void bindTrip(Trip trip) {
        ArrayList<Segment> segments = trip.segments;
        Integer count = segments.size();
        this.adapter = new SegmentAdapter(new Pair<Integer, ArrayList<Segment>>(count,
                segments));
	}


    /**
     * Sets up the list once the activity exists, because the settings lookups and the list binding
     * both need it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // The two parameters are read before binding so the rows built afterwards see the per-city
        // values; a missing parameter keeps the default true.
        if (AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner).findParam("PathPoligon") != null)
			clickEnabled = Boolean.parseBoolean(AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner).findParam("PathPoligon").value);
		
		if (AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner).findParam("TurnByTurn") != null)
			turnByTurnEnabled = Boolean.parseBoolean(AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner).findParam("TurnByTurn").value);
		// Without a selected trip no adapter is set and the list stays empty.
		if (SimplePoi.getInstance().directions!=null && SimplePoi.getInstance().directions.selectedTrip!=null) {
	        bindTrip(SimplePoi.getInstance().directions.selectedTrip);
	        // The adapter is initialised before it is attached, and the first page is requested
	        // only after the list view holds it.
	        adapter.init();
	        listView.setAdapter(adapter);
			adapter.nextPage();
		}
    }
	
	/**
	 * Public no-argument constructor, which the Android framework needs to recreate the fragment.
	 */
	public DirectionsFragment() {
	}

	/**
	 * @param listener the listener to set
	 */
	public final void setListener(OnSegmentSelectedListener listener) {
		// Replaces any earlier listener; only one receives segment selections.
		this.listener = listener;
	}

    /**
     * Bind the segment item
     *
     * @param p
     * @param q
     * @param result
     */

    protected void bindSegmentItem(Segment p, Segment q, String action, View result) {

        // The action string is a format whose single argument is itself a formatted "reach stop"
        // or "reach location" text.
        TextView txtActionLbl = (TextView) result.findViewById(R.id.trip_item__action_lbl);
        // A following segment supplies the stop to reach; if it has no details the label keeps the
        // layout's text. Without one, the request destination name is used.
        if (q != null) {
            if (q.details != null) {
                txtActionLbl.setText(String.format(action,
                        String.format(getString(R.string.directions__action_reach_stop),
                                q.details.fromName)));
            }
        } else {
            txtActionLbl.setText(String.format(action, String.format(
                    getString(R.string.directions__action_reach_location),
                    SimplePoi.getInstance().directions.requestInfo.destination.name)));
        }
		
		// A duration of -1 keeps the label hidden; otherwise it is divided by 60 before
		// formatting, so 300 shows as 5.
		if (p.duration != -1) {
			TextView txtDurationLbl=(TextView) result.findViewById(R.id.trip_item__duration_lbl);
			txtDurationLbl.setVisibility(View.VISIBLE);
			txtDurationLbl.setText(String.format(getString(R.string.directions__duration),p.duration/60));
		}

        // Turn-by-turn rows are added only when enabled, the segment has paths, and it is a foot,
        // bicycle, car or taxi segment.
        if (turnByTurnEnabled && p.paths != null && p.paths.size() > 0) {
            if (p.type == Segment.SEGMENT_CAR || p.type == Segment.SEGMENT_TAXI
                    || p.type == Segment.SEGMENT_BICYCLE || p.type == Segment.SEGMENT_FOOT) {
                LinearLayout tbtLayout = (LinearLayout) result
                        .findViewById(R.id.trip_item__turn_by_turn);
                // Clearing first keeps the rows from stacking up if the same view is bound again.
                tbtLayout.removeAllViews();
                for (JourneyPath journeyPath : p.paths) {
                    View tbtView = getTurnByTurnView(journeyPath);
                    tbtLayout.addView(tbtView);
                }
                tbtLayout.setVisibility(View.VISIBLE);
            }

        }
        // With the feedback service the row has a separate action area, so the map-centering tap
        // goes on the inner segment container; without it the whole row takes the tap.
        if (AppSettings.getInstance(getActivity()).getCurrentCity().getService("JPQualityFeedback") != null) {
            RelativeLayout tempLayout = (RelativeLayout) result.findViewById(R.id.trip_details_item__action_container);
            tempLayout.setVisibility(View.VISIBLE);
            tempLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The segment position is stored before the dialog reads it into its argument
                    // string.
                    SimplePoi.getInstance().directions.selectedIndex = result.getId();
                    showFeedbackDialog();
                }
            });

            RelativeLayout segmentLayout = (RelativeLayout) result.findViewById(R.id.trip_details_item__segment_container);

            // The highlight background and the handler are only added when clicking is enabled.
            if (clickEnabled) {
                segmentLayout.setBackgroundResource(R.drawable.selected_list_item_bg);
                segmentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PathPoligon poligon = SimplePoi.getInstance().directions.selectedTrip.segments.get(result
                                .getId()).polygon;
                        LatLng cameraPos = AppSettings.getInstance(
                                DirectionsFragment.newInstance().getActivity()).getCurrentCity().location;
                        if (poligon != null) {
                            String[] coordinates = poligon.polyline.split("\\|");
                            cameraPos = new LatLng(Double.parseDouble(coordinates[0].split(",")[1]),
                                    Double.parseDouble(coordinates[0].split(",")[0]));
                        }
                        SimplePoi.getInstance().cameraPosition = new CameraPosition(cameraPos, DirectionsFragment.defaultZoom, 0,
                                0);
                        if (listener != null) {
                            listener.onSegmentSelected(result.getId());
                        }
                    }
                });
            }
        } else {
            // Here the whole row is cast to RelativeLayout, so the plain item layout's root must
            // be that type.
            RelativeLayout segmentLayout = (RelativeLayout) result;
            if (clickEnabled) {
                segmentLayout.setBackgroundResource(R.drawable.selected_list_item_bg);
                segmentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same lookup as above: the row id picks the segment, and the first
                        // "lng,lat" pair of its polyline becomes the camera target, falling back
                        // to the city location.
                        PathPoligon poligon = SimplePoi.getInstance().directions.selectedTrip.segments.get(result
                                .getId()).polygon;
                        LatLng cameraPos = AppSettings.getInstance(
                                DirectionsFragment.newInstance().getActivity()).getCurrentCity().location;
                        if (poligon != null) {
                            String[] coordinates = poligon.polyline.split("\\|");
                            cameraPos = new LatLng(Double.parseDouble(coordinates[0].split(",")[1]),
                                    Double.parseDouble(coordinates[0].split(",")[0]));
                        }
                        SimplePoi.getInstance().cameraPosition = new CameraPosition(cameraPos, DirectionsFragment.defaultZoom, 0,
                                0);
                        if (listener != null) {
                            listener.onSegmentSelected(result.getId());
                        }
                    }
                });
            }
        }
    }

	/**
	 * Builds one turn-by-turn row from a JourneyPath; a null path returns the inflated row with
	 * nothing filled in.
	 */
	private View getTurnByTurnView(JourneyPath tbt) {
		View result=null;
		LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		result = mInflater.inflate(R.layout.turn_by_turn_indication_item, null);
		TextView action;
		
		if (tbt != null) {
			action = (TextView) result.findViewById(R.id.turn_by_turn_indication_item__action_lbl);
			ImageView maneouvreIcon = (ImageView) result.findViewById(R.id.manoeuvreIcon);
			// A distance of -1 keeps the distance label hidden.
			if (tbt.distance != -1) {
				TextView distance=(TextView) result.findViewById(R.id.turn_by_turn_indication_item__distance_lbl);
				distance.setVisibility(View.VISIBLE);
				distance.setText(String.format(getString(R.string.directions__distance),tbt.distance));
			}
			// Route type code 1 names the road with the path's own label; other codes use
			// getRoadClassLabel's text, or omit the road part when that text is empty.
			if (tbt.routeTypeCode==1) {
				if (!tbt.multiCarrier) {
					// The action format takes four arguments; blanks are passed for unused parts
					// and trim removes leftover spaces at the ends. multiCarrier inserts the "and
					// continue" wording before the road part.
					action.setText(String.format(getString(R.string.directions__action), getDirectionLabel(tbt.minutes), getString(R.string.directions__on), tbt.label,"").trim());
				} else {
					action.setText(String.format(getString(R.string.directions__action), getDirectionLabel(tbt.minutes), getString(R.string.directions__and_continue),getString(R.string.directions__on),tbt.label).trim());
				}
			} else {
				if (!getRoadClassLabel(tbt.routeTypeCode).equals("")) {
					if (!tbt.multiCarrier) {
						action.setText(String.format(getString(R.string.directions__action), getDirectionLabel(tbt.minutes), getString(R.string.directions__on), getRoadClassLabel(tbt.routeTypeCode),"").trim());
					} else {
						action.setText(String.format(getString(R.string.directions__action), getDirectionLabel(tbt.minutes), getString(R.string.directions__and_continue), getString(R.string.directions__on),  getRoadClassLabel(tbt.routeTypeCode)).trim());
					}
				} else {
					if (!tbt.multiCarrier) {
						action.setText(String.format(getString(R.string.directions__action), getDirectionLabel(tbt.minutes), "","","").trim());
					} else {
						action.setText(String.format(getString(R.string.directions__action), getDirectionLabel(tbt.minutes), getString(R.string.directions__and_continue),"","").trim());
					}
				}
				
			}

			// The same codes that getDirectionLabel maps to text pick the manoeuvre icon here; any
			// other code gets the bicycle segment drawable.
			switch (tbt.minutes) {
				case 1:
					maneouvreIcon.setImageResource(R.drawable.right);
					break;
				case 2:
					maneouvreIcon.setImageResource(R.drawable.left);
					break;
				case 4:
					maneouvreIcon.setImageResource(R.drawable.slight_right);
					break;
				case 8:
					maneouvreIcon.setImageResource(R.drawable.slight_left);
					break;
				case 16:
					maneouvreIcon.setImageResource(R.drawable.sharp_right);
					break;
				case 32:
					maneouvreIcon.setImageResource(R.drawable.sharp_left);
					break;
				case 64:
					maneouvreIcon.setImageResource(R.drawable.keep_left);
					break;
				case 128:
					maneouvreIcon.setImageResource(R.drawable.keep_right);
					break;
				case 256:
					maneouvreIcon.setImageResource(R.drawable.u_turn);
					break;
				case 0:
					maneouvreIcon.setImageResource(R.drawable.straight);
					break;

                default:
                    maneouvreIcon.setImageResource(R.drawable.segment_bicycle);
			}
		}
		return result;
		
	}
	
	/**
	 * Maps a manoeuvre code to its label string; codes not in the switch return "???".
	 */
	private String getDirectionLabel(int type) {
		String result = "???";
		switch (type) {
			case 1:
				result = getString(R.string.directions__right);
				break;
			case 2:
				result = getString(R.string.directions__left);
				break;
			case 4:
				result = getString(R.string.directions__slight_right);
				break;
			case 8:
				result = getString(R.string.directions__slight_left);
				break;
			case 16:
				result = getString(R.string.directions__sharp_right);
				break;
			case 32:
				result = getString(R.string.directions__sharp_left);
				break;
			case 64:
				result = getString(R.string.directions__keep_left);
				break;
			case 128:
				result = getString(R.string.directions__keep_right);
				break;
			case 256:
				result = getString(R.string.directions__u_turn);
				break;
			case 0:
				result = getString(R.string.directions__straight);
				break;
		}
		return result;
		
	}

	/**
	 * Maps a road class code to a label; several listed codes and every unlisted code give the
	 * unknown label.
	 */
	private String getRoadClassLabel(int code) {
		String address;
		switch (code) {
		case 0:
		case 6:
		case 7:
		case 8:
		case 9:
		case 11:
		case 16:
			address=getString(R.string.directions__mrc_unknown);
			break;
		case 2:
			address=getString(R.string.directions__mrc_foot_bridge);
			break;
		case 3:
			address=getString(R.string.directions__mrc_foot_tunnel);
			break;
		case 4:
			address=getString(R.string.directions__mrc_motorway);
			break;
		case 5:
			address=getString(R.string.directions__mrc_motorway_link);
			break;
		case 10:
			address=getString(R.string.directions__mrc_parking_aisle);
			break;
		case 12:
		case 17:
			address=getString(R.string.directions__mrc_bridleway);
			break;
		case 13:
		case 14:
		case 21:
		case 23:
			address=getString(R.string.directions__mrc_cycle_way);
			break;
		case 15:
		case 22:
			address=getString(R.string.directions__mrc_pedestrian_way);
			break;
		case 18:
		case 19:
			address=getString(R.string.directions__mrc_footway);
			break;
		case 20:
			address=getString(R.string.directions__mrc_steps);
			break;
		default:
			address=getString(R.string.directions__mrc_unknown);
			break;
		}
		return address;
	}
	
	/**
	 * Passes "resultId;tripIndex;segmentIndex" as CALLING_ACTIVITY; with the second trip and the
	 * fourth segment the last parts are "1;3", and a trip not found in trips gives -1. This
	 * fragment is set as the dialog's result listener.
	 */
	private void showFeedbackDialog() {
		FeedbackFragment ff=FeedbackFragment.newInstance();
		Bundle arguments=new Bundle();
		arguments.putString("CALLING_ACTIVITY", String.format("%s;%d;%d", SimplePoi.getInstance().directions.directionsOptions.resultId,
				SimplePoi.getInstance().directions.directionsOptions.trips.indexOf(SimplePoi.getInstance().directions.selectedTrip),
				SimplePoi.getInstance().directions.selectedIndex));
		ff.setArguments(arguments);
		ff.listener=this;
		ff.show(getActivity().getSupportFragmentManager(),FeedbackFragment.class.getName());
	}

	/**
	 * May be called off the main thread, so the toast is posted to the UI thread; a detached
	 * fragment drops the result.
	 */
	@Override
	public final void onJsonResult(final JSONObject json) {
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// A null reply counts as not sent; a missing or non-boolean
					// SendJpdataFeedbackResult throws JSONException, which is only printed, and no
					// toast is shown.
					String message=json != null && json.getBoolean("SendJpdataFeedbackResult") ? activity.getString(R.string.global__feedback_sent) : activity.getString(R.string.global__feedback_not_sent);
					Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
