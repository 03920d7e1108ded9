/*
 * Shows the current city's lines in an expandable list, with each line as a group and its routes
 * as children; it also offers endless paging, a line search in the action bar and voice input.
 * State lives in the SimplePoi singleton's lines cache (results, favorites, selected).
 * onActivityCreated reads that cache to redraw the list, fetch missing routes through
 * RouteLoadTask, or start a FirstPageLoadTask. Expanding groups and clicking routes keep favorites
 * and selected up to date, and a clicked route goes to routeListener. Picking a search suggestion
 * replaces the cached list with that single line and its routes.
 */
package it.zalledor.free2move.stoppoint;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BaseListFragment2;
import it.zalledor.free2move.BaseListFragment2.ListBackedExpandableAdapter;
import it.zalledor.free2move.BaseListFragment2.OnPageLoadedListener;
import it.zalledor.free2move.SuggestionAdapter;
import it.zalledor.free2move.business.AppUtils;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.PageListener;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.stoppoint.Line;
import it.zalledor.free2move.business.stoppoint.LineListTask;
import it.zalledor.free2move.business.stoppoint.RouteLine;
import it.zalledor.free2move.business.stoppoint.RouteLineListTask;
import it.zalledor.free2move.business.stoppoint.StopLinesTask;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

public final class StopPointFragment extends BaseListFragment2 {
	/**
	 * Receives the first loaded page. When it is null, no line is expanded or checked after
	 * loading.
	 */
	protected PageListener<Line> lineCallback = null;	
	/**
	 * Gets the clicked route index and its line. When it is null, child clicks do nothing except
	 * return true.
	 */
	protected OnPageLoadedListener<Line> routeListener = null;
	
	/* Autocomplete attributes */
	protected SuggestionAdapter suggestAdapter = null;
	protected AutoCompleteTextView searchView = null;
	private MenuItem searchItem = null;
	/**
	 * The pending search request; it is cancelled when a newer query starts and in onDestroy.
	 */
	private LineListTask searchTask = null;
	/**
	 * The last trimmed query sent. It is reset to empty when the text no longer qualifies, so the
	 * same text can be searched again.
	 */
	private String lastQuery = "";
	/**
	 * Kept so setupSearch can remove the old watcher before adding a new one, since setupSearch
	 * runs from both onCreateOptionsMenu and onOptionsItemSelected.
	 */
	private TextWatcher searchWatcher = null;
	/**
	 * The current page request, either a FirstPageLoadTask or the adapter's next-page task.
	 * loadPage replaces it and onDestroy cancels it.
	 */
	private StopLinesTask pageTask;
	/**
	 * The route request started by a picked suggestion, or by onActivityCreated when the cached
	 * first line has no routes.
	 */
	private RouteLoadTask routeTask;


	public static StopPointFragment newInstance() {
		return new StopPointFragment();
	}
	
	
	/**
	 * This method show the page pass as parameter
	 * @param page
	 */
	private void showPage(Pair<Integer, ArrayList<Line>> page) {
		// Counts the pages already held as items divided by page size, rounded up. Dividing by a
		// Double avoids integer truncation. For example, with 45 lines and a page size of 20, 2.25
		// becomes 3.
		double pages = page.second.size() / Double
				.valueOf(getActivity().getResources().getInteger(
						R.integer.parameters__page_size));
		pages = Math.ceil(pages);
		adapter = new LineListAdapter(page);
		// Setting both firstPage and page lets the adapter's paging resume after the pages already
		// cached.
		adapter.firstPage = (int) pages;
		adapter.page = adapter.firstPage;
		listView.setAdapter(adapter);
	
		// The first line is expanded and its first route checked only when a callback is set.
		if (lineCallback != null) {
			lineCallback.onPageLoaded(0, page.second, page.first);
			listView.expandGroup(0);
			checkChild(0, 0);
		}
		// hasMorePages, from the base class, uses the total count and the pages held to decide
		// whether the loading footer stays.
		if (hasMorePages(page.first, (int) pages)) {
			adapter.showLoading();
		} else {
			adapter.hideLoading();
		}
	}
	
	/**
	 * The method try to check the child selected in the list
	 * @param groupPosition
	 * @param childPosition
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	final void checkChild(int groupPosition, int childPosition) {
		// Converts a group/child pair into the flat row that setItemChecked needs. Each earlier
		// group takes one row, plus its children when it is expanded, and the leading 1 is the
		// target group's own row. Example: group 0 is expanded with 3 routes and the target is
		// group 1, child 2. Then flatPosition = 1 + 3 = 4, and the checked row is 1 + 4 + 2 = 7.
		int flatPosition = 0;
		for (int i = 0; i < groupPosition; i++) {
			flatPosition++;
			if (listView.isGroupExpanded(i)) {
				flatPosition += adapter.getChildrenCount(i);
			}
		}
		listView.setItemChecked(1 + flatPosition + childPosition, true);
	}
	
	/**
	 * The method setup the search view, adding a listener for the query 
	 * and for the item returned.
	 */
	private void setupSearch() {
		// Does nothing until onCreateOptionsMenu or onOptionsItemSelected has set searchView.
		if(searchView!=null){
			if(suggestAdapter==null)
				suggestAdapter = new SuggestionAdapter(getActivity(),R.layout.ab_autocomplete_item_plus);
				// The adapter is set on every call, whether or not it was just created.
				searchView.setAdapter(suggestAdapter);
			
			if(searchWatcher!=null)
				searchView.removeTextChangedListener(searchWatcher);
			searchWatcher = new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// A search starts only when the trimmed text is longer than the completion
					// threshold and differs from lastQuery. With a threshold of 2, "ab" is ignored
					// and "abc" starts a request.
					if(!s.toString().trim().equals("")&&
							s.toString().trim().length()>getResources().getInteger(R.integer.parameters__line_completion_threshold)&&
							(lastQuery.equals("")||!lastQuery.equals(s.toString()))){
						
						// The earlier request is cancelled so only the newest query fills the
						// suggestions.
						if(searchTask!=null)
							searchTask.cancel(true);
						lastQuery = s.toString().trim();
						searchTask = new LineListTask(s.toString().trim(), AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.lineSearch).url, 
								AppSettings.getInstance(getActivity()).getCurrentCity().location,
								getActivity().getResources().getBoolean(R.bool.parameters__show_active_line),
								getResources().getBoolean(R.bool.parameters__use_post_method), 
								SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))){
							@Override
							protected void onPrepare() {
								// onPostExecute also calls this on a null page, so a failed search
								// shows the same no-network dialog.
								showNoNetworkDialog();
							}
							@Override
							protected void onPostExecute(Object result) {
								ArrayList<Line> page = (ArrayList<Line>)result;
								try{
									((ProgressBar)searchItem.getActionView().findViewById(R.id.autocomplete__progress)).setVisibility(View.GONE);
									if(page!=null){
										
										// Removes only Line entries, walking backwards so each
										// removal leaves the indexes still to visit unchanged;
										// suggestions of other types stay.
										for(int i=suggestAdapter.getItems().size()-1;i>=0;i--){
											if(suggestAdapter.getItems().get(i) instanceof Line)
												suggestAdapter.getItems().remove(i);
										}
										suggestAdapter.notifyDataSetChanged();
										suggestAdapter.getItems().addAll(page);
										suggestAdapter.notifyDataSetChanged();
									}else
										onPrepare();
								}catch(Exception e){}
							}
						};
						// The spinner in the action view is shown once the request starts. It is
						// hidden when results arrive or when the text stops qualifying.
						searchTask.execute();			
						((ProgressBar)searchItem.getActionView().findViewById(R.id.autocomplete__progress)).setVisibility(View.VISIBLE);
					}else{
						lastQuery = "";
						((ProgressBar)searchItem.getActionView().findViewById(R.id.autocomplete__progress)).setVisibility(View.GONE);
					}
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) { }
				@Override
				public void afterTextChanged(Editable s) {}
			};
			searchView.addTextChangedListener(searchWatcher);
						
			// Picking a suggestion clears and collapses the search, then loads that line's routes;
			// RouteLoadTask then replaces the cached list with this one line.
			searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override public void onItemClick(AdapterView<?> parent, View v, int position,final long id) {
					Line line = (Line)suggestAdapter.getItem(position);
					
					if(line!=null){
					
						//Clearing and hiding the search view
						searchView.setText("");
						searchItem.collapseActionView();
						
						routeTask = new RouteLoadTask(AppSettings.getInstance(getActivity()).getCurrentCity().location,
								AppSettings.getInstance(getActivity()).getCurrentCity().getService("RoutesByLine").url,
								line,getResources().getBoolean(R.bool.parameters__use_post_method), 
								SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password)));
						routeTask.execute();
					}
				}
			});				
		}
	}
	
	/**
	 * This set the callback for the line selected
	 * @param lineCallback
	 */
	public final void setLineCallback(PageListener<Line> lineCallback) {
		this.lineCallback = lineCallback;
	}
	
	/**
	 * This set the listener for the route
	 * @param listener
	 */
	public final void setRouteListener(OnPageLoadedListener<Line> listener) {
		this.routeListener = listener;
	}
	
	/**
	 * This expand and select the view 
	 * @param in
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public final void expandAndSelect(ArrayList<Line> in){
		
		// Expands every line of in that is found in the cached results by indexOf. lineIndex ends
		// at the last match in the order of in. For example, if in holds lines at cached indexes 2
		// and 5, both groups expand and group 5, child 0 is selected.
		int lineIndex = -1;
		for(Line line : in){
			int index = SimplePoi.getInstance().lines.results.second.indexOf(line);
			if(index!=-1){
				listView.expandGroup(index);
				lineIndex = index;
			}
		}
		
		if(lineIndex!=-1){
			// setSelectedChild with true expands the group if needed and moves the selection
			// there; checkChild then marks the row as checked.
			listView.setSelectedChild(lineIndex, 0, true);
			checkChild(lineIndex, 0);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// There are three cases, judged only by the first cached line. If it has routes, the
		// cached page is redrawn. If it has no routes, they are fetched. If the cache is empty, a
		// fresh first-page load starts.
		if(!SimplePoi.getInstance().lines.isEmpty()&&
				SimplePoi.getInstance().lines.results.second.get(0).routes!=null&&
				!SimplePoi.getInstance().lines.results.second.get(0).routes.isEmpty()){
			
			/*
			 * The page has been cached 
			 */
			showPage(SimplePoi.getInstance().lines.results);
			
			/*
			 * State restore
			 */
			if(!SimplePoi.getInstance().lines.favorites.isEmpty()){
				// Favorites re-expand their groups first. Then selected, which holds only a line
				// id and one route id from onChildClick, is looked up. If it is null or not found,
				// the first route of group 0 is checked.
				expandAndSelect(SimplePoi.getInstance().lines.favorites);
				int selectedLineIndex = SimplePoi.getInstance().lines.results.second.indexOf(SimplePoi.getInstance().lines.selected);
				if(selectedLineIndex!=-1){
					// selected's single route is matched against this line's routes; a result of
					// -1 leaves nothing checked.
					int selectedRouteIndex = SimplePoi.getInstance().lines.results.second.get(selectedLineIndex).routes.indexOf(SimplePoi.getInstance().lines.selected.routes.get(0));
					if(selectedRouteIndex!=-1)
						checkChild(selectedLineIndex, selectedRouteIndex);
				}else
					checkChild(0,0);
			}
					
		}else if(!SimplePoi.getInstance().lines.isEmpty()&&
				(SimplePoi.getInstance().lines.results.second.get(0).routes==null||
				(SimplePoi.getInstance().lines.results.second.get(0).routes!=null&&
				SimplePoi.getInstance().lines.results.second.get(0).routes.isEmpty()))){
			/*
			 * The first line in the list has no routes, trying to load them
			 */
			routeTask = new RouteLoadTask(AppSettings.getInstance(getActivity()).getCurrentCity().location,
					AppSettings.getInstance(getActivity()).getCurrentCity().getService("RoutesByLine").url,
					SimplePoi.getInstance().lines.results.second.get(0),
					getResources().getBoolean(R.bool.parameters__use_post_method), 
					SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password)));
			routeTask.execute();
		}else{
			// resetPage is called on the shared lines cache before page 1 is requested.
			SimplePoi.getInstance().lines.resetPage();
			
			pageTask = new FirstPageLoadTask(this, AppSettings.getInstance(getActivity()).getCurrentCity()
					.getService(ListTypes.pagedLines).url, 
					AppSettings.getInstance(getActivity().getApplicationContext()).getCurrentCity().location,
					getActivity().getResources().getInteger(R.integer.parameters__page_size), 
					getActivity().getResources().getBoolean(R.bool.parameters__show_active_line), 
					getResources().getBoolean(R.bool.parameters__use_post_method), 
					SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password)));
			pageTask.execute();
		}
	}

	
	
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1234 is the request code that onOptionsItemSelected passes to startVoiceRecognition;
        // only a successful result is handled.
        if (requestCode == 1234 && resultCode == Activity.RESULT_OK) {
        	if(searchItem!=null)
        		searchItem.expandActionView();        	
        	
            // The first recognized phrase goes into searchView, and that fires the text watcher
            // just as typing would.
            ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if(thingsYouSaid!=null&&thingsYouSaid.size()>0)
            	searchView.setText(thingsYouSaid.get(0));
            
            // Focus and the keyboard are posted, so they run on a later pass of the UI thread
            // after the expand call above.
            searchView.post(new Runnable() {
                @Override
                public void run() {
                    searchView.requestFocus();
                    InputMethodManager inputMethodManager=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(searchView,InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		// The search item is added only when the current city offers a line search service.
		if(AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.lineSearch)!=null){
			// Item id 4 links this item to case 4 in onOptionsItemSelected and to the findItem
			// lookup below.
			searchItem = menu.add(0, 4, 4, R.string.menu_search);
			searchItem.setIcon(R.drawable.ic_menu_search)
					  .setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				@Override public boolean onMenuItemActionExpand(MenuItem item) {
					searchView.post(new Runnable() {
			            @Override
			            public void run() {
	                        searchView.requestFocusFromTouch();
	                        InputMethodManager inputMethodManager= (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	                        inputMethodManager.showSoftInput(searchView,0);
			            }
			        });
					return true;
				}
				// The keyboard is hidden at once, while clearing focus is posted to a later pass.
				@Override public boolean onMenuItemActionCollapse(MenuItem item) {
					InputMethodManager inputMethodManager=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
					searchView.post(new Runnable() {
			            @Override
			            public void run() {
	                        searchView.clearFocus();
			            }
			        });
					return true;
				}
			});
			// With collapse-action-view, the autocomplete layout opens from the icon, which fires
			// the expand listener above.
			searchItem.setActionView(R.layout.autocomplete)
					  .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			
			
			searchView = (AutoCompleteTextView) menu.findItem(4).getActionView().findViewById(R.id.autocomplete__search_for_txt);
			searchView.setHint(R.string.line__hint_search);
			// Uses the same threshold as the watcher's length check, so the dropdown and the
			// request start together.
			searchView.setThreshold(getResources().getInteger(R.integer.parameters__line_completion_threshold));
			setupSearch();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Group clicks toggle expansion by hand and return true, so the list's default toggle does
		// not also run. Favorites follow expanded lines so they can be restored.
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				if (parent.isGroupExpanded(groupPosition)) {
					parent.collapseGroup(groupPosition);
					Line l = (Line)adapter.getGroup(groupPosition);
					SimplePoi.getInstance().lines.favorites.remove(l);
				} else {
					parent.expandGroup(groupPosition);
					Line l = (Line)adapter.getGroup(groupPosition);
					SimplePoi.getInstance().lines.favorites.add(l);
					// With no earlier choice, the first route is checked. Otherwise the chosen
					// route is looked up in this line, and a result of -1 leaves nothing checked.
					int selectedRouteIndex = 0; 
					if(SimplePoi.getInstance().lines.selected!=null)
						selectedRouteIndex = SimplePoi.getInstance().lines.results.second.get(groupPosition).routes.indexOf(SimplePoi.getInstance().lines.selected.routes.get(0));
					if(selectedRouteIndex!=-1)
						checkChild(groupPosition, selectedRouteIndex);
				}
				return true;
			}
		});
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,	int childPosition, long id) {
				if(routeListener!=null){
					Line tmpLine = (Line) adapter.getGroup(groupPosition);					
					// The listener gets the clicked route index and its line before the row is
					// marked.
					routeListener.onPageLoaded(childPosition, tmpLine);
					checkChild(groupPosition, childPosition);
					
					/*
					* We want to remember the last selected option for the line and the route
					*/
					Line lineTemp = new Line();
					// Stores a stripped Line that holds only the line id and one route with the
					// clicked route id; onActivityCreated and the group click find it later with
					// indexOf.
					lineTemp.setPoiId(tmpLine.getPoiId());
					
					RouteLine routeTmp = new RouteLine();
					routeTmp.setPoiId(tmpLine.routes.get(childPosition).getPoiId());
					ArrayList<RouteLine> listTmp = new ArrayList<RouteLine>();
					listTmp.add(routeTmp);
					lineTemp.routes = listTmp;
					
					SimplePoi.getInstance().lines.selected = lineTemp;
					
				}
				return true;
			}
		});
		return view;
	}
	
	@Override
	public void onDestroy() {
		
		//Cancel the task active
		if(pageTask!=null){
			// The page task gets onLoaded before cancel(true) interrupts it.
			pageTask.onLoaded();
			pageTask.cancel(true);
		}
		if(searchTask!=null)
			searchTask.cancel(true);
		
		super.onDestroy();
	}
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Id 9 starts voice recognition with request code 1234, which onActivityResult reads back.
		case 9:
			AppUtils.startVoiceRecognition(this, 1234);
			break;
		case 4:
			// Id 4 reads the search view from the item again and rebinds the watcher through
			// setupSearch.
			searchView = (AutoCompleteTextView) item.getActionView().findViewById(R.id.autocomplete__search_for_txt);
			searchView.setThreshold(getResources().getInteger(R.integer.parameters__line_completion_threshold));
			setupSearch();
			break;
		default:
			break;
		}		 
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The adapter for the line 
	 */
	protected final class LineListAdapter extends	ListBackedExpandableAdapter<Line> {
		public LineListAdapter(Pair<Integer, ArrayList<Line>> page) {
			super(page);
		}
		@Override protected void loadPage(final int page) {
			// The running page task is cancelled without interruption, then the given page is
			// requested with the same settings as the first load.
			if(pageTask!=null)
				pageTask.cancel(false);
			pageTask = new StopLinesTask(AppSettings.getInstance(getActivity()).getCurrentCity().getService(ListTypes.pagedLines).url,  
				AppSettings.getInstance(getActivity().getApplicationContext()).getCurrentCity().location,
				page, getActivity().getResources().getInteger(R.integer.parameters__page_size),true,
				getActivity().getResources().getBoolean(R.bool.parameters__show_active_line),
				getResources().getBoolean(R.bool.parameters__use_post_method), 
				SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password))) {
					@Override protected void handleResult(Pair<Integer, ArrayList<Line>> result){
						try{
							if(result!=null){
								adapter.notifyDataSetChanged();
								// A result that arrives after cancel(false) from a newer loadPage
								// is dropped here.
								if(!isCancelled()){
									// New lines go into both the adapter's items and the cached
									// results. The cache therefore grows with each page, and
									// showPage can later resume at the right page.
									items.addAll(result.second);
									SimplePoi.getInstance().lines.results.second.addAll(result.second);
									LineListAdapter.this.page++;
									notifyDataSetChanged();

									// hasMorePages receives the requested page number, not the
									// incremented page counter.
									if (hasMorePages(result.first, page)) {
										listView.getLoadingView().setVisibility(View.VISIBLE);
										showLoading();
									} else {
										hideLoading();
									}
								}
							}else{
								// A null result shows the retrieve error in place of the list.
								getActivity().findViewById(R.id.amazing_expandable_list_view__empty).setVisibility(View.VISIBLE);
								((TextView)getActivity().findViewById(R.id.amazing_expandable_list_view__empty)).setText(R.string.global__retrive_data_error);
							}
						}catch(Exception e){}
					}
					
					@SuppressWarnings("unchecked")
					@Override protected void onPostExecute(Object result) {
						handleResult((Pair<Integer, ArrayList<Line>>)result);
					}
			};
			pageTask.execute();
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// A group's children are the routes of that group's line.
			return this.items.get(groupPosition).routes.get(childPosition);
		}
		@Override public View buildChildView(int groupPosition, int childPosition, View convertView) {
			RouteLine child = (RouteLine) getChild(groupPosition, childPosition);

			// A given convertView is reused, so only its text is reset.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.amazing_expandable_list_child_view, null);
			}
			
			TextView txt = (TextView) convertView.findViewById(R.id.amazing_expandable_list_child_view__text);
			txt.setText(child.name);

			return convertView;
		}
		@Override
		public int getChildrenCount(int groupPosition) {
			return this.items.get(groupPosition).routes.size();
		}
		@Override public View buildGroupView(int groupPosition,boolean isExpanded, View view) {
			if (view == null) {
				view = getActivity().getLayoutInflater().inflate(	R.layout.base_expandable_endless_item, null);
			}

			// The arrow icon follows the expanded state on every rebuild, because views are
			// reused.
			if (isExpanded)
				((ImageView) view.findViewById(R.id.base_expandable_endless_item_arrow)).setImageResource(R.drawable.collapse_arrow);
			else
				((ImageView) view.findViewById(R.id.base_expandable_endless_item_arrow)).setImageResource(R.drawable.expand_arrow);

			((TextView) view.findViewById(R.id.base_expandable_endless_item__text)).setText(getItemAt(groupPosition).name);
			return view;
		}
	}
	
	
	/**
	 * Fetches one line's routes by its id. On success, that line with its routes becomes the only
	 * entry in the cached list.
	 */
	private final class RouteLoadTask extends RouteLineListTask{
		private Line line;

		private RouteLoadTask(LatLng position, String url, Line line, boolean usePostMethod, String authenticationToken) {
			super(position, url,  line.getPoiId(), usePostMethod, authenticationToken);
			this.line = line;
		}
		@Override protected final void onBeforeLoad() {
			// Shows both the page loading view and the list's own loading view; onAfterLoad hides
			// both.
			getActivity().findViewById(R.id.amazing_list_view__loading).setVisibility(View.VISIBLE);
			listView.getLoadingView().setVisibility(View.VISIBLE);
		}
		@Override public void onAfterLoad() {
			getActivity().findViewById(R.id.amazing_list_view__loading).setVisibility(View.GONE);
			listView.getLoadingView().setVisibility(View.GONE);
		}
		@Override protected void onPostExecute(Object result) {
			ArrayList<RouteLine> tmp = (ArrayList<RouteLine>)result;
			try{				
				// The loading views are hidden first, whether or not routes came back.
				onAfterLoad();
				if(tmp!=null&&!tmp.isEmpty()){
					ArrayList<Line> tmpArray = new ArrayList<Line>();
					
					// A new Line built from the passed one receives the fetched routes.
					Line tmpLine = new Line(this.line);
					tmpLine.routes = tmp;
					tmpArray.add(tmpLine);
					
					// A total of 1 makes showPage count one page. For example, with a page size of
					// 20, 1/20 = 0.05 rounds up to 1.
					Pair<Integer, ArrayList<Line>> tmpPage = new Pair<Integer, ArrayList<Line>>(1,tmpArray);

					// The cache is rebuilt around this line: the selection is cleared, the line is
					// added to favorites, and the stop points and selected stop are cleared.
					SimplePoi.getInstance().lines.resetPage();
					SimplePoi.getInstance().lines.setResults(tmpPage);
					SimplePoi.getInstance().lines.selected = null;
					SimplePoi.getInstance().lines.favorites.add(tmpLine);
					SimplePoi.getInstance().stopPoints.clear();
					SimplePoi.getInstance().route.selectedStop = null;
					
				
					showPage(tmpPage);
					
					/*
					 * Restore status
					 */
					expandAndSelect(tmpPage.second);
					// expandAndSelect already checks group 0, child 0 for this single line, and
					// this call checks it again.
					checkChild(0,0);
				}else{
					getActivity().findViewById(R.id.amazing_expandable_list_view__empty).setVisibility(View.VISIBLE);
					((TextView)getActivity().findViewById(R.id.amazing_expandable_list_view__empty)).setText(R.string.global__retrive_data_error);
				}
			}catch(Exception e){}
		}
	}
}
