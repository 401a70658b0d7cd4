package de.belvivia.encrypter.tools;

public class ByteArrayConverter {
  public static final String IDENTIFIER = "##@@";

  /**
   * Converts a byte array in a compact readable string.
   * Excluding ascci-chars. with set msb. which would be invalid
   * Identifier added at beginning.
   *
   * @param data bytes to convert
   * @return identifier, length, data with cleared msb and the msb table as string
   */
  public String byteArrayToString(final byte[] data) throws Exception {
    String s;
    s = IDENTIFIER;
    int crc = (int) CRC.getCRC_32(data);
    byte[] dataPlus = new byte[data.length + 4];
    // add crc to it.
    System.arraycopy(data, 0, dataPlus, 0, data.length);
    HexTool.insertIntLittleEndianAt(crc, dataPlus.length - 4, dataPlus);
    int tableSize = dataPlus.length / 7;
    tableSize = dataPlus.length % 7 == 0 ? tableSize : tableSize + 1;
    byte[] msbTable = new byte[tableSize];
    int bytePointer = 0;
    byte bitMask = 0x40;
    for (int pointer = 0; pointer < dataPlus.length; pointer++) {
      if (dataPlus[pointer] < 0) {
        dataPlus[pointer] &= 0x7f;
        msbTable[bytePointer] |= bitMask;
      }
      bitMask = (byte) (bitMask >> 1);
      if (bitMask == 0) {
        bitMask = 0x40;
        bytePointer++;
      }
    }
    s += extend(dataPlus.length, 4) + new String(dataPlus) + new String(msbTable);
    return s;
  }

  private String extend(int i, int len) {
    String s = Integer.toString(i);
    while (s.length() < 4) {// change if storage of larger files is desired.
      s = "0" + s;
    }
    return s;
  }

  public byte[] stringToByteArray(String s) throws Exception {
    if (!s.startsWith(IDENTIFIER))
      throw new Exception("No binaries.");
    s = s.substring(IDENTIFIER.length());
    int byteArLength = Integer.parseInt(s.substring(0, 4));
    s = s.substring(4);
    byte[] stringByte = s.getBytes();
    byte[] dataPlus = new byte[byteArLength];
    System.arraycopy(stringByte, 0, dataPlus, 0, dataPlus.length);
    byte[] msbTable = new byte[stringByte.length - byteArLength];
    System.arraycopy(stringByte, dataPlus.length, msbTable, 0, msbTable.length);
    int bytePointer = 0;
    byte bitMask = 0x40;
    for (int pointer = 0; pointer < dataPlus.length; pointer++) {
      if ((msbTable[bytePointer] & bitMask) != 0) {
        dataPlus[pointer] |= ((byte) 0x80);
      }
      bitMask = (byte) (bitMask >> 1);
      if (bitMask == 0) {
        bitMask = 0x40;
        bytePointer++;
      }
    }

    byte[] data = new byte[dataPlus.length - 4];
    System.arraycopy(dataPlus, 0, data, 0, data.length);
    int crc = HexTool.byteToIntLittleEndian(byteArLength - 4, dataPlus);
    int crcCalc = (int) CRC.getCRC_32(data);

    if (crc != crcCalc)
      throw new Exception("Conversion CRC error.");
    return data;
  }
}
