/*
 * Compiles a small application class, packs it into a jar whose MD5 begins with a zero, and serves
 * that jar from an update server running in a separate JVM before any test runs. Each test starts
 * the launcher's Main in another JVM inside its own temporary directory, points it at the server
 * through the launcher.host property, and checks the output, the file saved as data/save.bw and
 * the downloads the server logged. Both tests share one server, so download counts are compared as
 * before/after differences.
 */
package br.com.meltevo.blackwallet.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs the launcher's Main in a child JVM against stubs/UpdateServer.java serving the stand-in application (stubs/ui/Main.java).
public class LauncherTest {

	static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
	/**
	 * The reader thread appends while test threads stream over it, so a copy-on-write list keeps
	 * reads from failing mid-append.
	 */
	static final List<String> serverLog = new CopyOnWriteArrayList<>();
	static Process server;
	static String host;
	/**
	 * The exact bytes the server serves, kept so tests can compare the launcher's saved file with
	 * them.
	 */
	static byte[] jar;

	@BeforeAll
	static void startServer(@TempDir Path dir) throws Exception {
		Path classes = dir.resolve("classes");
		// Appending "c" to the java path runs javac from the same JDK; a nonzero exit fails setup
		// before any test.
		assertEquals(0, new ProcessBuilder(JAVA + "c", "-d", classes.toString(), "stubs/ui/Main.java").inheritIO().start().waitFor());
		byte[] main = Files.readAllBytes(classes.resolve("br/com/meltevo/blackwallet/ui/Main.class"));
		// vary a padding entry until the jar's MD5 begins with 0, which a digest printed without leading zeros would miss
		for (int pad = 0; jar == null || !md5(jar).startsWith("0"); pad++)
			jar = buildJar(main, pad);
		Path file = dir.resolve("save.jar");
		Files.write(file, jar);
		// Port 0 lets the server pick a free port; merging stderr into stdout lets one reader see
		// everything the server prints.
		server = new ProcessBuilder(JAVA, "stubs/UpdateServer.java", "0", file.toString()).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// readLine blocks until the server prints its first line, so no test starts before it is
		// listening.
		host = out.readLine().split(" ")[2]; // "Listening on http://127.0.0.1:PORT (MD5 ...)"
		Thread reader = new Thread(() -> out.lines().forEach(serverLog::add));
		// As a daemon, the blocked reader cannot keep the test JVM alive after the server is
		// destroyed.
		reader.setDaemon(true);
		reader.start();
	}

	@AfterAll
	static void stopServer() {
		server.destroy();
	}

	/**
	 * Gives lowercase hex of the 16-byte digest, 32 characters with leading zeros kept.
	 */
	static String md5(byte[] data) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
	}

	/**
	 * The jar holds the compiled class plus a "pad" entry whose text is the decimal pad; each new
	 * pad changes the jar bytes and so its MD5.
	 */
	static byte[] buildJar(byte[] main, int pad) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jos = new JarOutputStream(bytes)) {
			jos.putNextEntry(new JarEntry("br/com/meltevo/blackwallet/ui/Main.class"));
			jos.write(main);
			jos.putNextEntry(new JarEntry("pad"));
			jos.write(Integer.toString(pad).getBytes());
		}
		return bytes.toByteArray();
	}

	static String runLauncher(Path dir) throws Exception {
		// The launcher runs with the test's own classpath, and its working directory is dir, so
		// files it writes under data land in the test's directory.
		Process p = new ProcessBuilder(JAVA, "-Dlauncher.host=" + host, "-cp", System.getProperty("java.class.path"), Main.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		boolean ended = p.waitFor(30, TimeUnit.SECONDS);
		// The kill comes after the wait so a hung launcher cannot outlive the test; ended is
		// checked before exitValue, which would throw for an unfinished process.
		p.destroyForcibly();
		String out = Files.readString(dir.resolve("out.txt"));
		assertTrue(ended, "launcher still running (error dialog?):\n" + out);
		assertEquals(0, p.exitValue(), out);
		return out;
	}

	static long downloads() {
		// The server prints one "GET /save.bw" line for each jar request, so this counts downloads
		// so far.
		return serverLog.stream().filter(l -> l.equals("GET /save.bw")).count();
	}

	@Test
	void firstStartDownloadsAndLaunches(@TempDir Path dir) throws Exception {
		long before = downloads();
		String out = runLauncher(dir);
		assertTrue(out.contains("Stand-in application started"), out);
		// The saved file must match the served jar byte for byte.
		assertArrayEquals(jar, Files.readAllBytes(dir.resolve("data/save.bw")));
		assertEquals(before + 1, downloads());
	}

	@Test
	void startWithCurrentJarLaunchesWithoutDownload(@TempDir Path dir) throws Exception {
		// Seeding data/save.bw with the served jar means its MD5 matches the server's, so no
		// download should happen.
		Files.createDirectories(dir.resolve("data"));
		Files.write(dir.resolve("data/save.bw"), jar);
		long before = downloads();
		String out = runLauncher(dir);
		assertTrue(out.contains("Stand-in application started"), out);
		assertEquals(before, downloads());
	}

}
