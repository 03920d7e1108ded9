/*
 * Opens the SMS ticketing dialog on click. Its message is the home__sms_ticketing_company string
 * parsed as HTML, with SmsConfirmListener on the go-on button and SmsCancelListener on close. The
 * built dialog is stored in Home.dialog, so Home holds the instance currently on screen.
 */
package it.zalledor.free2move;

import android.app.AlertDialog;
import android.text.Html;
import android.view.View;

import it.zalledor.freetomove.tiemme.R;

/*
 * Shows the SMS ticketing dialog.
 */
final class TicketButtonListener implements View.OnClickListener {

    final Home.TicketSection ticketSection;

    @Override
    public final void onClick(final View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ticketSection.home);
        builder.setTitle(R.string.home__sms_ticketing_title)
                .setMessage(Html.fromHtml(ticketSection.home.getString(R.string.home__sms_ticketing_company)))
                .setPositiveButton(R.string.global__go_on, new SmsConfirmListener(this))
                .setNegativeButton(R.string.global__close, new SmsCancelListener(this));
        ticketSection.home.dialog = builder.create();
        ticketSection.home.dialog.show();
    }

    TicketButtonListener(final Home.TicketSection ticketSection) {
        this.ticketSection = ticketSection;
    }
}
