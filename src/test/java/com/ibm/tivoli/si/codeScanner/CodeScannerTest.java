/*
 * Drives CodeScannerPlugin through the app driver. A scan call is answered with an intent for the
 * camera app, and app.result feeds back a picture or a cancel. The tests check that a QR code
 * decodes to its text and format, a blank picture reports noResults, a cancel gives an empty text
 * and an unknown scan type is refused. A further test checks that JsonUtils keeps array fields.
 */
package com.ibm.tivoli.si.codeScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ibm.tivoli.si.codeScanner.util.JsonUtils;

import java.util.List;

import org.apache.cordova.AppDriver;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodeScannerTest {
    private AppDriver app;

    @Before
    public void start() {
        app = new AppDriver();
    }

    @After
    public void close() {
        app.close();
    }

    /** Starts a scan: the app's scanner activity takes it and asks the camera app for a picture. */
    private void scan() {
        // The only answer line is the camera intent with empty extras, so the callback stays open
        // until app.result answers it.
        assertEquals(List.of("intent " + MediaStore.ACTION_IMAGE_CAPTURE + " {}"), app.call("CodeScannerPlugin", "barcode:zxing", "[]"));
    }

    private static Intent picture(Bitmap bitmap) {
        // The scanner activity reads the picture from the extra named "data", a Bitmap.
        return new Intent().putExtra("data", bitmap);
    }

    @Test
    public void aQrCodeInThePictureGivesItsTextAndFormat() throws Exception {
        // QRCodeWriter gives a 200 by 200 matrix. The loop below turns each set module into a
        // black pixel and the rest into white.
        BitMatrix code = new QRCodeWriter().encode("WO-1001", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                bitmap.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        scan();
        List<String> answer = app.result(Activity.RESULT_OK, picture(bitmap));
        assertEquals(1, answer.size());
        // Callback id 1, since the call made in scan() is the first through this driver.
        assertTrue(answer.get(0), answer.get(0).startsWith("CodeScannerPlugin1 OK {"));
        JSONObject result = new JSONObject(answer.get(0).substring(answer.get(0).indexOf('{')));
        assertEquals("WO-1001", result.getString("text"));
        assertEquals("QR_CODE", result.getString("format"));
    }

    @Test
    public void aPictureWithoutACodeGivesNoResults() {
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        scan();
        List<String> answer = app.result(Activity.RESULT_OK, picture(blank));
        // A blank picture makes the activity return RESULT_OK with no extras, which reaches the
        // page as an error with message id noResults.
        assertTrue(answer.toString(), answer.get(0).startsWith("CodeScannerPlugin1 ERROR {") && answer.get(0).contains("\"messageId\":\"noResults\""));
    }

    @Test
    public void aCancelGivesAnEmptyText() {
        scan();
        // A cancel with no intent still answers OK, with the empty string as the text.
        assertEquals(List.of("CodeScannerPlugin1 OK \"\""), app.result(Activity.RESULT_CANCELED, null));
    }

    /** A result with public array fields. */
    public static class Counts {
        public int[] numbers = {1, 2};
        public String[] names = {"a"};
    }

    @Test
    public void arrayFieldsKeepTheirValues() {
        // Counts holds an int array and a String array. Each must come out as a JSON array with
        // the same elements in the same order.
        JSONObject json = JsonUtils.convertToJsonObject(new Counts());
        assertEquals("[1,2]", json.opt("numbers").toString());
        assertEquals("[\"a\"]", json.opt("names").toString());
    }

    @Test
    public void anUnknownScanTypeIsRefused() {
        // qrcode:zxing is not accepted as a scan type, and the answer is an error with message id
        // invalidScannerType.
        List<String> answer = app.call("CodeScannerPlugin", "qrcode:zxing", "[]");
        assertTrue(answer.toString(), answer.get(0).startsWith("CodeScannerPlugin1 ERROR {") && answer.get(0).contains("\"messageId\":\"invalidScannerType\""));
    }
}
