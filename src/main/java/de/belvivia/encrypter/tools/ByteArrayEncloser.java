package de.belvivia.encrypter.tools;

/**
 * Help class to enclose data into a section.
 * using #ID# and #LENGTH as marker.
 * Length as int value
 */
public class ByteArrayEncloser {
  public static final byte[] ID = ("#HD#").getBytes();
  public static final byte[] HIDDEN_FILE_ID = ("####").getBytes();

  public ByteArrayEncloser() {
  }

}
