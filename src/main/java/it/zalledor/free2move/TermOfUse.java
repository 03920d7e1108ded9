package it.zalledor.free2move;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import it.zalledor.freetomove.tiemme.R;

public class TermOfUse extends Activity {

	private Button confirmButton;
	private CheckBox acceptCheckBox;
	private AppSettings settings;
	private int currentVersionCode = 0;

	/**
	 * Imposta le viste presenti.
	 */
	private void setupViews() {
		// imposta il new line se le stringe lo utilizzano
		((TextView)findViewById(R.id.term_of_use__term)).setText(Html.fromHtml(getString(R.string.term_of_use__conditions)));
		((TextView)findViewById(R.id.term_of_use__disclaimer)).setText(Html.fromHtml(getString(R.string.disclaimers__conditions)));
		((TextView)findViewById(R.id.term_of_use__copyright)).setText(Html.fromHtml(getString(R.string.copyright__conditions)));
		((TextView)findViewById(R.id.disclaimers__header)).setText(Html.fromHtml(getString(R.string.disclaimers__header)));
		((TextView)findViewById(R.id.copyright__header)).setText(Html.fromHtml(getString(R.string.copyright__header)));
		
		confirmButton = (Button)findViewById(R.id.term_of_use__confirm_btn);
		// Confirm stays disabled until the checkbox is ticked; the checkbox listener keeps the two
		// in step.
		confirmButton.setEnabled(false);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// salva l'accettazione dei termini e la versione accettata
				settings.termOfUseAccepted = true;
				SharedPreferences.Editor edt = settings.preferences.edit();
				edt.putBoolean(AppSettings.PREF_KEY__TERM_OF_USE, settings.termOfUseAccepted);
				edt.commit();
				// The app's own versionCode is stored as the accepted version, so a later app
				// update can show the terms again.
				settings.termOfUseVersion = currentVersionCode;
				SharedPreferences.Editor versionEdt = settings.preferences.edit();
				versionEdt.putInt(AppSettings.PREF_KEY__TERM_OF_USE_VERSION, settings.termOfUseVersion);
				versionEdt.commit();
				TermOfUse.this.goToSplash();
			}
		});
		
		acceptCheckBox = (CheckBox)findViewById(R.id.term_of_use__accept);
		acceptCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmButton.setEnabled(acceptCheckBox.isChecked());
			}
		});
	}

	/**
	 * Fa partire la SplashScreen dell'applicazione e chiude questa.
	 */
	private void goToSplash() {
		try {
			Intent quit = new Intent(TermOfUse.this, SplashScreen.class);
			// finish() before startActivity is enough, since the activity only closes after this
			// method returns.
			finish();
			TermOfUse.this.startActivity(quit);
		} catch(Exception e) {
			Class thisClass = this.getClass();
			String logTag = thisClass.getName();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.term_of_use);

		// recupera le impostazioni salvate dall'utente
		try {
			settings = AppSettings.getInstance(this);
			currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

			// controlla se l'utente ha gia' accettato i termini
			if(settings.termOfUseAccepted) {
				// se e' abilitato l'aggiornamento dei term of use
				if(getResources().getBoolean(R.bool.parameters__show_update_term_of_use)) {
					// ed anche se la versione della pagina non corrisponde con 
					// quella salvata nelle preference, visualizza la pagina dei term of use
					if(settings.termOfUseVersion < currentVersionCode) {
						if(getResources().getBoolean(R.bool.parameters__show_update_term_of_use))
							findViewById(R.id.term_of_use__update_conditions).setVisibility(View.VISIBLE);
						setupViews();
					} else {
						goToSplash();
					}
				} else {
					goToSplash();
				}
			} else {
				setupViews();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
