package de.belvivia.encrypter.tools;

import de.belvivia.encrypter.processors.ProgressListener;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Help class to hide data inside a WAV file.
 * One bit is stored in the lowest bit of the first byte of every 2-byte sample,
 * alternating between left and right sample.
 * The 44 bytes WAV header are skipped.
 */
public class ByteArrayWavEncloser extends ByteArrayEncloser {
  /**
   * Assumes a plain 44-byte header and 16-bit stereo samples stored as 4-byte frames.
   */
  private final int WAV_FILE_HEADER_LENGTH = 44;
  private final byte[] leftSample = new byte[2];
  private final byte[] rightSample = new byte[2];
  private ProgressListener listener = null;
  private boolean breakIt;


  public ByteArrayWavEncloser() {
    this(null);
  }

  public ByteArrayWavEncloser(ProgressListener pl) {
    listener = pl;
  }

  public boolean canHold(int length, File f) {
    return (length + 4 + ID.length <= getCapacity(f));
  }

  public boolean canHoldFile(File f, File audio) {
    // The name length is counted with the platform default charset, matching the decoding in
    // getHiddenFileName.
    return (f.length() + 4 + ID.length + 2 + HIDDEN_FILE_ID.length + f.getName().getBytes().length <= getCapacity(audio));
  }

  /**
   * @param container
   * @return capacity of data to store in byte.
   */
  public int getCapacity(File container) {
    // Each hidden bit uses one 2-byte sample, so 16 file bytes per hidden byte. Example: 1000044
    // bytes gives 1000000 / 16 = 62500.
    return (int) (container.length() - WAV_FILE_HEADER_LENGTH) / 2 / 8;
  }

  public void hideData(byte[] d, File container) throws Exception {
    hideData(d, container, true);
  }

  public void hideData(byte[] d, File container, boolean withHeader) throws Exception {
    breakIt = false;
    byte b;
    byte[] data;
    if (withHeader) {
      data = new byte[d.length + 4 + ID.length];
      System.arraycopy(d, 0, data, 4 + ID.length, d.length);
      if (!canHold(d.length, container))
        throw new Exception("WAV file not large enough.");
      System.arraycopy(ID, 0, data, 0, ID.length);
      HexTool.insertIntLittleEndianAt(d.length, ID.length, data);
    } else
      data = d;
    RandomAccessFile in = new RandomAccessFile(container, "rw");
    int filePointer = WAV_FILE_HEADER_LENGTH;
    in.seek(filePointer);

    for (int i = 0; i < data.length && !breakIt; i++) {
      b = data[i];
      int mask = 0x80;
      // Each pass reads one frame and stores two bits, so four passes store one byte.
      for (int bitPointer = 0; bitPointer < 4; bitPointer++) {
        in.read(leftSample);
        in.read(rightSample);
        if ((b & mask) != 0)
          leftSample[0] = ((byte) (leftSample[0] | 1));
        else
          leftSample[0] = ((byte) (leftSample[0] & 0xfe));
        mask = mask >> 1;
        if ((b & mask) != 0)
          rightSample[0] = ((byte) (rightSample[0] | 1));
        else
          rightSample[0] = ((byte) (rightSample[0] & 0xfe));
        mask = mask >> 1;
        // The reads moved the pointer 4 bytes ahead; seek back so the changed frame is written in
        // place. The pointer then ends where the next frame starts.
        in.seek(filePointer);
        in.write(leftSample);
        in.write(rightSample);
        filePointer += 4;
      }
      if (listener != null && (i % 0x80) == 0)
        listener.setCurrentAmount(i);
    }
    if (listener != null)
      listener.setCurrentAmount(data.length);
    in.close();
    if (breakIt)
      clear(container);
  }

  public boolean containsHiddenFile(File container) throws Exception {
    boolean contains = containsHiddenData(container);
    if (contains) {
      try (RandomAccessFile raf = new RandomAccessFile(container, "r")) {
        byte[] hfHeader = assemble(raf, WAV_FILE_HEADER_LENGTH, ID.length + 4 + HIDDEN_FILE_ID.length + 2);
        byte[] hfId = new byte[4];
        System.arraycopy(hfHeader, ID.length + 4, hfId, 0, hfId.length);
        // Arrays.equals also compares lengths, so this matches only if HIDDEN_FILE_ID has exactly
        // four bytes.
        if (!Arrays.equals(hfId, HIDDEN_FILE_ID))
          contains = false;
      }
    }
    return contains;
  }

  public boolean containsHiddenData(File container) throws Exception {
    byte[] header = null;
    try (RandomAccessFile raf = new RandomAccessFile(container, "r")) {
      header = assemble(raf, WAV_FILE_HEADER_LENGTH, ID.length + 4);
    }
    byte[] id = new byte[ID.length];
    System.arraycopy(header, 0, id, 0, id.length);
    return Arrays.equals(ID, id);
  }

  public byte[] regainData(File container) throws Exception {
    byte[] data = null;
    if (containsHiddenData(container)) {
      try (RandomAccessFile raf = new RandomAccessFile(container, "r")) {
        byte[] header = assemble(raf, WAV_FILE_HEADER_LENGTH, ID.length + 4);
        int length = HexTool.byteToIntLittleEndian(ID.length, header);
        data = new byte[length];
        // Decoding restarts at the first sample, so the header is read again before the payload.
        byte[] rafData = assemble(raf, WAV_FILE_HEADER_LENGTH, length + header.length, true);
        if (rafData != null)
          System.arraycopy(rafData, header.length, data, 0, data.length);
      }
    }
    return data;
  }

  public int getHiddenArraySize(File f) throws Exception {
    int length = 0;
    try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
      // No ID check is made, so the value only has meaning when containsHiddenData is true.
      byte[] header = assemble(raf, WAV_FILE_HEADER_LENGTH, ID.length + 4);
      length = HexTool.byteToIntLittleEndian(ID.length, header);
    }
    return length;
  }

  /**
   * return count bytes of the hidden data following the header.
   *
   * @param container
   * @param count
   * @return the data or null if interrupted
   */
  public byte[] assemble(File container, int count) throws Exception {
    byte[] data = null;
    try (RandomAccessFile raf = new RandomAccessFile(container, "r")) {
      // The header is decoded only to get its length; the payload is taken from just after it.
      byte[] header = assemble(raf, WAV_FILE_HEADER_LENGTH, ID.length + 4);
      byte[] rafData = assemble(raf, WAV_FILE_HEADER_LENGTH, count + header.length);
      if (rafData != null) {
        data = new byte[count];
        System.arraycopy(rafData, header.length, data, 0, data.length);
      }
    }
    return data;
  }

  private byte[] assemble(RandomAccessFile container, int pointer, int count) throws Exception {
    return assemble(container, pointer, count, false);
  }

  private byte[] assemble(RandomAccessFile container, int pointer, int count, boolean progress) throws Exception {
    // Resets the cancel flag, so breakIt has effect only while a loop is running.
    breakIt = false;
    byte[] data = new byte[count];
    byte b;
    container.seek(pointer);
    for (int i = 0; i < count && !breakIt; i++) {
      int mask = 0x80;
      b = 0;
      for (int j = 0; j < 4; j++) {
        container.read(leftSample);
        container.read(rightSample);
        if ((leftSample[0] & 0x01) != 0)
          b = ((byte) (b | mask));
        else
          b = ((byte) (b & ~mask));
        mask = mask >> 1;
        if ((rightSample[0] & 0x01) != 0)
          b = ((byte) (b | mask));
        else
          b = ((byte) (b & ~mask));
        mask = mask >> 1;
      }
      data[i] = b;
      if (listener != null && progress && (i % 0x80) == 0)
        listener.setCurrentAmount(i);
    }
    if (listener != null && progress)
      listener.setCurrentAmount(count);
    if (breakIt)
      data = null;
    return data;
  }

  public void clear(File container) throws Exception {
    byte[] CLEAR = {0, 0, 0, 0};
    hideData(CLEAR, container, false);
  }

  public void breakIt() {
    breakIt = true;
  }

  public String getHiddenFileName(File container) throws Exception {
    // Offsets here count from after the ID and length header. HIDDEN_FILE_ID is followed by a
    // 2-byte little-endian name length.
    byte[] prePart = assemble(container, HIDDEN_FILE_ID.length + 2);
    int length = HexTool.byteToShortIntLittleEndian(HIDDEN_FILE_ID.length, prePart);
    byte[] beginning = assemble(container, HIDDEN_FILE_ID.length + 2 + length);
    byte[] nameBytes = new byte[length];
    System.arraycopy(beginning, HIDDEN_FILE_ID.length + 2, nameBytes, 0, length);
    return new String(nameBytes);
  }

  public byte[] getContainedBytes(File container, int count) throws Exception {
    byte[] data = new byte[count];
    // Returns the first count bytes of the hidden file content, which follows the name.
    byte[] prePart = assemble(container, HIDDEN_FILE_ID.length + 2);
    int length = HexTool.byteToShortIntLittleEndian(HIDDEN_FILE_ID.length, prePart);
    byte[] beginning = assemble(container, HIDDEN_FILE_ID.length + 2 + length + count);
    System.arraycopy(beginning, HIDDEN_FILE_ID.length + 2 + length, data, 0, count);
    return data;
  }
}
