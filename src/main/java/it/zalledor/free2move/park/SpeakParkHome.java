package it.zalledor.free2move.park;

import android.speech.tts.TextToSpeech;

import com.actionbarsherlock.view.MenuItem;

import it.zalledor.free2move.business.PageListener;
import it.zalledor.free2move.business.park.Park;
import it.zalledor.freetomove.tiemme.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Home screen variant that reads the first page of nearby parks aloud, registering itself as page
 * listener so each loaded page becomes speech text.
 */
public class SpeakParkHome extends ParkHome implements PageListener<Park> {

	@Override
	protected final void refreshContent() {
		super.refreshContent();
		if (listFragment != null) {
			listFragment.setPageCallback(this);
		}
	}

	// The list the menu puts in place of the map is a new fragment, which gets the page callback too.
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = super.onOptionsItemSelected(item);
		if (listFragment != null)
			listFragment.setPageCallback(this);
		return handled;
	}

	@Override
	public final void onPageLoaded(final int pageNumber, final ArrayList<Park> pois, final int totalPages) {

		StringBuilder textBuilder = new StringBuilder(); 
		// At most parameters__speak_max_results entries are spoken; a shorter page speaks all of
		// them, an empty page leaves the speech text empty.
		for (int i = 0; i < Math.min(getResources().getInteger(R.integer.parameters__speak_max_results), pois.size()); i++) {
			String element = pois.get(i).name;
			textBuilder.append(pois.get(i).name);
			textBuilder.append(' ');
			// A distance of exactly 0.0 is treated as unknown, so only the name is spoken.
			if (pois.get(i).getDistance()!=0.0) {
				// distances above one kilometre are spoken in kilometres
				if (pois.get(i).getDistance() > 1000.0) {
					// Kilometre values use the default locale, so 1500 m with a pattern like "#.#"
					// is spoken as "1,5" or "1.5" depending on the device.
					DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
					df.applyPattern(getString(R.string.parameters__decimal_pattern));
					textBuilder.append(String.format("%1$s%2$s", 
							df.format(pois.get(i).getDistance() / 1000D), 
							getString(R.string.preferences__decimal_system_kilometers)));
				} else {
					// Metres are truncated, not rounded: 999.9 m is spoken as 999.
					textBuilder.append(String.format("%1$s%2$s", 
							Integer.valueOf((int) pois.get(i).getDistance()), 
							getString(R.string.preferences__decimal_system_meters)));
				}
			}
			// Two spaces separate entries so the engine pauses between parks; trim removes the
			// trailing pair.
			textBuilder.append(' ');
			textBuilder.append(' ');
		}

		textToSpeak = textBuilder.toString().trim();
		// Speaking happens once the engine calls back its init listener, so textToSpeak must be set
		// before the engine is created.
		if (tts != null) {
			tts.shutdown();
		}
		tts = new TextToSpeech(this, this);
		tts.setSpeechRate(1.3f);
	}
}
