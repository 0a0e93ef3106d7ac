/*
 * Encodes the string form of Util.getIdentifier as a 400 by 400 QR matrix, then copies it into a
 * bitmap shown in the qr_code view. If encoding throws, only the stack trace is printed and the
 * view keeps what the layout gave it.
 */
package com.raldelin.zpush;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Shows this phone's identifier as a QR code, for another phone to scan.
 */
public class QRActivity extends SherlockActivity {

	private static final int SIZE = 400;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr);
		try {
			BitMatrix matrix = new QRCodeWriter().encode(Util.getIdentifier(this).toString(), BarcodeFormat.QR_CODE,
					SIZE, SIZE);
			int[] pixels = new int[SIZE * SIZE];
			for (int y = 0; y < SIZE; y++) {
				for (int x = 0; x < SIZE; x++) {
					// Row-major order with a stride of SIZE, as createBitmap expects, so module
					// (3, 2) lands at index 2*400+3 = 803.
					pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888);
			((ImageView) findViewById(R.id.qr_code)).setImageBitmap(bitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}
}
