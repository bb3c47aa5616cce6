/*
 * Startup hook; prepare has an empty body.
 */
package com.zenvetec.mdscan;

public abstract class StartupHelper {
	public static void prepare() {
	}
}
