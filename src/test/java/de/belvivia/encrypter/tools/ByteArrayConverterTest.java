package de.belvivia.encrypter.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ByteArrayConverterTest {
  private final ByteArrayConverter converter = new ByteArrayConverter();

  @Test
  void bytesBecomeSevenBitTextAndComeBack() throws Exception {
    byte[] data = new byte[256];
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) i;
    }
    String s = converter.byteArrayToString(data);
    // 256 data bytes plus a 4-byte CRC give the length 260.
    assertTrue(s.startsWith(ByteArrayConverter.IDENTIFIER + "0260"));
    // Each of the 260 bytes gives one character from its low 7 bits; the top bits are packed seven
    // to a character, ceil(260 / 7) = 38.
    assertEquals(4 + 4 + 260 + 38, s.length());
    assertTrue(s.chars().allMatch(c -> c < 0x80));
    assertArrayEquals(data, converter.stringToByteArray(s));

    // 3 bytes and the CRC fill the msb table exactly
    byte[] seven = {(byte) 0x80, 1, (byte) 0xff};
    assertArrayEquals(seven, converter.stringToByteArray(converter.byteArrayToString(seven)));
  }

  @Test
  void foreignOrDamagedTextIsRefused() throws Exception {
    assertThrows(Exception.class, () -> converter.stringToByteArray("no binaries"));
    String s = converter.byteArrayToString("payload".getBytes());
    // Flipping one bit at character 10 must fail the CRC.
    String damaged = s.substring(0, 10) + (char) (s.charAt(10) ^ 1) + s.substring(11);
    Exception e = assertThrows(Exception.class, () -> converter.stringToByteArray(damaged));
    assertEquals("Conversion CRC error.", e.getMessage());
  }
}
