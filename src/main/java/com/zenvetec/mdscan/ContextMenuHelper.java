package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.io.File;

/**
 * Popup menus of the home screen, and the permission request that guards an import until the
 * user has granted storage access.
 */
public abstract class ContextMenuHelper {

    /** The action waiting for the answer to its permission request; null when none waits. */
    static PermissionAction pendingAction = null;

    /**
     * Asks for its permissions when created. The job runs from onPermissionsGranted once
     * handlePermissionResult sees them all granted; a refusal shows the rationale instead.
     */
    abstract static class PermissionAction {
        final int requestCode;
        final View anchor;
        final int rationaleResId;

        PermissionAction(Activity activity, String[] permissions, int requestCode, View anchor, int rationaleResId) {
            this.requestCode = requestCode;
            this.anchor = anchor;
            this.rationaleResId = rationaleResId;
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }

        public abstract void onFragmentReady(Fragment fragment);

        public abstract void onPermissionsGranted(Activity activity);
    }

    /**
     * Returns true when the result belongs to the pending action, which is then done with.
     */
    static boolean handlePermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        PermissionAction action = pendingAction;
        if (action == null || action.requestCode != requestCode)
            return false;
        pendingAction = null;

        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED)
                granted = false;
        }
        if (granted) {
            action.onPermissionsGranted(activity);
        } else {
            Toast.makeText(activity, action.rationaleResId, Toast.LENGTH_LONG).show();
        }
        return true;
    }

    static void showPopup(Activity activity, View anchor, int menuResId, PopupMenu.OnMenuItemClickListener listener) {
        PopupMenuWrapper popup = new PopupMenuWrapper(activity, anchor);
        popup.getMenuInflater().inflate(menuResId, popup.getMenu());
        popup.setOnMenuItemClickListener(listener);
        popup.show();
    }

    /**
     * Camera page, camera document, gallery images or a PDF, each as a new document. The camera
     * items go through the activity's own menu handling.
     */
    static void showNewDocumentMenu(final Activity activity, View anchor) {
        showPopup(activity, anchor, R.menu.new_document, new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.action_load) {
                    UriUtils.launchPicker(activity);
                    return true;
                }
                if (id == R.id.action_load_pdf) {
                    PdfExporter.pickPdf(activity, true, "");
                    return true;
                }
                return activity.onOptionsItemSelected(item);
            }
        });
    }

    static void showAddMenu(Activity activity, View anchor) {
        showNewDocumentMenu(activity, anchor);
    }

    /** Select area: a page from the camera or from the gallery; the activity takes the result. */
    static void showAreaPopup(final Activity activity, View anchor) {
        PopupMenuWrapper popup = new PopupMenuWrapper(activity, anchor);
        popup.getMenu().add(0, R.id.menu_camera, 0, R.string.area_add_camera);
        popup.getMenu().add(0, R.id.action_load, 1, R.string.area_add_gallery);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_camera)
                    CameraUtils.startCamera(activity, false);
                else
                    UriUtils.launchPicker(activity);
                return true;
            }
        });
        popup.show();
    }

    /** Renames the open document to the title typed in. */
    static void renameFile(final Activity activity, View anchor) {
        final Document doc = Document.getInstance();
        final EditText input = new EditText(activity);
        input.setText(doc.getTitle());
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rename_document)
                .setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doc.setTitle(activity, input.getText().toString());
                        doc.save();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Deletes the open document after a confirmation; no document is open afterwards. */
    static void deleteFile(final Activity activity, View anchor) {
        final File dir = new File(Document.getInstance().getPath());
        ConfirmDialogs.confirm(activity, activity.getString(R.string.delete_this_document), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Document.deleteDocument(activity, dir.getParentFile().getName(), dir.getName());
                Document.setInstance(null);
            }
        });
    }

    /** Moving, copying and PNG export of documents are done on the documents screen. */
    static void moveFile(Activity activity, View anchor) {
        activity.startActivity(new Intent(activity, DocumentsActivity.class));
    }

    static void copyFile(Activity activity, View anchor) {
        moveFile(activity, anchor);
    }

    static void exportPng(Activity activity, View anchor) {
        moveFile(activity, anchor);
    }

    /** Settings, help and about; the activity's menu handling acts on the choice. */
    static void showSettingsMenu(final Activity activity, View anchor) {
        showPopup(activity, anchor, R.menu.settings_popup, new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return activity.onOptionsItemSelected(item);
            }
        });
    }
}
