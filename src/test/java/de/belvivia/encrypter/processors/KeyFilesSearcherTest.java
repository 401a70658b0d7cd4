package de.belvivia.encrypter.processors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.belvivia.encrypter.model.Key;
import de.belvivia.encrypter.model.KeyFile;
import de.belvivia.encrypter.model.KeyFileLocation;
import de.belvivia.encrypter.model.KeyFiles;
import de.belvivia.encrypter.model.KeyFilesSearchReceiver;
import de.belvivia.encrypter.tools.ByteArrayConverter;
import de.belvivia.encrypter.tools.ByteArrayImgEncloser;
import de.belvivia.encrypter.tools.ByteArrayWavEncloser;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs in surefire's working directory, where folders named C:\ and D:\ stand for drives.
 */
class KeyFilesSearcherTest implements KeyFilesSearchReceiver
{
  private final KeyFiles keyFiles = new KeyFiles();
  /**
   * Counted down once the search delivers its locations.
   */
  private final CountDownLatch searched = new CountDownLatch(1);
  private ArrayList<KeyFileLocation> locations;
  private ArrayList<File> bundleFolders;
  @TempDir
  Path dir;

  @Test
  void findsBundleKeysAndKeysHiddenOnMarkedDrives() throws Exception
  {
    // The drives are made in the working directory, not in the temporary folder, so removeDrives
    // must delete them.
    Path c = Files.createDirectories(Paths.get("C:\\", "Bundle"));
    KeyFile.create(c.resolve("plain").toFile(), 200, 1L, false);
    // The mark file makes C:\ a key drive, whose wav, png and QR files are searched for hidden
    // keys.
    Files.write(Paths.get("C:\\" + Key.KEY_DRIVE_MARK_FILE_NAME), Key.KEY_DRIVE_MARK.getBytes());
    Path drive = Paths.get("C:\\");
    writeWav(drive.resolve("sound.wav").toFile(), KeyFile.create("inWav", 200, 2L, false));
    File png = drive.resolve("picture.png").toFile();
    ImageIO.write(new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB), "png", png);
    new ByteArrayImgEncloser().hideData(KeyFile.create("inPng", 200, 3L, false), png);
    // A png without hidden data must give no location.
    ImageIO.write(new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB), "png", drive.resolve("empty.png").toFile());
    // a fixed key whose clean QR code the reader finds only with the PURE_BARCODE hint
    File qrKey = dir.resolve("inQr").toFile();
    KeyFile.createPseudoRandomKey(qrKey, 200, 15L);
    long qrId = KeyFile.getKeyFileIdentifier(qrKey);
    // Putting the QR code in a subfolder shows that the search walks into subfolders.
    writeQr(Files.createDirectories(drive.resolve("deeper")).resolve("qr.png").toFile(), Files.readAllBytes(qrKey.toPath()));
    // a drive without the mark: its bundle counts, its hidden keys don't
    Path d = Files.createDirectories(Paths.get("D:\\", "Bundle"));
    KeyFile.create(d.resolve("other").toFile(), 200, 5L, false);
    writeWav(Paths.get("D:\\", "unmarked.wav").toFile(), KeyFile.create("unmarked", 200, 6L, false));

    KeyFilesSearcher.createInstance(this, 600);
    // The wait is bounded, so a search that never reports fails instead of hanging.
    assertTrue(searched.await(60, TimeUnit.SECONDS));

    // C:\ and D:\ each have a bundle folder.
    assertEquals(2, bundleFolders.size());
    Set<String> found = new TreeSet<>();
    for (KeyFileLocation l : locations) {
      found.add(l.getKeyId() + " " + l.getKeyName() + " " + new File(l.getKeyLocation()).getName());
    }
    assertEquals(Set.of("1 plain plain", "2 inWav sound.wav", "3 inPng picture.png", qrId + " inQr qr.png", "5 other other"), found);
    assertEquals(Set.of(1L, 2L, 3L, qrId, 5L), keyFiles.keySet());
  }

  @AfterEach
  void removeDrives() throws Exception
  {
    // The mark file is listed on its own: where the backslash is no separator, it is a sibling of
    // the folder "C:\", not inside it.
    for (String name : new String[] {"C:\\", "D:\\", "C:\\" + Key.KEY_DRIVE_MARK_FILE_NAME}) {
      try (Stream<Path> files = Files.walk(Paths.get(name))) {
        // Reverse order deletes the children before their folder.
        files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      }
    }
  }

  private static void writeWav(File f, byte[] hidden) throws Exception
  {
    // The wav encloser takes 16 sample bytes per hidden byte, so 20 leave room to spare.
    byte[] samples = new byte[hidden.length * 20 + 100];
    AudioFormat format = new AudioFormat(8000, 16, 2, true, false);
    // 16-bit stereo frames take 4 bytes each.
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length / 4), AudioFileFormat.Type.WAVE, f);
    new ByteArrayWavEncloser().hideData(hidden, f);
  }

  private static void writeQr(File f, byte[] hidden) throws Exception
  {
    // A width and height of 0 let the writer choose the smallest size.
    BitMatrix m = new QRCodeWriter().encode(new ByteArrayConverter().byteArrayToString(hidden), BarcodeFormat.QR_CODE, 0, 0);
    // Each module becomes 3 by 3 pixels: black where set, white elsewhere.
    BufferedImage img = new BufferedImage(m.getWidth() * 3, m.getHeight() * 3, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < img.getWidth(); x++) {
      for (int y = 0; y < img.getHeight(); y++) {
        img.setRGB(x, y, m.get(x / 3, y / 3) ? 0 : 0xffffff);
      }
    }
    ImageIO.write(img, "png", f);
  }

  public void synchronizeKeyFilesList(KeyFiles availableKeyFiles)
  {
    keyFiles.putAll(availableKeyFiles);
  }

  public KeyFiles getKeyFiles()
  {
    return keyFiles;
  }

  public void setKeyFileLocations(ArrayList<KeyFileLocation> locations)
  {
    this.locations = locations;
    // Counted down only after the locations are stored, so the test reads them once the wait ends.
    searched.countDown();
  }

  public void setKeyFileSearching(boolean searching)
  {
  }

  public void setBundleFolders(ArrayList<File> folders)
  {
    bundleFolders = folders;
  }

  public boolean isSearchingAllowed()
  {
    return true;
  }
}
