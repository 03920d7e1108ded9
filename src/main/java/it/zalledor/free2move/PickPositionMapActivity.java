/*
 * Lets the user choose a position on a map and returns it. The map starts at zoom 15 on
 * AppSettings' current position with a marker there. onMapClick(LatLng) records a new position, calls
 * map.clear() and adds a marker at it. The save action returns NAME, LATITUDE and LONGITUDE with
 * RESULT_OK.
 */
package it.zalledor.free2move;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import it.zalledor.freetomove.tiemme.R;

public class PickPositionMapActivity extends SherlockFragmentActivity implements GoogleMap.OnMapClickListener {

	private GoogleMap map;
	private LatLng selectedPosition = null;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pick_position_map);		
		setUpMapIfNeeded();
		getSupportActionBar().setTitle(AppSettings.getInstance(this).getCurrentCity().name);
	}

	private void setUpMapIfNeeded() {
		// Runs from both onCreate and onResume. The null guard limits setup to a single pass once
		// a map has been obtained, so the starting marker is added only once.
		if (map == null) {
			map = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (map != null) {
				map.setOnMapClickListener(this);
				selectedPosition = AppSettings.getInstance(this).currentPosition.position;
				map.addMarker(new MarkerOptions().position(selectedPosition));
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedPosition, 15));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setUpMapIfNeeded();
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 16 is both the item id and its order, and onOptionsItemSelected matches on that id.
		menu.add(Menu.NONE, 16, 16, R.string.menu_save_position)
		.setIcon(R.drawable.ic_menu_save)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}	

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
			case 16:
				Intent intent = new Intent();
				intent.putExtra("NAME", getString(R.string.global__custom_position));
				// selectedPosition is the last value passed to onMapClick(), or the starting position if
				// none was.
				intent.putExtra("LATITUDE", selectedPosition.latitude);
				intent.putExtra("LONGITUDE", selectedPosition.longitude);
				String.format("Selected coordinate %s", selectedPosition.toString());
				setResult(RESULT_OK, intent);
				finish();				
				break;

			default:
				break;
		}
		// Still calls super after finish(), so the result and the base handling both apply.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onMapClick(LatLng position) {
		selectedPosition = position;
		map.clear();
		map.addMarker(new MarkerOptions().position(selectedPosition));
	}	
}
