/*
 * Keeps park widgets showing a park's current capacity. onUpdate reads each widget's stored park
 * from WidgetStore and starts one ParkDetailTask per row found. When a task finishes, it renders
 * either the park's data or a no-network message. Both renderers go through updateWidgetView,
 * which also makes a tap on the widget broadcast an update for that widget's id. onDeleted removes
 * the rows of deleted widgets, and each callback opens the store at its start and closes it in
 * finally.
 */
package it.zalledor.free2move.widget.park;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.Time;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.SignatureUtils;
import it.zalledor.free2move.business.park.Park;
import it.zalledor.free2move.business.park.ParkDetailTask;
import it.zalledor.free2move.widget.database.WidgetStore;
import it.zalledor.freetomove.tiemme.R;

/**
 * Implementation of App Widget functionality.
 */
public class ParkWidgetProvider extends AppWidgetProvider {

    /**
     * Opened at the start of each callback and closed in that callback's finally block.
     */
    protected WidgetStore widgetStore;
    /**
     * Holds only the most recently started task; each widget in the loop overwrites it.
     */
    private ParkDetailTask loadTask;

    private void closeStore() {
        if (widgetStore != null) {
            widgetStore.dbHelper.close();
        }
    }

    /**
     * Reuses the instance, but open() creates a new helper on each call.
     */
    private void openStore(Context context) {
        if (widgetStore == null) {
            widgetStore = new WidgetStore(context);
        }

        widgetStore.open();
    }

    private static void updateWidgetView(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views) {
        final Intent intent = new Intent(context, ParkWidgetProvider.class);
        // A tap sends ACTION_APPWIDGET_UPDATE for this single id, so tapping a widget refreshes
        // only that widget through onUpdate.
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
        // Using appWidgetId as the request code gives each widget its own PendingIntent; with a
        // shared code, FLAG_UPDATE_CURRENT would replace one widget's id extra with another's.
        views.setOnClickPendingIntent(R.id.park_widget_box__container, PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Public and static so the configuration activity can draw the first view without a provider
     * instance.
     */
    public static void updateWidgetPark(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Park park) {
        String.format("updateAppWidget %d - %s - %s", appWidgetId, park.getPoiId(), park.name);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.park_widget_box);
        views.setTextViewText(R.id.park_widget_box__name, park.name);


        // Defaults to the no-realtime text filled with park.id; any rating other than -1 switches
        // to the capacity text with both rating and id.
        String capacity = String.format(context.getString(R.string.park__capacity_no_realtime), park.id);
        if (park.rating != -1) {
            capacity = String.format(context.getString(R.string.park__capacity), park.rating, park.id);
        }
        views.setTextViewText(R.id.park_widget_box__capacity, capacity);

        Time time = new Time();
        time.setToNow();
        // Stamps the refresh moment as day/month/year hour:minute in local time.
        views.setTextViewText(R.id.park_widget_box__last_update, time.format("%d/%m/%Y %H:%M"));

        ParkWidgetProvider.updateWidgetView(context, appWidgetManager, appWidgetId, views);
    }

    /**
     * Keeps the stored park name so a failed fetch still shows which park the widget follows.
     */
    public static void updateWidgetError(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String parkName) {
        String.format("Error loading %d", appWidgetId);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.park_widget_box);
        views.setTextViewText(R.id.park_widget_box__name, parkName);

        views.setTextViewText(R.id.park_widget_box__capacity, context.getString(R.string.global__no_network_connection));

        Time time = new Time();
        time.setToNow();

        views.setTextViewText(R.id.park_widget_box__last_update, time.format("%d/%m/%Y %H:%M"));

        ParkWidgetProvider.updateWidgetView(context, appWidgetManager, appWidgetId, views);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        try {
            openStore(context);

            // An id with no stored row deletes nothing, and deleteWidget's false result is
            // ignored.
            for (int i = 0; i < appWidgetIds.length; i++) {
                String.format("Delete widget id: %d", appWidgetIds[i]);

                widgetStore.deleteWidget(appWidgetIds[i]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeStore();
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.w("WIDGETING", "onUpdate method called");

        Cursor cursor = null;
        try {
            openStore(context);


            String.format("Widgets  length: %d", appWidgetIds.length);

            for (int i = 0; i < appWidgetIds.length; i++) {
                int widgetId = appWidgetIds[i];

                // The cursor from the previous iteration is closed before it is replaced; the
                // last one is closed in finally.
                if (cursor != null) {
                    cursor.close();
                }
                cursor = widgetStore.queryWidget(widgetId);

                String.format("Widget id: %d - %d", appWidgetIds[i], widgetId);

                // A widget with no stored row is skipped and keeps whatever it currently shows.
                if (cursor.moveToFirst()) {
                    final String poiId = cursor.getString(cursor.getColumnIndex("POIId"));
                    final String name = cursor.getString(cursor.getColumnIndex("Name"));
                    final double latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
                    final double longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));

                    String.format("Park to load: %s - %s", poiId, name);

                    // The task gets the stored id and coordinates plus a fresh time signature,
                    // built for each widget.
                    loadTask = new ParkDetailTask(poiId, new LatLng(latitude, longitude), context.getString(R.string.widget_parameters__park_single_url),
                            context.getResources().getBoolean(R.bool.parameters__use_post_method),
                            SignatureUtils.computeTimeSignature(context.getString(R.string.parameters__authentication_password)))
                    {
                        @Override
                        protected final void onPostExecute(Object result) {
                            // Runs after onUpdate has returned and the store is closed; it relies
                            // only on the captured context, widgetId and name, not on the
                            // database.
                            final Park selectedPark = (Park) result;

                            onAfterFetch();
                            if (selectedPark != null) {
                                String.format("Park onPostExecute %s", selectedPark.name);
                                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                                updateWidgetPark(context, appWidgetManager, widgetId, selectedPark);
                            } else {
                                // Uses the manager passed to onUpdate, whereas the success branch
                                // fetches a new one.
                                ParkWidgetProvider.updateWidgetError(context, appWidgetManager, widgetId, name);
                            }

                        }
                    };

                    // Starts asynchronously, so the loop moves on to the next widget without
                    // waiting.
                    loadTask.execute();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Closes the last cursor; earlier ones were closed inside the loop.
            if (cursor != null) {
                cursor.close();
            }

            closeStore();
        }
    }

}
