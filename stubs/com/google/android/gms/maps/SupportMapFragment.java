/* Stand-in for the Google Maps Android API v2 (not runnable here): the map fragment. It shows a plain view
 * and hands out the in-memory map (getMap) from the start. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(0xFFE8E4D8);
		return view;
	}

	public GoogleMap getMap() {
		return map;
	}
}
