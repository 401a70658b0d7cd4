package de.belvivia.encrypter.tools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Serves a file as a byte array through one cached window of buffer.length bytes; block is the
 * index of the window held.
 */
public class BufferedByteArray {
  RandomAccessFile dataFile;
  private static final int DEFAULT_BUFFER_SIZE = 0x100000; //1MB
  private static final int MINIMUM_BUFFER_SIZE = 32;
  private static final int MAXIMUM_BUFFER_SIZE = 0xA00000;//10MB
  private byte[] buffer;
  private int maxBufferPosition;
  private int block;
  private long bufferedByteArraySize;
  private boolean dataChanges = false;

  public BufferedByteArray(File f) throws Exception {
    this(f, DEFAULT_BUFFER_SIZE);
  }


  public BufferedByteArray(File f, int bufferSize) throws Exception {
    dataFile = new RandomAccessFile(f, "rw");
    try {
      // The file is closed if init throws, so a rejected buffer size leaves no open handle.
      init(bufferSize);
    } catch (Exception e) {
      dataFile.close();
      throw e;
    }
  }

  public void close() throws IOException {
    dataFile.close();
  }

  private void init(int bufferSize) throws Exception {
    // Buffer size must lie between 32 bytes and 10 MB.
    if (bufferSize < MINIMUM_BUFFER_SIZE || bufferSize > MAXIMUM_BUFFER_SIZE)
      throw new Exception("Invalid buffer size");
    bufferedByteArraySize = dataFile.length();
    buffer = new byte[bufferSize];
    block = 0;
    maxBufferPosition = 0;
    // maxBufferPosition counts the valid bytes in the buffer; for an empty file it stays 0.
    if (dataFile.length() > 0)
      maxBufferPosition = dataFile.read(buffer);
  }

  /**
   * @param position in array
   * @return the byte at position
   * @throws java.lang.Exception if position larger than array size
   */
  public byte getByteAt(int position) throws Exception {
    if (position >= bufferedByteArraySize)
      throw new Exception("Index out of range.");
    // Example with a 1 MB buffer (1048576): position 3000000 is block 2, offset 902848.
    int neededBlock = position / buffer.length;
    int pointer = position % buffer.length;
    if (neededBlock != block) {
      if (dataChanges)
        dataFile.write(buffer, block * buffer.length, maxBufferPosition);
      dataFile.seek(neededBlock * buffer.length);
      maxBufferPosition = dataFile.read(buffer);
      block = neededBlock;
    }
    return buffer[pointer];
  }

  public long size() {
    return bufferedByteArraySize;
  }

  public void arrayCopy(int pos, byte[] target, int targetPos, int length) throws Exception {
    boolean fail = false;
    if (pos + length > bufferedByteArraySize)
      fail = true;
    else if (targetPos + length > target.length)
      fail = true;
    if (fail)
      throw new Exception("Boundary violation at one of the involved byte arrays.");
    // The first block is loaded by seeking; after that, blocks are read one after another.
    int neededBlock = pos / buffer.length;
    if (neededBlock != block) {
      if (dataChanges)
        dataFile.write(buffer, block * buffer.length, maxBufferPosition);
      dataFile.seek(neededBlock * buffer.length);
      maxBufferPosition = dataFile.read(buffer);
      block = neededBlock;
    }
    int end = pos + length;
    while (pos < end) {
      int relPos = pos % buffer.length;
      // If the rest of the range lies within the valid bytes, copy it all and set end to pos to
      // leave the loop.
      if (relPos + end - pos <= maxBufferPosition) {
        System.arraycopy(buffer, relPos, target, targetPos, end - pos);
        end = pos;
      } else {
        System.arraycopy(buffer, relPos, target, targetPos, buffer.length - relPos);
        pos += buffer.length - relPos;
        targetPos += buffer.length - relPos;
        relPos = 0;
        block++;
        // The file pointer sits just past the block that was read, so this reads the following
        // block without a seek.
        maxBufferPosition = dataFile.read(buffer);
      }
    }
  }
}
