package de.belvivia.encrypter.examples;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/**
 * Starts an example program as its users do: in a JVM of its own, in the given working directory.
 */
class ExampleRunner {

	static Process start(Path dir, Class<?> main) throws Exception {
		// The example runs with the same java binary and class path as the test.
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), main.getName())
				.directory(dir.toFile()).redirectErrorStream(true).start();
	}

	// Runs the program to its end, or ends it after a minute, and returns what it printed
	static String run(Path dir, Class<?> main) throws Exception {
		Process p = start(dir, main);
		// After a normal exit the forced destroy changes nothing; after 60 seconds it ends the
		// process, and so the read below ends too.
		p.onExit().orTimeout(60, TimeUnit.SECONDS).whenComplete((ended, timeout) -> p.destroyForcibly());
		// Output is read before waitFor, so a full output pipe cannot stall the process.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}
}
