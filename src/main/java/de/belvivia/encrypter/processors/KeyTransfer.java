/*
 * Constants only: byte markers EOT, VALID and FAIL, a 16 KiB buffer size, and int offsets four
 * bytes apart.
 */
package de.belvivia.encrypter.processors;

public interface KeyTransfer {
  // flags
  byte[] EOT = "EOT".getBytes();
  byte[] VALID = "VALID".getBytes();
  byte[] FAIL = "FAIL".getBytes();

  // Config Settings
  int BUFFER_SIZE = 0x00004000; //16k
  int POS_BLOCK_COUNT = 0;
  int POS_KEY_LENGTH = 4;
  int POS_BLOCK_START = 12;
  int POS_DATA_SIZE = 8;
  int ADD_DATA_SIZE = 16;
}
