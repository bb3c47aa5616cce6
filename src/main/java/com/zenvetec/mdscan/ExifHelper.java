package com.zenvetec.mdscan;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * this class isolates call to {@link android.media.ExifInterface}
 */
public abstract class ExifHelper {
	/**
	 * Any IOException from parsing the stream goes to the caller.
	 */
	public static ExifInterface readExif(InputStream is) throws IOException {
		return new ExifInterface(is);
	}
}
