package com.raldelin.zpush.qr;

import android.app.Activity;
import android.content.Intent;

import com.raldelin.zpush.ZCaptureActivity;

/**
 * Starts the scanner screen for a result and reads what it returns.
 */
public class QRCodeScannIntegration {

	public static final int REQUEST_CODE = 0x0000c0de;

	private final Activity activity;

	public QRCodeScannIntegration(Activity activity) {
		this.activity = activity;
	}

	public void initiateScan() {
		activity.startActivityForResult(new Intent(activity, ZCaptureActivity.class), REQUEST_CODE);
	}

	/**
	 * Returns the scan's result, or null when the result is not the scan's. The scanner gives its
	 * text in the SCAN_RESULT extra with RESULT_OK.
	 */
	public static QRCodeIntegrationResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode != REQUEST_CODE)
			return null;
		if (resultCode == Activity.RESULT_OK && intent != null)
			return new QRCodeIntegrationResult(intent.getStringExtra("SCAN_RESULT"));
		return new QRCodeIntegrationResult(null);
	}
}
