/*
 * Handles a successful result for request code 1234 by expanding the search view, putting the
 * first recognized phrase in the search field, then focusing it and showing the keyboard.
 */
package it.zalledor.free2move;

import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;

public abstract class SpeechSearchActivity extends SpeechActivity {

	@Override
	protected void refreshContent() {
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Masking keeps only the low 16 bits, so a code carrying extra data in its upper bits
		// still matches 1234.
		switch (requestCode & 0xffff) {
			case 1234:
				if (resultCode == RESULT_OK) {
					// fa partire la ricerca
					if(searchItem != null)
						searchItem.expandActionView();
					
					// imposta il testo
					ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					if(matches != null && matches.size() > 0) {
						searchField.setText(matches.get(0));
					}
					
					// da' il focus al campo di ricerca e mostra la tastiera
					searchField.post(new Runnable() {
						@Override
						public void run() {
							// Posting runs this after work already queued on the UI thread, such
							// as the expansion of the action view.
							searchField.requestFocus();
							inputMethodManager.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
						}
					});
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
