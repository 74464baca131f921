/*
 * Builds a CodeScannerResult from the two string extras of a scanner answer.
 * BarcodeScannerActivity writes its decoded text and format under these same keys.
 */
package com.ibm.tivoli.si.codeScanner;

import android.content.Intent;

/**
 * Reads the extras that the scanner activity puts in its result.
 */
public class CodeScannerResultParser {
    public static final String EXTRA_TEXT = "SCAN_RESULT";
    public static final String EXTRA_FORMAT = "SCAN_RESULT_FORMAT";

    public static CodeScannerResult parseScannedBarcodeResults(Intent intent) {
        return parseScannedCodeResults(intent);
    }

    public static CodeScannerResult parseScannedCodeResults(Intent intent) {
        // A missing extra gives null in that field, as after a picture with no barcode.
        return new CodeScannerResult(intent.getStringExtra(EXTRA_TEXT), intent.getStringExtra(EXTRA_FORMAT));
    }
}
