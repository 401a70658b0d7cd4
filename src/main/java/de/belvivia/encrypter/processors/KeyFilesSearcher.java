/*
 * Runs as a single background thread that, on each task pass the receiver allows, rebuilds the map
 * of available keys and their locations. A pass first loads valid key files lying directly in
 * folders named KeyFiles.FOLDER_NAME at drive roots C to Z. It then walks every drive whose root
 * holds the marker file, looking for WAV and PNG files with embedded keys. Finally it prunes the
 * receiver's current map of entries whose file or drive is gone and hands over the new map and
 * location list. setKeyFileSearching is true for the whole pass.
 */
package de.belvivia.encrypter.processors;

import de.belvivia.encrypter.model.Key;
import de.belvivia.encrypter.model.KeyFile;
import de.belvivia.encrypter.model.KeyFileLocation;
import de.belvivia.encrypter.model.KeyFiles;
import de.belvivia.encrypter.model.KeyFilesSearchReceiver;
import de.belvivia.encrypter.tools.BaseThread;
import de.belvivia.encrypter.tools.HiddenDataTool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class KeyFilesSearcher extends BaseThread
{
  /**
   * Period in seconds: createInstance multiplies it by 1000, so the default gives a sleep time of
   * 10000.
   */
  private static final int PERIOD = 10;
  /**
   * Set only while search runs, so doTask skips a pass that would start during another.
   */
  private boolean active = false;
  private static KeyFilesSearcher searcher;
  private final KeyFilesSearchReceiver searchReceiver;
  private final HiddenDataTool hdt = new HiddenDataTool();
  
  
  public static void createInstance(KeyFilesSearchReceiver searchReceiver) 
  {
    createInstance(searchReceiver, PERIOD);
  }
  
  /**
   * Only the first call creates and starts the thread, and later calls are ignored even with
   * another receiver or period.
   */
  public static void createInstance(KeyFilesSearchReceiver searchReceiver, int period) 
  {
    if(searcher == null) {
      searcher = new KeyFilesSearcher(searchReceiver, period * 1000);
      searcher.start();
    }
  }
  
  private KeyFilesSearcher(KeyFilesSearchReceiver searchReceiver, int period){
    this.searchReceiver = searchReceiver;
    setSleepTime(period);
    init();
  }
  
  private void init()
  {
    setName("Key files searcher");
  }
  
  @Override
  public void doTask()
  {
    if(!active && searchReceiver.isSearchingAllowed()){
      active = true; // run "search" method in one instance only at each time
      search();
      active = false;
    }
  }
    
  private void search()
  {
    searchReceiver.setKeyFileSearching(true);
    ArrayList<KeyFileLocation> keyFileLocations = new ArrayList<KeyFileLocation>();
    KeyFiles files = new KeyFiles();
    // search for folder
    ArrayList<File> bundleFolders = searchForBundle();
    searchReceiver.setBundleFolders(bundleFolders);
    // search for key files inside folder
    if(!bundleFolders.isEmpty()) { // bundle found
      for(File bundleFolder : bundleFolders) {
        File[] content = bundleFolder.listFiles(); // search for files
        if(content != null) {
          for(File f : content) {
            // Only the header is read at first, so a file without a key identifier is never loaded
            // whole.
            byte[]  buffer = new byte[Key.KEY_HEADER_LENGTH]; 
            try {
              try(BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f))) {
                bis.read(buffer);
              }
              Long fileId = KeyFile.getKeyFileIdentifier(buffer); // read identifier from first bytes in file
              if(fileId != null) {
                int length = (int)f.length();
                byte[] key = new byte[length];
                try(BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f))) {
                  bis.read(key); // whole key data is needed for validation
                }
                if(KeyFile.isValidKey(key)) {
                  // Folder keys are stored by path and length, not by their bytes, and the
                  // location entry records the key's name and path.
                  files.put(fileId, new KeyFile(fileId, f.getAbsolutePath(), length)); // add key file map  
                  keyFileLocations.add(new KeyFileLocation(KeyFile.getKeyName(key), fileId, f.getAbsolutePath()));
                }
              }
            } catch (Exception e) {
              e.printStackTrace(); // File 'f' is NOT a key file.
            }
          }
        }
      }
    }
    
    // search for secret container drives
    ArrayList<String> secretContainers = searchForSecretContainers();
    if(!secretContainers.isEmpty()) {
      for(String drive : secretContainers){
        // The drive string, not the subfolder, is passed down, so each key found there records its
        // drive root.
        searchForHiddenKeys(drive, new File(drive), files, keyFileLocations);
      }
    }
    
    // remove all keys, that are non-existing or unplugged from map
    updateKeyFilesList(searchReceiver.getKeyFiles());
    // update receiver's key files list
    searchReceiver.synchronizeKeyFilesList(files);
    // update receiver's key files location
    searchReceiver.setKeyFileLocations(keyFileLocations);
    
    searchReceiver.setKeyFileSearching(false);
  }
  
  /**
   * Checks each drive letter from C to Z for the marker file at its root. It keeps the root, such
   * as "D:\", when the file's first bytes equal KEY_DRIVE_MARK.
   */
  private ArrayList<String> searchForSecretContainers()
  {
    ArrayList<String> foundFiles = new ArrayList<String>();
    char[] root = new char[]{'C'}; // ignore A and B
    while(root[0] <= 'Z') {
      String rootStr = (new String(root)) + ":\\" + Key.KEY_DRIVE_MARK_FILE_NAME;
      File f = new File(rootStr);
      if(f.exists()) {
        try {
          byte[] buffer = new byte[Key.KEY_DRIVE_MARK.getBytes().length];
          try(BufferedInputStream in = new BufferedInputStream(new FileInputStream(f))) {
            in.read(buffer);
          } 
          if(Arrays.equals(buffer, Key.KEY_DRIVE_MARK.getBytes())) {
            foundFiles.add(new String(root) + ":\\");
          }
        } catch (Exception e) {
          e.printStackTrace();
        }  
      }
      root[0]++;
    }
    return foundFiles;
  }
  
  /**
   * Lists each existing drive root from C to Z and collects only the directories directly under it
   * named KeyFiles.FOLDER_NAME, without searching deeper.
   */
  private ArrayList<File> searchForBundle()
  {
    ArrayList<File> foundFiles = new ArrayList<File>();
    char[] root = new char[]{'C'}; // ignore A and B
    while(root[0] <= 'Z') {
      String rootStr = new String(root) + ":\\";
      File f = new File(rootStr);
      if(f.exists()) {
        File[] files = f.listFiles();
        if(files != null) {
          for(File ff : files){
            if(ff.isDirectory() && ff.getName().equals(KeyFiles.FOLDER_NAME)) {
              foundFiles.add(ff);
            }
          }
        }
      }
      root[0]++;
    }
    return foundFiles;
  }
  
  /**
   * Iterates over a copy of the key set, so removing entries does not disturb the loop. An entry
   * with a path is dropped when that file is gone, and an entry without a path is dropped when its
   * drive root is gone.
   */
  private void updateKeyFilesList(KeyFiles keyFiles){
    for(Long id : keyFiles.keySet().toArray(new Long[0])){
      KeyFile keyFile = keyFiles.get(id);
      if(keyFile.getPath() != null && !new File(keyFile.getPath()).exists()) {
        keyFiles.remove(id);
      }
      if(keyFile.getPath() == null && !new File(keyFile.getDrive()).exists()) {
        keyFiles.remove(id);
      }
    }
  }
  
  /**
   * Walks the tree under root depth first and adds each valid embedded key with its bytes and
   * drive rather than a path, so updateKeyFilesList later checks the drive. Each find adds one
   * location entry, so a key found twice is listed twice, and an exception skips only that file.
   */
  private void searchForHiddenKeys(String drive, File root, KeyFiles files, ArrayList<KeyFileLocation> keyFileLocations)
  {
    File[] list = root.listFiles();
    if(list != null) {
      for(File f : list) {
        if(f.isDirectory()) {
          searchForHiddenKeys(drive, f, files, keyFileLocations);
        } else {
          try {
            if(f.getName().toLowerCase().endsWith(".wav") && hdt.keyInWav(f)) {
              byte[] key =  hdt.byteArrayFromWav(f);
              if(KeyFile.isValidKey(key)) {
                long id = KeyFile.getKeyFileIdentifier(key);
                files.put(id, new KeyFile(id, key, drive));
                keyFileLocations.add(new KeyFileLocation(KeyFile.getKeyName(key), id, f.getAbsolutePath()));
              }
            } else if (f.getName().toLowerCase().endsWith(".png") && (hdt.keyInPng(f) || hdt.keyInQr(f))) {
              // The QR reading is tried first, and the image data only when it returns null.
              byte[] key =  hdt.byteArrayFromQr(f);
              if(key != null) {
                if(KeyFile.isValidKey(key)) {
                  long id = KeyFile.getKeyFileIdentifier(key);
                  files.put(id, new KeyFile(id, key, drive));
                  keyFileLocations.add(new KeyFileLocation(KeyFile.getKeyName(key), id, f.getAbsolutePath()));
                }
              } else {
                key = hdt.byteArrayFromImg(f);
                if(key != null && KeyFile.isValidKey(key)) {
                  long id = KeyFile.getKeyFileIdentifier(key);
                  files.put(id, new KeyFile(id, key, drive));
                  keyFileLocations.add(new KeyFileLocation(KeyFile.getKeyName(key), id, f.getAbsolutePath()));
                }
              }
            }
          } catch (Exception e) {}
        }
      }
    }
  }
}
