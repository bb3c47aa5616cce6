package foldertree;

/**
 * Value of a node of the folders tree. type 0 is the "all" node, 1 a folder (path is the folder),
 * 2 a document (path is its folder, name its directory).
 */
public class FolderNodeValue {
    public int icon;
    public String label;
    public String path;
    public String name;
    public int type;

    public FolderNodeValue(int icon, String label, String path, String name, int type) {
        this.icon = icon;
        this.label = label;
        this.path = path;
        this.name = name;
        this.type = type;
    }

    @Override
    public String toString() {
        return label;
    }
}
