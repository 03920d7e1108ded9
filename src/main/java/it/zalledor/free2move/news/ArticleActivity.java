/*
 * Shows one news article full-screen on single-pane screens. When the two-pane resource flag is
 * set it finishes at once. Otherwise it places a NewsDetailFragment in the main layout and keeps
 * the action bar subtitle as a 1-based "position/total" counter. The starting position comes from
 * the selected item in the shared SimplePoi news results, and later positions arrive from the
 * fragment through PositionListener.
 */
package it.zalledor.free2move.news;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;

import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.news.News;
import it.zalledor.free2move.SpeechActivity;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

public class ArticleActivity extends SpeechActivity implements
        NewsDetailFragment.PositionListener {
    private void showPosition(final int position, final int total) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(
                    String.format("%d/%d", position, total));
        }
    }

    @Override
    protected final void refreshContent() {
        // Any fragment already in the main container is removed first, so a refresh leaves a
        // single detail fragment there.
        if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
        }
        final NewsDetailFragment newsDetailFragment = NewsDetailFragment.create();
        // Assigned before the add is committed, so page scrolls reported by the fragment reach
        // this activity.
        newsDetailFragment.listener = this;
        getSupportFragmentManager().beginTransaction()
                .add(R.id.main_layout__main, newsDetailFragment).commit();
    }

    @Override
    public final void onPositionChanged(final int position, int total) {
        // The fragment reports 0-based pages, so page 0 of 12 is shown as 1/12.
        showPosition(position + 1, total);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On two-pane layouts NewsHome shows details beside its list, so this activity closes
        // without building a layout.
        if (getResources().getBoolean(R.bool.has_two_panes)) {
            finish();
        } else {
            setContentView(R.layout.main_layout);
            // indexOf gives -1 when the selection is not in the loaded list, which makes the
            // counter start at 0.
            showPosition(
                    SimplePoi.getInstance().news.results.second.indexOf(
                            SimplePoi.getInstance().news.selected) + 1,
                    (Integer) SimplePoi.getInstance().news.results.first);
            getSupportActionBar().setIcon(R.drawable.news);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            refreshContent();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        addPreferencesItem(menu);
        addAboutItem(menu);
        return true;
    }

}
