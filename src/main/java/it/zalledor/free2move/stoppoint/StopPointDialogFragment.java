/*
 * Shows a dialog with the departures, served lines and actions for the stop point selected in the
 * shared business AppState. onCreateView inflates rootView, then onActivityCreated reads the
 * arguments, derives the showLines, filterByLine and agencyMode flags, starts a StopPointFetchTask
 * and wires the action buttons. The fetch task's onPostExecute fills the title, download button,
 * schedule table and lines list, and copies id, name, location and update time back into
 * stopPoint, which the button handlers read later. Timetable downloads run through
 * FtpDownloadTask, whose progress dialog is kept in a fragment field so onDestroy can dismiss it
 * while also cancelling the current fetch.
 */
package it.zalledor.free2move.stoppoint;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.AppState;
import it.zalledor.free2move.BookmarksHome;
import it.zalledor.free2move.Home;
import it.zalledor.free2move.PoiActionHelper;
import it.zalledor.free2move.business.JsonCallback;
import it.zalledor.free2move.business.LabeledPoint;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.query.TypeCodes;
import it.zalledor.free2move.business.directions.JourneyLocation;
import it.zalledor.free2move.business.directions.RequestInfo;
import it.zalledor.free2move.business.stoppoint.Line;
import it.zalledor.free2move.business.stoppoint.StopPoint;
import it.zalledor.free2move.business.stoppoint.StopPointIcons;
import it.zalledor.free2move.business.stoppoint.StopPointTask;
import it.zalledor.free2move.business.stoppoint.UrlDetail;
import it.zalledor.free2move.db.BookmarkDatabase;
import it.zalledor.free2move.directions.DirectionsSettingsDialog;
import it.zalledor.free2move.usernotification.UserNotificationDialog;
import it.zalledor.freetomove.tiemme.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.text.DateFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StopPointDialogFragment extends AppState implements JsonCallback 
{
	/**
	 * A new instance is built for every fetch because an AsyncTask can execute only once; its
	 * callbacks use rootView and the dialog, so it must start after onCreateView.
	 */
	private final class StopPointFetchTask extends StopPointTask
	{
		private StopPointFetchTask(LatLng perimeterCenter, 
												 String stopPointWs,
												 boolean usePostMethod,
												 String timeSignature) 
		{
			super(perimeterCenter, 
				  stopPointWs,
				  usePostMethod,
				  timeSignature);
		}
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			StopPointDialogFragment.this.rootView.findViewById(R.id.schedule_details__loading).setVisibility(View.VISIBLE);
			// The lines spinner appears only on the first load; once the refresh button has set
			// refreshing, later fetches leave the lines area as it is while loading.
			if(!StopPointDialogFragment.this.refreshing)
				StopPointDialogFragment.this.rootView.findViewById(R.id.schedule_details__lines_loading).setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(Object response)
		{
			StopPoint result = (StopPoint) response;
			try
			{
				// A null result means the fetch failed; the else branch hides the actions that
				// need stop point data and shows an error text.
				if(result != null)
				{
					StopPointDialogFragment.this.rootView.findViewById(R.id.schedule_details__loading).setVisibility(View.GONE);
					StopPointDialogFragment.this.rootView.findViewById(R.id.schedule_details__lines_loading).setVisibility(View.GONE);
					
					((TextView)getDialog().findViewById(android.R.id.title)).setCompoundDrawablesWithIntrinsicBounds(StopPointIcons.getStopPointIcon(result.type), 0, 0, 0);
					getDialog().setTitle(result.name);
					
					final ArrayList<UrlDetail> urls = result.urlDetails;
					ImageView btnDownload = (ImageView)getDialog().findViewById(R.id.schedule_details__download_timetable);
					// Writable requires the mounted state, which also satisfies the readable
					// check, so the inner test passes whenever this one does.
					if(urls != null && 
					   urls.size() > 0 &&
					   isExternalStorageWritable())
					{
						if(isExternalStorageReadable())
						{
							btnDownload.setVisibility(View.VISIBLE);
							btnDownload.setOnClickListener(new DownloadClickListener(StopPointDialogFragment.this, urls));
						}
					}
					
					((TableLayout)StopPointDialogFragment.this.rootView.findViewById(R.id.schedule_details__schedules)).removeAllViews();
					// Three outcomes: null schedules show the error text, an empty list shows the
					// no-schedules text, and anything else builds the table.
					if(result.schedules != null)
					{	
						if(result.schedules.size() == 0)
						{
							((TextView)StopPointDialogFragment.this.rootView.findViewById(R.id.schedule_details__next_departures_window)).setText(getString(R.string.stop_point__no_shedules));
						}
						else
						{
							try
							{
								// Layout programmatically generated...
								
								// 1. Loading data
								
								TravelDiaryAdapter travelDiaryAdapter = new TravelDiaryAdapter(StopPointDialogFragment.this.getActivity(), result.schedules, StopPointDialogFragment.this.stopPoint);
								
								TableLayout tableLayout = (TableLayout)StopPointDialogFragment.this.rootView.findViewById(R.id.schedule_details__schedules);
								tableLayout.removeAllViews();
								
								// 2. Header
								
								LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								View scheduleHeadersTableLayout  = inflater.inflate(R.layout.schedule_header, null, false);
								
								// The line header text is set only when the first departure has a
								// time that is neither empty nor the literal string "null";
								// otherwise the layout's own header text stays.
								if(result.schedules.get(0).time != null &&
								   !result.schedules.get(0).time.equals("") &&
								   !result.schedules.get(0).time.equals("null"))
								{
									// Stop type 2 takes the header strings whose names end in
									// _metro; every other type takes the plain ones.
									if(stopPoint.type == 2)
										((TextView)scheduleHeadersTableLayout.findViewById(R.id.schedule_header__line)).setText(String.format("%s %s %s", getString(R.string.stop_point__line_header_metro), getString(R.string.stop_point__separator_header_metro), getString(R.string.stop_point__towards_header_metro)));
									else
										((TextView)scheduleHeadersTableLayout.findViewById(R.id.schedule_header__line)).setText(String.format("%s %s %s", getString(R.string.stop_point__line_header), getString(R.string.stop_point__separator_header), getString(R.string.stop_point__towards_header)));
								}
								
								// Managing the visibility of the real time legend...
								
								if(getResources().getBoolean(R.bool.parameters__is_real_time_highlighted))
								{
									StopPointDialogFragment.this.rootView.findViewById(R.id.schedule_details__real_time_legend).setVisibility(View.VISIBLE);
								}
								
								// Schedule delay visibility management...
								
								if(getResources().getBoolean(R.bool.parameters__show_delay))
								{
									// With delays shown, the header's delay column becomes
									// visible; columns 1 and 3 may shrink to make room while
									// column 2 keeps its width.
									tableLayout.setColumnShrinkable(1, true);
									tableLayout.setColumnShrinkable(2, false);
									tableLayout.setColumnShrinkable(3, true);
									scheduleHeadersTableLayout.findViewById(R.id.schedule_header__delay).setVisibility(View.VISIBLE);
								}
								
								// Append the header of the table...
								
								tableLayout.addView(scheduleHeadersTableLayout);
								
								// 3. Rows creation
								
								View scheduleRowTableLayout = null;
	
								// Rows come from TravelDiaryAdapter with no recycled view or
								// parent, one per schedule entry, appended below the header in
								// list order.
								for(int row = 0; row < result.schedules.size(); row++)
								{
									scheduleRowTableLayout = travelDiaryAdapter.getView(row, null, null);
									tableLayout.addView(scheduleRowTableLayout);
								}
							} 
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
						}
					}
					else
					{
						((TextView)StopPointDialogFragment.this.rootView.findViewById(R.id.schedule_details__next_departures_window)).setText(getString(R.string.global__retrive_data_error));
					}
					
					// The lines list has three states: a non-empty list goes into the adapter, an
					// empty one shows the no-element text, and null shows the error text.
					if(showLines)
					{
						StopPointDialogFragment.this.rootView.findViewById(R.id.schedule_details__lines_container).setVisibility(View.VISIBLE);
						StopPointDialogFragment.this.rootView.findViewById(R.id.schedule_details__lines_header).setVisibility(View.VISIBLE);
						StopPointDialogFragment.this.rootView.findViewById(R.id.schedule_details__lines).setVisibility(View.VISIBLE);
						
						ArrayList<Line> lines = result.lines;
						
						if(lines != null && lines.size() > 0)
						{
							StopPointDialogFragment.this.rootView.findViewById(R.id.schedule_details__lines_not_found).setVisibility(View.GONE);
							
							LineListAdapter adapter = new LineListAdapter(StopPointDialogFragment.this.getActivity(), lines);
							ListView linesListView = (ListView)StopPointDialogFragment.this.rootView.findViewById(R.id.schedule_details__lines);
							linesListView.setAdapter(adapter);
						}
						else if(lines != null && lines.size() == 0)
						{
							StopPointDialogFragment.this.rootView.findViewById(R.id.schedule_details__lines_not_found).setVisibility(View.VISIBLE);
							((TextView)StopPointDialogFragment.this.rootView.findViewById(R.id.schedule_details__lines_not_found)).setText(getString(R.string.global__no_element_found));
						}
						else
						{
							StopPointDialogFragment.this.rootView.findViewById(R.id.schedule_details__lines_not_found).setVisibility(View.VISIBLE);
							((TextView)StopPointDialogFragment.this.rootView.findViewById(R.id.schedule_details__lines_not_found)).setText(getString(R.string.global__retrive_data_error));
						}
					}
					
					// Update stop point data...
					
					StopPointDialogFragment.this.stopPoint.setPoiId(result.getPoiId());
					// Together with the id set above, these copies make the map, bookmark,
					// feedback and notification handlers use the fetched values instead of those
					// from the original selection.
					StopPointDialogFragment.this.stopPoint.name = result.name;
					StopPointDialogFragment.this.stopPoint.setLocation(result.getLocation());
					StopPointDialogFragment.this.stopPoint.lastUpdate = result.lastUpdate;
					
					// Update last update label...
					
					if(StopPointDialogFragment.this.stopPoint.lastUpdate != null)
					{
						// The time uses the device locale's short time style, such as 14:05 in a
						// 24-hour locale, inserted into the stop_point__last_update pattern.
						StopPointDialogFragment.this.rootView.findViewById(R.id.schedule_details__last_update_container).setVisibility(View.VISIBLE);
						((TextView)StopPointDialogFragment.this.rootView.findViewById(R.id.schedule_details__last_update)).setText(String.format(getString(R.string.stop_point__last_update), 
								DateFormat.getTimeInstance(DateFormat.SHORT).format(StopPointDialogFragment.this.stopPoint.lastUpdate)));	
					}
				}
				else
				{
					StopPointDialogFragment.this.rootView.findViewById(R.id.schedule_details__loading).setVisibility(View.GONE);
					StopPointDialogFragment.this.rootView.findViewById(R.id.schedule_details__lines_loading).setVisibility(View.GONE);
					
					// Actions that depend on loaded stop data are hidden, since nothing was
					// loaded.
					StopPointDialogFragment.this.rootView.findViewById(R.id.schedule_details__map).setVisibility(View.GONE);
					StopPointDialogFragment.this.rootView.findViewById(R.id.schedule_details__refresh).setVisibility(View.GONE);
					StopPointDialogFragment.this.rootView.findViewById(R.id.schedule_details__bookmarks).setVisibility(View.GONE);
					StopPointDialogFragment.this.rootView.findViewById(R.id.schedule_details__last_update_container).setVisibility(View.GONE);
					
					((TextView)StopPointDialogFragment.this.rootView.findViewById(R.id.schedule_details__next_departures_window)).setText(getString(R.string.global__retrive_data_error));
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Feeds the lines ListView, inflating a line_item row only when no recycled view is passed in.
	 */
	private final class LineListAdapter extends ArrayAdapter<Line>
	{
		private Context context;
		private ArrayList<Line> lines;

		public LineListAdapter(Context context, ArrayList<Line> lines)
		{
			super(context, R.layout.line_item, lines);
			this.context = context;
			this.lines = lines;
		}
		
		@Override
		public View getView(int i, View view, ViewGroup viewGroup)
		{
			View row = view;

			if (row == null) 
			{
				LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.line_item, null);
			}

			Line line = this.lines.get(i);

			if (line != null) 
			{
				TextView lineName = (TextView)row.findViewById(R.id.line_item__line);
				
				// A sortRank of 1 wraps the name in the stop_point__scheduled_time_supported_rt
				// pattern; any other rank shows the bare name.
				if(line.sortRank == 1)
					lineName.setText(String.format(getString(R.string.stop_point__scheduled_time_supported_rt), line.name));
				else
					lineName.setText(line.name);
			}

			return row;
		}
	}
	
	/**
	 * Downloads one file over FTP into a local folder on a background thread, then offers to open
	 * it in an app the user picks from a chooser.
	 */
	public final class FtpDownloadTask extends AsyncTask
	{
		private Context context;
		private String host;
		private String user;
		private String password;
		private String path;
		private String destination;
		private String mimeType;
		
		public FtpDownloadTask(Context context, String url, File destFolder, String mimeType, String user, String password)
		{
			this.context = context;
			this.mimeType = mimeType;
			this.user = user;
			this.password = password;
			// Text before the first slash is the host and the rest is the remote path, e.g.
			// "host/tt/line1.pdf" gives host "host" and path "tt/line1.pdf"; a URL with no slash
			// makes substring throw here, and the calling listener turns that into an error toast.
			this.host = url.substring(0, url.indexOf("/"));
			this.path = url.substring(url.indexOf("/") + 1);
			// The destination joins the folder and the last path segment with a slash. For example,
			// "tt/line1.pdf" with folder /sdcard/Download gives /sdcard/Download/line1.pdf.
			this.destination = destFolder.getPath() + "/" + this.path.substring(this.path.lastIndexOf("/") + 1);
		}
		
		/**
		 * Returns the last outcome assigned: the login result when credentials are set, then the
		 * retrieveFile result once the transfer runs; the exceptions caught below are not passed
		 * on, so the caller sees only this Boolean.
		 */
		private Boolean downloadFile()
		{
			Boolean isSuccessful = false;
			
			try 
			{
				String.format("Host: %s", this.host); 
				String.format("File: %s", this.path); 
				String.format("User: %s - Password: %s", this.user, this.password); 
				String.format("Destination: %s", this.destination); 
				
				org.apache.commons.net.ftp.FTPClient ftpClient = new org.apache.commons.net.ftp.FTPClient();
		        
		        try 
		        {
		            ftpClient.connect(this.host);
		            
		            // Login is tried only when both user and password are non-empty; otherwise the
		            // code goes on without logging in.
		            if(this.user != null &&
		               !this.user.equals("") &&
		               this.password != null &&
		               !this.password.equals(""))
		            {
		            	isSuccessful = ftpClient.login(this.user, this.password);
		            }
		            
	                int reply = ftpClient.getReplyCode();
	                // Binary type and passive mode are requested only after a positive completion
	                // reply; binary mode keeps the file bytes unaltered, and passive mode has the
	                // client open the data connection.
	                if(org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(reply))
	                {
	                	if(ftpClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE))
						{
	                		// setFileType has stored the binary file type
							// and the non-print format
						}
	                	ftpClient.enterLocalPassiveMode();
	                	// which also clears the passive host
	                	// and the passive port
	                }

					// The local file is created or overwritten before the transfer and is closed
					// in the finally block even if retrieveFile throws.
					FileOutputStream outputStream = new FileOutputStream(this.destination);
					try
					{
                		isSuccessful = ftpClient.retrieveFile(this.path, outputStream);
					}
					finally
					{
                		outputStream.close();
					}

	                ftpClient.logout();
	                ftpClient.disconnect();
		        } 
		        catch (SocketException e) 
		        {
		        } 
		        catch (IOException e) 
		        {
		        }
		        finally
		        {
		        	// An exception skips the normal disconnect above, so the connection is closed
		        	// here if it is still open.
		        	if(ftpClient.isConnected())
		        	{
		        		try
		        		{
		        			ftpClient.disconnect();
		        		}
		        		catch (IOException e)
		        		{
		        		}
		        	}
		        }
			} 
			catch (Exception e) 
			{
			}
			
			return isSuccessful;
		}
		
		@Override
		protected void onPreExecute() 
		{
			// The progress dialog is stored on the fragment so that onDestroy can dismiss it if the
			// fragment goes away mid-download.
			progressDialog = new ProgressDialog(StopPointDialogFragment.this.getActivity());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.global__loading));
            progressDialog.show();
            super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object[] params) 
		{
			// Runs on a background thread; the returned Boolean reaches onPostExecute on the UI
			// thread.
			return this.downloadFile();
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean isSuccessful = (Boolean)result;
			
			try
			{
				super.onPostExecute(isSuccessful);
				// The spinner is closed whether or not the download worked.
				if(progressDialog != null && progressDialog.isShowing())
				{
					progressDialog.hide();
					progressDialog.cancel();
				}
				
				if(isSuccessful)
				{
					// The viewer intent carries the file URI and the MIME type from the extension;
					// NO_HISTORY keeps the viewer out of the back stack once the user leaves it,
					// and if no app can open the file nothing is shown.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					File file = new File(destination);
			        intent.setDataAndType(Uri.fromFile(file), this.mimeType);
			        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			        
			        Intent chooser = Intent.createChooser(intent, this.context.getString(R.string.stop_point__real_time_open_file));
			        
			        try 
			        {
			        	startActivity(chooser);
			        } 
			        catch (ActivityNotFoundException e) 
			        {
			        }
				}
				else
				{
					Toast.makeText(StopPointDialogFragment.this.getActivity(), StopPointDialogFragment.this.getActivity().getString(R.string.global__retrive_data_error), Toast.LENGTH_LONG).show();
				}
			}
			catch(Exception ex)
			{
			}
		}
	}
	
	/**
	 * Defaults to true and can be switched by the Bookmarks parameter of the PagedStops service.
	 */
	private boolean bookmarksEnabled;
	
	private boolean directionsEnabled;
	
	private PoiActionHelper locationPicker;
	
	/**
	 * The LineId argument, or null when none was passed.
	 */
	private String lineId;
	
	private boolean filterByLine;
	
	/**
	 * Set in onActivityCreated; when true, the fetch also requests lines, and the lines list is
	 * shown and reacts to taps.
	 */
	private boolean showLines;
	
	/**
	 * Set by the refresh button and never cleared, so every later fetch counts as a refresh.
	 */
	private boolean refreshing;
	
	/**
	 * The fetch in flight or last started; replaced on each fetch and cancelled in onDestroy.
	 */
	private StopPointTask stopPointTask;
	
	private String callingActivity;
	
	private String agency;
	
	/**
	 * True only when opened from Home with an AGENCY argument; the fetch then sends the stop id as
	 * a code instead of a node id.
	 */
	private boolean agencyMode;
	
	/**
	 * Filled by the directions button before the options dialog opens; onLocationSelected compares
	 * the chosen entry against it.
	 */
	String[] directionOptions;
	
	/**
	 * Taken from the shared selection in onActivityCreated and updated in place by each successful
	 * fetch.
	 */
	StopPoint stopPoint;
	
	RequestInfo requestInfo;
	
	/**
	 * Null until onCreateView sets it.
	 */
	View rootView;
	
	ProgressDialog progressDialog;
	
	public StopPointDialogFragment()
	{
		this.rootView = null;
		this.bookmarksEnabled = true;
		this.callingActivity = null;
		this.directionsEnabled = false;
		this.lineId = null;
		this.filterByLine = false;
		this.showLines = false;
		this.refreshing = false;
		this.agencyMode = false;
		this.agency = null;
	}
	
	/**
	 * Creates the fragment with its defaults; the LineId, CALLING_ACTIVITY and AGENCY options are
	 * read from the arguments in onActivityCreated.
	 */
	public static StopPointDialogFragment newInstance()
	{
		StopPointDialogFragment fragment = new StopPointDialogFragment();
		return fragment;
	}
	
	private boolean isExternalStorageWritable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	private boolean isExternalStorageReadable()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}
	
	/**
	 * Builds and starts a fetch for the current stop from the city's location, its SingleStop
	 * service URL, the POST flag and a time signature computed by SignatureUtils, then applies the
	 * flags: code or node id according to agencyMode, the line filter, the lines request, the
	 * agency and the active-lines setting.
	 */
	private void fetchStopPoint()
	{
		this.stopPointTask = new StopPointFetchTask(AppSettings.getInstance(getActivity().getApplicationContext()).getCurrentCity().location,
												    AppSettings.getInstance(getActivity()).getCurrentCity().getService("SingleStop").url,
											  		getResources().getBoolean(R.bool.parameters__use_post_method),
											  		SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password)));
		
		if(this.agencyMode)
			this.stopPointTask.setCode(this.stopPoint.getPoiId());
		else
			this.stopPointTask.setNodeId(this.stopPoint.getPoiId());
		
		if(this.filterByLine)
			this.stopPointTask.setLineId(this.lineId);
		
		if(this.showLines)
			this.stopPointTask.requestLine();
		
		if(this.agency != null)
			this.stopPointTask.setAgency(this.agency);
		
		this.stopPointTask.setActive(getResources().getBoolean(R.bool.parameters__show_active_line));

		this.stopPointTask.execute();
	}
	
	/**
	 * Looks up the stop id with type 0 in the bookmark database; any exception leaves the answer
	 * false, and the finally block closes the cursor and the database.
	 */
	private boolean isBookmarked()
	{
		Cursor cursor = null;
		boolean bookmarked = false;
        BookmarkDatabase bookmarkDatabase = new BookmarkDatabase(getActivity());
		try
		{
        	bookmarkDatabase.open();
			cursor = bookmarkDatabase.fetchPoiBookmark(this.stopPoint.getPoiId(), 0);
			if(cursor.getCount() != 0)
				bookmarked = true;
		}
		catch(Exception ex)
		{
		}
		finally
		{
			if(cursor != null)
				cursor.close();
			
			bookmarkDatabase.database.close();
		}
		
		return bookmarked;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		this.rootView = inflater.inflate(R.layout.schedule_details, container, false);
		
		return this.rootView;
	}
	
	/**
	 * Receives the result of the feedback dialog, which gets this fragment as its listener; the
	 * toast is posted through runOnUiThread, so the callback may arrive on any thread. A null
	 * result or a false SendPtdataFeedbackResult gives the not-sent message, and a missing or
	 * non-boolean key throws JSONException, so no toast appears.
	 */
	@Override
	public void onJsonResult(final JSONObject result) 
	{
		getActivity().runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try 
				{
					String message = null;
					if(result != null && result.getBoolean("SendPtdataFeedbackResult"))
						message = getString(R.string.global__feedback_sent);
					else
						message = getString(R.string.global__feedback_not_sent);
						
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Runs after onCreateView, so rootView exists; stopPoint must be read here before the fetch
	 * starts.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		Bundle params = this.getArguments();
		
		// The selection must be set before the dialog opens, because its name is used for the
		// title below.
		this.stopPoint = it.zalledor.free2move.business.AppState.getInstance().stopPoints.selected;
		
		if(params != null &&
		   params.containsKey("LineId"))
		{
			this.lineId = params.getString("LineId");
		}
		
		// With SingleStop present and view_lines_in_schedules on, lines show when no LineId was
		// passed, or when one was passed but filter_schedules_by_line is off; with a LineId and
		// filtering on, filterByLine is set instead and lines stay hidden.
		if(AppSettings.getInstance(getActivity().getApplicationContext()).getCurrentCity().getService("SingleStop") != null &&
		   this.lineId != null &&
		   !getResources().getBoolean(R.bool.parameters__filter_schedules_by_line) &&
		   getResources().getBoolean(R.bool.parameters__view_lines_in_schedules))
		{
			this.showLines = true;
		}
		else if(AppSettings.getInstance(getActivity().getApplicationContext()).getCurrentCity().getService("SingleStop") != null &&
		        this.lineId == null &&
		        getResources().getBoolean(R.bool.parameters__view_lines_in_schedules))
		{
			this.showLines = true;
		}
		
		// Needs both a LineId and the filter_schedules_by_line flag; the fetch then sends that
		// line id.
		this.filterByLine = ((this.lineId != null) && (getResources().getBoolean(R.bool.parameters__filter_schedules_by_line)));
		
		if(params != null && 
		   params.containsKey("CALLING_ACTIVITY") &&
		   params.getString("CALLING_ACTIVITY").equalsIgnoreCase(Home.class.getName()) &&
		   params.containsKey("AGENCY") 
		   )
		{
			this.agencyMode = true;
			this.agency = params.getString("AGENCY");
		}
		
		// The title shows the selection's name and a generic stop icon until the fetch replaces
		// both.
		getDialog().setTitle(this.stopPoint.name);
		getDialog().setCanceledOnTouchOutside(true);
		((TextView)getDialog().findViewById(android.R.id.title)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.stop_point, 0, 0, 0);
		((TextView)getDialog().findViewById(android.R.id.title)).setCompoundDrawablePadding(getResources().getInteger(R.integer.parameters__dialog_icon_padding));
		
		// The fetch result is delivered later on the UI thread, after this method has finished
		// wiring the handlers below.
		this.fetchStopPoint();
		
		this.locationPicker = new PoiActionHelper(this.getActivity())
		{
			@Override
			public void onLocationSelected(String locationName, LatLng locationLatLng, int locationIndex)
			{
				try
				{
					// Set modalities for direction request
					
					requestInfo = new RequestInfo();
					
					// Bitmask default of 15 unless the journey planner defines
					// TransportModalityType. For example, with 15 the to-stop option gets 15 & 1 =
					// 1, so modes becomes 1; with a parameter of 6, 6 & 1 = 0 leaves modes at its
					// RequestInfo default, while the from-stop check 6 & 4 = 4 sets modes to 4.
					int modalities = 15;
					
					if(AppSettings.getInstance(StopPointDialogFragment.this.getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner).findParam("TransportModalityType") != null)
						modalities = Integer.parseInt(AppSettings.getInstance(StopPointDialogFragment.this.getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner).findParam("TransportModalityType").value);
					
					// Route from current position to this stop point
					
					if(directionOptions[locationIndex].equals(StopPointDialogFragment.this.getResources().getStringArray(R.array.directions__get_directions_from_to_array)[0]))
					{
						if((modalities & 1) > 0)
							requestInfo.modes = 1;  
						
						if(AppSettings.getInstance(StopPointDialogFragment.this.getActivity()).initialized)
							requestInfo.origin = new JourneyLocation(AppSettings.getInstance(StopPointDialogFragment.this.getActivity()).currentPosition.position, AppSettings.getInstance(StopPointDialogFragment.this.getActivity()).currentPosition.label);
						requestInfo.destination = new JourneyLocation(stopPoint.getLocation(), stopPoint.name);
					}
					
					// Route from this stop point to current position
					
					else if(directionOptions[locationIndex].equals(StopPointDialogFragment.this.getResources().getStringArray(R.array.directions__get_directions_from_to_array)[1]))
					{
						// Entry 1 routes from the stop to the current position, again adding the
						// position only when AppSettings is initialized.
						if((modalities & 4) > 0)
							requestInfo.modes = 4;  
						
						requestInfo.origin = new JourneyLocation(stopPoint.getLocation(), stopPoint.name);
						if(AppSettings.getInstance(StopPointDialogFragment.this.getActivity()).initialized)
							requestInfo.destination = new JourneyLocation(AppSettings.getInstance(StopPointDialogFragment.this.getActivity()).currentPosition.position, AppSettings.getInstance(StopPointDialogFragment.this.getActivity()).currentPosition.label);
					}
					
					// Save settings into application state
					
					it.zalledor.free2move.business.AppState.getInstance().directions.requestInfo = requestInfo;
					
					// Call options dialog...
					
					DirectionsSettingsDialog.newInstance().show(StopPointDialogFragment.this.getFragmentManager(), DirectionsSettingsDialog.class.getName());
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		};
		
		ImageView btnRefresh = (ImageView)getDialog().findViewById(R.id.schedule_details__refresh);
		btnRefresh.setVisibility(View.VISIBLE);
		btnRefresh.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				try
				{
					// Marks this and every later fetch as a refresh, so the lines spinner stays
					// hidden.
					refreshing = true;
					fetchStopPoint();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
		
		// parseBoolean is true only for "true" in any letter case, so any other value turns
		// bookmarks off.
		if(AppSettings.getInstance(getActivity()).getCurrentCity().getService("PagedStops").findParam("Bookmarks") != null)
			this.bookmarksEnabled = Boolean.parseBoolean(AppSettings.getInstance(getActivity()).getCurrentCity().getService("PagedStops").findParam("Bookmarks").value);
		
		if(params != null && params.getString("CALLING_ACTIVITY") != null)
			this.callingActivity =  params.getString("CALLING_ACTIVITY");
		
		// The map button always appears on phones; on tablets it appears only when the dialog was
		// opened from BookmarksHome or Home.
		if(!isTablet || 
			(this.callingActivity != null && 
			 (this.callingActivity.equalsIgnoreCase(BookmarksHome.class.getName()) || this.callingActivity.equalsIgnoreCase(Home.class.getName()))))
		{
			ImageView btnMap = (ImageView)getDialog().findViewById(R.id.schedule_details__map);
			btnMap.setVisibility(View.VISIBLE);
			btnMap.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					try
					{
						AppSettings.getInstance(getActivity()).currentPosition = new LabeledPoint(stopPoint.getLocation(), stopPoint.name);

						it.zalledor.free2move.business.AppState.getInstance().stopPoints.selected = stopPoint;
						
						Intent stopPointMapIntent = new Intent(getActivity(), StopPointMapActivity.class);
						StopPointDialogFragment.this.startActivity(stopPointMapIntent);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
		} 
		
		// Bookmarks are offered unless turned off or the dialog was opened from BookmarksHome.
		if(this.bookmarksEnabled &&
		   (this.callingActivity == null ||
		    (this.callingActivity != null && !this.callingActivity.equalsIgnoreCase(BookmarksHome.class.getName()))))
		{
			ImageView btnBookmarks = (ImageView)getDialog().findViewById(R.id.schedule_details__bookmarks);
			btnBookmarks.setVisibility(View.VISIBLE);
			
			// Checked once at setup: an already bookmarked stop gets a gray tint and no click
			// handler, so it cannot be added again from here.
			if(this.isBookmarked())
				btnBookmarks.setColorFilter(Color.GRAY);
			else
			{
				btnBookmarks.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						try
						{
							 locationPicker.showAddBookmarkDialog(stopPoint.getPoiId(), stopPoint.name, 0, stopPoint.getLocation());
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
				});
			}
		}
		
		// Directions need the journeyPlanner service and need plan_a_journey_by_string to be off.
		this.directionsEnabled = ((!getResources().getBoolean(R.bool.parameters__plan_a_journey_by_string)) && 
							   	  (AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.journeyPlanner) != null));

		if(this.directionsEnabled)
		{
			ImageView btnDirections = (ImageView)getDialog().findViewById(R.id.schedule_details__directions);
			btnDirections.setVisibility(View.VISIBLE);
			btnDirections.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						// directionOptions must be filled before the options dialog opens, since
						// onLocationSelected indexes into it.
						directionOptions = getResources().getStringArray(R.array.directions__get_directions_from_to_array);
						locationPicker.showPoiOptionsDialog(stopPoint.name, stopPoint.getLocation());
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
		}
		
		if(this.showLines)
		{
			ListView lines = (ListView)this.rootView.findViewById(R.id.schedule_details__lines);
			lines.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) 
				{
					// Resetting first leaves the shared state holding only the tapped line, as a
					// one-item result and a favorite.
					it.zalledor.free2move.business.AppState.getInstance().reset();
					
					Line selectedLine = (Line)parent.getItemAtPosition(position);
					
					ArrayList<Line> result = new ArrayList<Line>();
					result.add(selectedLine);
					
					// Save selected line in application state...
					
					Pair<Integer, ArrayList<Line>> r = new Pair<Integer, ArrayList<Line>>(1, result);
					
					it.zalledor.free2move.business.AppState.getInstance().lines.setResults(r);
					it.zalledor.free2move.business.AppState.getInstance().lines.favorites.add(selectedLine);
					
					if(getResources().getBoolean(R.bool.parameters__show_scheduled_time))
					{
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
						alertDialogBuilder.setTitle(String.format(getResources().getString(R.string.stop_point__choose_an_option), selectedLine.name));
						DialogInterface.OnClickListener onItemClickListener = new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog,	int which) 
							{
								Intent lineHome = null;
								
								// Option 0 opens LineHome; any other option stores this stop as
								// the selection and opens ScheduledTimeActivity.
								if(which == 0)
								{
									lineHome = new Intent(getActivity(), LineHome.class);
									startActivity(lineHome);
								}
								else
								{
									it.zalledor.free2move.business.AppState.getInstance().stopPoints.selected = stopPoint;
									lineHome = new Intent(getActivity(), ScheduledTimeActivity.class);
									startActivity(lineHome);
								}
							}
						};
						
						alertDialogBuilder.setItems(getActivity().getResources().getStringArray(R.array.stop_point__choose_option_for_line), onItemClickListener).
							setNegativeButton(getActivity().getString(R.string.global__close), null);
						
						AlertDialog dialog = alertDialogBuilder.create();
						dialog.show();
					}
					else
					{
						Intent lineHome = new Intent(getActivity(), LineHome.class);
						startActivity(lineHome);
					}
				}
				
			});
		}
		
		// The feedback action appears only when the city offers PTQualityFeedback; setting this
		// fragment as the dialog's listener routes its answer to onJsonResult.
		if(AppSettings.getInstance(getActivity().getApplicationContext()).getCurrentCity().getService("PTQualityFeedback") != null)
		{
			this.rootView.findViewById(R.id.schedule_details__qod).setVisibility(View.VISIBLE);
			this.rootView.findViewById(R.id.schedule_details__qod).setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					FeedbackDialog feedbackDialog = FeedbackDialog.newInstance();
					Bundle args = new Bundle();
					args.putString("CALLING_ACTIVITY", stopPoint.getPoiId());
					feedbackDialog.setArguments(args);
					feedbackDialog.listener = StopPointDialogFragment.this;
					feedbackDialog.show(getActivity().getSupportFragmentManager(), FeedbackDialog.class.getName());
				}
			});
		}
		
		// The notification action needs the UserNotificationInsert service and TypeCodes accepting
		// type 4, the same service id placed in the arguments.
		if(AppSettings.getInstance(getActivity().getApplicationContext()).getCurrentCity().getService("UserNotificationInsert") != null &&
		   TypeCodes.isValidType(4))
		{
			this.rootView.findViewById(R.id.schedule_details__usernotification).setVisibility(View.VISIBLE);
			this.rootView.findViewById(R.id.schedule_details__usernotification).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view) 
				{
					UserNotificationDialog dialog = UserNotificationDialog.newInstance();
					Bundle args = new Bundle();
					
					args.putInt("USER_NOTIFICATION_SERVICE_ID", 4);
					args.putString("USER_NOTIFICATION_OBJECT_ID", stopPoint.getPoiId());
					args.putString("USER_NOTIFICATION_OBJECT_NAME", stopPoint.name);
					dialog.setArguments(args);
					
					dialog.show(getActivity().getSupportFragmentManager(), StopPointDialogFragment.class.getName());
				}
			});
		}
	}
	
	/**
	 * Cancels the fetch with interruption and dismisses any open download spinner, so neither
	 * outlives the fragment.
	 */
	@Override
	public void onDestroy()
	{
		if(this.stopPointTask != null)
			this.stopPointTask.cancel(true);
		
		// The isShowing check skips a spinner that onPostExecute has already closed.
		if(this.progressDialog != null && this.progressDialog.isShowing())
			this.progressDialog.dismiss();
		
		super.onDestroy();
	}
}
