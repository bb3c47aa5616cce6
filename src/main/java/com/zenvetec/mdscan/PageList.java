/*
 * Keeps one static list of ScanPage objects that is shared by every caller. Pages are added,
 * removed, read by index and cleared, with no locking.
 */
package com.zenvetec.mdscan;

import java.util.ArrayList;

public abstract class PageList {
    private static ArrayList pages = new ArrayList();

    static boolean hasPages() { return pages.size() > 0; }

    public static void clearPages() {
        pages.clear();
    }

    public static void addPage(ScanPage p) {
        pages.add(p);
    }

    public static void removePage(ScanPage p) {
        // Removes only the first element equal to p; a page that is not in the list leaves the
        // list unchanged.
        if(pages.size() > 0)
            pages.remove(p);
    }

    public static ScanPage getPage(int index) {
        // An index outside 0..size-1 throws IndexOutOfBoundsException.
        return (ScanPage)pages.get(index);
    }

    public static int getPageCount() {
        return pages.size();
    }
}
