package de.belvivia.encrypter.tools;

import de.belvivia.encrypter.processors.ProgressListener;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Help class to hide data inside a image.
 * using height * width * 3 bits of image data to hide.
 * is able to write and regain the data from/to file or image
 */
public class ByteArrayImgEncloser extends ByteArrayEncloser {
  // counts the created instances
  private static int instanceCounter = 0;
  //masks to manage bytes colour
  private final int[] RGB_MASK = {0x01, 0x0100, 0x010000};
  /**
   * Bits go into the low bit of blue, green and red, in that order, three bits per pixel. Pixels
   * are taken row by row from (0,0).
   */
  private ProgressListener listener = null;
  private final int thisInstance;
  private boolean breakIt;

  public ByteArrayImgEncloser() {
    this(null);
  }

  public ByteArrayImgEncloser(ProgressListener pl) {
    listener = pl;
    instanceCounter++;
    thisInstance = instanceCounter;
  }

  public boolean canHold(int length, File f) throws IOException {
    BufferedImage img = ImageIO.read(f);
    return canHold(length, img);
  }

  public boolean canHold(int length, BufferedImage img) {
    return (length + 4 + ID.length <= getCapacity(img));
  }

  /**
   * @param img
   * @return capacity of data to store in byte.
   */
  public int getCapacity(BufferedImage img) {
    // Example: a 200 x 100 image gives 60000 bits, so 7500 bytes, including the ID and the 4-byte
    // length.
    return img.getHeight() * img.getWidth() * 3 / 8; // 3 bits per pixel / 8 bit per byte
  }

  /**
   * Method to hide any data inside a image
   *
   * @param d
   * @param img
   */
  public void hideData(byte[] d, BufferedImage img) throws Exception {
    byte[] data = new byte[d.length + 4 + ID.length];
    System.arraycopy(d, 0, data, 4 + ID.length, d.length);
    if (!canHold(d.length, img))
      throw new Exception("Image not large enough.");
    // Layout: ID, then the data length as a 4-byte little-endian int, then the data.
    System.arraycopy(ID, 0, data, 0, ID.length);
    HexTool.insertIntLittleEndianAt(d.length, ID.length, data);
    writeBits(img, data);
  }

  private void writeBits(BufferedImage img, byte[] data) {
    breakIt = false;
    byte b;
    int x = 0;
    int y = 0;
    int cp = 0;
    // The pixel is read first so that alpha and the upper colour bits keep their values; only the
    // three low bits change.
    int rgb = img.getRGB(x, y);
    for (int i = 0; i < data.length && !breakIt; i++) {
      b = data[i];
      int mask = 0x80;
      for (int bitPointer = 0; bitPointer < 8; bitPointer++) {
        if ((b & mask) != 0)
          rgb = rgb | RGB_MASK[cp];
        else
          rgb = rgb & ~RGB_MASK[cp];
        mask = mask >> 1;
        // A pixel is written back only once all three of its bits are set.
        if (++cp == 3) {
          img.setRGB(x, y, rgb);
          cp = 0;
          x++;
          if (x == img.getWidth()) {
            x = 0;
            y++;
          }
          // Past the last row there is no pixel to read, so rgb keeps its value.
          if (y < img.getHeight())
            rgb = img.getRGB(x, y);
        }
      }
      if (listener != null && i % 0x80 == 0)
        listener.setCurrentAmount(i);
    }
    if (listener != null)
      listener.setCurrentAmount(data.length);
    // Writes the last, partly filled pixel. If the data ended on a full pixel, this rewrites the
    // next pixel unchanged.
    if (y < img.getHeight())
      img.setRGB(x, y, rgb);
  }

  /**
   * return the data in the image as bytearray using count.
   */
  public byte[] assemble(BufferedImage img, int count) throws Exception {
    return assemble(img, count, false);
  }

  public byte[] assemble(BufferedImage img, int count, boolean progress) throws Exception {
    breakIt = false;
    byte[] data = new byte[count];
    byte b;
    int x = 0;
    int y = 0;

    int cp = 0;
    int rgb = img.getRGB(x, y);
    // Decoding always starts at pixel (0,0), so reading the payload also reads the header again.
    for (int pointer = 0; pointer < count && !breakIt; pointer++) {
      int mask = 0x80;
      b = 0;
      for (int bitPointer = 0; bitPointer < 8; bitPointer++) {
        if ((rgb & RGB_MASK[cp]) != 0)
          b = ((byte) (b | mask));
        else
          b = ((byte) (b & ~mask));
        mask = mask >> 1;
        if (++cp == 3) {
          cp = 0;
          x++;
          if (x == img.getWidth()) {
            x = 0;
            y++;
          }
          if (y < img.getHeight())
            rgb = img.getRGB(x, y);
        }
      }
      data[pointer] = b;
      if (listener != null && progress && (pointer % 0x80) == 0)
        listener.setCurrentAmount(pointer);
    }
    if (listener != null && progress)
      listener.setCurrentAmount(count);
    return data;
  }

  public boolean containsHiddenData(File f) throws IOException, Exception {
    BufferedImage img = ImageIO.read(f);
    return containsHiddenData(img);
  }

  public boolean containsHiddenFile(File f) throws Exception {
    boolean contains = containsHiddenData(f);
    if (contains)
    {
      BufferedImage img = ImageIO.read(f);
      // Arrays.equals also compares lengths, so this matches only if HIDDEN_FILE_ID has exactly
      // four bytes.
      byte[] hfHeader = assemble(img, ID.length + 4 + HIDDEN_FILE_ID.length + 2);
      byte[] hfId = new byte[4];
      System.arraycopy(hfHeader, ID.length + 4, hfId, 0, hfId.length);
      if (!Arrays.equals(hfId, HIDDEN_FILE_ID))
        contains = false;
    }
    return contains;
  }

  /**
   * Method to hide any data inside a image file.
   * The file is rewritten in the format given by its extension.
   *
   * @param data
   * @param f
   */
  public void hideData(byte[] data, File f) throws Exception {
    String format = f.getName();
    format = format.substring(format.lastIndexOf(".") + 1).toUpperCase();
    BufferedImage imgx = ImageIO.read(f);
    // Copies into an ARGB image so that setRGB keeps every low bit. An indexed source type could
    // map the changed colour to a palette entry.
    BufferedImage img = new BufferedImage(imgx.getWidth(), imgx.getHeight(), BufferedImage.TYPE_INT_ARGB);
    img.getGraphics().drawImage(imgx, 0, 0, null);
    hideData(data, img);
    if (!breakIt) {
      // The format comes from the file extension. It must keep pixels exactly or the hidden bits
      // are lost.
      if (!ImageIO.write(img, format, f))
        throw new Exception("No writer for " + format + " images.");
    } else
      clear(f);
  }

  /**
   * check header for containing hidden data
   *
   * @param img
   * @return true if the header starts with the ID
   */
  public boolean containsHiddenData(BufferedImage img) throws Exception {
    byte[] header = assemble(img, ID.length + 4);
    byte[] id = new byte[ID.length];
    System.arraycopy(header, 0, id, 0, id.length);
    return Arrays.equals(ID, id);
  }

  public byte[] regainData(File f) throws IOException, Exception {
    BufferedImage img = ImageIO.read(f);
    return regainData(img);
  }

  public byte[] regainData(BufferedImage img) throws Exception {
    byte[] data = null;
    if (containsHiddenData(img)) {
      byte[] header = assemble(img, ID.length + 4);
      int length = HexTool.byteToIntLittleEndian(ID.length, header);
      data = new byte[length];
      byte[] imgData = assemble(img, length + header.length, true);
      System.arraycopy(imgData, header.length, data, 0, data.length);
    }
    return data;
  }

  public int getHiddenArraySize(File f) throws Exception {
    BufferedImage img = ImageIO.read(f);
    int length = 0;
    // No ID check is made, so the value only has meaning when containsHiddenData is true.
    byte[] header = assemble(img, ID.length + 4);
    length = HexTool.byteToIntLittleEndian(ID.length, header);
    return length;
  }

  public void clear(File f) throws IOException {
    byte[] CLEAR = {0, 0, 0, 0};
    BufferedImage img = ImageIO.read(f);
    // Overwrites the first four header bytes, so the ID no longer matches.
    writeBits(img, CLEAR);
    ImageIO.write(img, "PNG", f);

  }

  public void breakIt() {
    breakIt = true;
  }

  public String getHiddenFileName(File f) throws IOException, Exception {
    BufferedImage img = ImageIO.read(f);
    // Hidden file layout: ID, 4-byte length, HIDDEN_FILE_ID, 2-byte little-endian name length,
    // name bytes, then the file content.
    byte[] prePart = assemble(img, ID.length + 4 + HIDDEN_FILE_ID.length + 2);
    int length = HexTool.byteToShortIntLittleEndian(ID.length + 4 + HIDDEN_FILE_ID.length, prePart);
    byte[] beginning = assemble(img, ID.length + 4 + HIDDEN_FILE_ID.length + 2 + length);
    byte[] nameBytes = new byte[length];
    System.arraycopy(beginning, ID.length + 4 + HIDDEN_FILE_ID.length + 2, nameBytes, 0, length);
    // The name is decoded with the platform default charset.
    return new String(nameBytes);
  }

  public byte[] getContainedBytes(File f, int count) throws IOException, Exception {
    BufferedImage img = ImageIO.read(f);
    byte[] data = new byte[count];
    byte[] prePart = assemble(img, ID.length + 4 + HIDDEN_FILE_ID.length + 2);
    int length = HexTool.byteToShortIntLittleEndian(ID.length + 4 + HIDDEN_FILE_ID.length, prePart);
    byte[] beginning = assemble(img, ID.length + 4 + HIDDEN_FILE_ID.length + 2 + length + count);
    System.arraycopy(beginning, ID.length + 4 + HIDDEN_FILE_ID.length + 2 + length, data, 0, count);
    return data;
  }
}
