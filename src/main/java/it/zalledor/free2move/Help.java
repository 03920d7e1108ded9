/*
 * A static help screen: it inflates the help layout, sets the action bar title and shows the up
 * arrow. It adds no menu items but still returns true.
 */
package it.zalledor.free2move;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;

import it.zalledor.freetomove.tiemme.R;

public class Help extends SpeechActivity{

	@Override
	protected final void refreshContent(){

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);		
		getSupportActionBar().setTitle(getString(R.string.help__title));
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}	
}
