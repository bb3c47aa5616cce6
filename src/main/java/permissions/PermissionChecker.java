package permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The runtime permissions the in-app camera needs: the camera itself and, before scoped storage
 * (Android 10), writing the shots to shared storage.
 */
public class PermissionChecker {
    private final Context context;
    private final List<String> permissions = new ArrayList<>();

    public PermissionChecker(Context context) {
        this.context = context;
        permissions.add(Manifest.permission.CAMERA);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public int getCount() {
        return permissions.size();
    }

    public boolean isGranted(int i) {
        return ContextCompat.checkSelfPermission(context, permissions.get(i)) == PackageManager.PERMISSION_GRANTED;
    }
}
