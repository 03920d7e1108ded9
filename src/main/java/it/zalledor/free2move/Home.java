package it.zalledor.free2move;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import it.zalledor.free2move.business.Region;
import it.zalledor.free2move.business.Region.Source.SourceParam;
import it.zalledor.free2move.usernotification.LineSpinnerFragment;
import it.zalledor.free2move.usernotification.LocalizedLabel;
import it.zalledor.free2move.usernotification.UserNotificationDialog;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: HomeActivity's grid of the city's services, and what two of the city's sources
 * add to it. "SmsTicketing" sells tickets by SMS: its "Ticket..." params are the tickets, its
 * "SmsServiceNumber" and "SmsServiceCenter" params say where the SMS goes. "UserNotificationInsert"
 * lists in its "Menu..." params the reports a user can send from here.
 */
public class Home extends HomeActivity {
	/** The ticketing dialog on screen. */
	AlertDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppSettings.getInstance(this).getCurrentCity().getService("SmsTicketing") != null) {
			View tickets = findViewById(R.id.home__tickets);
			tickets.setVisibility(View.VISIBLE);
			tickets.setOnClickListener(new TicketButtonListener(new TicketSection()));
		}
	}

	/** The stop found by a QR scan is shown once the activity is back in front. */
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		if (stopPointDialog != null) {
			stopPointDialog.show(getSupportFragmentManager(), "dialog");
			stopPointDialog = null;
		}
	}

	/** The params of a city source whose key starts with the prefix. */
	private ArrayList<SourceParam> params(String source, String prefix) {
		ArrayList<SourceParam> found = new ArrayList<SourceParam>();
		Region.Source s = AppSettings.getInstance(this).getCurrentCity().getService(source);
		if (s != null && s.params != null)
			for (SourceParam p : s.params)
				if (p.key.startsWith(prefix))
					found.add(p);
		return found;
	}

	private String param(String source, String key) {
		SourceParam p = AppSettings.getInstance(this).getCurrentCity().getService(source).findParam(key);
		return p == null ? "" : p.value;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (!params("UserNotificationInsert", "Menu").isEmpty())
			addFeedbackItem(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 13) {
			ArrayAdapter<SourceParam> adapter = new UsernotificationMenuAdapter(this, this,
					params("UserNotificationInsert", "Menu"));
			new AlertDialog.Builder(this).setTitle(R.string.menu_feedback)
					.setAdapter(adapter, new UsernotificationItemListener(this, adapter))
					.setNegativeButton(R.string.global__close, new CancelListener(this)).show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Opens the report form of the chosen kind, about the city or about a line the user picks. */
	void sendNotification(LocalizedLabel label) {
		UserNotificationDialog form = label.enabled ? LineSpinnerFragment.newInstance() : UserNotificationDialog.newInstance();
		Bundle args = new Bundle();
		args.putInt("USER_NOTIFICATION_SERVICE_ID", label.id);
		args.putString("USER_NOTIFICATION_OBJECT_ID", String.valueOf(AppSettings.getInstance(this).getCurrentCity().id));
		args.putString("USER_NOTIFICATION_OBJECT_NAME", AppSettings.getInstance(this).getCurrentCity().name);
		form.setArguments(args);
		form.show(getSupportFragmentManager(), UserNotificationDialog.class.getName());
	}

	/** Asks to confirm the ticket picked in the shop. */
	void confirmPurchase(String code, String company, String message) {
		dialog = new AlertDialog.Builder(this).setTitle(R.string.home__sms_ticketing_title).setMessage(message)
				.setPositiveButton(R.string.global__yes, new ConfirmPurchaseListener(this, code, company, message))
				.setNegativeButton(R.string.global__no, new CancelListener(this)).create();
		dialog.show();
	}

	/** Buys the ticket: its code and company go by SMS to the ticketing number. */
	void buyTicket(String code, String company, String message) {
		String text = company + " " + code;
		String number = param("SmsTicketing", "SmsServiceNumber");
		String center = param("SmsTicketing", "SmsServiceCenter");
		dialog = new AlertDialog.Builder(this).setTitle(R.string.home__sms_ticketing_title)
				.setMessage(getString(R.string.home__sms_ticketing_send, text, number, center))
				.setPositiveButton(R.string.global__go_on, new ConfirmSmsListener(this, center, number, text))
				.setNegativeButton(R.string.global__close, new DismissListener(this)).create();
		dialog.show();
	}

	/** Opens the SMS app with the ticket text for the ticketing number. */
	void sendTicketSms(String smsServiceCenter, String smsServiceNumber, String smsMessage) {
		new SendSmsListener(this, smsServiceNumber, smsMessage).onClick(dialog, 0);
	}

	/** The ticket shop of the city. */
	class TicketSection {
		final Home home = Home.this;

		void showShop() {
			ArrayAdapter<SourceParam> adapter = new TicketAdapter(this, home, params("SmsTicketing", "Ticket"));
			dialog = new AlertDialog.Builder(home).setTitle(R.string.home__sms_ticketing_title)
					.setAdapter(adapter, new ShopConfirmListener(this, adapter))
					.setNegativeButton(R.string.global__close, new ShopCancelListener(this)).create();
			dialog.show();
		}
	}

	/** A ticket on sale, as its source param describes it in JSON. */
	class TicketItem {
		private final SourceParam param;
		String title, zone, price, code, company;

		TicketItem(SourceParam param) {
			this.param = param;
		}

		TicketItem parse() throws JSONException {
			JSONObject json = new JSONObject(param.value);
			title = json.getString("t");
			zone = json.getString("z");
			price = json.getString("p");
			code = json.getString("c");
			company = json.getString("co");
			return this;
		}
	}
}
