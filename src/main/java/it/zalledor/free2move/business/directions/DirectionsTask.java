/*
 * Runs a journey-planner request off the main thread. onPreExecute calls the onPrepare hook,
 * doInBackground fetches and parses the response, and onPostExecute passes it to deliverResult,
 * which calls the onFinish hook. Callers must set request before executing, since buildRequestJson
 * dereferences its locations; includeNames adds place names to the body.
 */
package it.zalledor.free2move.business.directions;

import android.content.Context;
import android.os.AsyncTask;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.business.HttpHelper;
import it.zalledor.free2move.business.ListTypes;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class DirectionsTask extends AsyncTask
{

	public RequestInfo request;
	public boolean includeNames = false;
    private boolean secureMode;
    private String sessionToken;
	private Context context;

	public DirectionsTask(Context context, boolean secureMode, String sessionToken)
    {
		this.secureMode = secureMode;
        this.sessionToken = sessionToken;
		this.context = context;
    }

    /**
     * Posts the request JSON to the current city's journeyPlanner service URL and parses the
     * reply; any failure, whether network or parse, yields null, so deliverResult receives null.
     */
    private DirectionsResult fetchDirections() {
        DirectionsResult result;
        try{
            String urlString = AppSettings.getInstance(context).getCurrentCity().getService(ListTypes.journeyPlanner).url;
            String response = HttpHelper.send(urlString, buildRequestJson(), secureMode);
            result = new DirectionsResult();
            JSONObject ror = new JSONObject(response);
            result.resultId = ror.optString("id");
            // Origin, destination and trips are each set only when their key is present and
            // non-null; otherwise they stay null.
            if (!ror.isNull("f"))
                result.origin = new JourneyLocation(ror.optJSONObject("f"));
            if (!ror.isNull("t"))
                result.destination = new JourneyLocation(ror.optJSONObject("t"));
            if (!ror.isNull("ts"))
                result.trips = Trip.parseList(ror.optJSONArray("ts"));
        }
        catch (Exception e) {
            result = null;
            e.printStackTrace();
        }

        return result;
    }


    private JSONObject buildRequestJson() {
        JSONObject json = new JSONObject();
        try{
            json.put("fromLat", request.origin.latLng.latitude);
            json.put("fromLon", request.origin.latLng.longitude);
            json.put("toLat", request.destination.latLng.latitude);
            json.put("toLon", request.destination.latLng.longitude);
            json.put("modes", request.modes);
            if (includeNames) {
                json.put("from", request.origin.name);
                json.put("to", request.destination.name);
            }

            // Times go out as day, month, four-digit year, then hours:minutes, in UTC and with US
            // digits whatever the device settings.
            SimpleDateFormat format = new SimpleDateFormat("ddMMyyyyHH:mm", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));

            // startDate wins: endAt is sent only when no start date is set, and with neither date
            // set the body carries no time.
            if (request.startDate != null)
                json.put("startAt", format.format(request.startDate));
            else if (request.endDate != null)
                json.put("endAt", format.format(request.endDate));

            json.put("s", sessionToken);
        }
        catch(Exception e){
            // the request is sent with whatever was filled in so far
        }

        return json;
    }

    public void onPrepare() {
    }

    /**
     * Calls onFinish before the base onPostExecute; onFinish and onPrepare are empty here, so only
     * an override gives them any effect.
     */
    public void deliverResult(DirectionsResult data) {

        onFinish();
        super.onPostExecute(data);
    }

    public void onFinish() {
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchDirections();
    }

    @Override
    public void onPostExecute(Object result) {
        deliverResult((DirectionsResult) result);
    }

    @Override
	protected void onPreExecute() {
        onPrepare();
		super.onPreExecute();
	}
}
