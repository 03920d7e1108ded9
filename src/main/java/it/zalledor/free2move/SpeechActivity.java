package it.zalledor.free2move;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import it.zalledor.free2move.business.SimplePoi;
import it.zalledor.free2move.directions.DirectionsSettingsDialog;

import java.util.Locale;

public abstract class SpeechActivity extends BaseContentFragment implements TextToSpeech.OnInitListener
{
	/**
	 * What onInit speaks once the text-to-speech engine is ready.
	 */
	protected String textToSpeak;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the low 16 bits are compared, because the support library puts a fragment index in
		// the upper bits when a fragment starts the activity.
		switch (requestCode & 0xFFFF)
		{
		case 9876:
			// Provide a way to start the installation if the TTS data check did not pass
			if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
			{
				Intent installIntent = new Intent();
				installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
			}
			break;
		case 49372:
		{
			// Chosen address for the end point
			if (resultCode == Activity.RESULT_OK)
			{
				String name = data.getStringExtra("NAME");
				// A missing coordinate falls back to 0.0.
				double lat = data.getDoubleExtra("LATITUDE", 0.0);
				double lon = data.getDoubleExtra("LONGITUDE", 0.0);
				SimplePoi.getInstance().directions.requestInfo.destination.name = name;
				SimplePoi.getInstance().directions.requestInfo.destination.latLng = new LatLng(lat, lon);
				// The directions dialog must be attached under its class name as the tag.
				// Otherwise the lookup returns null and the next line throws.
				DirectionsSettingsDialog myDialog = (DirectionsSettingsDialog)this.getSupportFragmentManager().findFragmentByTag(
						DirectionsSettingsDialog.class.getName());
				myDialog.endPointText.setText(SimplePoi.getInstance().directions.requestInfo.destination.name);
				if (SimplePoi.getInstance().directions.requestInfo.destination.isValid())
				{
					myDialog.endLocationChosen = true;
				}
			}
			break;
		}
		case 49373:
		{
			// Chosen address for the start point
			if (resultCode == Activity.RESULT_OK)
			{
				String name = data.getStringExtra("NAME");
				double lat = data.getDoubleExtra("LATITUDE", 0.0);
				double lon = data.getDoubleExtra("LONGITUDE", 0.0);
				SimplePoi.getInstance().directions.requestInfo.origin.name = name;
				SimplePoi.getInstance().directions.requestInfo.origin.latLng = new LatLng(lat, lon);
				DirectionsSettingsDialog myDialog = (DirectionsSettingsDialog)this.getSupportFragmentManager().findFragmentByTag(
						DirectionsSettingsDialog.class.getName());
				myDialog.startPointText.setText(SimplePoi.getInstance().directions.requestInfo.origin.name);
				if (SimplePoi.getInstance().directions.requestInfo.origin.isValid())
				{
					myDialog.startLocationChosen = true;
				}
			}
			break;
		}
		}
		// The superclass is always called, so that fragments and other request codes still receive
		// their results.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without loaded settings, go back to the terms of use screen and quit
		final boolean lstOk = AppSettings.getInstance(this)!= null && AppSettings.getInstance(this).cities != null;
		if (!lstOk)
		{
			Intent lTermsIntent = new Intent(this, TermOfUse.class);
			lTermsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(lTermsIntent);
			// The process is ended right after the terms screen is launched, so no part of this
			// activity runs without settings.
			System.exit(0);
		}
	}
	
	/**
	 * Implements Text To Speech (TTS).
	 */
	@Override
	public void onInit(int status)
	{
		// status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
		if (status == TextToSpeech.SUCCESS)
		{
			// Use the device language when it is available.
			if (tts.isLanguageAvailable(new Locale(Locale.getDefault().getLanguage())) == TextToSpeech.LANG_AVAILABLE)
			{
				// Only the language part of the default locale is used; the country variant is
				// dropped.
				tts.setLanguage(new Locale(Locale.getDefault().getLanguage()));
			}
			else
			{
				// Fall back to English
				tts.setLanguage(Locale.ENGLISH);
				// After this fallback the text is still spoken, in English.
				Toast.makeText(this, "Sorry! No language available using default (EN) ...", Toast.LENGTH_LONG).show();
				
			}

			// TTS is successfully initialized if reaching this point so speak the text...
			tts.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, null);

		}
		else if (status == TextToSpeech.ERROR)
		{
			Toast.makeText(this, "Sorry! Text To Speech failed...", Toast.LENGTH_LONG).show();
		}
	}
	
}
