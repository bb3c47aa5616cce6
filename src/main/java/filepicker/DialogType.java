package filepicker;

/** What a {@link FileChooser} picks: a file to load, or a folder to save pages or PDFs into. */
public enum DialogType {
    LOAD,
    FOLDER_SAVE_IMG,
    FOLDER_SAVE_PDF,
    FOLDER_SAVE_DATA
}
