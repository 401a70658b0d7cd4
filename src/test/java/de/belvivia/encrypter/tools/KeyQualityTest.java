package de.belvivia.encrypter.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.belvivia.encrypter.model.KeyFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyQualityTest {
  @TempDir
  Path dir;
  private final KeyQualityAssessor kqa = new KeyQualityAssessor();

  @Test
  void keyFileFilterShowsFoldersAndKeysOnly() throws Exception {
    File key = dir.resolve("key").toFile();
    KeyFile.create(key, 200);
    // The KEYFILE_ prefix alone must not be enough to pass the filter.
    Files.writeString(dir.resolve("text"), "KEYFILE_ but no hex id following");
    KeyFileFileFilter filter = new KeyFileFileFilter("Key file");

    assertTrue(filter.accept(dir.toFile()));
    assertTrue(filter.accept(key));
    assertFalse(filter.accept(dir.resolve("text").toFile()));
  }

  @Test
  void evenlyUsedByteValuesGiveFullQuality() {
    byte[] data = new byte[255 * 4];
    for (int i = 0; i < data.length; i++) {
      // Yields 1..255, so each value occurs exactly four times and 0 never appears.
      data[i] = (byte) (i % 255 + 1);
    }
    Double[] quality = kqa.determineQuality(KeyFile.create(data, "even"));
    assertEquals(1.0, quality[KeyQualityAssessor.QUALITY]);
    assertEquals(1.0, quality[KeyQualityAssessor.SCATTERING]);

    data[0] = data[1];
    quality = kqa.determineQuality(KeyFile.create(data, "uneven"));
    // Setting data[0] to data[1] gives value 2 five occurrences, value 1 three and the other 253
    // values four each. Quality averages each count over the top count 5, and scattering is 3/5,
    // the lowest over the highest.
    assertEquals((1 + 3 / 5.0 + 253 * 4 / 5.0) / 255, quality[KeyQualityAssessor.QUALITY], 1e-9);
    assertEquals(3 / 5.0, quality[KeyQualityAssessor.SCATTERING], 1e-9);
  }

  @Test
  void harmonicBalanceEvensOutTheByteValues() throws Exception {
    byte[] key = KeyFile.create("balance", 6000, 7L, false);
    byte[] balanced = KeyFile.harmonicallyBalance(key, 1.0);

    assertTrue(KeyFile.isValidKey(balanced));
    assertEquals(KeyFile.getKeyName(key), KeyFile.getKeyName(balanced));
    int[] counts = new int[256];
    for (byte b : KeyFile.getPureKeyData(balanced)) {
      counts[HexTool.byteToInt(b)]++;
    }
    // Value 0 is left out. Counts may differ by one when the length does not split evenly.
    for (int i = 1; i < 256; i++) {
      assertTrue(Math.abs(counts[i] - counts[1]) <= 1, "value " + i + ": " + counts[i] + " vs " + counts[1]);
    }
    assertTrue(kqa.determineQuality(balanced)[KeyQualityAssessor.SCATTERING] > kqa.determineQuality(key)[KeyQualityAssessor.SCATTERING]);
  }
}
