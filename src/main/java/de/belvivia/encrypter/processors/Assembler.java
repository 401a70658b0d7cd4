/*
 * Gathers an encrypted key payload chunk by chunk into a buffer of the expected size and passes
 * the running byte count to an optional progress listener. isValidKey then decrypts the full
 * buffer and keeps the key for getKey.
 */
package de.belvivia.encrypter.processors;

import de.belvivia.encrypter.model.KeyFile;

public class Assembler
{
  private final int expectedSize;
  private final ProgressListener progressListener;
  private int bufferPointer = 0;
  private final byte[] data; 
  private byte[] key = null;
  
  public Assembler(int expectedSize, ProgressListener pl)
  {
    this.expectedSize = expectedSize;
    progressListener = pl;
    data = new byte[expectedSize]; 
  }
  
  public void setData(byte data[])
  {
    System.arraycopy(data, 0, this.data, bufferPointer, data.length);
    bufferPointer += data.length;
    if (progressListener != null) {
    	progressListener.setCurrentAmount(bufferPointer);
    }
  }
  
  public boolean isValidKey()
  {
    // Decryption is tried only once exactly expectedSize bytes have arrived, and any failure
    // leaves key null.
    boolean valid = bufferPointer == expectedSize;
    if(valid) {
        EncoderDecoder ed = new EncoderDecoder();
	try {
	  key = ed.decrypt(data);
	  valid = KeyFile.isValidKey(key);
	} catch (Exception e) {
	  key = null;
	  valid = false;
	}
    }
    return valid;
  }

  
  public byte[] getKey()
  {
    return key;	
  }
  
  public byte[] getData()
  {
    return data;	  
  }
	  
}
