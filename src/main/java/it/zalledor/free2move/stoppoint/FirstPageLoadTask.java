/*
 * Loads the first page of lines near a position and shows it in the StopPointFragment's expandable
 * list. onPreExecute shows the loading indicator, and onPostExecute casts the background result
 * and passes it to handleResult. handleResult hides the indicator, stores the page in the shared
 * SimplePoi line cache, installs a new LineListAdapter and selects the first line's first route.
 * The fragment must already have an activity and a listView when these callbacks run.
 */
package it.zalledor.free2move.stoppoint;

import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.stoppoint.Line;
import it.zalledor.free2move.business.stoppoint.StopLinesTask;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

final class FirstPageLoadTask extends StopLinesTask{
	final StopPointFragment fragment;


	FirstPageLoadTask(StopPointFragment fragment, String serviceEndpoint,  
			LatLng position, int pageSize, boolean includeRoutes, boolean usePostMethod,String authenticationToken) {
		// The page number is fixed at 1, so this task only fetches the first page; later pages
		// come from LineListAdapter.loadPage.
		super(serviceEndpoint, position, 1, pageSize, true, includeRoutes, usePostMethod,authenticationToken);
		this.fragment=fragment;
	}
	@Override
	protected final void handleResult(Pair<Integer, ArrayList<Line>> result) {
		try{
			// The base class handling runs before any view is touched.
			super.handleResult(result);
			
			if(fragment.getActivity().findViewById(R.id.amazing_list_view__loading)!=null)
				fragment.getActivity().findViewById(R.id.amazing_list_view__loading).setVisibility(View.GONE);
			
			// result.first is treated as the total line count reported for the request.
			if(result!=null){
	            SimplePoi.getInstance().lines.setResults(result);
				fragment.adapter = fragment.new LineListAdapter(result);
				fragment.listView.setAdapter(fragment.adapter);
				// The loading footer is shown right after the adapter is installed, without the
				// hasMorePages check that showPage makes.
				fragment.adapter.showLoading();
				
				// A zero count shows the no-element message. A positive count with a callback
				// selects the first line. A negative count with a callback reports -1 for both
				// page and count.
				if(result.first==0){
					fragment.getActivity().findViewById(R.id.amazing_expandable_list_view__empty).setVisibility(View.VISIBLE);
					((TextView)fragment.getActivity().findViewById(R.id.amazing_expandable_list_view__empty)).setText(R.string.global__no_element_found);
				}else if(fragment.lineCallback!=null&&result.first>0){
					// The first line is also added to favorites so that a later onActivityCreated
					// re-expands it.
					fragment.lineCallback.onPageLoaded(0, result.second, result.first);
					fragment.listView.expandGroup(0);
					fragment.checkChild(0, 0);
					SimplePoi.getInstance().lines.favorites.add(result.second.get(0));
				}else if(fragment.lineCallback!=null)
					fragment.lineCallback.onPageLoaded(-1, null, -1);
			}else{
				fragment.getActivity().findViewById(R.id.amazing_expandable_list_view__empty).setVisibility(View.VISIBLE);
				((TextView)fragment.getActivity().findViewById(R.id.amazing_expandable_list_view__empty)).setText(R.string.global__retrive_data_error);
			}
		}catch(Exception e){
			Log.e("FirstPageLoadTask", "Unable to show the first page of lines", e);
			// The error is shown only when no line is on screen.
			if(fragment.getActivity()!=null && (fragment.adapter==null || fragment.adapter.getGroupCount()==0)){
				fragment.getActivity().findViewById(R.id.amazing_expandable_list_view__empty).setVisibility(View.VISIBLE);
				((TextView)fragment.getActivity().findViewById(R.id.amazing_expandable_list_view__empty)).setText(R.string.global__retrive_data_error);
			}
		}
	}	
	@SuppressWarnings("unchecked")
	@Override
	protected final void onPostExecute(Object result) {
		// The base result type is Object, so this cast is unchecked. A null result reaches
		// handleResult, which shows the retrieve error.
		this.handleResult((Pair<Integer, ArrayList<Line>>)result);
	}
	@Override
	protected final void onPreExecute() {
		// Shows the same loading view that handleResult hides, when the layout has one.
		if(fragment.getActivity().findViewById(R.id.amazing_list_view__loading)!=null)
			fragment.getActivity().findViewById(R.id.amazing_list_view__loading).setVisibility(View.VISIBLE);
	}
}
