/*
 * Cordova plugin that starts an external barcode scanning activity and returns its result to the
 * JavaScript caller. execute parses an action of the form type:library, builds an intent action
 * that includes this app's package name, and launches it with REQUEST_CODE. onActivityResult later
 * answers through the callback and scan type stored on the instance. Cancelled, unrelated or
 * intent-less results are answered as success with an empty string, while RESULT_OK without extras
 * is answered as an error.
 */
package com.ibm.tivoli.si.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ibm.tivoli.si.codeScanner.CodeScannerResult;
import com.ibm.tivoli.si.codeScanner.CodeScannerResultParser;
import com.ibm.tivoli.si.codeScanner.util.JsonUtils;
import com.ibm.tivoli.si.codeScanner.util.NativeException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class CodeScannerPlugin extends CordovaPlugin {
    /**
     * Passed to startActivityForResult; a result carrying any other request code is answered as an
     * empty success.
     */
    public static final int REQUEST_CODE  = 371;
    public static String TAG = CodeScannerPlugin.class.getSimpleName();

    private ScanType scanType;
    /**
     * Callback of the most recent execute call, used by onActivityResult, which has no callback
     * parameter of its own; a second execute before a scan returns sends that scan's result to the
     * newer callback.
     */
    private CallbackContext callbackContext;

    private enum ScanType {
        /**
         * Default intent action; getScanIntent inserts the app name before its last segment.
         */
        BARCODE("com.ibm.tivoli.si.codeScanner.barcode.SCAN");

        public final String intentAction;
        ScanType(String s) {
            this.intentAction = s;
        }
    }

    private String extractAppName(String pkgname) {
        if (pkgname != null && pkgname.length() > 0 && !pkgname.isEmpty()) {
            // Keeps the last dot-separated segment, so a.b.app gives app; with no dot, lastIndexOf
            // returns -1 and the whole name is returned.
            return pkgname.substring(pkgname.lastIndexOf('.') + 1);
        }
        return null;
    }

    private String getScanIntent(ScanType scanType) {
        String appName = extractAppName(webView.getContext().getPackageName());
        if (appName == null) {
            Log.w(TAG, "Unable to extract app name from context based on package name, using default intent action");
            return scanType.intentAction;
        } else {
            // i is the index just past the last dot, so com.ibm.tivoli.si.codeScanner.barcode.SCAN
            // with app name app becomes com.ibm.tivoli.si.codeScanner.barcode.app.SCAN.
            int i = scanType.intentAction.lastIndexOf(".") + 1;
            return scanType.intentAction.substring(0, i) + appName + "." + scanType.intentAction.substring(i);
        }
    }

    @Override
    public boolean execute(String action, String arg, CallbackContext callbackContext) throws JSONException
    {
        Log.d(TAG, "Receiving cordova request " + action);
        this.callbackContext = callbackContext;

        if (action != null) {
            // BARCODE:lib splits into BARCODE and lib; with no colon, both parts stay null and the
            // request goes to the no-type branch below.
            String[] paramArray = action.split(":");
            String codeScannerType = null;
            String scannerLibraryType = null;
            if (paramArray.length > 1) {
                codeScannerType = paramArray[0];
                scannerLibraryType = paramArray[1];
            } else {
                Log.d(TAG, "Receiving an invalid action: " + action);
            }

            Log.d(TAG, "codescantype is: " + codeScannerType);
            Log.d(TAG, "method is: " + scannerLibraryType);


        if (codeScannerType!=null && !codeScannerType.isEmpty())
        {
            // Case-insensitive comparison with the enum constant name, so barcode, Barcode and
            // BARCODE all select BARCODE.
            if (codeScannerType.toLowerCase().equals(ScanType.BARCODE.toString().toLowerCase()))
            {
                Log.d(TAG, "Requesting "+codeScannerType+" scanning");
                scanType = ScanType.BARCODE;
                Intent request = new Intent(getScanIntent(scanType));

                // The scan result arrives later in onActivityResult; returning true here only
                // means the request was accepted.
                requestScan(request);
                return true;
            }

            else
            {
                Log.d(TAG, "Not possible to scan using type "+codeScannerType);
                // The error payload carries the rejected type as its only parameter.
                callbackContext.error(JsonUtils.convertToJsonObject(new NativeException("invalidScannerType", new String[]{codeScannerType})));
                return false;
            }
        }
        else
        {
            Log.d(TAG, "No code scanning type set");
            // Returns false without calling back, so the JavaScript side gets no answer for this
            // case.
            return false;
        }
        }
        else
        {
            Log.w(TAG, "Cordova request is null");
            // A null action gives an error whose parameter array is null.
            callbackContext.error(JsonUtils.convertToJsonObject(new NativeException("invalidScannerType", null)));
            return false;
        }
    }

    public void requestScan(Intent request)  {

        cordova.startActivityForResult(this, request, REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent intent) {
        if (reqCode == REQUEST_CODE && intent != null) {
            Bundle extras = intent.getExtras();

            switch (resultCode) {
                case Activity.RESULT_CANCELED:
                    callbackContext.success("");
                    break;
                case Activity.RESULT_OK:
                    // RESULT_OK without extras means the scanner returned nothing to parse.
                    if (extras != null && !extras.isEmpty()) {
                        CodeScannerResult result;
                        // scanType was set by the execute call that started this scan; any type
                        // other than BARCODE would use the generic parser.
                        switch (scanType) {
                            case BARCODE:
                                result = CodeScannerResultParser.parseScannedBarcodeResults(intent);
                                break;

                            default:
                                result = CodeScannerResultParser.parseScannedCodeResults(intent);
                        }
                        callbackContext.success(JsonUtils.convertToJsonObject(result));
                    } else {
                        callbackContext.error(JsonUtils.convertToJsonObject(new NativeException("noResults", null)));
                    }
                    break;
                default:
                    callbackContext.success("");
            }
        } else  {
            callbackContext.success("");
        }
    }

}
