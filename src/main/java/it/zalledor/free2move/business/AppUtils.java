/*
 * Static helpers used across the app: scaling a bitmap to a view's width, turning a geocoder
 * Address into one display line, date helpers for UTC midnight and the /Date(...)/ text format,
 * and starting or checking SMS composition. The methods share no state.
 */
package it.zalledor.free2move.business;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.net.Uri;
import android.os.Build;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import it.zalledor.freetomove.tiemme.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class AppUtils {

	/**
	 * Needs a BitmapDrawable and a view that has been laid out, since getWidth is 0 before layout.
	 * Both axes use the ratio of view width to bitmap width, so a 200x100 bitmap in a
	 * 600-pixel-wide view scales by 3.0 to 600x300.
	 */
	public static Bitmap scaleBitmapToView(Drawable map, View image) {
		
		int imageWidth = image.getWidth();

		BitmapDrawable drawable = (BitmapDrawable) map;
		Bitmap bitmap = drawable.getBitmap();

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scaleWidth = ((float) imageWidth) / width;
		float scaleHeight = ((float) imageWidth) / width;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}

	public static String formatAddress(Address address) {

		String addrString = "";

		if (address == null)
			return addrString;

		// Street and locality come first: street T, number N and locality L give "T N, L", or "T,
		// L" when there is no number.
		if (address.getThoroughfare() != null && address.getLocality() != null) {
			if (address.getSubThoroughfare() == null) {
				addrString = String.format("%s, %s", address.getThoroughfare(), address.getLocality());
			} else {
				addrString = String.format("%s %s, %s", address.getThoroughfare(), address.getSubThoroughfare(),
						address.getLocality());
			}
		} else if (address.getLocality() != null && address.getFeatureName() != null) {
			// With no street, the feature name is shown with the locality unless the two match.
			// When they match, the sub-admin area is added only if it exists and differs from the
			// locality.
			if (!address.getLocality().equalsIgnoreCase(address.getFeatureName())) {
				addrString = String.format("%s, %s", address.getFeatureName(), address.getLocality());
			} else {
				if (address.getSubAdminArea() == null || address.getSubAdminArea().equalsIgnoreCase(address.getLocality())) {
					addrString = String.format("%s", address.getFeatureName());
				} else {
					addrString = String.format("%s, %s", address.getFeatureName(), address.getSubAdminArea());
				}
			}
		} else {
			// The fallback joins the first three address lines with spaces and uses empty text for
			// missing lines, so the result can carry extra spaces.
			addrString = String.format("%s %s %s", address.getAddressLine(0) != null ? address.getAddressLine(0) : "",
					address.getAddressLine(1) != null ? address.getAddressLine(1) : "",
					address.getAddressLine(2) != null ? address.getAddressLine(2) : "");
		}

		return addrString;
	}

	/**
	 * Returns today's 00:00 UTC shifted by the given offset.
	 * 
	 * @param offset
	 *            number of milliseconds to add to today's 00:00 UTC
	 * @return today's 00:00 UTC plus offset
	 */
	
	public static Date utcMidnightPlus(long offset) {
		// A negative offset moves before midnight: -3600000 gives 23:00 UTC of the previous day,
		// and 3600000 gives 01:00 UTC today.
		Calendar x = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		x.set(Calendar.HOUR_OF_DAY, 0);
		x.set(Calendar.MINUTE, 0);
		x.set(Calendar.SECOND, 0);
		x.set(Calendar.MILLISECOND, 0);
		Date d1 = x.getTime();
		return new Date(d1.getTime() + offset);
	}

	public static Date parseJsonDate(String dateString) {
		Date result = null;
		// Expects text like "/Date(1234+0100)/". It keeps what lies between "(" and the last five
		// characters before ")", so the five-character zone suffix is dropped rather than applied.
		// Non-numeric text makes Long.valueOf throw.
		String sdate = dateString.substring(dateString.indexOf("(") + 1, dateString.indexOf(")") - 5);
		long millis = Long.valueOf(sdate);
		result = new Date(millis);

		return result;
	}
	
	public static void sendSms(Context context, String toNumber, String body) {
		try {
			// Send SMS
			Intent send_intent = new Intent(Intent.ACTION_VIEW);
			// API levels 11 to 13 get the SMS type with address and body extras; all other levels
			// use an smsto: URI with the body extra.
			if (Build.VERSION.SDK_INT == 11 || Build.VERSION.SDK_INT == 12 || Build.VERSION.SDK_INT == 13) {
				send_intent.putExtra("address", toNumber);
				send_intent.putExtra("sms_body", body); // SMS body
				send_intent.setType("vnd.android-dir/mms-sms");
			} else {
				send_intent.setData(Uri.parse(String.format("smsto:%s", toNumber)));
				send_intent.putExtra("sms_body", body); // SMS body
			}

			// NEW_TASK lets this start from a context that is not an Activity. The intent is
			// started only if some activity resolves it; otherwise nothing happens.
			send_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (send_intent.resolveActivity(context.getPackageManager()) != null) {
				context.startActivity(send_intent);
			}

		} catch (Exception e) {
			// Any failure is reported to the user with a toast instead of being thrown.
			Toast.makeText(context.getApplicationContext(),
					context.getApplicationContext().getResources().getString(R.string.home__sms_not_sent),
					Toast.LENGTH_LONG).show();
		}
	}
	
	public static boolean canSendSms(Context context) { 
		Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse("smsto:123456789"));   

		// True when at least one default activity handles viewing an smsto: URI.
		return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}
	
	public static String getFirstAddressLine(Address result) {
		
		// Formatting with %s turns a missing first line into the text "null".
		String formattedAddress = String.format("%s",
				result.getAddressLine(0));
		
		return formattedAddress;
	}

	/**
	 * True when an activity can take a spoken request.
	 */
	public static boolean isVoiceRecognitionAvailable(Context context) {
		return context.getPackageManager().queryIntentActivities(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() > 0;
	}

	/**
	 * Asks for a spoken request; the words come back to onActivityResult under request code 1234.
	 */
	public static void startVoiceRecognition(Activity activity) {
		activity.startActivityForResult(voiceIntent(), 1234);
	}

	public static void startVoiceRecognition(Fragment fragment, int requestCode) {
		fragment.startActivityForResult(voiceIntent(), requestCode);
	}

	private static Intent voiceIntent() {
		return new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	}
}
