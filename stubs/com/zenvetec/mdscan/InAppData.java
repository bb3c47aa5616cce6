// Stand-in for the in-app billing hook-up (billing service, not rebuilt): an activity that
// sells features hands out its store object here.
package com.zenvetec.mdscan;

public interface InAppData {
    Object GetInAppData();
}
