package exif;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * Reads EXIF tags of a JPEG file by name.
 */
public class ExifReader {
    private final ExifInterface exif;

    public ExifReader(String path) throws IOException {
        exif = new ExifInterface(path);
    }

    /** Returns the tag's value as a string, or null when the file does not hold it. */
    public String getAttribute(String tag) {
        return exif.getAttribute(tag);
    }
}
