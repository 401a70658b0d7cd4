package de.belvivia.encrypter.examples;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.belvivia.encrypter.model.KeyFile;
import de.belvivia.encrypter.processors.EncoderDecoder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoServiceTest {
	@TempDir
	Path dir;
	private final byte[] image = new byte[40000];

	// The shared key, the bundle with its own name "5MB" and the image, as the README makes them
	private void prepare(int bundleLength) throws Exception {
		KeyFile.create(dir.resolve(".\\Tests\\128kB").toFile(), 128 * 1024);
		KeyFile.create(dir.resolve("5MB").toFile(), bundleLength);
		Files.move(dir.resolve("5MB"), dir.resolve(".\\Tests\\5MB"));
		new Random(3).nextBytes(image);
		Files.write(dir.resolve(".\\Tests\\meer50.jpg"), image);
	}

	private String askTheProvider() throws Exception {
		Process provider = ExampleRunner.start(dir, CryptoServiceProvider.class);
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(provider.getInputStream()));
			assertEquals("Crypto service runs.", out.readLine());
			return ExampleRunner.run(dir, CryptoServiceUser.class);
		} finally {
			provider.destroy();
			provider.waitFor();
		}
	}

	@Test
	void userGetsAKeyPartAndEncryptsTheImageWithIt() throws Exception {
		prepare(100000);
		String out = askTheProvider();
		assertTrue(out.endsWith("Request successful\n"), out);
		byte[] bundle = Files.readAllBytes(dir.resolve(".\\Tests\\5MB"));
		assertTrue(out.startsWith("Key id: " + KeyFile.getKeyFileIdentifier(bundle) + "\nEntry point: "), out);

		byte[] encrypted = Files.readAllBytes(dir.resolve(".\\Tests\\af45e90d3210fa3"));
		assertArrayEquals(image, new EncoderDecoder().decrypt(bundle, encrypted));
	}

	@Test
	void bundleShorterThanTheImageIsRejected() throws Exception {
		prepare(1000);
		assertEquals("Rejection because requested key too long.\n", askTheProvider());
	}
}
