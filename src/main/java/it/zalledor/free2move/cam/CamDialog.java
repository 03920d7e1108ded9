/*
 * Shows one cam in a dialog: its name as the title, an image downloaded from the cam's url, and
 * buttons to refresh the image, open the cam on a full map and bookmark it. The cam is read from
 * SimplePoi.cams.selected when the activity is created, so callers must store it before
 * showing the dialog. The image task's callbacks work on rootView, inflated in onCreateView, and
 * each refresh starts a new task. Bookmark existence is checked once in BookmarkDatabase during
 * setup to decide whether the bookmark button is active.
 */
package it.zalledor.free2move.cam;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.AppState;
import it.zalledor.free2move.BookmarksHome;
import it.zalledor.free2move.Home;
import it.zalledor.free2move.business.AppUtils;
import it.zalledor.free2move.business.LabeledPoint;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.cam.Cam;
import it.zalledor.free2move.business.cam.DrawableLoadTask;
import it.zalledor.free2move.db.BookmarkDatabase;
import it.zalledor.freetomove.tiemme.R;

public final class CamDialog extends AppState {

	protected Cam				cam;
	private BookmarkStore		bookmarkHelper;
	/**
	 * Only the latest download is kept, and that one is cancelled in onDestroy.
	 */
	private DrawableLoadTask	loadTask		= null;
	private View				rootView		= null;
	/**
	 * Defaults to true; a Bookmarks parameter in the current city's PagedCams section overrides
	 * it.
	 */
	private boolean				bookmarksEnabled	= true;
	/**
	 * Class name passed in the CALLING_ACTIVITY argument, or null when absent.
	 */
	private String				callingActivity	= null;

	/**
	 * Returns a bare instance with no arguments set, so callingActivity stays null unless the
	 * caller supplies a bundle.
	 */
	public static CamDialog newInstance() {
		
		CamDialog f = new CamDialog();
		return f;
	}
	
	/**
	 * Starts a fresh download of cam.url. The loading indicator is shown and the image hidden
	 * while the download runs, then they are swapped back when it completes.
	 */
	private void resetAll() {
		
		if (loadTask != null)
			loadTask.cancel(true);
		loadTask = new DrawableLoadTask(getActivity()) {
			
			@Override
			public void onStart() {
				if ((LinearLayout) rootView.findViewById(R.id.cam_details__loading) != null)
					((LinearLayout) rootView.findViewById(R.id.cam_details__loading)).setVisibility(View.VISIBLE);
				if ((ImageView) rootView.findViewById(R.id.cam_details__cam_imgview) != null)
					((ImageView) rootView.findViewById(R.id.cam_details__cam_imgview)).setVisibility(View.GONE);
			}
			@Override
			public void onFinish() {
				if ((LinearLayout) rootView.findViewById(R.id.cam_details__loading) != null)
					((LinearLayout) rootView.findViewById(R.id.cam_details__loading)).setVisibility(View.GONE);
				if ((ImageView) rootView.findViewById(R.id.cam_details__cam_imgview) != null)
					((ImageView) rootView.findViewById(R.id.cam_details__cam_imgview)).setVisibility(View.VISIBLE);
				}
			@Override
			protected void onPostExecute(Object result) {
				Drawable d = (Drawable) result;
				// onFinish is called explicitly so visibility is restored before the result is
				// applied.
				onFinish();
				TextView textView = (TextView) rootView.findViewById(R.id.cam_details__image_not_available);
				// A non-null drawable is scaled to rootView through AppUtils and the not-available
				// label is hidden. A null result keeps the previous image and shows the label.
				if (d != null) {
					((ImageView)rootView.findViewById(R.id.cam_details__cam_imgview)).setImageDrawable(new BitmapDrawable(CamDialog.this.getResources(), AppUtils.scaleBitmapToView(d, rootView)));
					textView.setVisibility(View.GONE);
				} else {
					textView.setVisibility(View.VISIBLE);
				}
				
			}
		};
		// url must be set before execute so the task fetches the current cam.
		loadTask.url = cam.url;
		loadTask.execute();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle b = getArguments();
		
		// The cam must already be stored as the shared selection, since its name is used
		// immediately and resetAll and hasBookmark read its url and id.
		cam = SimplePoi.getInstance().cams.selected;
		getDialog().setTitle(cam.name);
		getDialog().setCanceledOnTouchOutside(true);
		((TextView)getDialog().findViewById(android.R.id.title)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.cam, 0, 0, 0);
		((TextView)getDialog().findViewById(android.R.id.title)).setCompoundDrawablePadding(getResources().getInteger(R.integer.parameters__dialog_icon_padding));
		
		// Loading starts here, after onCreateView has inflated rootView, which the task's
		// callbacks depend on. The image is scaled to rootView's width, so the download starts once a
		// layout pass gave rootView its size.
		rootView.post(new Runnable() {
			@Override
			public void run() {
				resetAll();
			}
		});
		
		bookmarkHelper = new BookmarkStore(getActivity());
		
		ImageView refresh = (ImageView) getDialog().findViewById(R.id.cam_details__refresh);
		refresh.setVisibility(View.VISIBLE);
		refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					resetAll();
				} catch (Exception e) {
					
					e.printStackTrace();
				}					
			}
		});
		// Bookmarks stay enabled unless this parameter exists. Its value goes through
		// Boolean.parseBoolean, so anything other than "true" (in any case) disables them.
		if (AppSettings.getInstance(getActivity()).getCurrentCity().getService("PagedCams").findParam("Bookmarks") != null) {	
			bookmarksEnabled = Boolean.parseBoolean(AppSettings.getInstance(getActivity()).getCurrentCity().getService("PagedCams").findParam("Bookmarks").value);
		}

		if (b !=null && b.getString("CALLING_ACTIVITY") != null) {
			callingActivity = b.getString("CALLING_ACTIVITY");
		}
		
		// The map button is shown when the dialog was not opened from a map, or when the caller is
		// BookmarksHome or Home, with class names compared ignoring case.
		if (!isTablet || (callingActivity != null && (callingActivity.equalsIgnoreCase(BookmarksHome.class.getName()) || callingActivity.equalsIgnoreCase(Home.class.getName())))) {
			ImageView map = (ImageView)getDialog().findViewById(R.id.cam_details__map);
			map.setVisibility(View.VISIBLE);
			map.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						// Stores the cam's position with its name and reselects the cam before
						// starting CamMapActivity, which builds its map from this shared state.
						AppSettings.getInstance(getActivity()).currentPosition = new LabeledPoint(cam.getLocation(), cam.name);
						SimplePoi.getInstance().cams.selected = cam;
						Intent intent = new Intent(getActivity(), CamMapActivity.class);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
			
			// Bookmarking is offered only when enabled and no calling activity was passed. An
			// existing bookmark greys the icon out and leaves it without a click listener.
			if (bookmarksEnabled && callingActivity == null) {
				ImageView bookmarks = (ImageView)getDialog().findViewById(R.id.cam_details__bookmarks);
				bookmarks.setVisibility(View.VISIBLE);
				if (hasBookmark()) {
					bookmarks.setColorFilter(Color.GRAY);
				} else {
					bookmarks.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							try {
								BookmarkStore store = bookmarkHelper;
								String id = cam.getPoiId();
								String name = cam.name;
								String url = cam.url;
								LatLng position = cam.getLocation();
								AlertDialog.Builder builder = new AlertDialog.Builder(store.context);
								builder.setTitle(store.context.getString(R.string.global__add_to_bookmarks));
								// the bookmark name can be edited before saving
								EditText input = new EditText(store.context);
								input.setText(name);
								builder.setView(input);
								// The positive button passes the store, id, input field, position
								// and url to SaveBookmarkListener. The negative button has no
								// listener, so it only dismisses the dialog.
								builder.setPositiveButton(store.context.getString(R.string.global__yes),
										new SaveBookmarkListener(store, id, input, position, url))
										.setNegativeButton(store.context.getString(R.string.global__no), null);
								builder.create().show();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
			
		}

	/**
	 * Returns true when any bookmark row exists for the cam's id. An exception yields false, and
	 * the cursor and database helper are closed in finally either way.
	 */
	private boolean hasBookmark() {
		boolean res = false;
		Cursor rows = null;
		BookmarkDatabase db = new BookmarkDatabase(getActivity());
		try {
			db.open();
			rows = db.fetchCamBookmark(cam.getPoiId());
			if (rows.getCount() != 0)
				res = true;
		} catch (Exception e) {
		} finally {
			if (rows != null)
				rows.close();
			db.dbHelper.close();
		}
		return res;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflated with attachToRoot false because the dialog attaches the returned view itself.
		rootView = inflater.inflate(R.layout.cam_details, container, false);
		return rootView;
	}
	
	
	@Override
	public void onDestroy() {
		// Stops a pending image download so its callbacks do not touch views after the dialog is
		// destroyed.
		if (loadTask != null)
			loadTask.cancel(true);
		super.onDestroy();
	}

}
