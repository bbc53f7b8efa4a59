/*
 * The first call to start copies the data folder to a temp folder, picks a free port and makes a
 * key store with keytool. It then installs trust in that store for HTTPS connections in this JVM.
 * It launches the server as a child java process and waits for its start-up lines before setting
 * the proxy properties. Later calls return the same folder without doing any of this again. keys
 * reads the key store back, both for the trust set-up and for other servers that must present the
 * same certificate.
 */
package info.cyleto.spotlog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Starts the server stand-in (stubs/SpotLogStub.java) once per JVM on a free port of 127.0.0.1,
 * on a copy of stubs/data, and points the JVM's http.proxyHost/http.proxyPort (and, for its HTTPS
 * side, https.proxyHost/https.proxyPort) at it, so that the app's own addresses reach it unchanged.
 * The HTTPS side gets a fresh self-signed certificate for the three hosts, which this JVM trusts.
 */
public class StubServer {

	static Path pData;
	static Process process;

	public static synchronized Path start() throws Exception {
		// A non-null process means the server already runs. The method is synchronized, so
		// concurrent first callers cannot start two.
		if (process != null) return pData;
		pData = Files.createTempDirectory("spotlogstub");
		Path pSource = Paths.get("stubs", "data");
		try (Stream<Path> s = Files.walk(pSource)) {
			// Files.walk yields a directory before its contents, so each target directory exists
			// before files are copied into it.
			for (Path p : (Iterable<Path>) s::iterator) {
				Path pTo = pData.resolve(pSource.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(pTo);
				else Files.copy(p, pTo, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		int iPort;
		// Binding port 0 gets a free port from the system; the socket is closed so the child
		// process can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			iPort = socket.getLocalPort();
		}
		String sBin = Paths.get(System.getProperty("java.home"), "bin").toString();
		String sKeys = pData.resolve("stub.p12").toString();
		Process pKeytool = new ProcessBuilder(sBin + "/keytool", "-genkeypair", "-keystore", sKeys, "-storetype", "PKCS12",
				"-storepass", "spotlog", "-alias", "stub", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=SpotLogStub",
				"-ext", "SAN=dns:www.trainsite.example,dns:www.logsync.example,dns:www.logbook.example")
				.redirectErrorStream(true).start();
		// keytool's merged output is read to the end before waitFor, so a full pipe cannot stall
		// it.
		pKeytool.getInputStream().readAllBytes();
		if (pKeytool.waitFor() != 0) throw new IOException("keytool failed");
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Trust comes from this key store alone, and the factory is set as the default for
		// HttpsURLConnection. HTTPS connections opened afterwards through it accept the
		// self-signed certificate.
		tmf.init(keys());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
		process = new ProcessBuilder(sBin + "/java", "stubs/SpotLogStub.java", "" + iPort, pData.toString(), "3", sKeys)
				.redirectErrorStream(true).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String sLine, sHttpsPort = null;
		// The server's output is read line by line until its "SpotLogStub on" line. The HTTPS port
		// comes from after the last colon of the earlier https proxy line.
		while ((sLine = reader.readLine()) != null && !sLine.startsWith("SpotLogStub on")) {
			if (sLine.startsWith("SpotLogStub https proxy on 127.0.0.1:")) sHttpsPort = sLine.substring(sLine.lastIndexOf(':') + 1);
		}
		// A null line means the child's output ended before it announced itself.
		if (sLine == null) throw new IOException("stub server did not start");
		// Keeps reading the child's output so its pipe never fills and blocks it; as a daemon
		// thread it does not keep the JVM alive.
		Thread tDrain = new Thread(() -> {
			try {
				while (reader.readLine() != null) {
				}
			} catch (IOException e) {
			}
		});
		tDrain.setDaemon(true);
		tDrain.start();
		// Kills the child process when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + iPort);
		System.setProperty("https.proxyHost", "127.0.0.1");
		// If the https proxy line never appeared, sHttpsPort is null and setProperty throws a
		// NullPointerException.
		System.setProperty("https.proxyPort", sHttpsPort);
		return pData;
	}

	/** The key store of the stand-in's HTTPS side (password "spotlog"). */
	static KeyStore keys() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(pData.resolve("stub.p12").toFile())) {
			ks.load(in, "spotlog".toCharArray());
		}
		return ks;
	}

	public static File uploads() {
		// The uploads folder inside the copied data folder.
		return pData.resolve("uploads").toFile();
	}
}
