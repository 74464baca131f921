package com.ibm.tivoli.si.codeScanner;

/**
 * What a scan found: the decoded text and the barcode format.
 */
public class CodeScannerResult {
    private final String text;
    private final String format;

    public CodeScannerResult(String text, String format) {
        this.text = text;
        this.format = format;
    }

    public String getText() {
        return text;
    }

    public String getFormat() {
        return format;
    }
}
