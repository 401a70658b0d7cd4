package de.belvivia.encrypter.examples;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.belvivia.encrypter.cryptoservice.CryptoServer;
import de.belvivia.encrypter.model.KeyFile;
import de.belvivia.encrypter.processors.EncoderDecoder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoServiceTest {
	@TempDir
	Path dir;
	/**
	 * Forty thousand bytes: longer than a 1000-byte bundle, so that bundle is rejected, and
	 * shorter than a 100000-byte one, so that one is accepted.
	 */
	private final byte[] image = new byte[40000];

	// The shared key, the bundle with its own name "5MB" and the image, as the README makes them
	private void prepare(int bundleLength) throws Exception {
		KeyFile.create(dir.resolve(".\\Tests\\128kB").toFile(), 128 * 1024);
		KeyFile.create(dir.resolve("5MB").toFile(), bundleLength);
		// The key is made under the bare name "5MB" and only then moved into the Tests folder.
		Files.move(dir.resolve("5MB"), dir.resolve(".\\Tests\\5MB"));
		// A fixed seed gives the same image on every run.
		new Random(3).nextBytes(image);
		Files.write(dir.resolve(".\\Tests\\meer50.jpg"), image);
	}

	private String askTheProvider() throws Exception {
		Process provider = ExampleRunner.start(dir, CryptoServiceProvider.class);
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(provider.getInputStream()));
			// Waiting for the first line means the user starts only once the provider reports it
			// runs.
			assertEquals("Crypto service runs.", out.readLine());
			return ExampleRunner.run(dir, CryptoServiceUser.class);
		} finally {
			// Destroyed in finally, so a failed assertion does not leave the provider running.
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

		// The user example writes this file; decrypting it with the whole bundle shows the key
		// part matched the bundle.
		byte[] encrypted = Files.readAllBytes(dir.resolve(".\\Tests\\af45e90d3210fa3"));
		assertArrayEquals(image, new EncoderDecoder().decrypt(bundle, encrypted));
	}

	@Test
	void bundleShorterThanTheImageIsRejected() throws Exception {
		prepare(1000);
		assertEquals("Rejection because requested key too long.\n", askTheProvider());
	}

	@Test
	void requestsArrivingTogetherAreEachAnsweredToTheirSender() throws Exception {
		prepare(1000);
		byte[] sharedKey = Files.readAllBytes(dir.resolve(".\\Tests\\128kB"));
		Process provider = ExampleRunner.start(dir, CryptoServiceProvider.class);
		// Both sockets use port 44444 on different loopback addresses, so only the sender address
		// tells the two answers apart.
		try (DatagramSocket a = new DatagramSocket(new InetSocketAddress("127.0.0.1", 44444));
				DatagramSocket b = new DatagramSocket(new InetSocketAddress("127.0.0.2", 44444))) {
			assertEquals("Crypto service runs.", new BufferedReader(new InputStreamReader(provider.getInputStream())).readLine());
			for (int round = 0; round < 20; round++) {
				// Both requests are sent before either answer is read, so they reach the provider
				// together.
				request(a, sharedKey, "unknown;10");
				request(b, sharedKey, "5MB;5000");
				assertEquals(CryptoServer.KEY_UNKNOWN, rejection(a));
				assertEquals(CryptoServer.KEYS_TOO_SHORT, rejection(b));
			}
		} finally {
			provider.destroy();
			provider.waitFor();
		}
	}

	private static void request(DatagramSocket s, byte[] key, String request) throws Exception {
		// 400 is the entry point into the shared key.
		byte[] data = new EncoderDecoder().encrypt(400L, key, request.getBytes());
		s.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 44445));
	}

	private static int rejection(DatagramSocket s) throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[100], 100);
		s.setSoTimeout(3000);
		s.receive(p);
		// The rejection code is the byte right after the response id.
		return p.getData()[CryptoServer.RESPONSE_ID_LENGTH];
	}
}
