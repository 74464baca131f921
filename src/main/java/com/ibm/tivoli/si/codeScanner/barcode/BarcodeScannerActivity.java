package com.ibm.tivoli.si.codeScanner.barcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.ibm.tivoli.si.codeScanner.CodeScannerResultParser;

/**
 * Takes a picture through the camera app and answers with the barcode decoded from it: RESULT_OK with its text and
 * format, RESULT_OK without extras when the picture holds none, RESULT_CANCELED when the user cancels.
 */
public class BarcodeScannerActivity extends Activity {
    private static final int REQUEST_PICTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PICTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK || data == null || !(data.getParcelableExtra("data") instanceof Bitmap)) {
            setResult(RESULT_CANCELED);
        } else {
            Bitmap picture = data.getParcelableExtra("data");
            int[] pixels = new int[picture.getWidth() * picture.getHeight()];
            picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
            Intent answer = new Intent();
            try {
                Result code = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(picture.getWidth(), picture.getHeight(), pixels))));
                answer.putExtra(CodeScannerResultParser.EXTRA_TEXT, code.getText());
                answer.putExtra(CodeScannerResultParser.EXTRA_FORMAT, code.getBarcodeFormat().toString());
            } catch (ReaderException e) {
                // no barcode in the picture: no extras
            }
            setResult(RESULT_OK, answer);
        }
        finish();
    }
}
