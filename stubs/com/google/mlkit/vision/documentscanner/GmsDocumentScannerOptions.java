// Stand-in for the Google Play services document scanner options (the scanner is a Play services
// screen that is not served and does not exist on this host).
package com.google.mlkit.vision.documentscanner;

public class GmsDocumentScannerOptions {
    public static final int RESULT_FORMAT_JPEG = 101;
    final int pageLimit;
    final int scannerMode;

    private GmsDocumentScannerOptions(int pageLimit, int scannerMode) {
        this.pageLimit = pageLimit;
        this.scannerMode = scannerMode;
    }

    public static class Builder {
        private int pageLimit;
        private int scannerMode;

        public Builder setResultFormats(int... formats) {
            return this;
        }

        public Builder setScannerMode(int mode) {
            scannerMode = mode;
            return this;
        }

        public Builder setPageLimit(int limit) {
            pageLimit = limit;
            return this;
        }

        public GmsDocumentScannerOptions build() {
            return new GmsDocumentScannerOptions(pageLimit, scannerMode);
        }
    }
}
