/*
 * Adds speech to the VMS screen: once the list fragment reports a loaded page, the first few
 * entries' names and types are joined into one string and handed to a new TextToSpeech engine.
 */
package it.zalledor.free2move.vms;

import android.speech.tts.TextToSpeech;

import com.actionbarsherlock.view.MenuItem;

import it.zalledor.free2move.business.PageListener;
import it.zalledor.free2move.business.vms.Vms;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

/**
 * SpeakVmsHome - VMS section activity that reads the loaded VMS entries aloud
 *
 */
public class SpeakVmsHome extends VmsHome implements PageListener<Vms> {

	@Override
	protected final void refreshContent() {
		super.refreshContent();
		if (mainFragment != null) {
			// Registers this activity as the page callback so onPageLoaded runs when the list
			// loads; nothing is registered while mainFragment is still null.
			mainFragment.setCallback(this);
		}
	}

	// The list the menu puts in place of the map is a new fragment, which gets the page callback too.
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = super.onOptionsItemSelected(item);
		if (mainFragment != null)
			mainFragment.setCallback(this);
		return handled;
	}

	@Override
	public final void onPageLoaded(int currentPage,
			ArrayList<Vms> currentPageItems, int items) {
		StringBuilder ttsString = new StringBuilder();
		// The loop stops at the smaller of the configured limit and the page size, so with a limit
		// of 3 and 5 entries only 3 are spoken, and an empty page yields an empty string.
		for(int i=0; i<Math.min(getResources().getInteger(R.integer.parameters__speak_max_results), currentPageItems.size()); i++) {
			String locationName = currentPageItems.get(i).name;
			ttsString.append(currentPageItems.get(i).name);
			ttsString.append(' ');
			if (!currentPageItems.get(i).type.equals("")) {
				ttsString.append(currentPageItems.get(i).type);
			}
			ttsString.append(' ');
			ttsString.append(' ');
		}

		textToSpeak = ttsString.toString().trim();				
		// A fresh engine is built per loaded page, with this activity as its init listener, after
		// textToSpeak has been stored.
		if (tts != null) {
			tts.shutdown();
		}
		tts = new TextToSpeech(this, this);
		tts.setSpeechRate(1.3f);
	}
}
