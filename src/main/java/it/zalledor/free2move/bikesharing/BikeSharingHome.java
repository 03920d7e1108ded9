/*
 * Bike sharing screen with a park list, a park map and a search box that suggests both addresses
 * and parks. On dual-pane layouts the list and map sit side by side; otherwise viewMode picks one
 * of them. Typing runs a geocoding task and, when the current city offers a bike sharing search
 * service, a park search task. Both write into one shared SuggestionAdapter, each replacing only
 * its own kind of item. The chosen park is kept in SimplePoi's parkFavorites, which the fragments
 * and the details dialog read, and the fragments report selections back through onPoiLoaded and
 * onResult.
 */
package it.zalledor.free2move.bikesharing;

import android.app.ProgressDialog;
import android.location.Address;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.BaseDialogFragment;
import it.zalledor.free2move.Home;
import it.zalledor.free2move.SpeechActivity;
import it.zalledor.free2move.SuggestionAdapter;
import it.zalledor.free2move.business.BasePOI;
import it.zalledor.free2move.business.GeocodeTask;
import it.zalledor.free2move.business.AppUtils;
import it.zalledor.free2move.business.ListTypes;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.business.PoiListener;
import it.zalledor.free2move.business.ValueCallback;
import it.zalledor.free2move.business.park.Park;
import it.zalledor.free2move.business.park.ParkAreaSearch;
import it.zalledor.free2move.db.ActivityTracker;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

public class BikeSharingHome extends SpeechActivity implements PoiListener, ValueCallback {
    /**
     * Created once on the first menu build and reused, so suggestions survive later menu rebuilds.
     */
    protected SuggestionAdapter adapter = null;
    /**
     * Holds the latest address search task, so the next keystroke or onDestroy can cancel it. The
     * park search field below works the same way.
     */
    GeocodeTask addressSearchTask = null;
    private MapFragment detailsFragment;
    private ParkListFragment mainFragment;
    ParkAreaSearch parkSearchTask = null;
    private ProgressDialog progressDialog = null;

    @Override
    public final void onPoiLoaded(BasePOI poi) {
        // Only Park objects are expected, since another POI type fails the cast. The selection is
        // written again after loadParks so it still holds p when this method returns.
        Park p = (Park) poi;
        MapFragment mapFragment = this.detailsFragment;
        SimplePoi.getInstance().parkFavorites.selected = p;
        mapFragment.loadParks(p.getLocation(), true);
        SimplePoi.getInstance().parkFavorites.selected = p;
    }

    @Override
    protected final void refreshContent() {
        // In dual pane, any fragment left in either container is removed before new ones are
        // added, so a rebuilt activity doesn't stack duplicates. The map's selectionListener and
        // the list's listener both point at this activity.
        if (hasTwoPanes) {
            if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
                getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
            }
            this.mainFragment = ParkListFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, this.mainFragment).commit();
            if (getSupportFragmentManager().findFragmentById(R.id.main_layout__details) != null) {
                getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__details)).commit();
            }
            this.detailsFragment = MapFragment.newInstance();
            this.detailsFragment.selectionListener = this;
            getSupportFragmentManager().beginTransaction().add(R.id.main_layout__details, this.detailsFragment).commit();
            this.mainFragment.listener = this;
        } else {
            if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
                getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
            }
            // Single pane shows one fragment: mode 1 the map, mode 2 the list. Any other mode
            // leaves the container empty.
            switch (viewMode) {
                case 1:
                    this.detailsFragment = MapFragment.newInstance();
                    getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, this.detailsFragment).commit();
                    return;
                case 2:
                    this.mainFragment = ParkListFragment.newInstance();
                    getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, this.mainFragment).commit();
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(AppSettings.getInstance(this).getCurrentCity().name);
        getSupportActionBar().setSubtitle(getString(R.string.bike_sharing__title));
        getSupportActionBar().setIcon(R.drawable.bike_sharing);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A null bundle means a fresh start: the shared selection is reset, one use of service 8
        // is counted, and refreshContent builds the view. On recreation the selection is kept and only
        // the fragments are rebuilt.
        if (savedInstanceState == null) {
            SimplePoi.getInstance().reset();
            new ActivityTracker(this).incrementServiceCount(8);
            requestLocation();
            return;
        }
        refreshContent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.addSearchItem(menu);
        // With no search field, the menu is built without suggestions.
        if (searchField != null) {
            if (this.adapter == null) {
                this.adapter = new SuggestionAdapter(this, R.layout.ab_autocomplete_item_plus);
            }
            searchField.setAdapter(this.adapter);
            searchField.setHint(R.string.bike_sharing__hint_search);
            searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public final void onTextChanged(final CharSequence s, int start, int before, int count) {
                    // Searches start only when the trimmed text is longer than the completion
                    // threshold. With a threshold of 2, "ab" does nothing and "abc" searches.
                    // Clearing the field after a pick gives empty text, which stops here.
                    if (!s.toString().trim().equals("") && s.toString().trim().length() > BikeSharingHome.this.getResources().getInteger(R.integer.parameters__address_completion_threshold)) {
                        if (BikeSharingHome.this.addressSearchTask != null) {
                            // The previous address search is cancelled before a new one starts for
                            // the current text.
                            BikeSharingHome.this.addressSearchTask.cancel(true);
                        }
                        // The geocoder is limited to the current city's bounds and receives the
                        // trimmed text.
                        BikeSharingHome.this.addressSearchTask = new GeocodeTask(BikeSharingHome.this, AppSettings.getInstance(BikeSharingHome.this).getCurrentCity().bounds, s.toString().trim()) {
                            @Override
                            protected final void onPostExecute(Object result) {
                                ArrayList<Address> addressList = (ArrayList) result;
                                // Drops the previous address suggestions before adding the new ones.
                                for (int i = BikeSharingHome.this.adapter.getItems().size() - 1; i >= 0; i--) {
                                    // The loop runs backwards so each removal leaves the indexes
                                    // still to visit unchanged.
                                    if (BikeSharingHome.this.adapter.getItems().get(i) instanceof Address) {
                                        BikeSharingHome.this.adapter.getItems().remove(i);
                                    }
                                }
                                BikeSharingHome.this.adapter.notifyDataSetChanged();
                                // A null result leaves the adapter with only park items.
                                if (addressList != null) {
                                    BikeSharingHome.this.adapter.getItems().addAll(addressList);
                                    BikeSharingHome.this.adapter.notifyDataSetChanged();
                                }
                            }
                        };
                        // The task is executed with no arguments, because the query was passed to
                        // the constructor.
                        BikeSharingHome.this.addressSearchTask.execute(new Void[0]);
                        // The park search runs only if the current city defines a bike sharing
                        // search service; otherwise suggestions are addresses alone.
                        if (AppSettings.getInstance(BikeSharingHome.this).getCurrentCity().getService(ListTypes.bikeSharingSearch) != null) {
                            if (BikeSharingHome.this.parkSearchTask != null) {
                                BikeSharingHome.this.parkSearchTask.cancel(true);
                            }
                            // The park search gets the city bounds, the query, the service URL and
                            // the user's current position. It also gets a result limit and a POST
                            // flag from resources, and a time-based signature computed from the
                            // configured password.
                            BikeSharingHome.this.parkSearchTask = new ParkAreaSearch(AppSettings.getInstance(BikeSharingHome.this).getCurrentCity().bounds, s.toString().trim(), AppSettings.getInstance(BikeSharingHome.this).getCurrentCity().getService(ListTypes.bikeSharingSearch).url, AppSettings.getInstance(BikeSharingHome.this).currentPosition.position, BikeSharingHome.this.getResources().getInteger(R.integer.parameters__bike_sharing_search_max_results), BikeSharingHome.this.getResources().getBoolean(R.bool.parameters__use_post_method), SignatureUtils.computeTimeSignature(BikeSharingHome.this.getString(R.string.parameters__authentication_password))) {
                                @Override
                                protected final void executeSearch() {
                                    // Failures are handed to showNoNetworkDialog, which the activity
                                    // inherits.
                                    BikeSharingHome.this.showNoNetworkDialog();
                                }

                                @Override
                                protected final void onPostExecute(Object result) {
                                    ArrayList<Park> parkList = (ArrayList) result;
                                    // A null result counts as a failed search and keeps the
                                    // previous park suggestions. Otherwise parks are replaced
                                    // while address items stay.
                                    if (parkList != null) {
                                        // Replaces the previous park suggestions with the new ones.
                                        for (int i = BikeSharingHome.this.adapter.getItems().size() - 1; i >= 0; i--) {
                                            if (BikeSharingHome.this.adapter.getItems().get(i) instanceof Park) {
                                                BikeSharingHome.this.adapter.getItems().remove(i);
                                            }
                                        }
                                        BikeSharingHome.this.adapter.notifyDataSetChanged();
                                        BikeSharingHome.this.adapter.getItems().addAll(parkList);
                                        BikeSharingHome.this.adapter.notifyDataSetChanged();
                                        return;
                                    }
                                    executeSearch();
                                }
                            };
                            BikeSharingHome.this.parkSearchTask.execute(new Void[0]);
                        }
                    }
                }

                @Override
                public final void afterTextChanged(Editable s) {
                }
            });
            searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Picking a park makes it the only search result, with count 1, and stores it
                    // as the selected park. It also clears the saved cameraPosition and opens
                    // the park details dialog, telling it Home is the calling activity.
                    if (parent.getItemAtPosition(position) instanceof Park) {
                        ArrayList<Park> list = new ArrayList<>();
                        list.add((Park) parent.getItemAtPosition(position));
                        SimplePoi.getInstance().parkFavorites.setResults(new Pair(Integer.valueOf(1), list));
                        SimplePoi.getInstance().parkFavorites.selected = (Park) parent.getItemAtPosition(position);
                        SimplePoi.getInstance().cameraPosition = null;
                        Park park = (Park) parent.getItemAtPosition(position);
                        SimplePoi.getInstance().cameraPosition = null;
                        BaseDialogFragment dialog = BikeSharingDetailsFragment.newInstance();
                        Bundle bundle = new Bundle();
                        SimplePoi.getInstance().parkFavorites.selected = park;
                        bundle.putString("CALLING_ACTIVITY", Home.class.getName());
                        dialog.setArguments(bundle);
                        dialog.show(BikeSharingHome.this.getSupportFragmentManager(), "dialog");
                    } else if ((parent.getItemAtPosition(position) instanceof Address) && parent.getItemAtPosition(position) != null) {
                        BikeSharingHome.this.onAddressResolved((Address) parent.getItemAtPosition(position));
                    }
                    // After any pick the text is cleared and the search view collapsed; the empty
                    // text does not start new searches.
                    BikeSharingHome.this.searchField.setText("");
                    BikeSharingHome.this.searchItem.collapseActionView();
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // A showing progress dialog is dismissed before the activity goes away.
        if (!(this.progressDialog == null || !this.progressDialog.isShowing() || this.progressDialog == null)) {
            this.progressDialog.dismiss();
        }
        // Pending searches are cancelled so they stop feeding an adapter whose activity is being
        // destroyed.
        if (this.addressSearchTask != null) {
            this.addressSearchTask.cancel(true);
        }
        if (this.parkSearchTask != null) {
            this.parkSearchTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Item 2 shows the map and item 3 the list in the main container. Each swap goes on
            // the back stack so Back restores the previous fragment. The menu is then rebuilt for
            // the new mode and the selected park is cleared.
            case 2:
                viewMode = 1;
                if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
                    getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
                }
                this.detailsFragment = MapFragment.newInstance();
                getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, this.detailsFragment).addToBackStack(null).commit();
                getSherlock().dispatchInvalidateOptionsMenu();
                SimplePoi.getInstance().parkFavorites.selected = null;
                break;
            case 3:
                viewMode = 2;
                if (getSupportFragmentManager().findFragmentById(R.id.main_layout__main) != null) {
                    getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_layout__main)).commit();
                }
                this.mainFragment = ParkListFragment.newInstance();
                getSupportFragmentManager().beginTransaction().add(R.id.main_layout__main, this.mainFragment).addToBackStack(null).commit();
                getSherlock().dispatchInvalidateOptionsMenu();
                SimplePoi.getInstance().parkFavorites.selected = null;
                break;
            case 6:
                // Item 6 resets the view and item 9 is handled by AppUtils; every item is still
                // passed to the superclass.
                requestLocation();
                break;
            case 9:
                AppUtils.startVoiceRecognition(this);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResult(Object p) {
        Park source = (Park) p;
        SimplePoi.getInstance().parkFavorites.selected = source;
        this.mainFragment.highlightSelected();
    }
}
