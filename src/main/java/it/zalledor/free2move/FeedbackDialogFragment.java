package it.zalledor.free2move;

import android.os.Bundle;
import android.view.WindowManager;

import it.zalledor.freetomove.tiemme.R;

import org.json.JSONException;
import org.json.JSONObject;

import it.zalledor.free2move.business.HttpHelper;
import it.zalledor.free2move.business.JsonCallback;
import it.zalledor.free2move.business.SignatureUtils;

public abstract class FeedbackDialogFragment extends BaseDialogFragment
{
    /**
     * The response from the server
     */
    private JSONObject response = null;

    /**
     * The request to be sent to the server in JSON format
     */
    private JSONObject payload = null;

    /**
     * Contains the thread in charge of request processing
     */
    protected Thread requestThread;
    
    public String callingActivity = null;
    
    public JsonCallback listener = null;

    /**
     * Send feedback to the server
     * @param endpoint a non-null String representing the URL of the service to be contacted
     * @param feedback a non-null JSONObject built from feedback containing user's entries
     */
    public final void sendFeedback(final String endpoint, JSONObject feedback)
    {
        try
        {
            // payload is only created in onActivityCreated; calling this before that point throws
            // and is caught below, so nothing is sent.
            payload.put("session", SignatureUtils.computeTimeSignature(getString(R.string.parameters__authentication_password)));
            payload.put("feedback", feedback);
            
            payload.toString();
            
            // The post runs off the main thread; the listener is called on this background thread,
            // so it must not touch views directly.
            requestThread = new Thread()
            {
                public final void run()
                {
                    try
                    {
                        response = HttpHelper.postJson(endpoint, payload);
                        String.format("%s", response.toString());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // Runs even when the post fails, so the listener always gets a call, with
                        // whatever response holds, possibly null.
                        if (listener != null)
                        {
                            listener.onJsonResult(response);
                        }
                    }
                }
            };
            
            requestThread.start();

            // The dialog closes right away without waiting for the server's reply.
            dismiss();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Throws if the fragment was created without arguments.
        callingActivity = getArguments().getString("CALLING_ACTIVITY");
        payload = new JSONObject();
    }
}
