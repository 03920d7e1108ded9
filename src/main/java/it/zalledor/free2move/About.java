package it.zalledor.free2move;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;

import it.zalledor.freetomove.tiemme.R;

import java.util.Calendar;

public class About extends SpeechActivity{

	@Override
	protected final void refreshContent(){

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		TextView tvVersion = (TextView) findViewById(R.id.about__version);
		PackageInfo pinfo;
		try {
			// If the package info cannot be found, the version view is set to GONE, not INVISIBLE,
			// so it takes no space.
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String versionValue = pinfo.versionName;
			if(getResources().getBoolean(R.bool.parameters__show_version)){
				// A null or empty version name hides the text but keeps its space in the layout.
				if(versionValue != null && !versionValue.equals("")){
					tvVersion.setText(String.format(getString(R.string.splash_screen__version), 
							versionValue)
					);
				}
				else{
					tvVersion.setVisibility(View.INVISIBLE);
				}
			}
			else{
				tvVersion.setVisibility(View.INVISIBLE);
			}			
		} catch (PackageManager.NameNotFoundException e) {
			tvVersion.setVisibility(View.GONE);
			e.printStackTrace();
		}
		
		TextView tvCopyrights = (TextView) findViewById(R.id.about__copyright);		
		if(getResources().getBoolean(R.bool.parameters__show_copyright)){
			int year = Calendar.getInstance().get(Calendar.YEAR);
			// The current year is passed through String.format, so the about__copyright string
			// must hold one placeholder that fits an int.
			tvCopyrights.setText(String.format(getString(R.string.about__copyright), year));
		}
		else{
			tvCopyrights.setVisibility(View.GONE);
		}		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so this screen adds no menu entries.
		return true;
	}
	
	public void onTermOfUseClick(View v) {
		try {
			String termOfUseHeader = getString(R.string.term_of_use__conditions);
			String disclaimersHeader = getString(R.string.disclaimers__header);
			String disclaimersConditions = getString(R.string.disclaimers__conditions);
			String copyrightHeader = getString(R.string.copyright__header);
			String copyrightConditions = getString(R.string.copyright__conditions);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.term_of_use__header);
			// The strings are joined with <br /> tags and parsed by Html.fromHtml, so the
			// resources may carry HTML markup such as links.
			builder.setMessage(
					Html.fromHtml(
							termOfUseHeader + "<br /><br />" + 
							disclaimersHeader + "<br />" + 
							disclaimersConditions + "<br /><br />" +
							copyrightHeader + "<br />" +
							copyrightConditions
							)
					)
			       .setNegativeButton(R.string.global__close, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
			
			// Looked up only after show(), because the dialog builds its message view then.
			// LinkMovementMethod makes links in the text respond to taps.
			TextView tvMessage = (TextView) alert.getWindow().findViewById(android.R.id.message);
			if (tvMessage != null) {
				tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
}
