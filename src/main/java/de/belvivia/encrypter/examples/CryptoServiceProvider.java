/*
 * Loads two key files from fixed relative paths into a KeyFiles map keyed by their ids, marks the
 * first as the crypto key and starts CryptoServer on port 44444 with this object as its
 * EntryPointSupplier. getEntryPoint keeps, per key id, the entry points already returned, so a key
 * never yields the same one twice.
 */
package de.belvivia.encrypter.examples;

import de.belvivia.encrypter.cryptoservice.CryptoServer;
import de.belvivia.encrypter.model.EntryPointSupplier;
import de.belvivia.encrypter.model.KeyFile;
import de.belvivia.encrypter.model.KeyFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Starts the crypto server that CryptoServiceUser asks for key parts.
 */
public class CryptoServiceProvider implements EntryPointSupplier {
	private static final String KEY_PATH = ".\\Tests\\128kB";
	private static final String BUNDLE_PATH = ".\\Tests\\5MB";
	/**
	 * One list per key id of the entry points already handed out; entries are only added, never
	 * removed.
	 */
	private final HashMap<Long, ArrayList<Integer>> usedEntryPoints = new HashMap<>();
	private final Random random = new Random();

	public static void main(String[] args) {
		try {
			KeyFile key = KeyFile.takeAsKey(new File(KEY_PATH));
			KeyFiles kfs = new KeyFiles();
			kfs.put(key.getId(), key);
			KeyFile bundle = KeyFile.takeAsKey(new File(BUNDLE_PATH));
			kfs.put(bundle.getId(), bundle);
			CryptoServer.setCryptoKeyId(key.getId());
			CryptoServer.createInstance(kfs, 44444, new CryptoServiceProvider());
			System.out.println("Crypto service runs.");
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while loading the keys or starting the server ends the process with
			// status 1.
			System.exit(1);
		}
	}

	// A random entry point into the key that was not handed out before, null if none is left
	public Integer getEntryPoint(long keyId, byte[] pureKey) {
		// computeIfAbsent creates the empty list on the first request for a key id.
		ArrayList<Integer> used = usedEntryPoints.computeIfAbsent(keyId, id -> new ArrayList<>());
		try {
			// Asks for one entry point not in used; any exception, including get(0) on an empty
			// result, makes the method return null.
			Integer entryPoint = KeyFile.getDifferentEntryPoints(random.nextDouble(), pureKey, 1, used).get(0);
			// Recording it keeps later calls for the same key id from returning it again.
			used.add(entryPoint);
			return entryPoint;
		} catch (Exception e) {
			return null;
		}
	}
}
