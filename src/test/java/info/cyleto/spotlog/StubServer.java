package info.cyleto.spotlog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Starts the server stand-in (stubs/SpotLogStub.java) once per JVM on a free port of 127.0.0.1,
 * on a copy of stubs/data, and points the JVM's http.proxyHost/http.proxyPort at it, so that the
 * app's own addresses reach it unchanged.
 */
public class StubServer {

	static Path pData;
	static Process process;

	public static synchronized Path start() throws Exception {
		if (process != null) return pData;
		pData = Files.createTempDirectory("spotlogstub");
		Path pSource = Paths.get("stubs", "data");
		try (Stream<Path> s = Files.walk(pSource)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				Path pTo = pData.resolve(pSource.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(pTo);
				else Files.copy(p, pTo, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		int iPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			iPort = socket.getLocalPort();
		}
		String sJava = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		process = new ProcessBuilder(sJava, "stubs/SpotLogStub.java", "" + iPort, pData.toString(), "3")
				.redirectErrorStream(true).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String sLine;
		while ((sLine = reader.readLine()) != null && !sLine.startsWith("SpotLogStub on")) {
		}
		if (sLine == null) throw new IOException("stub server did not start");
		Thread tDrain = new Thread(() -> {
			try {
				while (reader.readLine() != null) {
				}
			} catch (IOException e) {
			}
		});
		tDrain.setDaemon(true);
		tDrain.start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + iPort);
		return pData;
	}

	public static File uploads() {
		return pData.resolve("uploads").toFile();
	}
}
