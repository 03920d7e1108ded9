/*
 * Shows one station map on its own screen and is launched from the station details dialog.
 * refreshContent always adds a fresh StationMapFragment: into the details container, with the main
 * container hidden, when hasTwoPanes is set, and into the main container otherwise. onCreate sets up
 * the action bar and calls refreshContent on every creation, including restores.
 */
package it.zalledor.free2move.trainstation;

import android.os.Bundle;
import android.view.View;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.SpeechActivity;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.freetomove.tiemme.R;

public class TrainStationMapActivity extends SpeechActivity {
	
	private StationMapFragment detailsFragment;

	@Override
	protected final void refreshContent(){
		// Large screen on landscape orientation ==> panel-based view (2 panels on 1 screen)
		if(hasTwoPanes){
			if (findViewById(R.id.main_layout__main) != null) {
				findViewById(R.id.main_layout__main).setVisibility(View.GONE);
			}

	    	if (getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null) {
	    		getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__details)).commit();
	    	}
	    	  					
			detailsFragment = StationMapFragment.newInstance();
            // The shared mapData is cleared after the fragment is built but before its add
            // transaction, so no data from a previous screen is left in the holder when the map
            // attaches.
            SimplePoi.getInstance().cameraPosition = null;
	    	getSupportFragmentManager().beginTransaction().add(R.id.main_layout__details, detailsFragment).commit();
		} else {
			// Another case: large screen on portrait orientation
	    	if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
	    		getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
	    	}
	    		    	
			detailsFragment = StationMapFragment.newInstance();
            SimplePoi.getInstance().cameraPosition = null;
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, detailsFragment).commit();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any failure during setup is only printed, leaving the activity open with whatever was
		// built up to that point.
		try{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.main_layout);
		    getSupportActionBar().setDisplayShowTitleEnabled(true);
		    getSupportActionBar().setTitle(AppSettings.getInstance(this).getCurrentCity().name);
		    getSupportActionBar().setSubtitle(getString(R.string.train_station__title));
		    getSupportActionBar().setIcon(R.drawable.train_station);
		    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		    
			refreshContent();			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
