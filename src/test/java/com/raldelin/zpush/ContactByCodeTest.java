/*
 * Covers the exchange of identifiers end to end under Robolectric. The QR screen's bitmap is
 * decoded back with ZXing and compared with Util.getIdentifier. A scan feeds a generated QR
 * picture to the scanner through the zxing.camera system property. An NFC beam made by one
 * MainActivity is delivered to another as an NDEF_DISCOVERED intent. Each test sets the nickname
 * first, and tearDown clears the camera property so no later test scans a stale picture.
 */
package com.raldelin.zpush;

import static com.raldelin.zpush.Phone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;

/** My QR code, and adding a contact by QR code or by NFC. */
@RunWith(RobolectricTestRunner.class)
public class ContactByCodeTest {

    @Rule
    public final Phone phone = new Phone();

    @Before
    public void setUp() throws Exception {
        Phone.named("alice");
    }

    @After
    public void tearDown() {
        System.clearProperty("zxing.camera");
    }

    @Test
    public void myQrCodeShowsTheIdentifier() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.my_qr);
        Activity qr = Phone.open(shadowOf(main).getNextStartedActivity());
        // The QR view holds a BitmapDrawable, so its pixels can be read back and decoded.
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qr_code)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // Decodes the pixels actually on screen, so a wrong row order or colour in the bitmap
        // fails here before any assertion.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();

        // The identifier is JSON carrying the nickname under n, and the QR text must equal its
        // string form exactly.
        JSONObject identifier = new JSONObject(text);
        assertEquals("alice", identifier.getString("n"));
        assertEquals(Util.getIdentifier(app()).toString(), text);
    }

    /** Points the scanner's camera at a QR code of this text and scans from the main screen. */
    private MainActivity scan(String text) throws Exception {
        // A 300 px code with black modules on white gives a PNG the scanner can read.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        File picture = File.createTempFile("camera", ".png");
        picture.deleteOnExit();
        ImageIO.write(image, "png", picture);
        // Set before the scanner opens, since the scan reads the picture this property names.
        System.setProperty("zxing.camera", picture.getPath());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.scan_qr);
        // The scan is started for a result; its intent is kept both to build the scanner and to
        // route the result back.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        // The scanner launch is recorded in both queues; draining this one keeps the later
        // getNextStartedActivity from returning the scanner instead of the screen the result
        // opens.
        shadowOf(main).getNextStartedActivity(); // the scanner itself
        Activity capture = Phone.open(scan.intent);
        // Passes the scanner's result code and intent back to main, which handles them as it would
        // a real return.
        shadowOf(main).receiveResult(scan.intent, shadowOf(capture).getResultCode(),
                shadowOf(capture).getResultIntent());
        return main;
    }

    @Test
    public void scannedContactOpensTheSaveScreenAndOtherContentNothing() throws Exception {
        // The card's in value 3 is expected to come out as the thumb_3 picture, as asserted below.
        String card = "{\"n\":\"bob\",\"k\":\"reg-bob\",\"i\":9999,\"in\":3,\"d\":\"dev-bob\"}";
        Intent save = shadowOf(scan(card)).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), save.getComponent().getClassName());
        assertEquals("bob", save.getStringExtra("nickname"));
        assertEquals("reg-bob", save.getStringExtra("pushid"));
        assertEquals("dev-bob", save.getStringExtra("contact_device_id"));
        assertEquals(R.drawable.thumb_3, save.getIntExtra("userimage", 0));

        // A scan whose text is not a contact card must start no screen.
        assertNull(shadowOf(scan("just some text")).getNextStartedActivity());
    }

    @Test
    public void beamedIdentifierOpensTheSaveScreenOnTheOtherPhone() {
        // NFC is switched on before MainActivity is built, because the beam callback read below
        // comes from that activity.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Calls the registered callback directly to get the message this phone would beam.
        NdefMessage beam = shadowOf(NfcAdapter.getDefaultAdapter(app())).getNdefPushMessageCallback()
                .createNdefMessage(null);

        Intent discovered = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        // Built the way the platform delivers a beamed message of this MIME type, with the message
        // in EXTRA_NDEF_MESSAGES.
        discovered.setType("application/com.raldelin.zpush");
        discovered.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { beam });
        // The same phone acts as the receiver, so the contact on the save screen carries this
        // phone's own device id.
        MainActivity other = Robolectric.buildActivity(MainActivity.class, discovered).setup().get();

        Intent save = shadowOf(other).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), save.getComponent().getClassName());
        assertEquals("alice", save.getStringExtra("nickname"));
        assertEquals(Util.getDeviceId(app()), save.getStringExtra("contact_device_id"));
    }
}
