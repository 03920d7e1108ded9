package it.zalledor.free2move.widget.traffic;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.zalledor.free2move.business.GeoUtils;
import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.traffic.Traffic;
import it.zalledor.free2move.business.traffic.TrafficListRequest;
import it.zalledor.free2move.widget.database.WidgetStore;
import it.zalledor.free2move.widget.WidgetBounds;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

/**
 * Represent a traffic widget, i.e. a traffic information widget available in the devices desktop.
 */
public class TrafficWidgetProvider extends AppWidgetProvider {

    /**
     * To support widget locations, an instance of the database helper widget store.
     */
    protected WidgetStore dbHelper = null;
    
    private TrafficListRequest loadTask;

    /**
     * Utility method to close the connection to the widget store database.
     *
     * @see WidgetStore
     */
    private void closeDatabase() {
        if (dbHelper != null) {
            dbHelper.database.close();
        }        
    }

    /**
     * Utility method to open the connection to the widget store database.
     *
     * @param context the current context to open the database connection with.
     * @see WidgetStore
     */
    private void openDatabase(final Context context) {
        if (dbHelper == null) {
            dbHelper = new WidgetStore(context);
        }
        dbHelper.open();
    }

    /**
     * Sets a click intent that refreshes the traffic widget and pushes the views to the widget.
     * 
     * @param context the application context
     * @param widgetManager the manager of the widgets
     * @param appWidgetId the id of the widget that must be refresh
     * @param views the widget views
     */
    private static void updateWidgetViews(Context context, AppWidgetManager widgetManager, int appWidgetId, RemoteViews views) {

        // A tap on the widget sends the standard update broadcast back to this provider for just
        // this one widget id.
        Intent updateIntent = new Intent(context, TrafficWidgetProvider.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId } );
    
        // Using the widget id as request code keeps one PendingIntent per widget;
        // FLAG_UPDATE_CURRENT refreshes its extras instead of reusing stale ones.
        PendingIntent pendingIntentButton = PendingIntent.getBroadcast(
                context, 
                appWidgetId, 
                updateIntent, 
                PendingIntent.FLAG_UPDATE_CURRENT
                );

        views.setOnClickPendingIntent(R.id.traffic_widget_box__container, pendingIntentButton);
        widgetManager.updateAppWidget(appWidgetId, views);
    }


    /**
     * Shows the no network message into the widget.
     *
     * @param context the application context
     * @param widgetManager the manager of the widgets
     * @param appWidgetId the id of the widget that must be refresh
     * @param placeName the place label
     */
    public static void showLoadError(Context context, AppWidgetManager widgetManager, int appWidgetId, String placeName) {

        Object[] args = { appWidgetId };
        String.format("Error loading %d", args);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.traffic_widget_box);
        views.setTextViewText(R.id.traffic_widget_box__name, placeName);        
        // Nothing hides the item list or progress bar here, so the layout defaults decide what
        // shows next to this message.
        views.setTextViewText(R.id.traffic_widget_box__no_items, context.getString(R.string.global__no_network_connection));        

        Time today = new Time();
        today.setToNow();
        // The time stamp is refreshed on failure too, so it records the last attempt rather than
        // the last success.
        views.setTextViewText(R.id.traffic_widget_box__last_update, today.format("%d/%m/%Y %H:%M"));
        
        // Update the widget views
        updateWidgetViews(context, widgetManager, appWidgetId, views);
    
    }
    

    /**
     * Shows the traffic items into the widget.
     *
     * @param context the application context
     * @param widgetManager the manager of the widgets
     * @param appWidgetId the id of the widget that must be refresh
     * @param placeName the place label
     * @param trafficList the list of traffic items to show into the widget
     */
    public static void showTraffic(Context context, AppWidgetManager widgetManager, int appWidgetId, String placeName, ArrayList<Traffic> trafficList) {

        Object[] args = { appWidgetId, placeName };
        String.format("updateAppWidget %d - %s", args);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.traffic_widget_box);
        views.setTextViewText(R.id.traffic_widget_box__name, placeName);        
        views.setViewVisibility(R.id.traffic_widget_box__progress, View.GONE);
        views.setViewVisibility(R.id.traffic_widget_box__items, View.VISIBLE);
        
        // With an empty list the old items are kept and the no-items text keeps its layout
        // default.
        if (trafficList != null && trafficList.size() > 0) {
            views.setViewVisibility(R.id.traffic_widget_box__no_items, View.GONE);
            // Items are cleared before adding so that each update replaces rather than appends.
            views.removeAllViews(R.id.traffic_widget_box__items);

            // show at most five items
            for (int i = 0; i < Math.min(trafficList.size(), 5); i++) {
                Object[] args3 = { i };
                String.format("Traffic %d", args3);

                RemoteViews trafficItem = new RemoteViews(context.getPackageName(), R.layout.widget_traffic_item);                    
                trafficItem.setTextViewText(R.id.widget_traffic_item__description, trafficList.get(i).description);                
                views.addView(R.id.traffic_widget_box__items, trafficItem);
            }
        }

        Time today = new Time();
        today.setToNow();
        views.setTextViewText(R.id.traffic_widget_box__last_update, today.format("%d/%m/%Y %H:%M"));        

        // Update the widget views
        updateWidgetViews(context, widgetManager, appWidgetId, views);
        
    }

    /**
     * Execute an update operation for every widget.
     * 
     * @see AppWidgetProvider#onUpdate(Context, AppWidgetManager, int[]).
     */
    @Override
    public void onUpdate(final Context context, final AppWidgetManager widgetManager, final int[] appWidgetIds) {
        
        Log.w("WIDGETING", "onUpdate method called");

        // These views are built but never pushed, so the widget does not show this loading state.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.traffic_widget_box);
        views.setViewVisibility(R.id.traffic_widget_box__progress, View.VISIBLE);
        views.setViewVisibility(R.id.traffic_widget_box__items, View.GONE);
                  
        // Perform this loop procedure for each App Widget that belongs to this
        // provider                
        Cursor cursor = null;
        
        try {

            openDatabase(context);
            // Loop for every widget to be updated
            Object[] args = { appWidgetIds.length };
            String.format("Widgets  length: %d", args);
                    
            for (int i = 0; i < appWidgetIds.length; i++) {

                int widgetId = appWidgetIds[i];
                // The cursor variable is reused per widget, so the previous one is closed here and
                // the last one is closed in finally.
                if (cursor != null) {
                    cursor.close();
                }
                cursor = dbHelper.queryWidget(widgetId);
                Object[] args2 = { appWidgetIds[i], widgetId };
                String.format("Widget id: %d - %d", args2);
                
                // Widgets with no stored row, for example when the configuration insert failed,
                // are skipped and left unchanged.
                if (cursor.moveToFirst()) {

                    final String name = cursor.getString(cursor.getColumnIndex("Name"));
                    double lat = cursor.getDouble(cursor.getColumnIndex("Latitude"));
                    double lng = cursor.getDouble(cursor.getColumnIndex("Longitude"));

                    LatLng position = new LatLng(lat, lng);
                    
                    Object[] args3 = { name };
                    String.format("Traffic to load: %s", args3);
                    
                    int radius = context.getResources().getInteger(R.integer.preferences__traffic_radius_default);                
                    LatLngBounds widgetBounds = WidgetBounds.getBounds(context);
                    LatLngBounds clipBounds = GeoUtils.clipCircleBounds(position, radius, widgetBounds);                    
                    // Each widget starts its own asynchronous request; loadTask only keeps the
                    // last one, and the callbacks capture widgetId and name, so results still
                    // reach the right widget.
                    loadTask = new TrafficListRequest(
                            clipBounds,
                            context.getResources().getString(R.string.widget_parameters__traffic_url),
                            position,
                            3,
                            context.getResources().getBoolean(R.bool.parameters__use_post_method),
                            SignatureUtils.computeTimeSignature(
                                    context.getString(R.string.parameters__authentication_password)
                                    )
                            ) {

                        // A null result is treated like a load error and shows the no-network
                        // message.
                        protected final void onPostExecute(Object result) {
                            
                            ArrayList list = (ArrayList) result; 
                            if(list != null) {
                                String.format("Traffic onPostExecute %s", list.size());
                                TrafficWidgetProvider.showTraffic(
                                        context,
                                        AppWidgetManager.getInstance(context),
                                        widgetId,
                                        name,
                                        list);
                            } else {
                                runSearch();
                            }
                        }
            
                        @Override
                        protected final void runSearch() {
                            TrafficWidgetProvider.showLoadError(
                                    context,
                                    widgetManager,
                                    widgetId,
                                    name);
                        }
                    };                                
                    loadTask.execute();
                    
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
            // The database is closed as soon as the requests are started; their callbacks do not
            // use it.
            closeDatabase();
        }
    }
   

    /**
     * Called every time an AppWidget is deleted from the AppWidget host.
     * 
     * @param context the application context
     * @param appWidgetIds the list of widgets that must be removed from the main database
     * 
     * @see AppWidgetProvider#onDeleted(Context, int[])
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        try {
            openDatabase(context);

            // Loop using the array appWidgetIds
            // For each widget found delete the appropriate database record
            for (int i = 0; i < appWidgetIds.length; i++) {
                Object[] args2 = {appWidgetIds[i]};
                String.format("Delete widget id: %d", args2);
                // Each removed widget's row is deleted so later updates do not query it; an
                // exception stops the remaining deletions.
                dbHelper.deleteWidget(appWidgetIds[i]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
           closeDatabase();
        }        
    }
    
    
    /**
     * @see AppWidgetProvider#onEnabled(Context)
     */
    @Override
    public void onEnabled(Context context) {
        // This method is called only once when an instance of this widget is created for the first time
    }    
 
}
