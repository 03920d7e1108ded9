/*
 * Builds a spoken summary of the traffic list. After the inherited fragment setup, it registers as
 * the list fragment's page listener. Each loaded page becomes one string of descriptions and
 * distances, which is stored and handed to a new text-to-speech engine.
 */
package it.zalledor.free2move.traffic;

import android.speech.tts.TextToSpeech;

import com.actionbarsherlock.view.MenuItem;

import it.zalledor.free2move.business.PageListener;
import it.zalledor.free2move.business.traffic.Traffic;
import it.zalledor.freetomove.tiemme.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class SpeakTrafficHome extends TrafficHome implements PageListener<Traffic> {
	
	@Override
	protected final void refreshContent() {
		super.refreshContent();
		
		if (mainFragment != null)
			mainFragment.setPageListener(this);
	}

	// The list the menu puts in place of the map is a new fragment, which gets the page callback too.
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = super.onOptionsItemSelected(item);
		if (mainFragment != null)
			mainFragment.setPageListener(this);
		return handled;
	}

	@Override
	public final void onPageLoaded(int page, ArrayList<Traffic> results, int pages) {
		StringBuilder sb = new StringBuilder();
		
		// Reads at most the configured number of items. With 3 results and a limit of 5, only 3
		// are read.
		for (int i = 0; i < Math.min(this.getResources().getInteger(R.integer.parameters__speak_max_results), results.size()); i++) {
			String description = results.get(i).description;
			sb.append(results.get(i).description);
			sb.append(' ');
			
			// A distance of exactly zero adds no distance text. Above 1000 the value is shown in
			// kilometers, so 2500 becomes 2.5 before formatting. Otherwise 800.7 is truncated to
			// 800 and shown in meters.
			if (results.get(i).getDistance() != 0d) {
				if (results.get(i).getDistance() > 1000) {
					DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
					df.applyPattern(this.getString(R.string.parameters__decimal_pattern));
					sb.append(String.format("%1$s%2$s",
							df.format(results.get(i).getDistance() / 1000),
							getString(R.string.preferences__decimal_system_kilometers)));
				} else {
					sb.append(String.format("%1$s%2$s",
							(int) results.get(i).getDistance(),
							getString(R.string.preferences__decimal_system_meters)));
				}
			}
			// Two spaces separate entries, and the final trim drops the trailing ones.
			sb.append(' ');
			sb.append(' ');

		}
		
		this.textToSpeak = sb.toString().trim();
		if (tts != null) {
			tts.shutdown();
		}
		tts = new TextToSpeech(this, this);
		tts.setSpeechRate(1.3f);
	}
}
