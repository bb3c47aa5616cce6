// Stand-in for Samsung in-app billing (billing service, not rebuilt). It answers unpaid: the
// store is never available, so no purchase starts.
package com.zenvetec.mdscan;

import android.app.Activity;

public class SamsungInApp extends GoogleInapp {
}
