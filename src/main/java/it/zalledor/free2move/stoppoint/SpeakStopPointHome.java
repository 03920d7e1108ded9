/*
 * Reads the loaded stop points aloud. refreshContent extends StopPointHome's version by also
 * registering this activity as the list fragment's page listener. Each loaded page becomes one
 * string of names and distances, stored in textToSpeak. A new TextToSpeech engine is then created
 * with this activity as its init listener, at 1.3 times the normal rate.
 */
package it.zalledor.free2move.stoppoint;

import android.speech.tts.TextToSpeech;

import com.actionbarsherlock.view.MenuItem;

import it.zalledor.free2move.business.PageListener;
import it.zalledor.free2move.business.stoppoint.StopPoint;
import it.zalledor.freetomove.tiemme.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class SpeakStopPointHome extends StopPointHome implements PageListener<StopPoint> {
    @Override
    protected final void refreshContent(){
        super.refreshContent();
        if(listFragment!=null){
            listFragment.setCallback(this);
        }
    }
    // The list the menu puts in place of the map is a new fragment, which gets the page callback too.
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = super.onOptionsItemSelected(item);
        if (listFragment != null)
            listFragment.setCallback(this);
        return handled;
    }
    @Override
    public final void onPageLoaded(int page, ArrayList<StopPoint> stopPoints, int totalPages) {
        StringBuilder out=new StringBuilder();
        // Reads at most parameters__speak_max_results stops, and fewer if the page is shorter.
        for(int i=0;i<Math.min(getResources().getInteger(R.integer.parameters__speak_max_results),stopPoints.size());i++){
            String dn = stopPoints.get(i).name;
            out.append(stopPoints.get(i).name);
            out.append(' ');
            // A distance of 0 is left out. Above 1000 it is divided by 1000 and formatted with the
            // resource decimal pattern plus a kilometre suffix. Otherwise it is truncated to whole
            // metres, so 742.9 gives 742.
            if(stopPoints.get(i).getDistance()!=0.0){
                if(stopPoints.get(i).getDistance()>1000.0) {
                    DecimalFormat decimalFormat=(DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
                    decimalFormat.applyPattern(this.getString(R.string.parameters__decimal_pattern));
                    out.append(String
                            .format("%1$s%2$s",
                                    decimalFormat
                                            .format(stopPoints.get(i).getDistance() / 1000),
                                    getString(R.string.preferences__decimal_system_kilometers)));
                }else{

                    out.append(String
                            .format("%1$s%2$s",
                                    (int) stopPoints.get(i).getDistance(),
                                    getString(R.string.preferences__decimal_system_meters)));
                }
            }
            // The two spaces separate one stop's entry from the next. trim then removes the spaces
            // after the last stop.
            out.append(' ');
            out.append(' ');
        }
        textToSpeak=out.toString().trim();
        if (tts != null) {
            tts.shutdown();
        }
        tts = new TextToSpeech(this, this);
        tts.setSpeechRate((float) 1.3);
    }
}
