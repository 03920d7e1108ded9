/*
 * Asks a barcode scanner app for a QR code and reads its answer: the scanned text as the key and
 * the code format as the value.
 */
package it.zalledor.free2move.model;

import android.app.Activity;
import android.content.Intent;

public final class BarcodeUtils {
    public static final int REQUEST_CODE = 0x0000c0de;

    public static void initiateScan(Activity activity) {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Returns null unless the result answers a scan and the scan succeeded.
     */
    public static KeyValuePair parseResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || intent == null)
            return null;
        return new KeyValuePair(intent.getStringExtra("SCAN_RESULT"), intent.getStringExtra("SCAN_RESULT_FORMAT"));
    }
}
