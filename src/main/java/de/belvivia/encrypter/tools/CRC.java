/*
 * Computes CRC-16 and CRC-32 checksums bit by bit, most significant bit first; each whole-array
 * method seeds a register and feeds every byte through its per-byte step.
 */
package de.belvivia.encrypter.tools;

/**
 * Class for CRC-Checks of 16 and 32 bit.
 */
public class CRC {
  private static final long generator = 0x04C11DB7L;

  public static int getCRC_16(byte[] data) {
    return getCRC_16(data, 0);
  }

  /**
   * Skips the last ignore bytes of data; ignore 0 covers the whole array.
   */
  public static int getCRC_16(byte[] data, int ignore) {
    int crcValue = 0xffff;
    for (int i = 0; i < data.length - ignore; i++) {
      crcValue = CRC_16_byte(crcValue, data[i]);
    }
    return crcValue & 0xffff;
  }

  public static int CRC_16_byte(int prevValue, byte nextByte) {
    int leadingbit, shiftReg;
    int generator16 = 0x1021;
    shiftReg = prevValue ^ (nextByte << 8);
    for (int i = 0; i < 8; i++) {
      leadingbit = shiftReg & 0x8000;
      // Bits shifted above bit 15 never flow back into lower bits, so the final mask in getCRC_16
      // drops them.
      shiftReg <<= 1;
      if (leadingbit == 0x8000) shiftReg ^= generator16;
    }
    return shiftReg;
  }

  public static long getCRC_32(byte[] data) {
    return getCRC_32(data, 0);
  }

  public static long getCRC_32(byte[] data, int omit) {
    long crcValue = 0xffffffffL;
    for (int i = 0; i < data.length - omit; i++) {
      crcValue = CRC_32_byte(crcValue, data[i]);
    }
    // The final inversion and mask leave an unsigned 32-bit value in the long.
    return (crcValue ^ 0xffffffffL) & 0xffffffffL;
  }

  public static long CRC_32_byte(long prevValue, byte nextByte) {
    long leadingbit, shiftReg;

    shiftReg = prevValue ^ (((long) nextByte) << 24);
    for (int i = 0; i < 8; i++) {
      leadingbit = shiftReg & 0x80000000L;
      shiftReg <<= 1;
      if (leadingbit == 0x80000000L) shiftReg ^= generator;
    }
    return shiftReg;
  }
}
