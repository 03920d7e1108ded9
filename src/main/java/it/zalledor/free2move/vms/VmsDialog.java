/*
 * Shows the details of the VMS currently selected in the shared SimplePoi singleton as a dialog
 * fragment. onCreateView inflates the layout first, and onActivityCreated then fills the title and
 * message and wires three optional buttons. Refresh refetches this single VMS from the server and
 * rewrites its message, map opens VmsMapActivity, and bookmark adds the VMS to the bookmark
 * database. Which of the map and bookmark buttons appear depends on the pane layout, on the
 * calling activity passed in the arguments, and on a city service parameter.
 */
package it.zalledor.free2move.vms;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.AppState;
import it.zalledor.free2move.BookmarksHome;
import it.zalledor.free2move.Home;
import it.zalledor.free2move.PoiActionHelper;
import it.zalledor.free2move.business.LabeledPoint;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.vms.Vms;
import it.zalledor.free2move.business.vms.VmsRequestTask;
import it.zalledor.free2move.db.BookmarkDatabase;
import it.zalledor.freetomove.tiemme.R;

/**
 * VmsDialog - shows VMS details  
 *
 */
public final class VmsDialog extends AppState {
	/**
	 * Holds the shared selection itself; a refresh overwrites its type field in place.
	 */
	protected Vms vms;
	private PoiActionHelper bookmarkWriter;
	private VmsRequestTask vmsTask = null;
	/**
	 * Set in onCreateView, which runs before onActivityCreated, so showMessage and the task
	 * callbacks can use it.
	 */
	private View rootView = null;
	/**
	 * Defaults to true and is overridden only when the city's PagedVms service defines a Bookmarks
	 * parameter.
	 */
	private boolean showBookmarks = true;
	private String callingActivity = null;

	public static VmsDialog newInstance() {

		VmsDialog d = new VmsDialog();

		return d;
	}

	/**
	 * The VMS type field is what is shown as the sign's message text.
	 */
	private void showMessage() {
		((TextView) rootView.findViewById(R.id.vms_details__message))
				.setText(vms.type);
	}

	/**
	 * Returns true if the database holds at least one bookmark of kind 5 for this VMS id; any
	 * exception yields false, and the cursor and helper are closed in every case.
	 */
	private boolean hasBookmarks() {
		boolean bookmarked = false;
		BookmarkDatabase bookmarkDB = new BookmarkDatabase(getActivity());
		Cursor bm = null;
		try {
			bookmarkDB.open();
			bm = bookmarkDB.fetchPoiBookmark(vms.getPoiId(), 5);
			if (bm.getCount() != 0) {
				bookmarked =  true;
			}
		} catch (Exception e) {
		} finally {

			if (bm != null) {
				bm.close();
			}

			bookmarkDB.dbHelper.close();
		}

		return bookmarked;

	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();
		// The VMS comes from the shared singleton, not from the arguments, so the caller must set
		// selectedVms before showing the dialog.
		vms = SimplePoi.getInstance().vmsData.selected;

		getDialog().setTitle(vms.name);
		getDialog().setCanceledOnTouchOutside(true);

		((TextView) getDialog().findViewById(android.R.id.title))
				.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vms, 0, 0,
						0);
		((TextView) getDialog().findViewById(android.R.id.title))
				.setCompoundDrawablePadding(getResources().getInteger(
						R.integer.parameters__dialog_icon_padding));

		
 		showMessage();

		// The action callback is empty; this helper is used only to open the add-bookmark dialog.
		bookmarkWriter = new PoiActionHelper(getActivity()) {
			@Override
			public final void onLocationSelected(String poiId, LatLng position,
					int bookmarkType) {
			}
		};
		
		ImageView vmsRefresh = ((ImageView) getDialog().findViewById(
				R.id.vms_details__refresh));
		vmsRefresh.setVisibility(View.VISIBLE);
		vmsRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				try {
					// The request targets the city's SingleVms service with a signature computed
					// from the configured password; onBeforeLoad shows the spinner and hides the
					// message, and onPostExecute reverses that.
					if (vmsTask != null) {
						vmsTask.cancel(true);
					}
					vmsTask = new VmsRequestTask(vms.getPoiId(),
							vms.getLocation(), AppSettings.getInstance(
									getActivity()).getCurrentCity().getService(
									"SingleVms").url, getResources().getBoolean(
									R.bool.parameters__use_post_method),
							SignatureUtils
									.computeTimeSignature(getString(R.string.parameters__authentication_password))) {
						@Override
						public void onBeforeLoad() {
							if ((LinearLayout) rootView
									.findViewById(R.id.vms_details__loading) != null) {
								((LinearLayout) rootView
										.findViewById(R.id.vms_details__loading))
										.setVisibility(View.VISIBLE);
							}
							if ((TextView) rootView
									.findViewById(R.id.vms_details__message) != null) {
								((TextView) rootView
										.findViewById(R.id.vms_details__message))
										.setVisibility(View.GONE);
							}
						}

						@Override
						public final void onAfterLoad() {
							if ((LinearLayout) rootView
									.findViewById(R.id.vms_details__loading) != null) {
								((LinearLayout) rootView
										.findViewById(R.id.vms_details__loading))
										.setVisibility(View.GONE);
							}
							if ((TextView) rootView
									.findViewById(R.id.vms_details__message) != null) {
								((TextView) rootView
										.findViewById(R.id.vms_details__message))
										.setVisibility(View.VISIBLE);
							}
						}

						@Override
						protected final void onPostExecute(Object result) {
							// Only the type of the returned Vms is copied into the shown object
							// before the message is redrawn.
							Vms newVms = (Vms) result;
							this.onAfterLoad();
							vms.type = newVms.type;
							showMessage();
						}
					};
					vmsTask.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		if 	(
			AppSettings.getInstance(getActivity()).getCurrentCity().getService("PagedVms") != null
				&& AppSettings.getInstance(getActivity()).getCurrentCity().getService("PagedVms").findParam(
					"Bookmarks") != null) {
			// parseBoolean gives true only for "true" in any letter case, so any other value hides
			// the bookmark button.
			showBookmarks = Boolean
					.parseBoolean(AppSettings
							.getInstance(getActivity()).getCurrentCity().getService(
									"PagedVms").findParam("Bookmarks").value);
		}
		if (args != null && (args.getString("CALLING_ACTIVITY") != null)) {
			callingActivity = args.getString("CALLING_ACTIVITY");
		}
		// The map button appears in single pane, or in dual pane only when the dialog was opened
		// from BookmarksHome or Home.
		if (!isTablet ||
			(callingActivity != null && 
				(callingActivity.equalsIgnoreCase(BookmarksHome.class.getName()) || 
				callingActivity.equalsIgnoreCase(Home.class.getName()) ) 
			))
		{	
			ImageView vmsMap = ((ImageView) getDialog().findViewById(
					R.id.vms_details__map));
			vmsMap.setVisibility(View.VISIBLE);
			vmsMap.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					try {
						// The position and selection are stored before the intent starts, because
						// VmsMapActivity takes no extras and reads them from the singletons.
						AppSettings.getInstance(getActivity()).currentPosition = new LabeledPoint(
								vms.getLocation(), vms.name);
						SimplePoi.getInstance().vmsData.selected = vms;
						Intent intent = new Intent(getActivity(),
								VmsMapActivity.class);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		if (showBookmarks) {
			ImageView vmsBookmarks = ((ImageView) getDialog().findViewById(
					R.id.vms_details__bookmarks));
			// The bookmark button appears only when no calling activity was given; if the VMS is
			// already bookmarked it is greyed out and gets no click handler.
			if (callingActivity == null) {
				vmsBookmarks.setVisibility(View.VISIBLE);
			if (hasBookmarks() == true) {
						vmsBookmarks.setColorFilter(Color.GRAY);
				} else { 
					vmsBookmarks.setOnClickListener(new View.OnClickListener() {

						@Override
						public final void onClick(View v) {
							try {
								bookmarkWriter.showAddBookmarkDialog(
										vms.getPoiId(), vms.name, 5,
										vms.getLocation());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		}
	}
	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.vms_details, container, false);
		return rootView;
	}

}
