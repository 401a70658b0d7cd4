package de.belvivia.encrypter.processors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.belvivia.encrypter.model.KeyFile;
import de.belvivia.encrypter.model.KeyFiles;
import de.belvivia.encrypter.model.NoKeyAvailableException;
import de.belvivia.encrypter.model.NotEncryptedException;
import de.belvivia.encrypter.tools.HexTool;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncoderDecoderTest
{
  @TempDir
  Path dir;
  private final EncoderDecoder ed = new EncoderDecoder();
  /**
   * The data is longer than the 20 key bytes behind the entry point, so encryption wraps past the
   * key end.
   */
  private final byte[] data = "Some data to hide, longer than the rest of the key behind the entry point.".getBytes();
  private byte[] key;
  private byte[] pureKey;

  @BeforeEach
  void setup() throws Exception
  {
    key = KeyFile.create("edKey", 500, 0xabcL, false);
    pureKey = KeyFile.getPureKeyData(key);
    KeyFiles kfs = new KeyFiles();
    // Registering the key lets decrypt(eData) find it by its id.
    kfs.put(0xabcL, new KeyFile(0xabcL, key, "/"));
    EncoderDecoder.setup(kfs);
  }

  @Test
  void encryptedDataCarriesKeyIdAndEntryPointAndDecryptsAcrossTheKeyEnd() throws Exception
  {
    // With 74 data bytes, 54 of them wrap around to the start of the key.
    int entryPoint = pureKey.length - 20;
    byte[] eData = ed.encrypt(entryPoint, key, data, "secret.txt");
    assertEquals(0xabcL, EncoderDecoder.getKeyId(eData));
    assertEquals(entryPoint, EncoderDecoder.getKeyEntryPoint(eData));

    byte[] pure = ed.getPureEncryptedData(eData);
    byte[] keyPart = KeyFile.provideKeyPart(key, entryPoint, data.length);
    for (int i = 0; i < data.length; i++) {
      // Each encrypted byte is the data byte XORed with the key part.
      assertEquals(data[i] ^ keyPart[i], pure[i]);
    }
    assertArrayEquals(data, ed.decrypt(eData));

    Path file = dir.resolve("encrypted");
    Files.write(file, eData);
    assertEquals(0xabcL, ed.getKeyId(file.toFile()));
    assertEquals(entryPoint, EncoderDecoder.getKeyEntryPoint(file.toFile()));
    assertEquals("secret.txt", EncoderDecoder.getFileName(file.toString()));
  }

  @Test
  void dataEncryptedWithAKeyPartDecryptsWithTheWholeKey() throws Exception
  {
    byte[] keyPart = KeyFile.provideKeyPart(key, 30, data.length);
    // Only the key part and its entry point 30 are given, yet the whole registered key decrypts
    // the result.
    byte[] eData = ed.encrypt(0xabcL, keyPart, 30, data, "part.txt");
    assertArrayEquals(data, ed.decrypt(eData));
    assertEquals("part.txt", EncoderDecoder.getDecryptedFileName(eData));
  }

  @Test
  void dataLongerThanTheKeyIsNotEncrypted() throws Exception
  {
    byte[] small = KeyFile.create("small", 128, 0x5L, false);
    // 129 bytes are one more than the 128-byte key holds.
    assertThrows(Exception.class, () -> ed.encrypt(0, small, new byte[129]));
    assertThrows(Exception.class, () -> ed.encrypt(0x5L, KeyFile.getPureKeyData(small), 0, new byte[129], null));
  }

  @Test
  void missingKeysAndPlainDataAreReported() throws Exception
  {
    // The key 0xdef is not registered, so decryption finds no key.
    byte[] foreign = ed.encrypt(10, KeyFile.create("other", 500, 0xdefL, false), data);
    assertThrows(NoKeyAvailableException.class, () -> ed.decrypt(foreign));
    assertThrows(NotEncryptedException.class, () -> ed.decrypt(data));
    assertThrows(Exception.class, () -> ed.getPureEncryptedData(data));
    assertThrows(Exception.class, () -> ed.decrypt(key, new byte[39]));
  }

  @Test
  void keysAreFoundByIdInAFolder() throws Exception
  {
    KeyFile.create(dir.resolve("first").toFile(), 300, 0x111L, false);
    KeyFile.create(dir.resolve("second").toFile(), 300, 0x222L, false);
    // A text file that is not a key is skipped; an id with no key file gives null.
    Files.writeString(dir.resolve("note"), "not a key, but long enough to be looked at");
    assertArrayEquals(Files.readAllBytes(dir.resolve("second")), ed.getKeyById(dir.toString(), 0x222L));
    assertNull(ed.getKeyById(dir.toString(), 0x333L));
  }

  @Test
  void folderNameIsDecryptedFromItsNameFile() throws Exception
  {
    Path folder = Files.createDirectory(dir.resolve("a4f0"));
    byte[] name = "Holidays".getBytes();
    byte[] content = new byte[16 + name.length];
    // The name file holds two hex quads, 0 and the key id 0xabc, followed by the name XORed with
    // the whole key from its first byte.
    System.arraycopy((HexTool.toTwoHexQuad(0) + HexTool.toTwoHexQuad(0xabc)).getBytes(), 0, content, 0, 16);
    for (int i = 0; i < name.length; i++) {
      content[16 + i] = (byte) (name[i] ^ key[i]);
    }
    Files.write(folder.resolve("a4f0"), content);
    assertEquals("Holidays", EncoderDecoder.getFolderName(folder.toFile()));

    // Changing the id's last digit gives an id with no registered key; the name then comes back as
    // shown instead of failing.
    content[15] = '0';
    Files.write(folder.resolve("a4f0"), content);
    assertEquals("\uf030", EncoderDecoder.getFolderName(folder.toFile()));
  }
}
