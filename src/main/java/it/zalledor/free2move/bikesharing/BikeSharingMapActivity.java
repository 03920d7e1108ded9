/*
 * Map-only bike sharing screen that places a single MapFragment. It goes in the details
 * container on dual-pane layouts and in the main container otherwise, and SimplePoi's
 * cameraPosition is cleared each time.
 */
package it.zalledor.free2move.bikesharing;

import android.os.Bundle;
import android.view.View;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.SpeechActivity;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.freetomove.tiemme.R;

public class BikeSharingMapActivity extends SpeechActivity {
    private MapFragment mapFragment;

    @Override
    protected final void refreshContent() {
        if (hasTwoPanes) {
            // On dual pane the main container is hidden with View.GONE (8) so the map takes the
            // screen. Any old map fragment is removed before the new one is added.
            if (findViewById(R.id.main_layout__main) != null) {
                findViewById(R.id.main_layout__main).setVisibility(View.GONE);
            }
            if (getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null) {
                getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__details)).commit();
            }
            this.mapFragment = MapFragment.newInstance();
            // The generic selection is cleared before the map fragment is attached.
            SimplePoi.getInstance().cameraPosition = null;
            getSupportFragmentManager().beginTransaction().add(R.id.main_layout__details, this.mapFragment).commit();
            return;
        }
        // In single pane, whatever fragment holds the main container is replaced by the map.
        if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
            getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
        }
        this.mapFragment = MapFragment.newInstance();
        SimplePoi.getInstance().cameraPosition = null;
        getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, this.mapFragment).commit();
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Any exception during setup is only printed. The activity then stays open with whatever
        // was built before the failure.
        try {
            super.onCreate(bundle);
            setContentView(R.layout.main_layout);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(AppSettings.getInstance(this).getCurrentCity().name);
            getSupportActionBar().setSubtitle(getString(R.string.bike_sharing__title));
            getSupportActionBar().setIcon(R.drawable.bike_sharing);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            refreshContent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
