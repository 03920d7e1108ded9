/*
 * Extends the scheduled-event screen to read loaded events aloud. Each time the list fragment
 * delivers a page, up to a configured maximum of events are joined into speechText, each as its
 * description plus its distance. A new TextToSpeech engine is then started with this activity as
 * its listener.
 */
package it.zalledor.free2move.scheduledvent;

import android.speech.tts.TextToSpeech;

import com.actionbarsherlock.view.MenuItem;

import it.zalledor.free2move.business.PageListener;
import it.zalledor.free2move.business.scheduledevent.ScheduledEvent;
import it.zalledor.freetomove.tiemme.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public class SpeakScheduledEventHome extends ScheduledEventHome implements PageListener<ScheduledEvent> {

	@Override
	protected final void refreshContent() {
		super.refreshContent();
		// If refreshContent built no list fragment, no page callback is registered and nothing
		// is spoken.
		if(listFragment!=null) {
			listFragment.setEventsCallback(this);
		}
	}

	// The list the menu puts in place of the map is a new fragment, which gets the page callback too.
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = super.onOptionsItemSelected(item);
		if (listFragment != null)
			listFragment.setEventsCallback(this);
		return handled;
	}
	
	@Override
	public final void onPageLoaded(int index, ArrayList<ScheduledEvent> result, int lastPage) {
		StringBuilder text = new StringBuilder();
		for(int i=0;i<Math.min(getResources().getInteger(R.integer.parameters__speak_max_results), result.size());i++) {
			ScheduledEvent event = result.get(i);    		
    		text.append(event.description);
			text.append(' ');
			// A distance of exactly 0 adds nothing. Above 1000 it is spoken in kilometres, so 2500
			// becomes 2500/1000 = 2.5, formatted by the decimal pattern. Otherwise it is spoken in
			// truncated metres, so 850.7 becomes 850.
			if(result.get(i).getDistance()!=0d) {
				if(result.get(i).getDistance() > 1000) {
			        DecimalFormat format = (DecimalFormat)DecimalFormat.getNumberInstance(Locale.getDefault());
			        format.applyPattern(getString(R.string.parameters__decimal_pattern));
				    text.append(String.format("%1$s%2$s", format.format(result.get(i).getDistance()/1000), getString(R.string.preferences__decimal_system_kilometers)));
				}
				else {
				    text.append(String.format("%1$s%2$s", (int)result.get(i).getDistance(), getString(R.string.preferences__decimal_system_meters)));
				}
			}
			text.append(' ');
			text.append(' ');
		}
    	textToSpeak = text.toString().trim();
		if (tts != null) {
			tts.shutdown();
		}
		tts = new TextToSpeech(this,this);
		tts.setSpeechRate(1.3f);
	}

}
