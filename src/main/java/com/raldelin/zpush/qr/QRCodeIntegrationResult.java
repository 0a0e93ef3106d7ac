package com.raldelin.zpush.qr;

/**
 * What a scan gave: the text of the code, or null when the scan was cancelled.
 */
public class QRCodeIntegrationResult {

	private final String contents;

	QRCodeIntegrationResult(String contents) {
		this.contents = contents;
	}

	public String getContents() {
		return contents;
	}
}
