package de.belvivia.encrypter.examples;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Starts an example program as its users do: in a JVM of its own, in the given working directory.
 */
class ExampleRunner {

	static Process start(Path dir, Class<?> main) throws Exception {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), main.getName())
				.directory(dir.toFile()).redirectErrorStream(true).start();
	}

	// Runs the program to its end and returns what it printed
	static String run(Path dir, Class<?> main) throws Exception {
		Process p = start(dir, main);
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}
}
