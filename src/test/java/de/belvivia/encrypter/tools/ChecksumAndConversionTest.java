package de.belvivia.encrypter.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ChecksumAndConversionTest {

  @Test
  void crcsMatchTheirStandardCheckValues() {
    // These are the standard check values of CRC-32/BZIP2 and CRC-16/CCITT-FALSE, which pin down
    // polynomial, start value and bit order.
    assertEquals(0xFC891918L, CRC.getCRC_32("123456789".getBytes()));
    assertEquals(0x29B1, CRC.getCRC_16("123456789".getBytes()));
    // Bytes with the high bit set catch any sign extension.
    byte[] high = {(byte) 0xff, (byte) 0x80, 1};
    assertEquals(0x79FA5EADL, CRC.getCRC_32(high));
    assertEquals(0x0846, CRC.getCRC_16(high));
    // the last bytes can be left out, as for data that carries its own CRC
    assertEquals(0xFC891918L, CRC.getCRC_32("123456789abcd".getBytes(), 4));
    assertEquals(0x29B1, CRC.getCRC_16("123456789xy".getBytes(), 2));
  }

  @Test
  void hexToolConvertsBothByteOrders() {
    byte[] b = new byte[8];
    HexTool.insertIntBigEndianAt(0xCAFEBABEL, 0, b);
    HexTool.insertIntLittleEndianAt(0x01020304, 4, b);
    assertArrayEquals(new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 4, 3, 2, 1}, b);
    assertEquals(0xCAFEBABEL, HexTool.byteToUintBigEndian(0, b));
    // The same four bytes read as 0xCAFEBABE unsigned (a long) and as a negative int.
    assertEquals(0xCAFEBABE, HexTool.byteToIntBigEndian(0, b));
    assertEquals(0x01020304, HexTool.byteToIntLittleEndian(4, b));
    assertArrayEquals(new byte[] {4, 3, 2, 1}, HexTool.intToByteArray(0x01020304));

    HexTool.insertLongLittleEndianAt(0x1122334455667788L, 0, b);
    assertEquals(0x1122334455667788L, HexTool.byteToLongLittleEndian(b, 0));
    HexTool.insertShortIntLittleEndianAt(0xBEEF, 2, b);
    // 0xBEEF comes back as a negative short.
    assertEquals((short) 0xBEEF, HexTool.byteToShortIntLittleEndian(2, b));

    assertEquals("0012ABCD", HexTool.toTwoHexQuad(0x12ABCD));
    assertEquals("FF", HexTool.toHex((byte) -1));
    assertEquals((byte) 0xa7, HexTool.parseHex("a7"));
    assertThrows(NumberFormatException.class, () -> HexTool.parseHex("G1"));
    // Exactly two hex digits are accepted.
    assertThrows(NumberFormatException.class, () -> HexTool.parseHex("123"));
    assertEquals("01 A0 ", HexTool.byteArrayToString(new byte[] {1, (byte) 0xa0}));
    assertEquals("  7", HexTool.fillLeadingPositions("7", 3, ' '));
    // Bytes are read unsigned: (byte) 200 gives 200, not -56.
    assertEquals(200, HexTool.byteToInt((byte) 200));
  }

  @Test
  void numbersAreFormatted() {
    // 0.47619 rounds to four places, with a point as decimal sign.
    assertEquals("0.4762", Tools.getFormatted("%1$6.4f", 0.47619));
    assertEquals("1.0", Tools.getFormatted("%1$3.1f", 1.0));
  }
}
