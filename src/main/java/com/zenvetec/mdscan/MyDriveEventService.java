/*
 * Reacts to Drive completion events by connecting a new Drive API client, checking on a background
 * thread whether the completed file is a PDF, and offering its web link through the system share
 * chooser. Each event gets its own client. The connection callback starts a ShareLinkTask with
 * that client, which fetches the metadata, disconnects the client, and then launches the chooser
 * on the main thread. A failed metadata lookup or a non-PDF file yields null, and nothing is
 * shared.
 */
package com.zenvetec.mdscan;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.events.CompletionEvent;
import com.google.android.gms.drive.events.DriveEventService;

public class MyDriveEventService extends DriveEventService {
    private GoogleApiClient apiClient = null;

    @Override
    public void onCompletion(CompletionEvent completionEvent) {
        // A one-element array lets the anonymous callback read the client that is assigned only
        // after the callback is created, since a captured local must be effectively final.
        final GoogleApiClient[] client = new GoogleApiClient[1];

        GoogleApiClient.ConnectionCallbacks cc = new GoogleApiClient.ConnectionCallbacks() {

            @Override
            public void onConnected(Bundle connectionHint) {
                ShareLinkTask task = new ShareLinkTask(MyDriveEventService.this);
                task.client = client[0];
                task.execute(completionEvent);
            }

            @Override
            public void onConnectionSuspended(int cause) {
            }
        };

        GoogleApiClient.OnConnectionFailedListener cfl = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                // On failure only the field is cleared, and no task is started for this event.
                apiClient = null;
            }
        };
        // A new client is built for every completion event and replaces the field; the task
        // uses the client built for its own event.
        apiClient = client[0] = new GoogleApiClient.Builder(this)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addConnectionCallbacks(cc)
                .addOnConnectionFailedListener(cfl)
                .build();

        // connect returns at once, and the task starts from onConnected once the connection is up.
        client[0].connect();
    }

    public class ShareLinkTask extends AsyncTask<CompletionEvent, Void, String> {
        Context context;
        GoogleApiClient client;

        ShareLinkTask(Context context) {
            this.context = context;
        }


        protected String fetchPdfLink(CompletionEvent... completionEvents) {
            CompletionEvent completionEvent = completionEvents[0];
            // await blocks until the metadata arrives, which is why this runs from doInBackground
            // rather than on the main thread.
            DriveResource.MetadataResult metadataResult = completionEvent.getDriveId().asDriveResource()
                    .getMetadata(client)
                    .await();
            if (!metadataResult.getStatus().isSuccess()) {
                return null;
            }
            // The comparison ignores case, so "APPLICATION/PDF" also passes.
            if (!(metadataResult.getMetadata().getMimeType().equalsIgnoreCase("application/pdf"))) {
                return null;
            }
            String pdfFileUrl = metadataResult.getMetadata().getAlternateLink();
            // The event is dismissed only when a PDF link is found; both early returns leave it
            // undismissed.
            completionEvent.dismiss();
            return pdfFileUrl;
        }

        protected void shareLink(String url) {
            if (url == null) {
                return;
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, url);

            Intent shareIntent = Intent.createChooser(sendIntent, context.getString(R.string.send_title));
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // required when starting an activity from a service
            context.startActivity(shareIntent);
        }

        @Override
        protected String doInBackground(CompletionEvent... params) {
            try {
                return fetchPdfLink(params);
            } finally {
                // The finally block disconnects the per-event client even when the fetch throws or
                // returns null.
                client.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // This runs on the main thread, and a null result is ignored by shareLink.
            shareLink(result);
        }
    }
}
