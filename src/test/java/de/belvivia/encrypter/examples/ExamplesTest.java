package de.belvivia.encrypter.examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.belvivia.encrypter.model.KeyFile;
import de.belvivia.encrypter.tools.HexTool;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExamplesTest {
	@TempDir
	Path dir;

	@Test
	void keyCreationExampleWritesThirtyTwoKeysOfOneKilobyte() throws Exception {
		ExampleRunner.run(dir, KeyCreationExample.class);
		// Where the backslash is no separator, this is a single folder name inside the temporary
		// folder.
		File[] keys = dir.resolve("E:\\Bundle").toFile().listFiles();
		assertEquals(32, keys.length);
		for (File f : keys) {
			KeyFile kf = KeyFile.takeAsKey(f);
			assertNotNull(kf, f.getName());
			assertEquals(30, f.getName().length());
			assertEquals(f.getName(), KeyFile.getKeyName(kf.getKey()));
			// File length minus the header gives the 1024 data bytes.
			assertEquals(1024, f.length() - KeyFile.getKeyStartingPoint(kf.getKey()));
		}
	}

	@Test
	void encryptionDecryptionExamplePrintsTheSentenceBack() throws Exception {
		KeyFile.create(dir.resolve("C:\\Bundle\\1MB").toFile(), 1024);
		String sentence = "This example shows how data can be encrypted and decrypted.";
		List<String> lines = ExampleRunner.run(dir, EncryptionDecryptionExample.class).lines().toList();
		assertEquals(sentence, lines.get(0));
		// These lines are counted from the end, so any lines printed in between do not matter.
		assertEquals("Decrypted data bytes:", lines.get(lines.size() - 3));
		assertEquals(HexTool.getHexString(sentence.getBytes()), lines.get(lines.size() - 2));
		assertEquals(sentence, lines.get(lines.size() - 1));
	}

	@Test
	void patternCheckerListsWhereRepeatedPatternsStand() throws Exception {
		ExampleRunner.run(dir, PatternChecker.class);
		byte[] key = Files.readAllBytes(dir.resolve("16.000-1"));
		List<String> lines = Files.readAllLines(dir.resolve("16.000-1-PatternCheck-3.txt"));
		assertTrue(lines.size() > 0);
		for (String line : lines) {
			String[] parts = line.split(": ");
			// For "01 02 03 :   2  17-455; " this yields "17-455", the first pair of positions.
			String position = parts[1].trim().split("  ")[1].split(";")[0];
			int i = Integer.parseInt(position.split("-")[0]);
			int j = Integer.parseInt(position.split("-")[1]);
			assertEquals(parts[0], HexTool.byteArrayToString(new byte[] {key[i], key[i + 1], key[i + 2]}));
			assertEquals(parts[0], HexTool.byteArrayToString(new byte[] {key[j], key[j + 1], key[j + 2]}));
		}
	}

	@Test
	void patternCompareWritesWhatTwoKeysShare() throws Exception {
		Random random = new Random(5);
		// Neither pattern holds a zero byte, which the key would replace.
		byte[] shared = {11, 22, 33, 44, 55};
		// a pattern that stands lower in each next key
		byte[] sharedLower = {66, 77, 88, 99, 111};
		for (int i = 0; i < 20; i++) {
			byte[] content = new byte[300];
			random.nextBytes(content);
			// The pattern stands at 100 in key 0 and at 105 in key 1; the lower one stands at 290
			// and 288.
			System.arraycopy(shared, 0, content, 100 + 5 * i, shared.length);
			System.arraycopy(sharedLower, 0, content, 290 - 2 * i, sharedLower.length);
			Path contentFile = dir.resolve("content");
			Files.write(contentFile, content);
			// Every key is made from the rewritten content file, so it must be read before the
			// next round.
			KeyFile.create(dir.resolve(".\\Tests\\PatternCompare\\TestKey_" + i).toFile(), contentFile.toString());
		}
		ExampleRunner.run(dir, PatternCompare.class);
		String name = ".\\Tests\\PatternCompare\\TestKey_";
		Path result = dir.resolve(name + "1-" + name + "0-PatternCompare-5.txt");
		// The result lists positions in the whole file, so the header length is added; all keys
		// share it, since their names are equally long up to key 9.
		int start = KeyFile.getKeyStartingPoint(Files.readAllBytes(dir.resolve(name + "0")));
		assertEquals(Set.of(HexTool.byteArrayToString(shared) + ":   1  " + (start + 100) + "-" + (start + 105) + "; ",
				HexTool.byteArrayToString(sharedLower) + ":   1  " + (start + 290) + "-" + (start + 288) + "; "),
				Set.copyOf(Files.readAllLines(result)));
		// The pair of the last two keys is written as well.
		assertTrue(Files.exists(dir.resolve(name + "19-" + name + "18-PatternCompare-5.txt")));
	}
}
