// Stand-in for the Google Play services document scanner result (see GmsDocumentScanner): the
// scanned page images are the intent's data URI and clip data URIs.
package com.google.mlkit.vision.documentscanner;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class GmsDocumentScanningResult {
    private final List<Page> pages;

    private GmsDocumentScanningResult(List<Page> pages) {
        this.pages = pages;
    }

    public static GmsDocumentScanningResult fromActivityResultIntent(Intent intent) {
        if (intent == null) return null;
        List<Page> pages = new ArrayList<>();
        ClipData clip = intent.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) pages.add(new Page(clip.getItemAt(i).getUri()));
        } else if (intent.getData() != null) {
            pages.add(new Page(intent.getData()));
        }
        return new GmsDocumentScanningResult(pages);
    }

    public List<Page> getPages() {
        return pages;
    }

    public static class Page {
        private final Uri imageUri;

        Page(Uri imageUri) {
            this.imageUri = imageUri;
        }

        public Uri getImageUri() {
            return imageUri;
        }
    }
}
