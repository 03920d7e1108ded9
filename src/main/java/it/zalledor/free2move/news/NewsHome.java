/*
 * Hosts the news list and, on two-pane layouts, a detail pager beside it, once the news sources
 * are known. onCreate fetches sources into SimplePoi unless a recreated state already has a
 * selected source. setupNavigation then offers sources as action bar tabs (two panes) or a
 * drop-down list (one pane) when there is more than one. Choosing a different source clears the
 * shared news and rebuilds the list fragment. Picking an article either replaces the details pane
 * or starts ArticleActivity, and the detail pager's page changes update the subtitle and scroll
 * the list.
 */
package it.zalledor.free2move.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Pair;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.business.BasePOI;
import it.zalledor.free2move.business.PageListener;
import it.zalledor.free2move.business.PoiListener;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.news.News;
import it.zalledor.free2move.business.news.Sources;
import it.zalledor.free2move.business.news.SourcesTask;
import it.zalledor.free2move.db.ActivityTracker;
import it.zalledor.free2move.SpeechActivity;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

public class NewsHome extends SpeechActivity implements
        ActionBar.OnNavigationListener, ActionBar.TabListener,
        PageListener<News>, PoiListener,
        NewsDetailFragment.PositionListener {
    /**
     * Rebuilt on every refreshContent; onPositionChanged scrolls it to the shared selection.
     */
    private NewsListFragment listFragment = null;
    private NewsDetailFragment detailFragment = null;
    /**
     * Sources fetch started in onCreate and cancelled in onDestroy.
     */
    private SourcesTask fetchTask = null;

    private void showPosition(final int position, final int total) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(
                    String.format("%d/%d", position, total));
        }
    }

    @Override
    protected final void refreshContent() {
        // Replaces the list fragment and also clears the details pane, so an article from the
        // previous source is not left beside the new list.
        if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
        }

        // The page listener is set only with two panes; in one pane the list opens ArticleActivity
        // through onPoiLoaded instead.
        listFragment = NewsListFragment.newInstance();
        if (hasTwoPanes) {
            listFragment.setListener(this);
        }
        // Registered as the list's details listener in both layouts.
        listFragment.detailsListener = this;

        getSupportFragmentManager().beginTransaction()
                .add(R.id.main_layout__main, listFragment).commit();

        if (getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__details)).commit();
        }
    }

    @Override
    public final void onPositionChanged(final int position, final int total) {
        // Converts the 0-based page for display and mirrors the shared selection so the list can
        // scroll to it; position must lie inside the loaded list because get() is called directly.
        showPosition(position + 1, total);
        SimplePoi.getInstance().news.selected = SimplePoi.getInstance().news.results.second.get(position);
        listFragment.scrollToSelected();
    }

    /**
     * Two-pane page callback from the list: selects the item at position, updates the counter, and
     * puts a fresh pager in the details pane that opens on that item.
     */
    @Override
    public final void onPageLoaded(final int position, final ArrayList<News> items,
                             final int total) {
        SimplePoi.getInstance().news.selected = items.get(position);
        showPosition(position + 1, total);

        // Remove and add are separate commits, so the details pane ends up holding one detail
        // fragment.
        if (getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__details)).commit();
        }

        detailFragment = NewsDetailFragment.create();
        detailFragment.listener = this;

        getSupportFragmentManager().beginTransaction()
                .add(R.id.main_layout__details, detailFragment).commit();
    }

    @Override
    public final void onPoiLoaded(final BasePOI poi) {
        final News news = (News) poi;
        // In two panes the counter and details pane are rebuilt as in onPageLoaded; in one pane
        // ArticleActivity shows whatever SimplePoi holds as selected, which this method does not
        // set.
        if (hasTwoPanes) {
            // For example, the third loaded item out of 40 is shown as 3/40.
            showPosition(
                    SimplePoi.getInstance().news.results.second.indexOf(news) + 1,
                    (Integer) SimplePoi.getInstance().news.results.first);

            if (getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null) {
                getSupportFragmentManager().beginTransaction()
                        .remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__details)).commit();
            }

            detailFragment = NewsDetailFragment.create();
            detailFragment.listener = this;

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_layout__details, detailFragment).commit();
        } else {
            startActivity(new Intent(this, ArticleActivity.class));
        }
    }

    public final void setupNavigation() {
        // With one source or none there is nothing to switch between, so the list is shown
        // directly; otherwise the list appears only once a tab or drop-down item is selected.
        if ((Integer) SimplePoi.getInstance().sources.results.first > 1) {
            if (hasTwoPanes) {
                getSupportActionBar().setNavigationMode(
                        ActionBar.NAVIGATION_MODE_TABS);
                for (int i = 0; i < (Integer) SimplePoi.getInstance().sources.results.first; i++) {
                    final ActionBar.Tab tab = getSupportActionBar().newTab();
                    tab.setText(SimplePoi.getInstance().sources.results.second.get(i).name);
                    tab.setTabListener(this);
                    // Tabs are added unselected, so no selection callback fires while they are
                    // being built.
                    getSupportActionBar().addTab(tab, false);
                }
            } else {
                final Context ctx = getSupportActionBar().getThemedContext();
                final ArrayList<String> text = new ArrayList<String>();
                for (int i = 0; i < (Integer) SimplePoi.getInstance().sources.results.first; i++) {
                    text.add(SimplePoi.getInstance().sources.results.second.get(i).name);
                }
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx,
                        com.actionbarsherlock.R.layout.sherlock_spinner_item,
                        text);
                adapter.setDropDownViewResource(com.actionbarsherlock.R.layout.sherlock_spinner_dropdown_item);

                getSupportActionBar().setNavigationMode(
                        ActionBar.NAVIGATION_MODE_LIST);
                getSupportActionBar().setListNavigationCallbacks(adapter, this);
            }

            // Selecting the stored source fires the tab or list callback, which builds the list;
            // indexOf relies on Sources.equals because the selection is created from an id rather
            // than taken from the list.
            if (SimplePoi.getInstance().sources.hasSelection()) {
                final int indexOf = SimplePoi.getInstance().sources.results.second.indexOf(
                        SimplePoi.getInstance().sources.selected);
                getSupportActionBar().setSelectedNavigationItem(indexOf);
            }
        } else {
            refreshContent();
        }

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(AppSettings.getInstance(this).getCurrentCity().name);
        getSupportActionBar().setSubtitle(getString(R.string.news__title));
        getSupportActionBar().setIcon(R.drawable.news);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);

        // A fresh start, or a recreation before the sources were fetched, clears shared data and
        // fetches sources; otherwise the existing pages in SimplePoi are reused.
        if (savedInstanceState == null || !SimplePoi.getInstance().sources.hasSelection()) {
            // Clears the shared sources and news before fetching them again.
            SimplePoi.getInstance().reset();

            if (savedInstanceState == null) {
                // Counted only on a first start, not when the activity is recreated.
                new ActivityTracker(this).incrementServiceCount(7);
            }

            // Signed request for the current city's news sources; the task's result arrives
            // untyped and is cast in onPostExecute.
            fetchTask = new SourcesTask(AppSettings.getInstance(this).getCurrentCity().location,
                    AppSettings.getInstance(this).getCurrentCity().getService("NewsSources").url,
                    getResources().getBoolean(R.bool.parameters__use_post_method),
                    SignatureUtils.computeTimeSignature(
                            getString(R.string.parameters__authentication_password))) {
                @Override
                protected final void onPostExecute(final Object o) {
                    final ArrayList<Sources> result = (ArrayList<Sources>)o;
                    // A null result means the fetch failed, so the no-network dialog is shown and
                    // no navigation is built.
                    if (result != null) {
                        super.onPostExecute(result);

                        // Count and list are stored as a Pair, so results.first is the number of
                        // sources; the default selection is a Sources built from an id in
                        // resources.
                        SimplePoi.getInstance().sources.setResults(new Pair<Integer, ArrayList<Sources>>(result.size(), result));
                        SimplePoi.getInstance().sources.selected =
                                new Sources(getString(R.string.parameters__news_default_source_id));

                        setupNavigation();
                    } else {
                        showNoNetworkDialog();
                    }
                }
            };
            fetchTask.execute();
        } else {
            setupNavigation();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        addPreferencesItem(menu);
        addAboutItem(menu);
        if (getResources().getBoolean(R.bool.parameters__show_help)) {
            addHelpItem(menu);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Cancels the sources fetch if one was started.
        if (fetchTask != null) {
            fetchTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onNavigationItemSelected(final int position, final long itemId) {
        // Shared news is cleared only when the chosen source differs from the current one, so
        // selecting the same source keeps its loaded pages; the list is rebuilt either way.
        if (!SimplePoi.getInstance().sources.selected.equals(
                (Object)SimplePoi.getInstance().sources.results.second.get(position))) {
            SimplePoi.getInstance().sources.selected = SimplePoi.getInstance().sources.results.second.get(position);
            SimplePoi.getInstance().news.clear();
        }
        refreshContent();
        return true;
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
        // Two-pane counterpart of onNavigationItemSelected, using the tab's position as the index
        // into the sources list.
        if (!SimplePoi.getInstance().sources.selected.equals(
                (Object)SimplePoi.getInstance().sources.results.second.get(tab.getPosition()))) {
            SimplePoi.getInstance().sources.selected = SimplePoi.getInstance().sources.results.second.get(
                    tab.getPosition());
            SimplePoi.getInstance().news.clear();
        }
        refreshContent();
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
    }

}
