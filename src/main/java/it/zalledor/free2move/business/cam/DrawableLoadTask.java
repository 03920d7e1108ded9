/*
 * Downloads an image from the public url field on a background thread and decodes it into a
 * Drawable. url must be set before the task is executed, and onPreExecute calls the onStart hook
 * before the work begins. Every failure, including a bad URL, a network error or undecodable data,
 * ends as a null result instead of an exception.
 */
package it.zalledor.free2move.business.cam;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class DrawableLoadTask extends AsyncTask {
	private Context context;
	public String url;

	public DrawableLoadTask(Context context) {
		super();
		this.context = context;
	}
	
    private static Drawable loadDrawable(String spec){
        Drawable d = null;
        InputStream s = null;
    	try {
            // The content is cast to InputStream; any other content type throws
            // ClassCastException, which fetchDrawable catches.
            s = (InputStream) new URL(spec).getContent();
            d = Drawable.createFromStream(s, "src");
        }
        catch (MalformedURLException ex) {
        }
        catch (IOException ex) {
        }
        finally {
            // The stream is closed even when decoding fails, and an error while closing is
            // ignored.
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ex) {
                }
            }
        }
        return d;
    }
	
	private Drawable fetchDrawable() {
        Drawable d = null;
		try {
			d = loadDrawable(this.url);
        } catch (Exception ex) {
        }
		return d;
    }
    
    @Override
    protected void onPreExecute() {
    	this.onStart();
        super.onPreExecute();
    }
    
    /**
     * Empty hook for subclasses, called from onPreExecute.
     */
    public void onStart() {
    }

	public void onFinish() {
    }

	@Override
	protected Object doInBackground(Object[] args) {
		return this.fetchDrawable();
    }
}
