/*
 * Builds a time-limited signature: the current time is rounded to the nearest quarter hour, placed
 * in front of the given string, and hashed with SHA-1 into lowercase hex. Two parties using the
 * same string get the same value while their clocks fall in the same rounding window.
 */
package it.zalledor.free2move.business;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public final class SignatureUtils {

	public static String computeTimeSignature(String signature) {
		String result = null;

		try {

			String timeSignatureString = String.format("%s", signature);
			Calendar cal = GregorianCalendar.getInstance(TimeZone
					.getTimeZone("UTC"));
			cal.set(1970, 0, 1, 0, 0, 0); // Jan 1st., 1970 00:00:00
			cal.set(Calendar.MILLISECOND, 0);

			// Subtracting the epoch calendar from now gives milliseconds since the epoch. Dividing
			// the seconds by 900 and rounding half-up picks the nearest quarter hour: 1349 s gives
			// 1.499 and so 900, while 1350 s gives 1.5 and so 1800.
			Calendar now_cal = GregorianCalendar.getInstance(TimeZone
					.getTimeZone("UTC"));
			// Current time in milliseconds (absolute)
			long rightnow = now_cal.getTimeInMillis();
			// Time elapsed since Jan 1st., 1970 00:00:00
			rightnow = rightnow - cal.getTimeInMillis();
			// Time elapsed since Jan 1st., 1970 00:00:00 in seconds
			long elapstime = rightnow / 1000;
			// Prepare selectors for rounding
			double fq15mins = (double) elapstime / (double) (60 * 15);
			// Round the time to 15 minutes
			fq15mins = (new BigDecimal(fq15mins).setScale(0,
					BigDecimal.ROUND_HALF_UP)).doubleValue();
			// Convert the rounded time back in seconds
			elapstime = (long) fq15mins * (60 * 15);

			// The rounded seconds come first, then the signature text; a null signature is
			// formatted as "null".
			timeSignatureString = elapstime + timeSignatureString;

			result = sha1Hex(String.format("%s", timeSignatureString));

		} catch (Exception e) {
		}

		// Null when any step above threw, because every exception is swallowed.
		return result;
	}

	public static String sha1Hex(String s)
			throws UnsupportedEncodingException, NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.reset();
		md.update(s.getBytes("UTF-8"));
		byte[] b1 = md.digest();

		StringBuffer sb1 = new StringBuffer(b1.length * 2);
		for (int i = 0; i < b1.length; ++i) {
			// Masks the byte to 0..255 and pads values under 16 with a leading 0, so each byte
			// yields two hex digits and the 20-byte digest yields 40 characters.
			int j = b1[i] & 0xff;
			if (j < 16)
				sb1.append('0');
			sb1.append(Integer.toHexString(j));
		}

		return sb1.toString().toLowerCase(Locale.US);
	}
}
