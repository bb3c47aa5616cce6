/*
 * Sends scanned documents and zip backups to a WebDAV server whose URL, user and password are kept
 * in Preferences. Document uploads and saves are queued on one shared single-thread executor. Each
 * task builds its own OkHttp-backed Sardine client, lists the autosave folder, picks a free file
 * name, and stores the server etag of the result in the document's cached keywords. Later runs
 * read that value back as guid to recognise their own earlier upload. showSettings stores new
 * credentials only after a test listing succeeds, and backupZip runs that dialog before uploading
 * a zip into a fixed backup folder.
 */
package com.zenvetec.mdscan

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.thegrizzlylabs.sardineandroid.Sardine
import com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All behaviour lives in the companion object; the class declares no instance members.
 */
abstract class WebDavHelper {

    /**
     * Reports the outcome of showSettings, always on the UI thread: onConfirm after the settings
     * were verified and stored, onCancel after the dialog was cancelled.
     */
    interface ConfirmCallback {
        fun onConfirm()
        fun onCancel()
    }

    companion object {

        /**
         * Folder under the server root that receives zip backups; uploadZip matches it exactly
         * against listed directory names.
         */
        private val backupFolder = "MDScan Backup"

        /**
         * Tasks queued here run one at a time, in the order they were submitted, so one document's
         * list, move, delete and put steps never interleave with another's.
         */
        val executor: Executor = Executors.newSingleThreadExecutor()

        @JvmStatic
        fun uploadDocument(context: Context, document: Document) {
            // Returns at once, and the caller is not told when or whether the work finished;
            // failures surface only through showErrorToast.
            executor.execute { uploadPdf(context, document) }
        }

        @JvmStatic
        fun saveDocument(
            context: Context,
            document: Document,
            _path: String,
            name: String,
            needCheckAutosave: Boolean
        ) {
            // The argument order differs from savePdf's parameter order: _path is passed as
            // existingPath and name as fileName.
            executor.execute { savePdf(context, document, needCheckAutosave, _path, name) }
        }

        /**
         * Renames the server copy whose etag equals the cached guid to "<safeTitle>.pdf" inside
         * the autosave folder, or to a numbered variant if that name belongs to another entry; no
         * file content is sent here.
         */
        private fun uploadPdf(context: Context, document: Document) {
            val connectUrl = Preferences.getWebdavUrl(context)
            val strUser = Preferences.getWebdavUser(context)
            val strPassword = Preferences.getWebdavPassword(context)

            val builder = OkHttpClient.Builder()
            // Connect, read and write timeouts of 300 seconds each, so a stalled server can hold
            // the single executor thread for minutes before the call fails.
            builder.connectTimeout(300, TimeUnit.SECONDS)
            builder.readTimeout(300, TimeUnit.SECONDS)
            builder.writeTimeout(300, TimeUnit.SECONDS)
            val client: Sardine = OkHttpSardine(builder.build())
            // The third argument asks Sardine for preemptive authentication, unlike the
            // two-argument call in onSaveClicked.
            client.setCredentials(strUser, strPassword, true)

            // The etag recorded by the last successful upload or save of this document, read back
            // to find that entry on the server.
            val guid = PdfMetaCache.getKeywords(context, document)

            try {
                val folderName = Preferences.getAutosaveFolderName(context)
                // URLEncoder produces form encoding, which turns spaces into "+"; replacing "+"
                // with "%20" gives path encoding, for example "My Scans" becomes "My%20Scans". A
                // literal "+" was already encoded as "%2B" and is left alone.
                val encodedFolderURL = URLEncoder.encode(folderName, "UTF-8").replace("+", "%20")

                val directoryUrl: String
                if (!connectUrl!!.endsWith("/")) {
                    directoryUrl = "$connectUrl/"
                } else
                    directoryUrl = connectUrl
                // The encoded folder URL is used only for the move destination; listing and the
                // move source use the raw folder name.
                val destFolderUrl = directoryUrl + encodedFolderURL
                val destFolderName = directoryUrl + folderName

                val sardine = client.list(destFolderName)

                val safeTitle = document.safeTitle
                var targetFileName = safeTitle + ".pdf"
                // A numbered name is searched only when "<safeTitle>.pdf" exists and its etag
                // differs from guid, meaning the name belongs to another file.
                loop@ for (resource in sardine) {
                    val entryName = resource.name
                    if (entryName.compareTo(safeTitle!! + ".pdf") == 0 && resource.etag != guid) {
                        // Look for a free "<title>(n).pdf" name
                        var suffix = 1
                        while (true) {
                            // Example: with "Scan.pdf" and "Scan(1).pdf" listed, suffix 1 is
                            // taken, suffix 2 is free, and the result is "Scan(2).pdf". The suffix
                            // is incremented after each check, before the loop exits.
                            targetFileName = safeTitle + "(" + suffix + ")" + ".pdf"
                            var exists = false
                            for (k in sardine) {
                                val otherName = k.name
                                if (targetFileName.compareTo(otherName) == 0) {
                                    exists = true
                                    break
                                }
                            }
                            suffix++
                            if (!exists) break
                        }
                        // Leaves the outer loop after the first clash, because the free name has
                        // already been found.
                        break@loop
                    }
                }
                val encodedTargetFileName = URLEncoder.encode(targetFileName, "UTF-8").replace("+", "%20")

                // Every entry whose etag equals the cached guid is passed to client.move, together
                // with the encoded target URL.
                for (resource in sardine) {
                    if (resource.etag != null)
                        if (resource.etag.compareTo(guid!!) == 0) {
                            val fileUrl = destFolderName + "/" + resource.name
                            val encodedFileUrl = destFolderUrl + "/" + encodedTargetFileName
                            client.move(fileUrl, encodedFileUrl)
                        }
                }

                // Listed again after the moves so that the etag read below belongs to the entry
                // under its new name.
                val sardine2 = client.list(destFolderName)
                for (resource in sardine2) {
                    if (resource.name.compareTo(targetFileName) == 0) {
                        // The etag of the entry with the target name becomes the document's
                        // keywords. Later calls read it back as guid to find this upload.
                        PdfMetaCache.setKeywords(context, document, resource.etag)
                        break
                    }
                }
            } catch (e: Throwable) {
                // Any failure, including a null URL hitting "!!", ends the task here and becomes a
                // toast when the context is an Activity.
                showErrorToast(context, e)
            }
        }

        /**
         * Ensures the autosave folder exists and stops if the server copy is newer than the last
         * local save. It then deletes this document's previous upload, picks a free name, PUTs the
         * file and stores the new etag as guid.
         */
        private fun savePdf(context: Context, doc: Document, needCheckAutosave: Boolean, existingPath: String?, fileName: String) {
            val webdavUrl = Preferences.getWebdavUrl(context)
            val webdavUser = Preferences.getWebdavUser(context)
            val webdavPassword = Preferences.getWebdavPassword(context)

            val builder = OkHttpClient.Builder()
            builder.connectTimeout(300, TimeUnit.SECONDS)
            builder.readTimeout(300, TimeUnit.SECONDS)
            builder.writeTimeout(300, TimeUnit.SECONDS)
            val client: Sardine = OkHttpSardine(builder.build())
            client.setCredentials(webdavUser, webdavPassword, true)

            val guid = PdfMetaCache.getKeywords(context, doc)

            try {
                // Lists the server root to find a directory named exactly like the autosave
                // folder.
                var sardine = client.list(webdavUrl)
                var folderMissing = true
                val folderName = Preferences.getAutosaveFolderName(context)
                for (resource in sardine) {
                    if (resource.isDirectory && resource.name != null)
                        if (resource.name.compareTo(folderName!!) == 0) {
                            folderMissing = false
                            break
                        }
                }
                val directoryUrl: String
                if (!webdavUrl!!.endsWith("/")) {
                    directoryUrl = "$webdavUrl/"
                } else
                    directoryUrl = webdavUrl
                val folderPath = directoryUrl + folderName

                // A freshly created folder is empty, so the newer-copy check is needed only when
                // the folder already existed.
                if (folderMissing)
                    client.createDirectory(folderPath)
                else if (needCheckAutosave) {
                    sardine = client.list(folderPath)
                    for (resource in sardine) {
                        if (resource.etag != null) {
                            if (resource.etag.compareTo(guid!!) == 0) {
                                // An entry with this document's guid whose modified time is later than
                                // the last local save stops the save, and nothing is written or
                                // deleted.
                                if (resource.modified.time > doc.getLastSaveTime(context)) {
                                    return
                                }
                            }
                        }
                    }
                }

                var path = existingPath
                if (path == null) {
                    path = FileUtils.buildExportPath(context, fileName)
                    // Holds the document's lock while exporting, so the PDF write does not run
                    // alongside other code synchronized on the same document.
                    synchronized(doc) { PdfExporter.writeDocumentToFile(doc, context, path, false) }
                }
                val file = File(path)

                var storedPathToDelete: String? = null
                var storedFileName: String? = null
                // Listed after any folder creation. The last entry whose etag equals guid is
                // marked for deletion, and the flag records whether file.name is already taken.
                sardine = client.list(folderPath)
                var newNameIsUnused = true
                var targetFileName = file.name
                for (resource in sardine) {
                    if (resource.etag != null) {
                        if (resource.etag.compareTo(guid!!) == 0) {
                            storedPathToDelete = folderPath + "/" + resource.name
                            storedFileName = resource.name
                        }
                    }
                    val entryName = resource.name
                    if (targetFileName.compareTo(entryName) == 0) {
                        newNameIsUnused = false
                    }
                }
                // The previous upload of this document is replaced, so its name may be reused
                if (storedPathToDelete != null) {
                    if (storedFileName != null) {
                        // When the old upload carries the same name, deleting it frees that name,
                        // so no numbered variant is needed.
                        if (storedFileName.compareTo(targetFileName) == 0)
                            newNameIsUnused = true
                    }
                    // The delete runs before the put, so the old entry is removed even if the
                    // upload below later throws.
                    client.delete(storedPathToDelete)
                }
                if (!newNameIsUnused) {
                    var i = 1
                    while (true) {
                        // Numbered names are built from fileName rather than file.name, and they
                        // are checked against the listing taken before the delete, so the deleted
                        // name still counts as taken. Example: "Scan.pdf" taken gives
                        // "Scan(1).pdf".
                        targetFileName = fileName + "(" + i + ")" + ".pdf"
                        var nameTaken = 0
                        val entries = sardine.iterator()
                        while (true) {
                            if (entries.hasNext()) {
                                val entryName = entries.next().name
                                if (targetFileName.compareTo(entryName) == 0) {
                                    nameTaken = 1
                                    break
                                }
                            } else {
                                break
                            }
                        }
                        i++
                        if (nameTaken == 0) {
                            break
                        }
                    }
                }
                val fullFileName = "$folderPath/$targetFileName"
                client.put(fullFileName, file, "application/pdf")

                // Stores the etag of the new entry, so the next save finds and replaces this upload
                // by guid.
                for (resource in client.list(folderPath)) {
                    // Only the first entry with the uploaded name is used; its etag becomes the
                    // guid for the next save.
                    if (resource.name.compareTo(targetFileName) == 0) {
                        PdfMetaCache.setKeywords(context, doc, resource.etag)
                        return
                    }
                }
            } catch (e: Throwable) {
                showErrorToast(context, e)
            }
        }

        /**
         * Shows a dialog prefilled with the stored URL, user and password. The dialog stays open
         * until a test listing with the entered values succeeds or the user cancels.
         */
        @JvmStatic
        fun showSettings(activity: Activity, confirmCallback: ConfirmCallback?) {
            val builder = AlertDialog.Builder(activity)
            val inflater = activity.layoutInflater
            val dialogView = inflater.inflate(R.layout.web_dav, null)
            builder.setView(dialogView)

            val savedUrl = Preferences.getWebdavUrl(activity)
            val savedUser = Preferences.getWebdavUser(activity)
            val savedPassword = Preferences.getWebdavPassword(activity)
            val urlEditText = dialogView.findViewById<View>(R.id.web_dav_url) as EditText
            if (savedUrl != null) {
                urlEditText.setText(savedUrl)
            }
            val userEditText = dialogView.findViewById<View>(R.id.web_dav_user) as EditText
            if (savedUser != null) {
                userEditText.setText(savedUser)
            }
            val passwordEditText = dialogView.findViewById<View>(R.id.web_dav_password) as EditText
            if (savedPassword != null) {
                passwordEditText.setText(savedPassword)
            }

            // The null listener is replaced after the dialog is shown, so a click no longer
            // dismisses it automatically and the dialog can stay open on a bad URL or a failed
            // connection.
            builder.setPositiveButton(android.R.string.ok, null)
            val dialog = builder.create()

            // getButton returns the positive button only once the dialog is shown, so the click
            // handler is attached in the show listener.
            dialog.setOnShowListener { setupSaveButton(dialog, urlEditText, userEditText, passwordEditText, activity, confirmCallback, it) }
            // Cancelling by back press or an outside touch is routed to onDialogCancel; the OK
            // path never calls it.
            dialog.setOnCancelListener { onDialogCancel(activity, confirmCallback, it) }
            dialog.show()
        }

        private fun setupSaveButton(
            dialog: AlertDialog,
            urlEditText: EditText,
            userEditText: EditText,
            passwordEditText: EditText,
            activity: Activity,
            confirmCallback: ConfirmCallback?,
            it: DialogInterface
        ) {
            val passwordEditText2 = passwordEditText
            var positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            // Inside this listener, "it" is the clicked View and is passed on as view.
            positiveButton.setOnClickListener {
                onSaveClicked(urlEditText, userEditText, passwordEditText2, activity, confirmCallback, dialog, it)

            }
        }

        private fun onSaveClicked(
            urlEditText: EditText,
            userEditText: EditText,
            passwordEditText: EditText,
            activity: Activity,
            confirmCallback: ConfirmCallback?,
            dialog: AlertDialog,
            view: View?
        ) {
            val newUrl = urlEditText.text.toString()
            val newUser = userEditText.text.toString()
            val newPassword = passwordEditText.text.toString()
            if (!(newUrl.startsWith("http://", ignoreCase = true) || newUrl.startsWith("https://", ignoreCase = true))) {
                Toast.makeText(activity, R.string.webdav_url_error, Toast.LENGTH_LONG).show()
                return
            }

            val builder = OkHttpClient.Builder()
            builder.connectTimeout(300, TimeUnit.SECONDS)
            builder.readTimeout(300, TimeUnit.SECONDS)
            builder.writeTimeout(300, TimeUnit.SECONDS)
            listOf(ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT)
            val client: Sardine = OkHttpSardine(builder.build())
            client.setCredentials(newUser, newPassword)
            // Settings are stored only after the server could be listed
            GlobalScope.launch {
                try {
                    // Only whether the listing throws matters; the returned resources are not
                    // read.
                    val resources = client.list(newUrl)
                    Preferences.setWebdavUrl(activity, newUrl)
                    Preferences.setWebdavUser(activity, newUser)
                    Preferences.setWebdavPassword(activity, newPassword)

                    activity.runOnUiThread { dialog.dismiss() }

                    if (confirmCallback != null)
                        activity.runOnUiThread { confirmCallback.onConfirm() }

                } catch (e: Throwable) {
                    // On failure nothing is stored and the dialog stays open, with an error dialog
                    // shown over it.
                    showError(activity, e)
                }
            }
        }

        /**
         * Posts to the UI thread because its callers run on background threads.
         */
        private fun showError(activity: Activity, e: Throwable) {
            activity.runOnUiThread { buildErrorDialog(activity, e) }
        }

        private fun showErrorToast(context: Context, e: Throwable) {
            // A non-Activity context gets no message, and the error is dropped.
            if (context is Activity) {
                context.runOnUiThread { toastError(context, e) }
            }
        }

        private fun onDialogCancel(
            activity: Activity,
            confirmCallback: ConfirmCallback?,
            it: DialogInterface
        ) {
            // A cancelled settings dialog switches WebDAV autosave off, even if earlier settings
            // are still stored.
            Preferences.setAutosaveWebdav(activity, false)
            if (confirmCallback != null) activity.runOnUiThread {
                notifyCancel(confirmCallback)
            }
        }

        private fun notifyCancel(confirmCallback: ConfirmCallback) {
            confirmCallback.onCancel()
        }

        private fun buildErrorDialog(activity: Activity, e: Throwable) {
            // Joins the localized connection-error text and the exception message with a newline;
            // a null message is printed as "null" by the string template.
            val errorMessage = "${activity.getString(R.string.webdav_connection_error)}\n${e.localizedMessage}"
            AlertDialog
                .Builder(activity)
                .setMessage(errorMessage)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }

        private fun toastError(context: Context, e: Throwable) {
            Toast.makeText(
                context,
                context.getString(R.string.webdav_connection_error) + "\n" + e.localizedMessage,
                Toast.LENGTH_LONG
            ).show()
        }

        /**
         * Always shows the settings dialog first. The upload starts only after the settings are
         * confirmed, and cancelling does nothing further.
         */
        @JvmStatic
        fun backupZip(activity: Activity, strToSend: String) {
            showSettings(activity, object : ConfirmCallback {
                override fun onConfirm() {
                    // A non-cancelable spinner stays up for the whole upload.
                    val progress = ProgressDialog(activity)
                    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                    progress.setCancelable(false)
                    progress.setMessage(activity.getString(R.string.uploading))
                    progress.show()
                    // The upload runs on the IO dispatcher, and dismiss runs back on the main
                    // thread afterwards. uploadZip catches its own errors, so the spinner is
                    // dismissed on failure as well.
                    MainScope().launch {
                        withContext(Dispatchers.IO) {
                            uploadZip(activity, strToSend)
                        }
                        progress.dismiss()
                    }
                }

                override fun onCancel() {}
            })
        }

        /**
         * Creates the backup folder under the server root if it is missing, then PUTs the zip
         * under its own file name with the application/zip type.
         */
        private fun uploadZip(activity: Activity, strToSend: String) {
            val webdavUrl = Preferences.getWebdavUrl(activity)
            val webdavUser = Preferences.getWebdavUser(activity)
            val webdavPassword = Preferences.getWebdavPassword(activity)

            val builder = OkHttpClient.Builder()
            builder.connectTimeout(300, TimeUnit.SECONDS)
            builder.readTimeout(300, TimeUnit.SECONDS)
            builder.writeTimeout(300, TimeUnit.SECONDS)
            val client: Sardine = OkHttpSardine(builder.build())
            client.setCredentials(webdavUser, webdavPassword, true)
            try {
                val resources = client.list(webdavUrl)
                var folderIsMissing = true
                for (resource in resources) {
                    // The backup folder counts as present only for an entry that is a directory and whose
                    // name equals backupFolder exactly.
                    if (resource.isDirectory)
                        if (resource.name.compareTo(backupFolder) == 0) {
                            folderIsMissing = false
                            break
                        }
                }
                // Same trailing-slash rule as in uploadPdf and savePdf.
                val directoryUrl = if (!webdavUrl!!.endsWith("/")) "$webdavUrl/" else webdavUrl
                val folderName = directoryUrl + backupFolder

                if (folderIsMissing) {
                    client.createDirectory(folderName)
                }
                val file = File(strToSend)
                // The name is the last path component of strToSend; for example, "/x/backup.zip"
                // goes to "<url>/MDScan Backup/backup.zip".
                val uploadFilePath = folderName + "/" + file.name
                client.put(uploadFilePath, file, "application/zip")
            } catch (e: Throwable) {
                // Failures are reported through an error dialog on the UI thread.
                showError(activity, e)
            }
        }
    }
}
