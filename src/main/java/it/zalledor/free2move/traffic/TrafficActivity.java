/*
 * Shows the traffic map for the current city inside the main layout. onCreate sets up the layout
 * and an action bar titled with the city name, then calls refreshContent. refreshContent picks the
 * details container when the screen has two panes and the main container otherwise. It removes
 * whatever fragment already sits in that container, resets the camera position shared through
 * AppState, and adds a newly created TrafficMapFragment.
 */
package it.zalledor.free2move.traffic;

import android.os.Bundle;
import android.view.View;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.SpeechActivity;
import it.zalledor.free2move.business.AppState;
import it.zalledor.freetomove.tiemme.R;

public class TrafficActivity
    extends SpeechActivity
{
    /**
     * The map fragment added by the most recent refreshContent call; each call replaces it with a
     * new instance.
     */
    private TrafficMapFragment detailFragment;

    @Override
    protected final void refreshContent()
    {
        // hasTwoPanes is inherited and decides which container receives the map fragment.
        if (this.hasTwoPanes)
        {
            if (this.findViewById(R.id.main_layout__main) != null)
            {
                // In two-pane mode the main container is hidden, so only the details pane shows
                // the map.
                this.findViewById(R.id.main_layout__main).setVisibility(View.GONE);
            }

            // remove the unused fragment
            if (this.getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null)
            {
                // Remove the existing fragment first so that the add below does not stack a second
                // fragment in the same container.
                this.getSupportFragmentManager().beginTransaction()
                        .remove(this.getSupportFragmentManager().findFragmentById(R.id.main_layout__details)).commit();
            }

            this.detailFragment = TrafficMapFragment.newInstance();

            // The shared camera position is reset before the new map fragment is attached.
            AppState.getInstance().cameraPosition = null;

            this.getSupportFragmentManager().beginTransaction().add(R.id.main_layout__details, this.detailFragment)
                    .commit();
        }
        else
        {
            if (this.getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null)
            {
                this.getSupportFragmentManager().beginTransaction()
                        .remove(this.getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
            }

            this.detailFragment = TrafficMapFragment.newInstance();

            AppState.getInstance().cameraPosition = null;

            this.getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, this.detailFragment)
                    .commit();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Any exception during setup is printed and swallowed, so the activity can stay open with
        // only part of its setup done.
        try
        {
            super.onCreate(savedInstanceState);
            this.setContentView(R.layout.main_layout);
            this.getSupportActionBar().setDisplayShowTitleEnabled(true);
            this.getSupportActionBar().setTitle(AppSettings.getInstance(this).getCurrentCity().name);
            this.getSupportActionBar().setSubtitle(this.getString(R.string.traffic__title));
            this.getSupportActionBar().setIcon(R.drawable.traffic);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Runs after setContentView, so the containers that refreshContent looks up already
            // exist.
            this.refreshContent();
        }
        catch (final Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
