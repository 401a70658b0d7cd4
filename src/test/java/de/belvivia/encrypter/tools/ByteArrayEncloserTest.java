package de.belvivia.encrypter.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ByteArrayEncloserTest {
  @TempDir
  Path dir;

  // Hidden file layout: HIDDEN_FILE_ID, name length (2 bytes), name, file content
  private static byte[] hiddenFile(String name, byte[] content) {
    byte[] data = new byte[4 + 2 + name.length() + content.length];
    // HIDDEN_FILE_ID takes bytes 0 to 3, the name length bytes 4 and 5, and the name starts at 6.
    System.arraycopy(ByteArrayEncloser.HIDDEN_FILE_ID, 0, data, 0, 4);
    HexTool.insertShortIntLittleEndianAt(name.length(), 4, data);
    System.arraycopy(name.getBytes(), 0, data, 6, name.length());
    System.arraycopy(content, 0, data, 6 + name.length(), content.length);
    return data;
  }

  @Test
  void imageHidesDataInItsLowestBitsAndGivesItBack() throws Exception {
    ByteArrayImgEncloser encloser = new ByteArrayImgEncloser();
    BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
    // 40 × 40 pixels × 3 channels = 4800 low bits = 600 bytes, of which 8 go to overhead, leaving
    // 592.
    assertEquals(600, encloser.getCapacity(img));
    assertTrue(encloser.canHold(592, img));
    assertFalse(encloser.canHold(593, img));
    assertThrows(Exception.class, () -> encloser.hideData(new byte[593], img));

    File f = dir.resolve("image.png").toFile();
    img.setRGB(7, 3, 0x123456);
    ImageIO.write(img, "png", f);
    assertFalse(encloser.containsHiddenData(f));
    byte[] data = hiddenFile("notes.txt", "top secret".getBytes());
    encloser.hideData(data, f);

    assertTrue(encloser.containsHiddenData(f));
    assertTrue(encloser.containsHiddenFile(f));
    assertEquals(data.length, encloser.getHiddenArraySize(f));
    assertArrayEquals(data, encloser.regainData(f));
    assertEquals("notes.txt", encloser.getHiddenFileName(f));
    assertArrayEquals("top secret".getBytes(), encloser.getContainedBytes(f, 10));
    // Hiding may change only the lowest bit of each channel, so the mask 0xfefefe leaves out that
    // bit.
    assertEquals(0x123456 & 0xfefefe, ImageIO.read(f).getRGB(7, 3) & 0xfefefe);

    encloser.clear(f);
    assertFalse(encloser.containsHiddenData(f));

    // a format that cannot be written with the hidden bits is reported
    File bmp = dir.resolve("image.bmp").toFile();
    ImageIO.write(img, "bmp", bmp);
    assertThrows(Exception.class, () -> encloser.hideData(data, bmp));
  }

  @Test
  void wavHidesDataInItsSamplesAndGivesItBack() throws Exception {
    ByteArrayWavEncloser encloser = new ByteArrayWavEncloser();
    File f = dir.resolve("sound.wav").toFile();
    // A 44-byte header and 16 bytes per hidden byte give a capacity of 100; 8 bytes of overhead
    // leave 92.
    Files.write(f.toPath(), new byte[44 + 16 * 100]);
    assertEquals(100, encloser.getCapacity(f));
    assertTrue(encloser.canHold(92, f));
    assertFalse(encloser.canHold(93, f));
    assertThrows(Exception.class, () -> encloser.hideData(new byte[93], f));

    byte[] data = hiddenFile("song.txt", "la la la".getBytes());
    encloser.hideData(data, f);

    assertTrue(encloser.containsHiddenData(f));
    assertTrue(encloser.containsHiddenFile(f));
    assertEquals(data.length, encloser.getHiddenArraySize(f));
    assertArrayEquals(data, encloser.regainData(f));
    assertEquals("song.txt", encloser.getHiddenFileName(f));
    assertArrayEquals("la la la".getBytes(), encloser.getContainedBytes(f, 8));
    byte[] wav = Files.readAllBytes(f.toPath());
    for (int i = 0; i < wav.length; i++) {
      // Only the lowest bit of every second byte after the header carries data; the bytes in
      // between stay 0.
      assertTrue((i - 44) % 2 == 0 ? (wav[i] & 0xfe) == 0 : wav[i] == 0);
    }

    encloser.clear(f);
    assertFalse(encloser.containsHiddenData(f));
    assertFalse(encloser.containsHiddenFile(f));
  }
}
