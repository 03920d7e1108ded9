/*
 * Base activity that adds a feedback entry to the options menu when the current city offers a
 * feedback service. Choosing that entry opens an action mode whose items launch the occupancy or
 * quality dialogs. The activity registers itself as the dialogs' callback and turns their results,
 * which may arrive on a background thread, into toasts on the UI thread. Subclasses inherit this
 * behaviour, and refreshContent is left empty.
 */
package it.zalledor.free2move.stoppoint;

import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import it.zalledor.free2move.AppSettings;
import it.zalledor.free2move.InstanceFactory;
import it.zalledor.free2move.SpeechActivity;
import it.zalledor.free2move.business.JsonCallback;
import it.zalledor.free2move.business.ToggleListener;
import it.zalledor.freetomove.tiemme.R;

import org.json.JSONObject;

public abstract class MenuActivity extends SpeechActivity implements JsonCallback, ToggleListener {

	/**
	 * Called from VehicleOccupancyDialog's send thread, so the toast is posted to the UI thread.
	 */
	@Override
	public final void onJsonResult(final JSONObject result) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Reads the boolean reply flag; a null result from a failed post counts as
					// not sent.
					boolean ok = result != null && result.getBoolean("SendVehicleOccupancyResult");
					String resultString = ok ? getString(R.string.global__feedback_sent) : getString(R.string.global__feedback_not_sent);
					Toast.makeText(MenuActivity.this, resultString, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	public final void onToggled(final boolean toggled) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				String resultString = toggled ? getString(R.string.global__feedback_sent) : getString(R.string.global__feedback_not_sent);
				Toast.makeText(MenuActivity.this, resultString, Toast.LENGTH_SHORT).show();	
			}
		});
	};
	
	@Override
	protected void refreshContent() {
	}
		
	protected final class ActionCallback implements ActionMode.Callback {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch(item.getItemId()) {
			
			// 14 and 15 are the item ids added in onCreateActionMode.
			case 14:
	    		VehicleOccupancyDialog vehicleOccupancyDialog = VehicleOccupancyDialog.newInstance();
	    		vehicleOccupancyDialog.show(getSupportFragmentManager(), VehicleOccupancyDialog.class.getName());
	    		// The listener is set after show but before the user can press send, which is the
	    		// first time the dialog reads it.
	    		vehicleOccupancyDialog.resultListener = MenuActivity.this;
	    		break;
			
			case 15: 
	    		InstanceFactory feedbackDialog = InstanceFactory.create();
	    		feedbackDialog.show(getSupportFragmentManager(), InstanceFactory.class.getName());
	    		feedbackDialog.resultListener = MenuActivity.this;
	    		Bundle args = new Bundle();
	    		// Marks the origin as PTQoS under the CALLING_ACTIVITY key of the dialog's
	    		// arguments.
	    		args.putString("CALLING_ACTIVITY", "PTQoS");
	    		feedbackDialog.setArguments(args);
	    		break;
	    		
			}
			// The action mode closes after any item is clicked, whether or not its id matched a
			// case.
			mode.finish();
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Each item appears only when the city defines the matching service, so the action
			// menu can end up empty.
			if (AppSettings.getInstance(MenuActivity.this).getCurrentCity().getService("VehicleOccupancyFeedback") != null)
	    		menu.add(0, 14, 14, R.string.menu_new_feedback).setIcon(R.drawable.ic_menu_content_new).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	    	if (AppSettings.getInstance(MenuActivity.this).getCurrentCity().getService("QoSFeedback") != null)
	    		menu.add(0, 15, 15, R.string.menu_new_qos).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	    	return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework that the menu was not changed during prepare.
			return false;
		}		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Either service alone is enough to add the same feedback entry; the else keeps the entry
		// from being added twice.
		if (AppSettings.getInstance(MenuActivity.this).getCurrentCity().getService("QoSFeedback") != null)
    		SpeechActivity.addFeedbackItem(menu);
    	else if (AppSettings.getInstance(MenuActivity.this).getCurrentCity().getService("VehicleOccupancyFeedback") != null)
    		SpeechActivity.addFeedbackItem(menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
	    	// Item 13 opens the action mode whose callback builds the items above; super is still
	    	// called for every item.
	    	case 13: {
	    		startActionMode(new ActionCallback());
	    		break;
	    	}
		}
		return super.onOptionsItemSelected(item);
	}
}
