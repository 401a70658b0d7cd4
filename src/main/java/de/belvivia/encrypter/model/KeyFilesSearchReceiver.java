/*
 * Declares the callbacks a key-file search reports to: a permission check, a searching flag, the
 * found key files, their locations and bundle folders.
 */
package de.belvivia.encrypter.model;

import java.io.File;
import java.util.ArrayList;

public interface KeyFilesSearchReceiver {
    void synchronizeKeyFilesList(KeyFiles availableKeyFiles);
    KeyFiles getKeyFiles();
    void setKeyFileLocations(ArrayList<KeyFileLocation> locations);
    void setKeyFileSearching(boolean searching);
    void setBundleFolders(ArrayList<File> folders);
    boolean isSearchingAllowed();
}
