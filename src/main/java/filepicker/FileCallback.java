package filepicker;

/**
 * Receives the path picked in {@link FileChooser}. appOwned tells that the path lies in the app's
 * own external folder (Android/data/&lt;package&gt;), which is removed together with the app.
 */
public interface FileCallback {
    void onFileSelected(String path, boolean appOwned);
}
