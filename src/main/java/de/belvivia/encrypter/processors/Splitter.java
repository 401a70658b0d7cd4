/*
 * Cuts a byte array into consecutive blocks of at most KeyTransfer.BUFFER_SIZE bytes, one per
 * getNext call, and counts the blocks handed out.
 */
package de.belvivia.encrypter.processors;

public class Splitter
{
  private final byte[] payload;
  private final ProgressListener progressListener;
  private int pointer = 0;
  private int blockCount = 0;

  public Splitter(byte[] payload, ProgressListener pl)
  {
    this.payload = payload;
    progressListener = pl;
  }

  public byte[] getNext()
  {
    byte[] block = null;
    if (pointer < payload.length) {
      // Example with a 2500-byte payload and a buffer size of 1000: calls return 1000, 1000 and
      // 500 bytes, then null.
      block = new byte[Math.min(KeyTransfer.BUFFER_SIZE, payload.length - pointer)];
      System.arraycopy(payload, pointer, block, 0, block.length);
      pointer += block.length;
      blockCount++;
      if (progressListener != null) {
        // Reports the byte offset reached so far, not the block count.
        progressListener.setCurrentAmount(pointer);
      }
    }
    return block;
  }

  public int getBlockCount()
  {
    return blockCount;
  }
}
