package de.belvivia.encrypter.tools;

import java.io.PrintStream;

/**
 * Static helpers that convert between Java numbers and byte sequences, plus hex formatting and
 * parsing. Methods with no byte order in their name differ from each other. getIntAt, getLongAt,
 * insertIntAt, insertFloatAt and insertShortIntAt are big-endian, while byteToInt(byte[]),
 * intToByteArray, longToByteArray and byteArrayToLong are little-endian. No method checks bounds,
 * so positions outside the array throw ArrayIndexOutOfBoundsException.
 */
public class HexTool {
  
  /**
   * Konvertiert den übergebenen Byte Array in floats (jeweils 4 Byte -> 1 float) und fasst diese zu einem Float Array zusammen.
   * 
   * @param byteArray
   *          Byte Array.
   * @return Float Array.
   */
  static public float[] byteArrayToFloatArray(byte[] byteArray) {

    // Integer division drops a trailing remainder, so 10 bytes give 2 floats and the last 2 bytes
    // are ignored. Fewer than 4 bytes give an empty array.
    float[] floatArray = new float[byteArray.length / 4]; // 4 Byte entsprechen einem float

    for (int i = 0; i < floatArray.length; i++) { // Jeden konsekutiven Block zu 4 Byte wird zu einem float konvertiert
      floatArray[i] = HexTool.getFloatAt(i * 4, byteArray);
    }

    return floatArray;
  }

  /**
   * Konvertiert einen signed Byte in einen Integer im Bereich 0-255.
   * 
   * @param b
   *          Byte.
   * @return Integer (0-255).
   */
  public static int byteToInt(byte b) {
    return b < 0 ? 256 + b : b;
  }

  /**
   * Konvertiert den übergebenen Float Array in einen Byte Array (jeweils 1 float -> 4 Byte, MSB first).
   * 
   * @param floatArray
   *          Float Array.
   * @return Byte Array.
   */
  static public byte[] floatArrayToByteArray(float[] floatArray) {

    byte[] byteArray = new byte[floatArray.length * 4];

    for (int i = 0; i < floatArray.length; i++) {
      HexTool.insertFloatAt(i * 4, floatArray[i], byteArray);
    }

    return byteArray;
  }

  /**
   * Konvertiert einen float in einen Byte Array zu 4 Byte (MSB first).
   * 
   * @param fValue
   *          float Wert.
   * @return Byte Array.
   */
  static public byte[] floatToByteArray(float fValue) {

    byte[] byteArray = new byte[4];

    HexTool.insertFloatAt(0, fValue, byteArray);

    return byteArray;
  }

  /**
   * Konvertiert 8 konsekutive Byte (LSB first, bytes[0] ist der niedrigstwertige Byte) in einen long.
   * 
   * @param byteArray
   *          Byte Array (8 Byte).
   * @return Long entsprechend der 8 Byte.
   */
  public static long byteToLongLittleEndian(byte[] byteArray) {

    // Reads exactly bytes 0 to 7. The array needs at least 8 bytes, and any further bytes are
    // ignored.
    long[] byteLong = new long[8];

    byteLong[7] = byteArray[7];
    byteLong[6] = byteArray[6];
    byteLong[5] = byteArray[5];
    byteLong[4] = byteArray[4];
    byteLong[3] = byteArray[3];
    byteLong[2] = byteArray[2];
    byteLong[1] = byteArray[1];
    byteLong[0] = byteArray[0];

    // Widening a byte to long sign-extends it, so byte 0x80 becomes 0xFFFFFFFFFFFFFF80. Each mask
    // keeps only that byte's 8 bits in its place before the parts are ORed. Without the masks, the
    // sign bits of a lower byte would overwrite every higher byte.
    byteLong[7] =  (byteLong[7] << 56) & 0xFF00000000000000L;
    byteLong[6] =  (byteLong[6] << 48) & 0x00FF000000000000L;
    byteLong[5] =  (byteLong[5] << 40) & 0x0000FF0000000000L;
    byteLong[4] =  (byteLong[4] << 32) & 0x000000FF00000000L;
    byteLong[3] =  (byteLong[3] << 24) & 0x00000000FF000000L;
    byteLong[2] =  (byteLong[2] << 16) & 0x0000000000FF0000L;
    byteLong[1] =  (byteLong[1] <<  8) & 0x000000000000FF00L;
    byteLong[0] =   byteLong[0]        & 0x00000000000000FFL;

    return byteLong[7] | byteLong[6] | byteLong[5] | byteLong[4] | byteLong[3] | byteLong[2] | byteLong[1] | byteLong[0];
  }
  
  /**
   * Works like the one-argument form but starts at pos, so it needs pos + 7 < length.
   */
  public static long byteToLongLittleEndian(byte[] byteArray, int pos) {

    long[] byteLong = new long[8];

    byteLong[7] = byteArray[7 + pos];
    byteLong[6] = byteArray[6 + pos];
    byteLong[5] = byteArray[5 + pos];
    byteLong[4] = byteArray[4 + pos];
    byteLong[3] = byteArray[3 + pos];
    byteLong[2] = byteArray[2 + pos];
    byteLong[1] = byteArray[1 + pos];
    byteLong[0] = byteArray[0 + pos];

    byteLong[7] =  (byteLong[7] << 56) & 0xFF00000000000000L;
    byteLong[6] =  (byteLong[6] << 48) & 0x00FF000000000000L;
    byteLong[5] =  (byteLong[5] << 40) & 0x0000FF0000000000L;
    byteLong[4] =  (byteLong[4] << 32) & 0x000000FF00000000L;
    byteLong[3] =  (byteLong[3] << 24) & 0x00000000FF000000L;
    byteLong[2] =  (byteLong[2] << 16) & 0x0000000000FF0000L;
    byteLong[1] =  (byteLong[1] <<  8) & 0x000000000000FF00L;
    byteLong[0] =   byteLong[0]        & 0x00000000000000FFL;

    return byteLong[7] | byteLong[6] | byteLong[5] | byteLong[4] | byteLong[3] | byteLong[2] | byteLong[1] | byteLong[0];
  }
  
  public static int byteToIntLittleEndian(int pos, byte[] byteArray) {

    int[] byteInt = new int[4];

    byteInt[0] = byteArray[0 + pos];
    byteInt[1] = byteArray[1 + pos];
    byteInt[2] = byteArray[2 + pos];
    byteInt[3] = byteArray[3 + pos];

    // As in the long readers, the masks undo sign extension, so bytes 80 00 00 00 give 0x00000080
    // and not 0xFFFFFF80. The result is signed: FF FF FF FF gives -1.
    byteInt[3] =  (byteInt[3] << 24) & 0xFF000000;
    byteInt[2] =  (byteInt[2] << 16) & 0x00FF0000;
    byteInt[1] =  (byteInt[1] <<  8) & 0x0000FF00;
    byteInt[0] =   byteInt[0]        & 0x000000FF;

    return byteInt[3] | byteInt[2] | byteInt[1] | byteInt[0];
  }

  /**
   * Reads the same bytes in the same order as getLongAt, only with the arguments swapped.
   */
  public static long byteToLongBigEndian(byte[] byteArray, int pos) {

    long[] byteLong = new long[8];

    byteLong[7] = byteArray[0 + pos];
    byteLong[6] = byteArray[1 + pos];
    byteLong[5] = byteArray[2 + pos];
    byteLong[4] = byteArray[3 + pos];
    byteLong[3] = byteArray[4 + pos];
    byteLong[2] = byteArray[5 + pos];
    byteLong[1] = byteArray[6 + pos];
    byteLong[0] = byteArray[7 + pos];

    byteLong[7] =  (byteLong[7] << 56) & 0xFF00000000000000L;
    byteLong[6] =  (byteLong[6] << 48) & 0x00FF000000000000L;
    byteLong[5] =  (byteLong[5] << 40) & 0x0000FF0000000000L;
    byteLong[4] =  (byteLong[4] << 32) & 0x000000FF00000000L;
    byteLong[3] =  (byteLong[3] << 24) & 0x00000000FF000000L;
    byteLong[2] =  (byteLong[2] << 16) & 0x0000000000FF0000L;
    byteLong[1] =  (byteLong[1] <<  8) & 0x000000000000FF00L;
    byteLong[0] =   byteLong[0]        & 0x00000000000000FFL;

    return byteLong[7] | byteLong[6] | byteLong[5] | byteLong[4] | byteLong[3] | byteLong[2] | byteLong[1] | byteLong[0];
  }

  public static long byteToUintLittleEndian(int pos, byte[] byteArray) {

    long[] byteInt = new long[4];

    byteInt[0] = byteArray[0 + pos];
    byteInt[1] = byteArray[1 + pos];
    byteInt[2] = byteArray[2 + pos];
    byteInt[3] = byteArray[3 + pos];

    // Adding 256 maps -128..-1 to 128..255, so the result is unsigned. Bytes FF FF FF FF give
    // 4294967295 here, where byteToIntLittleEndian gives -1.
    byteInt[0] = byteInt[0] < 0 ? 256 + byteInt[0] : byteInt[0];
    byteInt[1] = byteInt[1] < 0 ? 256 + byteInt[1] : byteInt[1];
    byteInt[2] = byteInt[2] < 0 ? 256 + byteInt[2] : byteInt[2];
    byteInt[3] = byteInt[3] < 0 ? 256 + byteInt[3] : byteInt[3];

    byteInt[3] =  (byteInt[3] << 24) & 0xFF000000L;
    byteInt[2] =  (byteInt[2] << 16) & 0x00FF0000L;
    byteInt[1] =  (byteInt[1] <<  8) & 0x0000FF00L;
    byteInt[0] =   byteInt[0]        & 0x000000FFL;

    return byteInt[3] | byteInt[2] | byteInt[1] | byteInt[0];
  }

  /**
   * Works like getIntAt but takes its arguments in the order of the other byteTo... methods.
   */
  public static int byteToIntBigEndian(int pos, byte[] byteArray) {

    int[] byteInt = new int[4];

    byteInt[3] = byteArray[0 + pos];
    byteInt[2] = byteArray[1 + pos];
    byteInt[1] = byteArray[2 + pos];
    byteInt[0] = byteArray[3 + pos];

    byteInt[3] =  (byteInt[3] << 24) & 0xFF000000;
    byteInt[2] =  (byteInt[2] << 16) & 0x00FF0000;
    byteInt[1] =  (byteInt[1] <<  8) & 0x0000FF00;
    byteInt[0] =   byteInt[0]        & 0x000000FF;

    return byteInt[3] | byteInt[2] | byteInt[1] | byteInt[0];
  }

  public static long byteToUintBigEndian(int pos, byte[] byteArray) {

    long[] byteInt = new long[4];

    byteInt[3] = byteArray[0 + pos];
    byteInt[2] = byteArray[1 + pos];
    byteInt[1] = byteArray[2 + pos];
    byteInt[0] = byteArray[3 + pos];

    byteInt[0] = byteInt[0] < 0 ? 256 + byteInt[0] : byteInt[0];
    byteInt[1] = byteInt[1] < 0 ? 256 + byteInt[1] : byteInt[1];
    byteInt[2] = byteInt[2] < 0 ? 256 + byteInt[2] : byteInt[2];
    byteInt[3] = byteInt[3] < 0 ? 256 + byteInt[3] : byteInt[3];

    byteInt[3] =  (byteInt[3] << 24) & 0xFF000000L;
    byteInt[2] =  (byteInt[2] << 16) & 0x00FF0000L;
    byteInt[1] =  (byteInt[1] <<  8) & 0x0000FF00L;
    byteInt[0] =   byteInt[0]        & 0x000000FFL;

    return byteInt[3] | byteInt[2] | byteInt[1] | byteInt[0];
  }

  /**
   * Returns the 2 bytes as an unsigned value from 0 to 65535. byteToShortIntLittleEndian gives the
   * signed form.
   */
  public static int byteToWordLittleEndian(int pos, byte[] byteArray) {

    int[] byteInt = new int[2];

    byteInt[0] = byteArray[0 + pos];
    byteInt[1] = byteArray[1 + pos];

    byteInt[1] =  (byteInt[1] <<  8) & 0x0000FF00;
    byteInt[0] =   byteInt[0]        & 0x000000FF;

    return byteInt[1] | byteInt[0];
  }

  public static int byteToWordBigEndian(int pos, byte[] byteArray) {

    int[] byteInt = new int[2];

    byteInt[1] = byteArray[0 + pos];
    byteInt[0] = byteArray[1 + pos];

    byteInt[1] =  (byteInt[1] <<  8) & 0x0000FF00;
    byteInt[0] =   byteInt[0]        & 0x000000FF;

    return byteInt[1] | byteInt[0];
  }

  public static short byteToShortIntBigEndian(int pos, byte[] byteArray) {

    int[] byteInt = new int[2];

    byteInt[1] = byteArray[0 + pos];
    byteInt[0] = byteArray[1 + pos];

    byteInt[1] =  (byteInt[1] << 8) & 0xFF00;
    byteInt[0] =   byteInt[0]       & 0x00FF;

    // The cast to short makes the result signed, so bytes FF FE give -2. byteToWordBigEndian
    // returns 65534 for the same bytes.
    return (short)(byteInt[1] | byteInt[0]);
  }

  public static short byteToShortIntLittleEndian(int pos, byte[] byteArray) {

    int[] byteInt = new int[2];

    byteInt[1] = byteArray[1 + pos];
    byteInt[0] = byteArray[0 + pos];

    byteInt[1] =  (byteInt[1] << 8) & 0xFF00;
    byteInt[0] =   byteInt[0]       & 0x00FF;

    return (short)(byteInt[1] | byteInt[0]);
  }

  static public String byteToString(byte[] byteArray, int startOffset, int len) {
    String returnString = "";

    for (int i = startOffset; i < (startOffset + len); i++) {
      // Masking with 0xFF stops sign extension, so each byte becomes a char from 0 to 255, and
      // byte 0xE4 gives U+00E4. No character set decoding takes place. A len of 0 gives "".
      returnString += (char)(byteArray[i] & 0xFF);
    }

    return returnString;
  }

  static public String byteArrayToString(byte[] byteArray) {
    return HexTool.byteArrayToString(byteArray, 0);
  }

  /**
   * Each byte is written as two hex digits and a space. After every n-th byte "- " is added, also
   * after the last byte when the length is a multiple of n. With n = 4: "01 02 03 04 - 05 ". Zero
   * or negative n adds no separators.
   */
  static public String byteArrayToString(byte[] byteArray, int newLineAfterByteDividendNumber) {
    String returnString = "";
    int counter = 0;
    for (byte b : byteArray) {
      returnString += HexTool.toHex(b) + " ";

      if (newLineAfterByteDividendNumber > 0 && (counter % newLineAfterByteDividendNumber) == (newLineAfterByteDividendNumber - 1))returnString += "- ";
      counter++;
    }
    return returnString;
  }

  /**
   * Fügt einen Integer zu 4 Byte im übergebenen byteArray ein (signed und not, MSB first).
   * Diese Funktion konvertiert einen Java Integer zu 4 Byte Integer.
   * 
   * @param value
   *          Integer Wert.
   * @param offset
   *          Start Position im byteArray.
   * @param byteArray
   *          ByteArray aus/mit den Daten. 
   */
  static public void insertIntAt(int value, int offset, byte[] byteArray) {

    // Writes big-endian into offset to offset + 3, so 0x12345678 becomes 12 34 56 78.
    byteArray[offset + 3] = (byte)(value & 0x000000FF);
    byteArray[offset + 2] = (byte)((value & 0x0000FF00) >> 8);
    byteArray[offset + 1] = (byte)((value & 0x00FF0000) >> 16);
    byteArray[offset + 0] = (byte)((value & 0xFF000000) >> 24);
  }

  /**
   * Fügt einen Integer zu 4 Byte im übergebenen byteArray ein (signed und not, MSB first).
   * Diese Funktion konvertiert einen Java Integer zu 4 Byte Integer.
   * 
   * @param value
   *          Long Wert.
   * @param offset
   *          Start Position im byteArray.
   * @param byteArray
   *          ByteArray aus/mit den Daten. 
   */
  static public void insertIntAt(long value, int offset, byte[] byteArray) {

    // Only the low 32 bits of value are written and the higher bits are dropped, so 0x100000001L
    // writes 00 00 00 01.
    byteArray[offset + 3] = (byte)(value & 0x000000FF);
    byteArray[offset + 2] = (byte)((value & 0x0000FF00) >> 8);
    byteArray[offset + 1] = (byte)((value & 0x00FF0000) >> 16);
    byteArray[offset + 0] = (byte)((value & 0xFF000000) >> 24);
  }

  /**
   * Fügt einen Integer zu 4 Byte im übergebenen byteArray ein (signed und not, MSB first).
   * Diese Funktion konvertiert einen Java Integer zu 4 Byte Integer.
   * 
   * @param value
   *          Long Wert.
   * @param offset
   *          Start Position im byteArray.
   * @param byteArray
   *          ByteArray aus/mit den Daten. 
   */
  static public void insertIntBigEndianAt(long value, int offset, byte[] byteArray) {

    byteArray[offset + 3] = (byte)(value & 0x000000FF);
    byteArray[offset + 2] = (byte)((value & 0x0000FF00) >> 8);
    byteArray[offset + 1] = (byte)((value & 0x00FF0000) >> 16);
    byteArray[offset + 0] = (byte)((value & 0xFF000000) >> 24);
  } 

  /**
   * Fügt einen Integer zu 4 Byte im übergebenen byteArray ein (signed und not, LSB first).
   * Diese Funktion konvertiert einen Java Integer zu 4 Byte Integer.
   * 
   * @param value
   *          Long Wert.
   * @param offset
   *          Start Position im byteArray.
   * @param byteArray
   *          ByteArray aus/mit den Daten. 
   */
  static public void insertIntLittleEndianAt(long value, int offset, byte[] byteArray) {

    // The little-endian form of the method above: 0x12345678 becomes 78 56 34 12. Only the low 32
    // bits are written.
    byteArray[offset + 0] = (byte)(value & 0x000000FF);
    byteArray[offset + 1] = (byte)((value & 0x0000FF00) >> 8);
    byteArray[offset + 2] = (byte)((value & 0x00FF0000) >> 16);
    byteArray[offset + 3] = (byte)((value & 0xFF000000) >> 24);
  } 

  /**
   * Fügt einen Long Wert zu 8 Byte im übergebenen byteArray ein (signed und not, LSB first).
   * Diese Funktion konvertiert einen Java Long zu 8 Byte Long.
   * 
   * @param value
   *          Long Wert.
   * @param offset
   *          Start Position im byteArray.
   * @param byteArray
   *          ByteArray aus/mit den Daten. 
   */
  static public void insertLongLittleEndianAt(long value, int offset, byte[] byteArray) {

    // For example, 1L becomes 01 followed by seven zero bytes.
    byteArray[offset + 0] = (byte)(value & 0x00000000000000FFL);
    byteArray[offset + 1] = (byte)((value & 0x000000000000FF00L) >> 8);
    byteArray[offset + 2] = (byte)((value & 0x0000000000FF0000L) >> 16);
    byteArray[offset + 3] = (byte)((value & 0x00000000FF000000L) >> 24);
    byteArray[offset + 4] = (byte)((value & 0x000000FF00000000L) >> 32);
    byteArray[offset + 5] = (byte)((value & 0x0000FF0000000000L) >> 40);
    byteArray[offset + 6] = (byte)((value & 0x00FF000000000000L) >> 48);
    byteArray[offset + 7] = (byte)((value & 0xFF00000000000000L) >> 56);
  } 

  /**
   * Fügt einen Short Int zu 2 Byte im übergebenen byteArray ein (signed und not, MSB first).
   * Diese Funktion konvertiert einen Java Integer zu 2 Byte Integer.
   * 
   * @param value
   *          Integer Wert.
   * @param offset
   *          Start Position im byteArray.
   * @param byteArray
   *          ByteArray aus/mit den Daten. 
   */
  static public void insertShortIntAt(int value, int offset, byte[] byteArray) {

    // Only the low 16 bits are written, big-endian, so 0x02E0 becomes 02 E0 and 0x12345 writes 23
    // 45.
    byteArray[offset + 1] = (byte)(value & 0x000000FF);
    byteArray[offset + 0] = (byte)((value & 0x0000FF00) >> 8);
  } 

  /**
   * Fügt einen Short Int zu 2 Byte im übergebenen byteArray ein (signed und not, MSB first).
   * Diese Funktion konvertiert einen Java Integer zu 2 Byte Integer.
   * 
   * @param value
   *          Integer Wert.
   * @param offset
   *          Start Position im byteArray.
   * @param byteArray
   *          ByteArray aus/mit den Daten. 
   */
  static public void insertShortIntBigEndianAt(int value, int offset, byte[] byteArray) {

    byteArray[offset + 1] = (byte)(value & 0x000000FF);
    byteArray[offset + 0] = (byte)((value & 0x0000FF00) >> 8);
  } 

  /**
   * Fügt einen Short Int zu 2 Byte im übergebenen byteArray ein (signed und not, LSB first).
   * Diese Funktion konvertiert einen Java Integer zu 2 Byte Integer.
   * 
   * @param value
   *          Integer Wert.
   * @param offset
   *          Start Position im byteArray.
   * @param byteArray
   *          ByteArray aus/mit den Daten. 
   */
  static public void insertShortIntLittleEndianAt(int value, int offset, byte[] byteArray) {

    // Little-endian, so 0x02E0 becomes E0 02.
    byteArray[offset + 0] = (byte)(value & 0x000000FF);
    byteArray[offset + 1] = (byte)((value & 0x0000FF00) >> 8);
  } 

  /**
   * Fügt einen float zu 4 Byte im übergebenen byteArray ein (MSB first).
   * Diese Funktion konvertiert einen Java float in 4 Byte Representation.
   * 
   * @param offset
   *          Start Position im byteArray.
   * @param fValue
   *          float Wert.
   * @param byteArray
   *          ByteArray aus/mit den Daten. 
   */
  static public void insertFloatAt(int offset, float fValue, byte[] byteArray) {

    // floatToIntBits maps every NaN to one canonical bit pattern, so NaN payloads do not survive a
    // round trip through getFloatAt.
    int value = Float.floatToIntBits(fValue); // Wandelt float -> int um

    byteArray[offset + 3] = (byte)(value & 0x000000FF);
    byteArray[offset + 2] = (byte)((value & 0x0000FF00) >> 8);
    byteArray[offset + 1] = (byte)((value & 0x00FF0000) >> 16);
    byteArray[offset + 0] = (byte)((value & 0xFF000000) >> 24);
  }

  /**
   * Wandelt die Daten des übergebenen byteArray ab der übergebenen offset Position in float um.
   * Es wird ein float entsprechend der 4 Byte ab der übergebenen Position erzeugt (MSB first).
   * Diese Funktion konvertiert einen 4 Byte float vom Mikrocontroller -> Javaseite (float besteht aus 4 Byte).
   * 
   * @param offset
   *          Start Position im byteArray.
   * @param byteArray
   *          ByteArray aus dem der float erzeugt werden soll.
   * @return float bei entsprechend 4 Byte.
   */
  static public float getFloatAt(int offset, byte[] byteArray) {

    int value = HexTool.getIntAt(offset, byteArray);

    // The 4 bytes are read big-endian as IEEE 754 bits, so 3F 80 00 00 gives 1.0f.
    return Float.intBitsToFloat(value); // Wandelt den Integer in einen float um
  }

  /**
   * Wandelt die Daten des übergebenen byteArray ab der übergebenen offset Position in einen Integer um.
   * Es wird ein Integer entsprechend der 4 Byte ab der übergebenen Position erzeugt (MSB first).
   * Diese Funktion konvertiert einen 4 Byte Integer vom Mikrocontroller -> Javaseite (Int besteht aus 4 Byte).
   * 
   * @param offset
   *          Start Position im byteArray.
   * @param byteArray
   *          ByteArray aus dem der Integer erzeugt werden soll.
   * @return Integer bei entsprechend 4 Byte.
   */
  static public int getIntAt(int offset, byte[] byteArray) {

    int[] byteInt = new int[4];

    byteInt[3] = byteArray[0 + offset];
    byteInt[2] = byteArray[1 + offset];
    byteInt[1] = byteArray[2 + offset];
    byteInt[0] = byteArray[3 + offset];

    byteInt[3] =  (byteInt[3] << 24) & 0xFF000000;
    byteInt[2] =  (byteInt[2] << 16) & 0x00FF0000;
    byteInt[1] =  (byteInt[1] <<  8) & 0x0000FF00;
    byteInt[0] =   byteInt[0]        & 0x000000FF;

    int value = byteInt[3] | byteInt[2] | byteInt[1] | byteInt[0];

    return value;
  }

  /**
   * Wandelt die Daten des übergebenen byteArray ab der übergebenen offset Position in einen long um.
   * Es wird ein long entsprechend der 8 Byte ab der übergebenen Position erzeugt (MSB first).
   * Diese Funktion konvertiert einen 8 Byte Integer vom Mikrocontroller -> Javaseite (Long besteht aus 8 Byte).
   * 
   * @param offset
   *          Start Position im byteArray.
   * @param byteArray
   *          ByteArray aus dem der long erzeugt werden soll.
   * @return Long bei entsprechend 8 Byte.
   */
  static public long getLongAt(int offset, byte[] byteArray) {

    long[] byteLong = new long[8];

    byteLong[7] = byteArray[0 + offset];
    byteLong[6] = byteArray[1 + offset];
    byteLong[5] = byteArray[2 + offset];
    byteLong[4] = byteArray[3 + offset];
    byteLong[3] = byteArray[4 + offset];
    byteLong[2] = byteArray[5 + offset];
    byteLong[1] = byteArray[6 + offset];
    byteLong[0] = byteArray[7 + offset];

    byteLong[7] =  (byteLong[7] << 56) & 0xFF00000000000000L;
    byteLong[6] =  (byteLong[6] << 48) & 0x00FF000000000000L;
    byteLong[5] =  (byteLong[5] << 40) & 0x0000FF0000000000L;
    byteLong[4] =  (byteLong[4] << 32) & 0x000000FF00000000L;
    byteLong[3] =  (byteLong[3] << 24) & 0x00000000FF000000L;
    byteLong[2] =  (byteLong[2] << 16) & 0x0000000000FF0000L;
    byteLong[1] =  (byteLong[1] <<  8) & 0x000000000000FF00L;
    byteLong[0] =   byteLong[0]        & 0x00000000000000FFL;

    long value = byteLong[7] | byteLong[6] | byteLong[5] | byteLong[4] | byteLong[3] | byteLong[2] | byteLong[1] | byteLong[0];

    return value;
  }

  /**
   * Konvertiert den übergebenen Byte in einen 2 stelligen Hex String mit used signed und not Number Range (0-255).
   * 
   * @param b
   *          Byte der auf Hex konvertiert werden soll.
   * @return 2 Stellen Hex String.
   */
  public static String toHex(byte b) {
    String bString = "";

    int hexKey = (b & 0x0F);

    // The byte is sign-extended to int, so masking before the shift keeps the nibble within 0 to
    // 15. This way -1 gives "FF" and 10 gives "0A", always as two uppercase digits.
    int highNibbleValue = (b & 0xF0) >> 4; // High Nibble abschneiden

    bString += highNibbleValue > 9 ? (char)(highNibbleValue - 10 + 'A') : (char)(highNibbleValue + '0');

    bString += hexKey > 9 ? (char)(hexKey - 10 + 'A') : (char)(hexKey + '0');

    return bString;
  }
  
  public static String toTwoHexQuad(int value)
  {
    // The arithmetic shift fills with sign bits, but the short cast keeps only the 16 wanted bits.
    // So 0x0001F000 gives "0001F000".
    return HexTool.toHexQuad((short)((value & 0xFFFF0000) >> 16)) + HexTool.toHexQuad((short)(value&0x0000FFFF));
  }

  /**
   * Konvertiert den übergebenen Short in einen 4 stelligen Hex String.
   * 
   * @param b
   *          Short der auf Hex konvertiert werden soll.
   * @return 4 Stellen Hex String.
   */
  public static String toHexQuad(short b) {
    String bString = "";

    int[] hexKey = new int[4];

    // The short is sign-extended, but each mask keeps only 4 bits, so every digit is 0 to 15.
    // (short)736 gives "02E0" and (short)-1 gives "FFFF".
    hexKey[0] = (b & 0x000F);
    hexKey[1] = (b & 0x00F0) >> 4;
    hexKey[2] = (b & 0x0F00) >> 8;
    hexKey[3] = (b & 0xF000) >> 12;

    for (int i = 3; i >= 0; i--) {
      bString += hexKey[i] > 9 ? (char)(hexKey[i] - 10 + 'A') : (char)(hexKey[i] + '0');
    }

    return bString;
  }

  /**
   * Parst den übergebenen String in einen Byte entsprechend der Hexcodierung. 
   * Es müssen genau zwei Stellen für den Hex String verwendet werden (hierbei wird nicht zwischen groß/kleinschreibung unterschieden).
   * 
   * @param hexByteString
   *          2 Stellen Hex Zeichen "HH", z.B. "2A" oder auch "13".
   * @return Byte Representation.
   * @throws NumberFormatException 
   */
  public static byte parseHex(String hexByteString) throws NumberFormatException {

    byte returnByte = 0;

    // Exactly two characters are required, so "A" or "0x2A" are rejected here.
    if (hexByteString.length() != 2) {
      throw new NumberFormatException();
    }

    // Upper-casing lets lowercase digits through, so "2a" and "2A" both give 42.
    hexByteString = hexByteString.toUpperCase();

    char c = hexByteString.charAt(0);

    // Check für erste Position im String (Merke: high nibble steht vorne)
    // Wenn nicht in Range wird eine NumberFormatException geworfen
    if (((c >= '0') && (c <= '9')) || ((c >= 'A') && (c <= 'F'))) {
      byte highNibble = 0;
      
      if (c > '9') {
        highNibble = (byte)(c - 'A' + 10);
      }
      else {
        highNibble = (byte)(c - '0');
      }

      c = hexByteString.charAt(1);

      // Check für zweite Position im String (Merke: low nibble steht hinten)
      // Wenn nicht in Range wird eine NumberFormatException geworfen
      int lowNibble = 0;
      if (((c >= '0') && (c <= '9')) || ((c >= 'A') && (c <= 'F'))) {

        if (c > '9') {
          lowNibble = (byte)(c - 'A' + 10);
        }
        else {
          lowNibble = (byte)(c - '0');
        }

        // For example, "E0" gives 14 * 16 + 0 = 224, which the byte cast stores as -32.
        returnByte = (byte)(lowNibble + (16 * highNibble));
        return returnByte;
      }
      throw new NumberFormatException();
    }

    throw new NumberFormatException();
  }

  static public String fillLeadingPositions(String str, int pos, char fillChar) {

    // Only pads. A string that already has pos or more characters is returned unchanged and never
    // truncated.
    while (str.length() < pos) {
      str = fillChar + str;
    }

    return str;
  }

  /**
   * Parst den übergebenen String in ein word entsprechend der Hexcodierung. 
   * Es dürfen höchstens vier Stellen für den Hex String verwendet werden (hierbei wird nicht zwischen groß/kleinschreibung unterschieden).
   * 
   * @param hexByteString
   *          bis zu 4 Stellen Hex Zeichen, z.B. "02E0".
   * @return Short Representation.
   * @throws NumberFormatException 
   */
  public static short parseQuadHex(String hexByteString) throws NumberFormatException {

    if (hexByteString.length() > 4) {
      throw new NumberFormatException();
    }

    // Stellt sicher, dass auf jeden Fall vier Stellen für den Hex String erzeugt werden.
    // Die führenden Stellen werden immer mit 0 aufgefüllt.
    while (hexByteString.length() < 4) {
      hexByteString = "0" + hexByteString;
    }

    // For example, "2E0" is padded to "02E0", split into "02" and "E0", and gives 736. An empty
    // string becomes "0000" and gives 0. Values 8000 to FFFF come back negative as a short.
    int highByte = HexTool.parseHex(hexByteString.substring(0, 2));
    int lowByte = HexTool.parseHex(hexByteString.substring(2, 4));

    return HexTool.byteToWord(highByte, lowByte);
  }

  /**
   * Konvertiert zwei übergebenen 1 Byte Zahlenwerte (Java signed (-128 bis 127) in short entsprechend der used und signed Zahlendarstellung (0-255). 
   * 
   * @param highByte
   *          signed Byte 1.
   * @param lowByte
   *          signed Byte 0.
   * @return Short Representation des Words.
   */
  public static short byteToWord(int highByte, int lowByte) {

    short word = 0; 
    int lowBits = 0;
    int highBits = 0;

    lowBits = (lowByte < 0) ? 256 + lowByte : lowByte;
    highBits = (highByte < 0) ? 256 + highByte : highByte;

    word |= highBits;
    // word <<= 8 is a compound assignment on a short, so it narrows without a cast. High byte 0xFF
    // and low byte 0xFF give -1, not 65535. Both signed (-128..-1) and unsigned (128..255) byte
    // forms are accepted.
    word <<= 8;
    word |= lowBits;
    return word;
  }

  /**
   * Konvertiert zwei übergebenen 1 Byte Zahlenwerte (Java signed (-128 bis 127) in int entsprechend der used und signed Zahlendarstellung (0-255). 
   * 
   * @param highByte
   *          signed Byte 1.
   * @param lowByte
   *          signed Byte 0.
   * @return Int Representation.
   */
  public static int byteToInt(int highByte, int lowByte) {

    int lowBits = 0;
    int highBits = 0;

    lowBits = (lowByte < 0) ? 256 + lowByte : lowByte;
    highBits = (highByte < 0) ? 256 + highByte : highByte;

    // The result is unsigned, from 0 to 65535, so (-1, -1) gives 65535. Compare byteToWord, which
    // returns -1.
    return (lowBits | highBits << 8); 
  }

  /**
   * Konvertiert drei übergebenen 1 Byte Zahlenwerte (Java signed (-128 bis 127) in int entsprechend der used und signed Zahlendarstellung (0-255). 
   * 
   * @param highByte
   *          signed Byte 2. 
   * @param nextHighByte
   *          signed Byte 1.
   * @param lowByte
   *          signed Byte 0.
   * @return Int Representation.
   */
  public static int byteToInt(int highByte, int nextHighByte, int lowByte) {

    int lowBits = 0;
    int nextHighBits = 0;
    int highBits = 0;

    lowBits = (lowByte < 0) ? 256 + lowByte : lowByte;
    nextHighBits = (nextHighByte < 0) ? 256 + nextHighByte : nextHighByte;
    highBits = (highByte < 0) ? 256 + highByte : highByte;

    // Gives a 24-bit unsigned result from 0 to 16777215, with highByte in bits 16 to 23.
    return lowBits | (nextHighBits << 8) | (highBits << 16);
  }

  /**
   * Konvertiert die übergebenen vier Byte signed (LittleEndian) in einen int entsprechend der used und signed Zahlendarstellung. 
   * 
   * @param byteArray
   *          signed Bytes (byteArray[0] ist der niedrigstwertige Byte). 
   * @return Int Representation.
   */
  public static int byteToInt(byte[] byteArray) {

    // Gives the same result as byteToIntLittleEndian(0, byteArray). Only the first 4 bytes are
    // read.
    int[] byteInt = new int[4];

    byteInt[3] = byteArray[3];
    byteInt[2] = byteArray[2];
    byteInt[1] = byteArray[1];
    byteInt[0] = byteArray[0];

    byteInt[3] =  (byteInt[3] << 24) & 0xFF000000;
    byteInt[2] =  (byteInt[2] << 16) & 0x00FF0000;
    byteInt[1] =  (byteInt[1] <<  8) & 0x0000FF00;
    byteInt[0] =   byteInt[0]        & 0x000000FF;

    return byteInt[3] | byteInt[2] | byteInt[1] | byteInt[0];
  }

  /**
    * Konvertiert einen Long als 8 Byte entsprechend der übergebenen byte Reihenfolge Sequenz in einen ByteArray.  
    * 
    * @param value
    *          Long Wert. 
    * @return ByteArray mit Long Repräsentation.
    */
  public static byte[] longToByteArray(long value) {

    // This is little-endian even though the name gives no order, the same layout as
    // longToByteArrayLittleEndian. 0x0102L gives 02 01 and six zero bytes. byteArrayToLong reads
    // it back.
    byte[] byteArray = new byte[8];

    byteArray[7] = (byte)((value & 0xFF00000000000000L) >> 56);
    byteArray[6] = (byte)((value & 0x00FF000000000000L) >> 48);
    byteArray[5] = (byte)((value & 0x0000FF0000000000L) >> 40);
    byteArray[4] = (byte)((value & 0x000000FF00000000L) >> 32);
    byteArray[3] = (byte)((value & 0x00000000FF000000L) >> 24);
    byteArray[2] = (byte)((value & 0x0000000000FF0000L) >> 16);
    byteArray[1] = (byte)((value & 0x000000000000FF00L) >>  8);
    byteArray[0] = (byte)(value & 0x00000000000000FFL);

    return byteArray;
  }
  
  /**
   * Konvertiert einen Long als 8 Byte entsprechend der übergebenen byte Reihenfolge Sequenz in einen ByteArray.  
   * 
   * @param value
   *          Long Wert. 
   * @return ByteArray mit Long Repräsentation.
   */
 public static byte[] longToByteArrayLittleEndian(long value) {

   byte[] byteArray = new byte[8];

   byteArray[7] = (byte)((value & 0xFF00000000000000L) >> 56);
   byteArray[6] = (byte)((value & 0x00FF000000000000L) >> 48);
   byteArray[5] = (byte)((value & 0x0000FF0000000000L) >> 40);
   byteArray[4] = (byte)((value & 0x000000FF00000000L) >> 32);
   byteArray[3] = (byte)((value & 0x00000000FF000000L) >> 24);
   byteArray[2] = (byte)((value & 0x0000000000FF0000L) >> 16);
   byteArray[1] = (byte)((value & 0x000000000000FF00L) >>  8);
   byteArray[0] = (byte)(value & 0x00000000000000FFL);

   return byteArray;
 }
 
 /**
  * Konvertiert einen Long als 8 Byte entsprechend der übergebenen byte Reihenfolge Sequenz in einen ByteArray.  
  * 
  * @param value
  *          Long Wert. 
  * @return ByteArray mit Long Repräsentation.
  */
public static byte[] longToByteArrayBigEndian(long value) {

  byte[] byteArray = new byte[8];

  // Big-endian. getLongAt(0, ...) and byteToLongBigEndian(..., 0) read it back.
  byteArray[0] = (byte)((value & 0xFF00000000000000L ) >> 56);
  byteArray[1] = (byte)((value & 0x00FF000000000000L ) >> 48);
  byteArray[2] = (byte)((value & 0x0000FF0000000000L ) >> 40);
  byteArray[3] = (byte)((value & 0x000000FF00000000L ) >> 32);
  byteArray[4] = (byte)((value & 0x00000000FF000000L ) >> 24);
  byteArray[5] = (byte)((value & 0x0000000000FF0000L ) >> 16);
  byteArray[6] = (byte)((value & 0x000000000000FF00L ) >>  8);
  byteArray[7] = (byte) (value & 0x00000000000000FFL);

  return byteArray;
}

  /**
    * Konvertiert einen Int als 4 Byte entsprechend der übergebenen byte Reihenfolge Sequenz in einen ByteArray.  
    * 
    * @param value
    *          Int Wert. 
    * @return ByteArray mit Int Repräsentation.
    */
  public static byte[] intToByteArray(int value) {

    // Little-endian. byteToInt(byte[]) reads it back.
    byte[] b = new byte[4];

    b[3] = (byte)((value & 0xFF000000) >> 24);
    b[2] = (byte)((value & 0x00FF0000) >> 16);
    b[1] = (byte)((value & 0x0000FF00) >>  8);
    b[0] = (byte)(value & 0x000000FF);

    return b;
  }
  
  /**
    * Konvertiert die byteArray Repräsentation eines long zurück in den long. 
    * 
    * @param b
    *          ByteArray. 
    * @return Long der übergebenen ByteArray Repräsentation.
    */
  public static long byteArrayToLong(byte[] b)
  {
      long returnValue = ((((long)b[7] << 56)  & 0xFF00000000000000L) |
              (((long)b[6] << 48) & 0x00FF000000000000L) |
              (((long)b[5] << 40) & 0x0000FF0000000000L) |
              (((long)b[4] << 32) & 0x000000FF00000000L) |
              (((long)b[3] << 24) & 0x00000000FF000000L) |
              (((long)b[2] << 16) & 0x0000000000FF0000L) |
              (((long)b[1] <<  8) & 0x000000000000FF00L) |
              (((long)b[0]      ) & 0x00000000000000FFL));

      return returnValue;
  }

  /**
   * Erzeugt einen String aus dem übergebenen ByteArray (Standard Zeichensatz).
   * Der String endet beim ersten Nullzeichen.
   * 
   * @param byteArray
   *          ByteArray.
   * @return String bis zum ersten Nullzeichen.
   */
  public static String stringFromByteArray(byte[] byteArray) {
    // new String(byte[]) decodes with the platform default charset, so the result may differ
    // between systems. The cut at the first NUL happens after decoding, and with no NUL the whole
    // string is kept.
    String returnString = new String(byteArray);

    if (returnString.contains("\0")) {
      returnString = returnString.substring(0, returnString.indexOf("\0"));
    }

    return returnString;
  }

  /**
   * Konvertiert den übergebenen String in einen ByteArray (Standard Zeichensatz).
   * 
   * @param str
   *          String.
   * @return ByteArray.
   */
  public static byte[] stringToByteArray(String str) {
    // Encodes with the platform default charset, so the bytes for non-ASCII text depend on the
    // system.
    byte[] byteArray = str.getBytes();

    return byteArray;
  }

  public static String getHexString(byte[] byteArray)
  {
    String returnString = "";

    // Every byte, the last one included, is followed by a space. An empty array gives "".
    for (byte b : byteArray) {
      returnString += HexTool.toHex(b);
      returnString += " ";
    }

    return returnString;
  }

  /**
   * Diese Funktion konvertiert ein übergebenes Byte Array und gibt die Daten in Hex codierten Zeichen auf dem übergebenen Stream aus.
   * 1 Byte entspricht zwei Hex Zeichen, getrennt durch Blank.
   * 
   * @param out
   *          Ausgabe Stream.
   * @param byteArray
   *          Byte Array.
   */
  static public void printBuffer(PrintStream out, byte[] byteArray) {

    out.print(HexTool.getHexString(byteArray));
  }

  static public void printBuffer(byte[] byteArray) {
    // Umleiten auf System.out
    HexTool.printBuffer(System.out, byteArray);
  }

  static public void printlnBuffer(byte[] byteArray) {
    // Umleiten auf System.out
    HexTool.printBuffer(byteArray);
    // printBuffer must run first so the line break comes after the hex output.
    System.out.println();
  }

  static public String createFormattedHexList(byte[] byteArray) {
    return HexTool.createFormattedHexList(0, byteArray, "  ");
  }

  static public String createFormattedHexList(byte[] byteArray, String centerDividend) {
    return HexTool.createFormattedHexList(0, byteArray, centerDividend);
  }

  /**
   * Builds a hex dump with 16 bytes per line, each line led by its 8-digit hex address counted
   * from startAdr. An empty array gives an empty string.
   */
  static public String createFormattedHexList(int startAdr, byte[] byteArray, String centerDividend) {
    byte[] byteLine = new byte[128];
    // Rounds up, so 129 bytes give 2 blocks.
    int lineNumber = byteArray.length / 128;

    if (lineNumber * 128 < byteArray.length) {
      lineNumber++;
    }

    byte[] byteOctalPackage = new byte[8];

    // The address is kept as two 16-bit halves so toHexQuad can print it as 8 hex digits.
    short adrLP = (short)(startAdr & 0x0000FFFF);
    short adrHP = (short)((startAdr & 0xFFFF0000) >> 16);

    boolean breakNow = false;

    String returnString = "";

    for (int j = 0; j < lineNumber; j++) {
      // Each 128-byte block (8 output lines) begins with an extra newline, and the first address
      // line adds its own. So the result starts with two newlines and blocks are split by an empty
      // line.
      returnString += "\n";

      int copySize = 128;

      if ((byteArray.length - (j * 128)) < 128) {
        copySize = byteArray.length - (j * 128);
      }

      // byteLine is reused for every block, so in the last block its tail still holds bytes from
      // the previous block. The cut-down final group never reads past copySize, so those old bytes
      // never reach the output.
      System.arraycopy(byteArray, j * 128, byteLine, 0, copySize);

      for (int octalCounter = 0; octalCounter < 16; octalCounter++) {
        // n is the index just past this 8-byte group. Once n reaches the array length, this group
        // is the last one. For a 20-byte array the third group gets n = 24 and is cut to 8 - (24 -
        // 20) = 4 bytes, indices 16 to 19. An exact multiple of 8 still gives a full final group,
        // and a group always holds 1 to 8 bytes.
        int n = (j * 128) + (octalCounter + 1) * 8 ;

        // Muss auf die Endfälle Rücksicht genommen werden
        // bei n > length von byte Array
        // wird das Array einfach so gekürzt
        if (n >= byteArray.length) {
          byteOctalPackage = new byte[8 - (n - byteArray.length)];
          System.arraycopy(byteLine, octalCounter * 8, byteOctalPackage, 0, byteOctalPackage.length);
          breakNow = true;
        }
        else {
          System.arraycopy(byteLine, octalCounter * 8, byteOctalPackage, 0, 8);
        }

        // Even groups start a new output line with its address, and odd groups follow after
        // centerDividend, so each line shows 16 bytes as two groups of 8. The expression equals
        // octalCounter % 2.
        if ((octalCounter - (2 * (octalCounter / 2))) == 0) {
          returnString += "\n" + HexTool.toHexQuad(adrHP) + HexTool.toHexQuad(adrLP) + ": ";
          // Übertrag in das obere Adresswort, wenn das untere überläuft
          adrHP = (((adrLP & 0xFFFF) + (byte)16) > 0xFFFF) ? (short)(adrHP + 1) : adrHP;
          // The carry into adrHP must be computed before adrLP moves on, because it tests the old
          // low word. With startAdr 0x0000FFF0 the line shows 0000FFF0. Then 0xFFF0 + 16 exceeds
          // 0xFFFF, so the next line shows 00010000.
          adrLP = (short)(adrLP + (byte)16);
        }
        else {
          returnString += centerDividend;
        }

        returnString += HexTool.byteArrayToString(byteOctalPackage);

        if (breakNow) {
          return returnString;
        }
      }
    }

    return returnString;
  }

  /**
   * Dreht die Reihenfolge der Bytes im übergebenen ByteArray um.
   * @param byteArray Byte Array.
   * @return Byte Array mit umgekehrter Reihenfolge der Bytes.
   */
  static public byte[] swapBytes(byte[] byteArray) {

    byte tmp;
    
    // Works in place: the passed array is changed and then returned. For odd lengths the middle
    // byte stays put, and empty or one-byte arrays come back unchanged.
    for(int i =0; i < byteArray.length/2; i++) {
      tmp = byteArray[i];
      byteArray[i] = byteArray[byteArray.length-i-1];
      byteArray[(byteArray.length-i-1)] = tmp;
    }
    
    return byteArray;
  }
}
