/*
 * Fills the user-notification dialog: each SourceParam is parsed into a LocalizedLabel, and its
 * text is shown in a usernotification_menu row.
 */
package it.zalledor.free2move;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.zalledor.free2move.business.Region.Source.SourceParam;
import it.zalledor.freetomove.tiemme.R;

import java.util.List;

final class UsernotificationMenuAdapter
        extends android.widget.ArrayAdapter<SourceParam> {

    final Home home;

    UsernotificationMenuAdapter(Home home, Context context,
            List<SourceParam> list) {
        super(context, R.layout.usernotification_menu, list);
        this.home = home;
    }

    public final View getView(int position, View convertView,
            ViewGroup parent) {
        View view = convertView;
        // A new row is inflated only when the list offers no view to reuse. If parsing fails, the
        // row's text is cleared.
        if (view == null) {
            android.view.LayoutInflater inflater = (android.view.LayoutInflater)this
                    .getContext()
                    .getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the row root's layout params from the XML are not
            // applied.
            view = inflater
                    .inflate(R.layout.usernotification_menu, null);
        }
        try {
            it.zalledor.free2move.usernotification.LocalizedLabel label = new it.zalledor.free2move.usernotification.LocalizedLabel(
                    this.getItem(position)).parseFromJson();
            ((android.widget.TextView)view
                    .findViewById(R.id.usernotification_menu__text))
                    .setText((java.lang.CharSequence)label.text);
        } catch (java.lang.Exception e) {
            ((android.widget.TextView)view
                    .findViewById(R.id.usernotification_menu__text))
                    .setText("");
        }
        return view;
    }
}
