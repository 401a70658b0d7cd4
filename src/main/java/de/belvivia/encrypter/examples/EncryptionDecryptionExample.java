/*
 * Demonstrates an encrypt-then-decrypt round trip with a key loaded from a fixed path. The key is
 * registered in a KeyFiles map passed to EncoderDecoder.setup before the encoder is created. Each
 * stage is printed in hex for comparison.
 */
package de.belvivia.encrypter.examples;

import de.belvivia.encrypter.model.KeyFile;
import de.belvivia.encrypter.model.KeyFiles;
import de.belvivia.encrypter.processors.EncoderDecoder;
import de.belvivia.encrypter.tools.HexTool;

import java.io.File;

public class EncryptionDecryptionExample {	
	private final String KEY_PATH = "C:\\Bundle\\1MB";
	private final String ORIGINAL_TEXT = "This example shows how data can be encrypted and decrypted.";
	
	public static void main(String[] args) {
		try{
			new EncryptionDecryptionExample().execute();
		} catch (Exception e){
			e.printStackTrace();
		}
		// Exits with status 0 even when execute threw.
		System.exit(0);
	}
	
	private void execute() throws Exception{
		KeyFile kf = KeyFile.takeAsKey(new File(KEY_PATH));
		// When no key can be taken from the path, nothing is printed.
		if (kf != null){
			KeyFiles kfs = new KeyFiles();
			kfs.put(kf.getId(), kf);
			EncoderDecoder.setup(kfs);
			EncoderDecoder ed = new EncoderDecoder();
			int entryPoint = 126;
			// The key slice starts at offset 126 and spans the text's length; it is only printed,
			// not passed to encrypt.
			byte[] usedKeyPart = KeyFile.provideKeyPart(kf.getKey(), entryPoint, ORIGINAL_TEXT.length());
			byte[] encryptedData = ed.encrypt(entryPoint, kf.getKey(), ORIGINAL_TEXT.getBytes());
			System.out.println(ORIGINAL_TEXT);
			System.out.println("\nOriginal text bytes:");
			HexTool.printlnBuffer(ORIGINAL_TEXT.getBytes());
			System.out.println("\nKey part bytes:");
			HexTool.printlnBuffer(usedKeyPart);
			System.out.println("\nEncrypted data bytes:");
			HexTool.printlnBuffer(ed.getPureEncryptedData(encryptedData));
			System.out.println("\nEncrypted data bytes plus header:");
			HexTool.printlnBuffer(encryptedData);
			// Only the encrypted buffer is passed here, with no entry point or key.
			byte[] decryptedData = ed.decrypt(encryptedData);
			System.out.println("\nDecrypted data bytes:");
			HexTool.printlnBuffer(decryptedData);
			System.out.println(new String(decryptedData));
		}
	}
	
}
