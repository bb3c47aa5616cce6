/*
 * Uploads a document's PDF to a OneDrive folder in the background. The constructor records its
 * inputs and signs in through OneDriveSession; doInBackground calls uploadInBackground, which
 * checks that the drive and its root can be fetched and builds the PDF when no local path was
 * given. It skips the upload when the remote item recorded in PdfMetaCache changed after the last
 * save, and otherwise sends the file in chunks through uploadFile. On success the callback stores
 * the new item's id in PdfMetaCache, which is how a later run finds this upload.
 */
package com.zenvetec.mdscan;

import android.content.Context;

import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.OneDriveErrorCodes;
import com.onedrive.sdk.extensions.ChunkedUploadSessionDescriptor;
import com.onedrive.sdk.extensions.Drive;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.options.QueryOption;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;

/**
 * Background upload of a document as pdf to OneDrive.
 */
class OneDriveUploadTask extends BackgroundTask {
	private Context context = null;
	private Document project = null;
	private OneDriveSession client = new OneDriveSession();

	private String localPath;
	private String docName;
	private String remoteFolder;
	private boolean overwrite;

	public OneDriveUploadTask(Context context, Document project, String localPath, String docName, boolean overwrite) {
		this.context = context;
		this.project = project;
		this.localPath = localPath;
		this.docName = docName;
		this.overwrite = overwrite;
		// The remote folder comes from the autosave folder preference, read once when the task is
		// built.
		remoteFolder = Preferences.getAutosaveFolderName(context);

		client.signIn(context);
	}

	private void uploadFile(String filePath, String fileName, boolean confirm) throws IOException {
		String rpath = remoteFolder + "/" + fileName;
		QueryOption option;

		// "replace" overwrites a remote file of the same name; "rename" lets the service pick
		// another name.
		if (confirm) {
			option = new QueryOption("@name.conflictBehavior", "replace");
		} else {
			option = new QueryOption("@name.conflictBehavior", "rename");
		}

		final File file = new File(filePath);
		int size = (int) file.length();
		final FileInputStream input = new FileInputStream(file);

		// The stream is closed in these callbacks when the upload ends, or below if the upload cannot start.
		final IProgressCallback callback = new IProgressCallback() {
			@Override
			public void success(Object result) {
				onItemUploaded((Item) result);
			}

			@Override
			public void failure(ClientException error) {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {

						e.printStackTrace();
					}
				}
				YandexDriveUtils2.showToast(context, error.getLocalizedMessage());
				if (error.isError(OneDriveErrorCodes.NameAlreadyExists)) {
				}
			}

			@Override
			public void progress(long current, long max) {
			}

			public void onItemUploaded(Item item) {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {

						e.printStackTrace();
					}
				}
				PdfMetaCache.setFileName(context, project, item.id);
			}

		};

		try {
			// Creates an upload session at the remote path, then uploads in chunks of 5*128*1024 =
			// 655360 bytes (640 KiB, a multiple of 320 KiB), with 5 as the retry limit.
			OneDriveSession.oneDriveClient.getDrive().getRoot().getItemWithPath(rpath)
					.getCreateSession(new ChunkedUploadSessionDescriptor()).buildRequest().post()
					.createUploadProvider(OneDriveSession.oneDriveClient, input, size, Item.class)
					.upload(Collections.singletonList(option), callback, 5 * 128 * 1024, 5);
		} catch (IOException | RuntimeException e) {
			// The stream is closed here only when the session cannot be started; otherwise the
			// callbacks close it.
			input.close();
			throw e;
		}
	}


	protected Void uploadInBackground(Void... nothing) {
		IOneDriveClient client = OneDriveSession.oneDriveClient;
		// Without a signed-in client nothing is uploaded.
		if (client == null) return null;

		Drive drive = null;
		try {
			drive = client.getDrive().buildRequest().get();
		} catch (Exception e) {}
		if (drive == null) return null;

		Item root = null;
		try {
			root = client.getDrive().getRoot().buildRequest().get();
		} catch (Exception e) {}
		if (root == null) return null;

		String localPathLocal = localPath;
		boolean overwriteLocal = false;
		// if no local pdf given - generate one
		if (localPathLocal == null) {
			// Writes a fresh PDF to the export path and uploads that file.
			localPathLocal = FileUtils.buildExportPath(context, docName);
			PdfExporter.writeDocumentToFile(project, context, localPathLocal, false);
		}

		String docNameLocal = docName + ".pdf";

		// if already uploaded - and not changed since
		String itemId = PdfMetaCache.getPath(context, project);
		Item oldItem = null;
		if (itemId != null && itemId.length() > 0) {
			try {
				oldItem = client.getDrive().getItems(itemId).buildRequest().get();
			} catch (Exception e) {

			}
			if (oldItem != null) {
				long itemTime = oldItem.lastModifiedDateTime.getTime().getTime();
				// An item changed after the last save is left alone, e.g. a save at 1000 ms and a
				// remote change at 2000 ms returns without uploading.
				if (project.getLastSaveTime(context) < itemTime) {
					return null;
				}

				// Reuses the remote name in replace mode, so the earlier upload is overwritten in
				// place.
				docNameLocal = oldItem.name;
				overwriteLocal = true;
			}
		}

		try {
			// Upload errors are shown to the user.
			uploadFile(localPathLocal, docNameLocal, overwriteLocal);
		} catch (Exception e) {
			YandexDriveUtils2.showToast(context, e.getLocalizedMessage());
		}

		return null;
	}

	protected void onUploadDone(Void pi) {
	}

	@Override
	protected Object doInBackground(Object[] objects) {
		return uploadInBackground();
	}

	@Override
	protected void onPostExecute(Object result) {
		onUploadDone((Void) result);
	}
}
