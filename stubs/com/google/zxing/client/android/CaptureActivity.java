/*
 * Stand-in for zxing's scanner screen (the Barcode Scanner app's CaptureActivity), which is not
 * served. It stands for the camera: the picture that the system property zxing.camera names is
 * what the camera sees. It decodes the QR code in it with zxing core and returns its text as the
 * scanner does, RESULT_OK with the SCAN_RESULT extra, or cancels when it finds none.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        String picture = System.getProperty("zxing.camera");
        Bitmap view = picture == null ? null : BitmapFactory.decodeFile(picture);
        if (view != null) {
            int width = view.getWidth();
            int height = view.getHeight();
            int[] pixels = new int[width * height];
            view.getPixels(pixels, 0, width, 0, 0, width, height);
            try {
                String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(width, height, pixels)))).getText();
                setResult(RESULT_OK, new Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_RESULT", text));
            } catch (Exception e) {
                // no QR code in view: the scan stays cancelled
            }
        }
        finish();
    }
}
