/*
 * Runs at process start, so the AppSettings instance exists before any activity asks for it, built
 * on the application context rather than an activity.
 */
package it.zalledor.free2move;

import android.app.Application;

public class FreeToMoveApplication extends Application{

	@Override
	public void onCreate() {
		super.onCreate();
		// Creates the shared settings instance
		AppSettings.getInstance(getApplicationContext());
	}	
}
