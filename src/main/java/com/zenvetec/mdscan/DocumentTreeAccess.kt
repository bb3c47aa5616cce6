/*
 * Lets the user grant access to folders through the system document-tree picker and copies a
 * picked tree into the app's external files folder. The dialogs here launch the picker with a
 * request code, and handleActivityResult must be called from the activity's result callback to
 * match those codes: it persists the PDF folder grant or starts copyBackupInBackground. The copy
 * runs copyDocumentTree on the IO dispatcher behind a non-cancellable spinner. The stored scans
 * folder is switched to the external files folder when the copy succeeds, when the folder picker
 * is cancelled and when the move dialog is cancelled.
 */
package com.zenvetec.mdscan

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

/**
 * Returns true when requestCode is one of the two codes launched from this file, telling the
 * caller the result was consumed, and false for any other code.
 */
fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    // process chooseFolderToRead
    if (requestCode == AppConfig.requestCodeChooseFolder) {
        if (resultCode == Activity.RESULT_OK) {
            // On RESULT_OK the picker is expected to return the tree URI; a null intent or null
            // data here throws NullPointerException.
            val treeUri = data!!.data!!
            val tree = DocumentFile.fromTreeUri(activity, treeUri)
            if (tree != null) {
                copyBackupInBackground(activity, tree)
            }
        } else {
            // Cancelling the picker falls back to the app's external files folder; extDir?.path is
            // null when that folder is unavailable.
            val extDir = activity.getExternalFilesDir(null)
            Preferences.setMdscanDir(activity, extDir?.path)
        }
        return true
    }
    // 13116 is the request code sent by requestFolderAccess for the PDF folder.
    if (requestCode == 13116) {
        if (resultCode == Activity.RESULT_OK) {
            val treeUri = data?.data
            if (treeUri != null) {
                // Persisting the grant keeps read and write access after restarts, which is what
                // checkPdfAccess tests later.
                activity.contentResolver.takePersistableUriPermission(
                    treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            }
            // The URI is stored even when it is null.
            Preferences.setPdfsUri(activity, treeUri)
        } else {
            // Declining the picker turns autosave off, so checkPdfAccess stops prompting.
            Preferences.setAutosaveDev(activity, false)
        }
        return true
    }
    return false
}

/**
 * Prompts only on API 29+ with autosave on and when the stored PDF URI lacks the read and write
 * grant; an exception from the check counts as no access.
 */
fun checkPdfAccess(context: Activity) {
    if (!isScopedStorageAvailable()) {
        return
    }
    if (!Preferences.isAutosaveDev(context)) {
        return
    }

    try {
        if (context.checkCallingOrSelfUriPermission(
                Preferences.getPdfsUri(context),
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
    } catch (e: Throwable) {
    }

    // OK opens the picker; there is no other button.
    val builder = AlertDialog.Builder(context)
    builder.setMessage(R.string.no_access_to_pdf)
    builder.setPositiveButton(android.R.string.ok) { dialog, which ->
        requestFolderAccess(
            context,
            dialog,
            which
        )
    }
    builder.show()
}

private fun requestFolderAccess(activity: Activity, dialog: DialogInterface, which: Int) {
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
    intent.flags =
        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
    // Starts the picker at the stored PDF URI; the result comes back under 13116 in
    // handleActivityResult.
    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Preferences.getPdfsUri(activity))
    intent.putExtra("android.content.extra.SHOW_ADVANCED", true)
    FileUtils.startActivityForResult(activity, intent, 13116)
}

fun isScopedStorageAvailable(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}

/**
 * The spinner is built and shown on the calling thread, so call this from the main thread; failed
 * is written inside withContext and read only after it returns.
 */
fun copyBackupInBackground(context: Context, backup: DocumentFile) {
    var failed = false
    val progress = ProgressDialog(context)
    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER)
    progress.setCancelable(false)
    progress.setMessage(context.getString(R.string.processing))
    progress.show()

    // After withContext the coroutine resumes on the main dispatcher, so dismissing the spinner
    // and showing the error dialog happen on the UI thread.
    MainScope().launch {
        withContext(Dispatchers.IO) {
            // On success the scans folder points at the copy's destination, the external files
            // folder.
            if (copyDocumentTree(context, backup, context.getExternalFilesDir(null))) {
                val extDir = context.getExternalFilesDir(null)
                Preferences.setMdscanDir(context, extDir?.path)
            } else {
                failed = true
            }
        }
        progress.dismiss()
        if (failed) {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(context.getString(R.string.error_backup))
            builder.setPositiveButton(
                android.R.string.ok
            ) { dialog, which ->

            }
            builder.show()
        }
    }
}

/**
 * Recursively copies from into to and returns false if from is not a directory, to is null, a
 * subdirectory copy fails or copyStreamChecked reports failure. A file whose open or copy throws
 * is skipped and the walk continues.
 */
fun copyDocumentTree(context: Context, from: DocumentFile, to: File?): Boolean {
    if (!from.isDirectory) {
        return false
    }
    if (to == null) {
        return false
    }
    to.mkdirs()
    for (f in from.listFiles()) {
        if (f != null && f.isDirectory) {
            // A subdirectory keeps its name unless it starts with "Scan" and already exists.
            var new = File(to.path + "/" + f.name)
            // avoid overwriting an existing scan folder: pick the next free "Scan N" name
            if (new.name.startsWith("Scan") && new.exists()) {
                // Example: with "Scan" and "Scan 1" present, new becomes "Scan 1", then "Scan 2",
                // which is free, so the tree lands in "Scan 2". Other existing names are merged
                // into the existing folder.
                var n = 1
                do {
                    new = File(to.path + "/Scan " + n.toString())
                    n++
                } while (new.exists())
            }
            if (!copyDocumentTree(context, f, new.absoluteFile)) {
                return false
            }
        } else if (f != null && f.name != null) {
            try {
                // FileOutputStream truncates, so a same-named file already in to is replaced.
                val outfile = File(to, f.name!!)
                val instream = context.contentResolver.openInputStream(f.uri)
                instream.use {
                    val outstream = FileOutputStream(outfile)
                    outstream.use {
                        if (!FileUtils.copyStreamChecked(instream, outstream)) {
                            return false
                        }
                    }
                }
            } catch (e: Throwable) {
            }
        }
    }
    return true
}

/**
 * The stored folder is kept only if the app holds read permission on its file URI and list()
 * succeeds; otherwise the message also asks the user to select a folder and OK opens the picker.
 */
fun showMoveFolderDialog(context: Activity) {
    // check that path is already available
    var folder: File? = File(Preferences.getMdscanDir(context))
    try {
        if (context.checkCallingOrSelfUriPermission(Uri.fromFile(folder), Intent.FLAG_GRANT_READ_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            folder = null
        }
    } catch (e: Throwable) {
        folder = null
    }
    if (folder != null) {
        try {
            // list() returns null when the path is not a readable directory.
            if (folder!!.list() == null) {
                folder = null
            }
        } catch (e: Throwable) {
            folder = null
        }
    }
    val builder = AlertDialog.Builder(context)
    var message = context.getString(R.string.q_move_folder)
    if (folder == null) {
        message += "\n\n" + context.getString(R.string.q_move_folder_sel)
    }
    builder.setMessage(message)
    builder.setPositiveButton(
        android.R.string.ok
    ) { dialog, which -> onMoveFolderConfirmed(folder, context, dialog, which) }
    // Cancelling resets the scans folder to the external files folder, the same fallback as a
    // cancelled picker.
    builder.setOnCancelListener { onMoveFolderCancelled(context, it) }
    builder.show()
}

/**
 * Without a usable folder the picker opens at the stored path and handleActivityResult's
 * chooseFolder branch copies the picked tree; otherwise the folder is copied straight from a
 * file-backed DocumentFile.
 */
private fun onMoveFolderConfirmed(folder: File?, activity: Activity, dialog: DialogInterface, which: Int) {
    if (folder == null) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.fromFile(File(Preferences.getMdscanDir(activity))))
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true)

        FileUtils.startActivityForResult(activity, intent, AppConfig.requestCodeChooseFolder)
    } else {
        val backup = DocumentFile.fromFile(folder)
        copyBackupInBackground(activity, backup)
    }
}

private fun onMoveFolderCancelled(activity: Activity, dialog: DialogInterface?) {
    val extDir = activity.getExternalFilesDir(null)
    Preferences.setMdscanDir(activity, extDir?.path)
}

/**
 * Skips the access check and always asks the user to pick a folder.
 */
fun showMoveFolderSelectDialog(context: Activity) {
    val builder = AlertDialog.Builder(context)
    val message = context.getString(R.string.q_move_folder_sel)
    builder.setMessage(message)
    builder.setPositiveButton(
        android.R.string.ok
    ) { dialog, which ->
        openFolderPicker(
            context,
            dialog,
            which
        )
    }
    builder.show()
}

private fun openFolderPicker(activity: Activity, dialog: DialogInterface, which: Int) {
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
    // The initial location is set only when getScanStorageDir finds external storage.
    val dir = getScanStorageDir(activity)
    if (dir != null) {
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.fromFile(dir))
    }
    intent.putExtra("android.content.extra.SHOW_ADVANCED", true)

    FileUtils.startActivityForResult(activity, intent, AppConfig.requestCodeChooseFolder)
}

// Prefers the lite edition's files folder when it exists next to this app's folder.
fun getScanStorageDir(context: Activity): File? {
    // Returns null when external storage is unavailable; a path without the package name is
    // returned unchanged.
    val extDir = context.getExternalFilesDir(null)?.path ?: return null
    var dir = extDir
    // For example, ".../Android/data/com.zenvetec.mdscan/files" is cut to ".../Android/data/". If the
    // lite folder exists it becomes ".../Android/data/com.zenvetec.mdscanlite/files", otherwise the
    // cut prefix itself is returned.
    val posh = dir.indexOf("com.zenvetec.mdscan")
    // indexOf also matches inside "com.zenvetec.mdscanlite", so the lite edition's path is cut the
    // same way.
    if (posh >= 0) {
        dir = dir.substring(0, posh)
    }
    if (posh >= 0 && File(dir + "com.zenvetec.mdscanlite/files").exists()) {
        dir += "com.zenvetec.mdscanlite/files"
    }
    return File(dir)
}
