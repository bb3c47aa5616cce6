/*
 * Saves scanned pages as JPEG images in a "<app name> scans" folder under Pictures and chooses
 * default scan numbers. On API 29+ it goes through MediaStore, deleting images of the same name
 * before inserting a new row and opening its stream; below that it writes files directly into the
 * public Pictures directory. getNextScanNumber lists existing names the same two ways.
 * savePageToGallery ties these together, taking a default name from preferences when none is
 * given.
 */
package com.zenvetec.mdscan

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build.VERSION.SDK_INT
import android.os.Environment
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.logging.Level
import java.util.logging.Logger

/**
 * RELATIVE_PATH is available from API 29, matching the branch in createScanOutputStream that calls
 * this.
 */
fun deleteScanFiles(context: Context, name: String) {
    val contentResolver = context.contentResolver
    val selection = MediaStore.Images.Media.RELATIVE_PATH + " like ? and (" +
            MediaStore.Images.Media.DISPLAY_NAME + " = ? or " +
            MediaStore.Images.Media.DISPLAY_NAME + " like ?)"
    // The path pattern is wrapped in %, so it matches substrings: every image whose path contains
    // the scans folder name and whose display name is name, with or without an extension, is removed.
    val selectionAgs = arrayOf("%${getScanFolderName(context)}%", name, "${name}.%")
    contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, selectionAgs)
}

private fun getScanFolderName(context: Context): String {
    return context.getString(R.string.app_name) + " scans"
}

@Throws(FileNotFoundException::class)
fun createScanOutputStream(context: Context, name: String): OutputStream? {
    val ScanFolderName = getScanFolderName(context)
    val os: OutputStream

    // Deleting earlier images with this name first makes the new image replace them.
    if (SDK_INT >= 29) {
        deleteScanFiles(context, name)

        // Register the image in the media store under the scans folder.
        val contentResolver = context.contentResolver
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name)
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        values.put(
            MediaStore.Images.Media.RELATIVE_PATH,
            Environment.DIRECTORY_PICTURES + File.separator + ScanFolderName
        )

        // A null result from insert makes the cast to non-null Uri throw.
        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) as Uri

        os = contentResolver.openOutputStream(uri)!!
    } else {
        // Below API 29 the file name gets ".jpg" appended, while on 29+ DISPLAY_NAME is the bare
        // name; mkdir creates only the last folder level.
        val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            .toString() + File.separator + ScanFolderName
        val dir = File(path)
        if (!dir.exists()) {
            dir.mkdir()
        }
        val image = File(path, "$name.jpg")
        os = FileOutputStream(image)

    }
    return os
}

/**
 * Returns 1 when the column is missing or the pre-29 folder does not exist.
 */
fun getNextScanNumber(context: Context): Int {
    val logger = Logger.getLogger("autojpeg")

    // get names of existing scans
    val selectionAgsFolder = getScanFolderName(context)
    val selectionAgs = ArrayList<String>()

    if (SDK_INT >= 29) {
        val contentResolver = context.contentResolver
        val selection = MediaStore.Images.Media.RELATIVE_PATH + " like ?"
        val selectionArgs = arrayOf("%$selectionAgsFolder%")
        val projection = arrayOf<String>(MediaStore.Images.Media.DISPLAY_NAME)

        run {
            val cursor = contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                selection, selectionArgs, null
            )!!

            val name_column = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)
            if (name_column == -1) {
                // run is inline, so this return leaves getNextScanNumber itself.
                return 1
            }
            while (cursor.moveToNext()) {
                val name = cursor.getString(name_column)
                logger.log(Level.INFO, name)
                if (name != null) {
                    selectionAgs.add(name)
                }
            }
            cursor.close()
        }
    } else {
        val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            .toString() + File.separator + selectionAgsFolder
        val dir = File(path)
        if (!dir.exists()) {
            return 1
        }
        for (name in (dir.list() ?: arrayOf<String>()).iterator()) {
            selectionAgs.add(name)
        }
    }

    // select default scan name
    var i = 1
    while (true) {
        var found = false
        for (name in selectionAgs) {
            if (name.contains("Scan $i")) {
                found = true
                break
            }
        }
        if (!found) {
            break
        }
        i++;
    }
    return i
}

fun showDefaultNameDialog(context: Context) {
    getNextScanNumber(context)

    val builder = AlertDialog.Builder(context)
    builder.setTitle(R.string.default_name)
    var checked = Preferences.getDefaultJpegNameType(context)
    // checked follows each tap but is saved only when OK is pressed.
    builder.setSingleChoiceItems(R.array.default_name, checked) { dialog, which -> checked = which }
    builder.setPositiveButton(
        android.R.string.ok
    ) { dialog, which ->
        Preferences.setDefaultJpegNameType(
            context,
            checked
        )
    }
    val dialog = builder.create()
    dialog.show()
}

/**
 * Returns the name actually used, which is the preference-based default with the next free number
 * when gallaryName is empty.
 */
fun savePageToGallery(context: Context, pageFileName: String, gallaryName: String): String {
    var name = gallaryName
    if (name.isEmpty()) {
        name = Preferences.getDefaultJpegName(context, getNextScanNumber(context))
    }

    val os = createScanOutputStream(context, name)
    Utils.copyFile(pageFileName, os)
    os?.close()
    return name
}
