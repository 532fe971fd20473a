/*
 * Lets the user move through the device file system in an LCDUI List, one level at a time. Each
 * level shows the file system roots, or a directory's subdirectories and .bmp files. open records
 * the current path and the chosen entry, then calls run directly on the caller's thread. run works
 * out the new currentPath by appending the entry or cutting off the last segment. It then fills
 * the list. The list field must be set before open is called, and openDirectory puts back the
 * previous path if listing fails.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class FileBrowser implements Runnable {

    public final static String ROOT = "/";
    public final static String UP_DIRECTORY = "..";
    public Image dirIcon = null;
    public Image fileIcon = null;
    public Image upIcon = null;
    public List list;
    public String currentPath = ROOT;
    private String selectedItem;
    private String previousPath;

    public FileBrowser() {
        try {
            // If either image fails to load, the rest of the block is skipped, so entries may be
            // added with a null icon.
            dirIcon = Image.createImage("/dir.png");
            fileIcon = Image.createImage("/file.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Procedure opens the given entry relative to the current path and shows
     * its content in the list.
     *
     * @param uri - uri of directory for opening
     */
    public final void open(String uri) {
        if (list == null) {
            System.out.println("LogoBrowser is not spectified!");
            return;
        }
        // Saved so that a failed directory open can roll currentPath back to the last location
        // that worked.
        previousPath = currentPath;
        selectedItem = uri;
        run();
        list.setTitle(currentPath);
    }

    /**
     * Function retrieves list of roots.
     */
    private void showRoots() {
        Enumeration fileSystemRoots = FileSystemRegistry.listRoots();
        list.deleteAll();

        while (fileSystemRoots.hasMoreElements()) {
            String root = (String) fileSystemRoots.nextElement();
            list.append(root, null);
        }
    }

    /**
     * Function retrieves list of directories and .bmp files, after an entry
     * for going up.
     *
     * @param directoryUri - directory
     */
    private void openDirectory(String directoryUri) {
        Enumeration e = null;
        FileConnection currentDir = null;

        try {
            currentDir = (FileConnection) Connector.open("file://" + directoryUri);
            e = currentDir.list("*", true);

            list.deleteAll();
            
            // The ".." entry always comes first, even at a root's top level, where run sends it
            // back to the root list.
            list.append(UP_DIRECTORY, upIcon);
            while (e.hasMoreElements()) {
                String fileName = (String) e.nextElement();
                // The FileConnection listing marks directories with a trailing slash.
                if (fileName.charAt(fileName.length() - 1) == '/') {
                    list.append(fileName, dirIcon);
                } else {
                    // Only .bmp images are listed
                    if (fileName.toLowerCase().endsWith(".bmp")) {
                        list.append(fileName, fileIcon);
                    }
                }
            }
            currentDir.close();
        } catch (final Exception ex) {
            ex.printStackTrace();
            // The next navigation then starts from the last directory that listed successfully.
            currentPath = previousPath;
            try {
                if (currentDir != null) {
                    currentDir.close();
                }
            } catch (IOException closeEx) {
                closeEx.printStackTrace();
            }
        }
    }

    /**
     * Procedure executes some preprocessing logic and after prepares some data
     * for showing it in GUI.
     *
     */
    public final void run() {

        // retrieve list of roots
        if (selectedItem == null || selectedItem.length() == 0) {
            if (currentPath.equals(ROOT)) {
                showRoots();
            } else {
                openDirectory(currentPath);
            }
            return;
        }

        if (selectedItem.equals(UP_DIRECTORY)) {
            if (currentPath.equals(ROOT)) {
                return;
            }
            // The search starts before the trailing slash: for /C:/photos/ (length 11) it searches
            // from index 9, finds the slash at 3 and gives /C:/. From /C:/ it finds index 0 and
            // gives "/".
            int pos = currentPath.lastIndexOf(ROOT.charAt(0), currentPath.length() - 2);
            currentPath = (pos != -1) ? currentPath.substring(0, pos + 1) : ROOT;
        } else {
            currentPath = currentPath + selectedItem;
        }

        // A length of 1 or less means the path is back at ROOT, so the roots are listed instead of
        // a directory.
        if (currentPath == null || currentPath.length() <= 1) {
            // Present roots
            showRoots();
            return;
        }

        openDirectory(currentPath);
    }
}
