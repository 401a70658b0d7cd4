/*
 * Reads and writes a file format in which content is XORed with key bytes, starting at an entry
 * point and wrapping to index 0 at the key's end. The encrypted form starts with a fixed part
 * holding the encryption id, the key id and entry point as hex text, and a CRC-16. A two-byte
 * little-endian name length and the XORed file name follow it. Decryption parses that prefix,
 * looks the key up by id in the KeyFiles map given to setup, and XORs the rest. setup must run
 * before any key lookup, because the map starts null.
 */
package de.belvivia.encrypter.processors;

import de.belvivia.encrypter.model.InvalidKeyException;
import de.belvivia.encrypter.model.Key;
import de.belvivia.encrypter.model.KeyFile;
import de.belvivia.encrypter.model.KeyFiles;
import de.belvivia.encrypter.model.NoKeyAvailableException;
import de.belvivia.encrypter.model.NotEncryptedException;
import de.belvivia.encrypter.tools.CRC;
import de.belvivia.encrypter.tools.HexTool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class EncoderDecoder
{
  /**
   * Returned by getFolderName when the folder's key id has no entry in keyFiles.
   */
  private static String noFolderName;
  private static KeyFiles keyFiles = null;
  
  public static void setup(KeyFiles kfs){
    setup("\uf030", kfs);
  }
  
  public static void setup(String name, KeyFiles kfs)
  {
    noFolderName = name;
    keyFiles = kfs;
  }
  

  public static String getFolderName(File f)
  {
	return getFolderName(f.getAbsolutePath(), f.getName()); 
  }
  
  /**
   * Returns the plain folder name, noFolderName when the key is not loaded, or " Error " when
   * anything fails.
   */
  public static String getFolderName(String path, String lastFolder)
  {
    String folderName = " Error ";
    // The name file lies inside the folder and bears the folder's own name. The path is cut after
    // the last occurrence of lastFolder and that name is appended again, so "/a/docs" with "docs"
    // gives "/a/docs/docs".
    path = path.substring(0, path.lastIndexOf(lastFolder) + lastFolder.length()) + File.separator + lastFolder; 
    File nameContainerFile = new File(path);
    int len = (int)nameContainerFile.length();
    byte[] folderFileBytes = new byte[len];
    try {
      try(BufferedInputStream in = new BufferedInputStream(new FileInputStream(nameContainerFile))) {
        in.read(folderFileBytes);
      } 
      byte[] buffer = new byte[Key.KEY_ID_LENGHT]; 
      System.arraycopy(folderFileBytes, 0, buffer, 0, buffer.length);
      long keyId = Long.parseLong(new String(buffer), 16);
      KeyFile kf = keyFiles.get(keyId);
      if(kf != null) {
        byte[] key = kf.getKey();
        byte[] nameBytes = new byte[folderFileBytes.length - Key.KEY_ID_LENGHT];
        System.arraycopy(folderFileBytes, Key.KEY_ID_LENGHT, nameBytes, 0, nameBytes.length);
        // Unlike file content, the name is XORed with the complete key, header included, from
        // index 0 with no entry point or wrap. A name longer than the key throws, and the catch
        // turns that into " Error ".
        for(int i=0; i<nameBytes.length; i++) {
          nameBytes[i] ^= key[i];
        }
        folderName = new String(nameBytes);
      } else {
    	folderName = noFolderName;  
      }
    } catch (Exception e) {}
    if(folderName.contains("Error")) {
    	
    }
    return folderName;
  }
  
  /**
   * Only the fixed prefix length is read, and a shorter file leaves the rest of the buffer zero.
   */
  public long getKeyId(File f) throws Exception, NotEncryptedException {
    byte[] content = new byte[Key.ENCRYPTION_PREFIX_LENGHT];
    try(BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f))) {
      bis.read(content);
    }
    return getKeyId(content);
  }

  /**
   * The key id sits as KEY_ID_LENGHT hex characters at ENCRYPTION_PREFIX_KEY_ID_POSITION, and
   * non-hex text there makes parseLong throw NumberFormatException.
   */
  public static long getKeyId(byte[] content) throws Exception, NotEncryptedException {
    if(isEncrypted(content)) {
      byte[] buffer = new byte[Key.KEY_ID_LENGHT];
      System.arraycopy(content, Key.ENCRYPTION_PREFIX_KEY_ID_POSITION, buffer, 0, buffer.length);
      return Long.parseLong(new String(buffer), 16);
    } else {
      throw new NotEncryptedException();
    }
  }
  
  public static long getKeyEntryPoint(File f) throws Exception {
    byte[] buffer = new byte[48];
    try(BufferedInputStream in = new BufferedInputStream(new FileInputStream(f))) {
      in.read(buffer);
    }
    return getKeyEntryPoint(buffer);
  }

  
  public static long getKeyEntryPoint(byte[] content) throws Exception {
    byte[] buffer = new byte[16];
    // Reads 16 hex characters from the MSB position, strips leading zeros but keeps at least one
    // character, and parses base 16: "000000000000001A" becomes "1A", which is 26. Sixteen digits
    // starting with 8 or higher exceed the long range and throw.
    System.arraycopy(content, Key.ENCRYPTION_PREFIX_ENTRY_POINT_MSB_POSITION, buffer, 0, buffer.length);
    String eStr = new String(buffer);
    while(eStr.startsWith("0") && eStr.length() > 1) eStr = eStr.substring(1);
    return Long.parseLong(eStr,16);
  }
  
  /**
   * An unknown key id throws NoKeyAvailableException, and data without the encryption id throws
   * NotEncryptedException from getKeyId.
   */
  public byte[] decrypt(byte[] data) throws NoKeyAvailableException, Exception
  {
    byte[] dcontent = null;
    long keyId = getKeyId(data);
    KeyFile keyFile = keyFiles.get(keyId);
    if(keyFile != null) {
      byte[] key = keyFile.getKey();
      dcontent = decrypt(key, data);	
    } else {
      throw new NoKeyAvailableException();
    }
    return dcontent;
  }
  
  /**
   * Decrypts file data, that has been encrypted with this program.
   * @param key - the key to use for the decryption (must be complete, e.g. 
   *     you can't use a key like byte[] key = new byte[]{1,2,3,4}).
   * @param data - the data to decrypt (encrypted data including its prefix).
   * @return a byte array containing the decrypted data.
   * @throws Exception if the given data is shorter than the encryption prefix
   *     or its prefix can't be read.
   */
  public byte[] decrypt(byte[] key, byte[] data) throws Exception
  {
    if(data.length < Key.ENCRYPTION_PREFIX_LENGHT) {
      throw new Exception("File length too less.");
    }
    
    byte[] pureKey = KeyFile.getPureKeyData(key);
    
    long entry = getKeyEntryPoint(data);
    
    byte[] nameBytes = getEncryptedFileName(data);
    
    // The content is everything after the name bytes, and the prefix itself gives the name length.
    byte[] content = new byte[data.length - (Key.ENCRYPTION_PREFIX_FILE_NAME_POSITION + nameBytes.length)];
    System.arraycopy(data, Key.ENCRYPTION_PREFIX_FILE_NAME_POSITION + nameBytes.length, content, 0, content.length);
    
    // Example: with a 10-byte pure key, entry 8 and 4 content bytes, the XOR uses key indexes 8,
    // 9, 0 and 1. Applying the same XOR again restores the bytes, so this loop mirrors encrypt.
    int pointer = (int)entry;
    for(int inx=0; inx<content.length; inx++) {
      if(pointer >= pureKey.length) pointer=0;
      content[inx] ^= pureKey[pointer];
      pointer++;
    }
    
    return content;
  }
  
  
  public byte[] encrypt(long entryPoint, byte[] key, byte[] data) throws InvalidKeyException, Exception
  {
    return encrypt( entryPoint, key, data, null);
  }
  
  
  public byte[] encrypt(long entryPoint, byte[] key, byte[] data, String fileName) throws InvalidKeyException, Exception
  {
    byte[] pureKey = KeyFile.getPureKeyData(key);
    // Data longer than the pure key is rejected, so the data loop uses each key index at most once
    // even when it wraps.
    if(data.length > pureKey.length) {
      throw new Exception("Key shorter than the data.");
    }
    byte[] nameBytes = fileName == null ? new byte[0] : fileName.getBytes();
    // The name is XORed from entryPoint, and getDecryptedFileName undoes it with the entry point
    // stored in the prefix.
    int upPointer = (int)entryPoint;
    for(int inx=0; inx<nameBytes.length; inx++) {
      if(upPointer >= pureKey.length) upPointer=0;
      nameBytes[inx] ^= pureKey[upPointer];
      upPointer++;
    }
    
    // The key must begin with KEY_SIGNATURE_PREFIX, and a mismatch throws before any output is
    // built. The key id copied below is read from the bytes right after the signature.
    byte[] signatureBytes = new byte[Key.KEY_SIGNATURE_PREFIX.length()];
    System.arraycopy(key, 0, signatureBytes, 0, signatureBytes.length);
    String signature = new String(signatureBytes); // must be "KEYFILE_"!
    if(!signature.equals(Key.KEY_SIGNATURE_PREFIX)) {
        throw new InvalidKeyException();
    }
    
    // The fixed part is a separate array, so its CRC is computed over it alone, never over the
    // name length or the name that follow.
    byte[] encryptionFixPart = new byte[Key.ENCRYPTION_PREFIX_LENGHT];
    byte[] encryptionPrefix = new byte[Key.ENCRYPTION_PREFIX_LENGHT + nameBytes.length + 2]; // 2 bytes for the file name length
    System.arraycopy(Key.ENCRYPTION_ID.getBytes(), 0, encryptionFixPart, Key.ENCRYPTION_PREFIX_ID_POSITION, Key.ENCRYPTION_ID_LENGTH);
    System.arraycopy(key, Key.KEY_SIGNATURE_PREFIX.length(), encryptionFixPart, Key.ENCRYPTION_PREFIX_KEY_ID_POSITION, Key.KEY_ID_LENGHT);
    // The entry point is split into its high and low 32 bits, and 8 bytes of each toTwoHexQuad
    // text go to their own position.
    System.arraycopy(HexTool.toTwoHexQuad((int)(entryPoint >> 32 & 0xFFFFFFFF)).getBytes(), 0, encryptionFixPart, Key.ENCRYPTION_PREFIX_ENTRY_POINT_MSB_POSITION, 8);
    System.arraycopy(HexTool.toTwoHexQuad((int)(entryPoint & 0xFFFFFFFF)).getBytes(), 0, encryptionFixPart, Key.ENCRYPTION_PREFIX_ENTRY_POINT_LSB_POSITION, 8);
    
    /* fix header part */
    int crc = CRC.getCRC_16(encryptionFixPart, 2);
    // The CRC is taken only after every other field of the fixed part is written, and it is stored
    // little-endian in the fixed part's last two bytes.
    HexTool.insertShortIntLittleEndianAt(crc, encryptionFixPart.length - 2, encryptionFixPart);
    
    System.arraycopy(encryptionFixPart, 0, encryptionPrefix, 0, encryptionFixPart.length);
    // The name length goes little-endian right after the fixed part, at offset
    // ENCRYPTION_PREFIX_LENGHT, and the XORed name follows it.
    HexTool.insertShortIntLittleEndianAt(nameBytes.length, encryptionFixPart.length, encryptionPrefix);
    System.arraycopy(nameBytes, 0, encryptionPrefix, encryptionFixPart.length + 2, nameBytes.length);
    
    byte[] econtent = new byte[data.length + encryptionPrefix.length];
    System.arraycopy(encryptionPrefix, 0, econtent, 0, encryptionPrefix.length);
    
    int offset = encryptionPrefix.length;
    try {
      // The pointer is reset to entryPoint to match decrypt, which starts the content at the
      // stored entry point whatever the name length is.
      upPointer = (int)entryPoint;
      for(int inx=0; inx<data.length; inx++) {
        if(upPointer >= pureKey.length) upPointer=0;
        econtent[inx+offset] = (byte)(data[inx] ^ pureKey[upPointer]);
        upPointer++;
      }
    } catch (ArrayIndexOutOfBoundsException e) {
    }
    
    return econtent;
  }
  
  // pureKey is the part of the key that begins at entryPoint
  public byte[] encrypt(long keyId, byte[] pureKey, long entryPoint, byte[] data, String fileName) throws InvalidKeyException, Exception
  {
    // Here pureKey already begins at the entry point, so both loops start at index 0 and
    // entryPoint is only recorded in the prefix. The key id is written from the long instead of
    // being copied from key bytes.
    if(data.length > pureKey.length) {
      throw new Exception("Key shorter than the data.");
    }
	byte[] nameBytes = fileName == null ? new byte[0] : fileName.getBytes();
    int upPointer = 0;
    for(int inx=0; inx<nameBytes.length; inx++) {
      if(upPointer >= pureKey.length) upPointer=0;
      nameBytes[inx] ^= pureKey[upPointer];
      upPointer++;
    }
	  
    byte[] encryptionFixPart = new byte[Key.ENCRYPTION_PREFIX_LENGHT];
    byte[] encryptionPrefix = new byte[Key.ENCRYPTION_PREFIX_LENGHT + 2 + nameBytes.length]; // 2 bytes for the file name length
    System.arraycopy(Key.ENCRYPTION_ID.getBytes(), 0, encryptionFixPart, Key.ENCRYPTION_PREFIX_ID_POSITION, Key.ENCRYPTION_ID_LENGTH);
    // The key id is rendered as two hex quads, high 32 bits first, and the copy below takes
    // KEY_ID_LENGHT bytes of this text.
    String hexId = HexTool.toTwoHexQuad((int)(keyId >> 32 & 0xFFFFFFFF)) + HexTool.toTwoHexQuad((int)(keyId & 0xFFFFFFFF));
    System.arraycopy(hexId.getBytes(), 0, encryptionFixPart, Key.ENCRYPTION_PREFIX_KEY_ID_POSITION, Key.KEY_ID_LENGHT);
    System.arraycopy(HexTool.toTwoHexQuad((int)(entryPoint >> 32 & 0xFFFFFFFF)).getBytes(), 0, encryptionFixPart, Key.ENCRYPTION_PREFIX_ENTRY_POINT_MSB_POSITION, 8);
    System.arraycopy(HexTool.toTwoHexQuad((int)(entryPoint & 0xFFFFFFFF)).getBytes(), 0, encryptionFixPart, Key.ENCRYPTION_PREFIX_ENTRY_POINT_LSB_POSITION, 8);
    
    /* fix header part */
    int crc = CRC.getCRC_16(encryptionFixPart, 2);
    HexTool.insertShortIntLittleEndianAt(crc, encryptionFixPart.length - 2, encryptionFixPart);
    
    System.arraycopy(encryptionFixPart, 0, encryptionPrefix, 0, encryptionFixPart.length);
    HexTool.insertShortIntLittleEndianAt(nameBytes.length, encryptionFixPart.length, encryptionPrefix);
    System.arraycopy(nameBytes, 0, encryptionPrefix, encryptionFixPart.length + 2, nameBytes.length);
    
    byte[] econtent = new byte[data.length + encryptionPrefix.length];
    System.arraycopy(encryptionPrefix, 0, econtent, 0, encryptionPrefix.length);
    int offset = encryptionPrefix.length;
    try {
      upPointer = 0;
      for(int inx=0; inx<data.length; inx++) {
        if(upPointer >= pureKey.length) upPointer=0;
        econtent[inx+offset] = (byte)(data[inx] ^ pureKey[upPointer]);
        upPointer++;
      }
    } catch (ArrayIndexOutOfBoundsException e) {}
    
    return econtent;
  }
  
  
  
  /**
   * Returns the whole content of the first file in folder whose header id, read as hex from byte
   * 8, matches keyId. It returns null when the folder can't be listed or nothing matches. Files
   * too short for signature plus id are skipped, and a file that fails to read or parse is logged
   * and passed over.
   */
  public byte[] getKeyById(String folder, long keyId)
  {
    byte[] key = null;
    byte[] idBytes = new byte[Key.KEY_ID_LENGHT]; 
    File[] files = new File(folder).listFiles();
    if(files == null) {
      return key;
    }
    for(File f : files) {
      if(f.length() > Key.KEY_SIGNATURE_PREFIX.length() + Key.KEY_ID_LENGHT) {
        try {
          byte[] keySignature = new byte[Key.KEY_SIGNATURE_PREFIX.length() + Key.KEY_ID_LENGHT];
          BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
          bis.read(keySignature);
          bis.close();
          System.arraycopy(keySignature, 8, idBytes, 0, idBytes.length);
          long checkId = Long.parseLong(new String(idBytes), 16);
          if(checkId == keyId) {
            key = new byte[(int)f.length()];
            bis = new BufferedInputStream(new FileInputStream(f));
            bis.read(key);
            bis.close();           
          }
          if(key != null)
            return key;
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return key;
  }
  
  /**
   * Checks if the given byte array is encrypted with this tool.
   * @param buffer array of encrypted (with this tool) data.
   * @return true if the byte array is encrypted, else false. 
   */
  public static boolean isEncrypted(byte[] buffer)
  {
    // A buffer shorter than ENCRYPTION_ID_LENGTH makes arraycopy throw instead of returning false.
    byte[] id = new byte[Key.ENCRYPTION_ID_LENGTH];
    System.arraycopy(buffer, 0, id, 0, id.length);
    return Arrays.equals(id, Key.ENCRYPTION_ID.getBytes());
  }
  
  public boolean isEncrypted(File f) throws Exception {
    byte[] buffer = new byte[Key.ENCRYPTION_PREFIX_LENGHT];
    try(BufferedInputStream in = new BufferedInputStream(new FileInputStream(f))) {
      in.read(buffer);
    }    
    return isEncrypted(buffer);
  }
  
  /**
   * Reads the file twice: first enough to get the name length, then the prefix through the end of
   * the name. Any failure, including an unknown key, yields null.
   */
  public static String getFileName(String path)
  {
    String name = null; 
    try {
      byte[] first = new byte[Key.ENCRYPTION_PREFIX_FILE_NAME_POSITION];
      RandomAccessFile raf = new RandomAccessFile(new File(path), "r");
      raf.read(first);
      raf.close();
      int nameLength = HexTool.byteToShortIntLittleEndian(Key.ENCRYPTION_PREFIX_NAME_LENGTH_POSITION, first);
      byte[] fullPrefix = new byte[Key.ENCRYPTION_PREFIX_FILE_NAME_POSITION + nameLength];
      raf = new RandomAccessFile(new File(path), "r");
      raf.read(fullPrefix);
      raf.close();
      name = getDecryptedFileName(fullPrefix);
    } catch (Exception e) {
      name = null;
    }
    return name;
  }
  
  /**
   * The name is XORed with the pure key data from the entry point, wrapping at its end, which
   * mirrors the name step of encrypt(long, byte[], byte[], String).
   */
  public static String getDecryptedFileName(byte[] econtent) throws Exception
  {
    byte[] nameBytes = getEncryptedFileName(econtent);
    long entry = getKeyEntryPoint(econtent);
    long keyId = getKeyId(econtent);
    KeyFile keyFile = keyFiles.get(keyId);
    if(keyFile == null) {
      throw new NoKeyAvailableException();
    }
    byte[] key = keyFile.getPureKeyData();
    int pointer = (int)entry;
    for(int inx=0; inx<nameBytes.length; inx++) {
      if(pointer >= key.length) pointer=0;
      nameBytes[inx] ^= key[pointer];
      pointer++;
    }
    return new String(nameBytes);
  }
  
  /**
   * The result is still encrypted: the name length is read little-endian and that many bytes are
   * copied from the name position.
   */
  public static byte[] getEncryptedFileName(byte[] econtent) {
    int nameLength = HexTool.byteToShortIntLittleEndian(Key.ENCRYPTION_PREFIX_NAME_LENGTH_POSITION, econtent);
    byte[] nameBytes = new byte[nameLength];
    System.arraycopy(econtent, Key.ENCRYPTION_PREFIX_FILE_NAME_POSITION, nameBytes, 0, nameLength);
    return nameBytes;
  }
  
  /**
   * Strips the prefix but does not decrypt, and the stored name length decides where the content
   * starts.
   */
  public byte[] getPureEncryptedData(byte[] eData) throws Exception {
	if(!isEncrypted(eData)) {
	  throw new Exception("Not encrypted.");
	}
    int nameLength = HexTool.byteToShortIntLittleEndian(Key.ENCRYPTION_PREFIX_NAME_LENGTH_POSITION, eData);
    int pureDataSize = eData.length - (Key.ENCRYPTION_PREFIX_FILE_NAME_POSITION + nameLength);
    byte[] pure = new byte[pureDataSize];
    System.arraycopy(eData, Key.ENCRYPTION_PREFIX_FILE_NAME_POSITION + nameLength, pure, 0, pure.length);
    return pure;
  }
}
