// Stand-in for the three web services the app names and that can't be had here:
// www.trainsite.example (dataset catalogue and export, sync poll), www.logsync.example (sync)
// and www.logbook.example (uploads). It answers on 127.0.0.1 and dispatches on the request path
// whatever the host: the app reaches it through http.proxyHost/http.proxyPort, so requests come as
// proxy requests ("GET http://www.trainsite.example/other/... HTTP/1.1"); the JDK server keeps the
// absolute URI and getPath() gives the path alone. Everything is worked out from the data dir:
//   sets/*.xml    one dataset each, in the export's shape: <Definition [Updated=".."] [Draft="1"]>
//                 <Company Code Name Country ..><Class ..><Info/><Loco .. Updated=".."/></Class>
//                 </Company><Code Cat Code Description/>...</Definition>; read afresh on every request
//   message.xml   the one <Message id="..">html</Message> the catalogue carries
//   keys.txt      the registered sync keys, one a line (# comments)
//   uploads/      where uploaded files land (made when needed)
// Sync data (what installs posted) is kept in memory only.
// Sync and uploads carry the sync key or the user's database, so they are answered over HTTPS only:
// given a PKCS12 key store (password "spotlog", a certificate for the three hosts), the stand-in
// also serves HTTPS on a second port, reached through a CONNECT tunnel (https.proxyHost/Port).
// Run: java stubs/SpotLogStub.java <port> [datadir (stubs/data)] [pollSeconds (20)] [keystore.p12]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SpotLogStub {

	static File fData;
	static long lPollMs;

	/** One element an install posted: kind is loco, record, Book or location. */
	static class Item {
		String sAppID, sStamp, sKind, sXml;
	}

	/** What the installs of one sync key have posted. */
	static class Account {
		List<String> lAppIDs = new ArrayList<>();				// position + 1 is the install's id
		Map<String, String> mLastPost = new HashMap<>(), mFullBackup = new HashMap<>();
		Map<String, Item> mItems = new LinkedHashMap<>();		// kind|identity -> latest, oldest first
		String sCurrent = "";									// appid of the last info/backup call
	}

	static final Map<String, Account> mAccounts = new HashMap<>();
	static final Object oLock = new Object();

	public static void main(String[] args) throws Exception {
		int iPort = Integer.parseInt(args[0]);
		fData = new File(args.length > 1 ? args[1] : "stubs/data");
		lPollMs = 1000L * (args.length > 2 ? Integer.parseInt(args[2]) : 20);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), iPort), 0);
		server.createContext("/", SpotLogStub::Handle);
		server.setExecutor(Executors.newCachedThreadPool());	// a long poll must not hold up the rest
		server.start();
		if (args.length > 3) Https(args[3]);
		System.out.println("SpotLogStub on 127.0.0.1:" + iPort + " data " + fData.getAbsolutePath());
	}

	/** Serves HTTPS with the key store on a loopback port, behind a CONNECT tunnel on another. */
	static void Https(String sKeyStore) throws Exception {
		char[] cPass = "spotlog".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(sKeyStore)) {
			ks.load(in, cPass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, cPass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ctx));
		https.createContext("/", SpotLogStub::Handle);
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();
		int iHttps = https.getAddress().getPort();
		ServerSocket tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket client = tunnel.accept();
					new Thread(() -> Tunnel(client, iHttps)).start();
				} catch (Exception e) {
					return;
				}
			}
		});
		t.start();
		System.out.println("SpotLogStub https proxy on 127.0.0.1:" + tunnel.getLocalPort());
	}

	/** Takes a CONNECT request, whatever its host, and joins the client to the HTTPS server. */
	static void Tunnel(Socket client, int iHttps) {
		try (Socket server = new Socket(InetAddress.getLoopbackAddress(), iHttps); client) {
			InputStream in = client.getInputStream();
			int iEnd = 0;
			while (iEnd < 4) {										// the request and headers end in CRLF CRLF
				int b = in.read();
				if (b < 0) return;
				iEnd = (b == (iEnd % 2 == 0 ? '\r' : '\n')) ? iEnd + 1 : (b == '\r' ? 1 : 0);
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Thread tUp = new Thread(() -> Pipe(in, server));
			tUp.start();
			Pipe(server.getInputStream(), client);
			tUp.join();
		} catch (Exception e) {
			// either side went away
		}
	}

	static void Pipe(InputStream in, Socket to) {
		try {
			OutputStream out = to.getOutputStream();
			in.transferTo(out);
			to.shutdownOutput();
		} catch (Exception e) {
			// either side went away
		}
	}

	static void Handle(HttpExchange ex) {
		int iCode = 500;
		try {
			String sPath = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
			if ((sPath.contains("/sync/") || sPath.contains("upload")) && !(ex instanceof HttpsExchange))
				throw new Status(403, "HTTPS only");
			Map<String, String> q = Params(ex.getRequestURI().getRawQuery());
			boolean bPost = ex.getRequestMethod().equalsIgnoreCase("POST");
			byte[] body = ex.getRequestBody().readAllBytes();
			String sAnswer;
			switch (sPath) {
				case "/other/locolist/datasets.aspx": sAnswer = Catalogue(q); break;
				case "/other/locolist/export.aspx": sAnswer = Export(q); break;
				case "/other/spotlog/sync/info.aspx": sAnswer = Info(q); break;
				case "/other/spotlog/sync/backup.aspx":
					sAnswer = bPost ? Backup(Params(new String(body, StandardCharsets.US_ASCII))) : null; break;
				case "/other/spotlog/sync/fetch.aspx": sAnswer = Fetch(q); break;
				case "/other/spotlog/sync/fetchpoll.aspx": sAnswer = Poll(q); break;
				case "/other/spotlog/admin/dbupload.aspx":
				case "/other/locolist/fileupload.aspx": sAnswer = bPost ? Upload(q, body) : null; break;
				default: throw new Status(404, "No such page");
			}
			if (sAnswer == null) throw new Status(405, "POST only");
			iCode = 200;
			Send(ex, 200, sAnswer);
		} catch (Status s) {
			iCode = s.iCode;
			Send(ex, s.iCode, s.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			Send(ex, 500, e.toString());
		}
		System.out.println(iCode + " " + ex.getRequestMethod() + " " + ex.getRequestURI());
	}

	/** Answers with a status and a message. */
	static class Status extends Exception {
		private static final long serialVersionUID = 1L;
		int iCode;
		Status(int iCode, String sMessage) { super(sMessage); this.iCode = iCode; }
	}

	static void Send(HttpExchange ex, int iCode, String sBody) {
		try {
			byte[] b = sBody.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", sBody.startsWith("<") ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8");
			ex.sendResponseHeaders(iCode, b.length);
			ex.getResponseBody().write(b);
		} catch (Exception e) {
			// the client went away
		}
		ex.close();
	}

	/** Query or form parameters, decoded; a value keeps any further '='. */
	static Map<String, String> Params(String s) {
		Map<String, String> m = new HashMap<>();
		if (s == null) return m;
		for (String sPair : s.split("&")) {
			int i = sPair.indexOf('=');
			if (sPair.isEmpty()) continue;
			String sName = i < 0 ? sPair : sPair.substring(0, i);
			m.put(URLDecoder.decode(sName, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT),
					i < 0 ? "" : URLDecoder.decode(sPair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	// ---- datasets ---------------------------------------------------------------------------

	/**
	 * The catalogue: one DataSet per set file, Updated = the newest of the set's own Updated and
	 * its locos' Updated, then the message. A set with Draft="1" is listed only when named in
	 * draftsets: a comma (or space or semicolon) separated list of "Country/CompCode" or "CompCode",
	 * case ignored; a leading "DraftSets=" is dropped, as the app stores the whole note.
	 */
	static String Catalogue(Map<String, String> q) throws Exception {
		String sDraft = q.getOrDefault("draftsets", "").trim().replaceFirst("(?i)^draftsets=", "");
		Set<String> lDraft = new HashSet<>(Arrays.asList(sDraft.toUpperCase(Locale.ROOT).split("[,; ]+")));
		Document out = NewDoc();
		Element root = out.createElement("DataSets");
		out.appendChild(root);
		for (Document set : Sets()) {
			Element comp = Company(set);
			String sCountry = comp.getAttribute("Country"), sCode = comp.getAttribute("Code");
			boolean bDraft = set.getDocumentElement().getAttribute("Draft").matches("(?i)1|true|yes");
			if (bDraft && !lDraft.contains((sCountry + "/" + sCode).toUpperCase(Locale.ROOT))
					&& !lDraft.contains(sCode.toUpperCase(Locale.ROOT))) continue;
			String sUpdated = Norm(set.getDocumentElement().getAttribute("Updated"));
			NodeList locos = set.getElementsByTagName("Loco");
			for (int i = 0; i < locos.getLength(); i++) {
				String s = Norm(((Element) locos.item(i)).getAttribute("Updated"));
				if (s.compareTo(sUpdated) > 0) sUpdated = s;
			}
			Element e = out.createElement("DataSet");
			e.setAttribute("Country", sCountry);
			e.setAttribute("CompCode", sCode);
			e.setAttribute("CompName", comp.getAttribute("Name"));
			e.setAttribute("Updated", sUpdated);
			root.appendChild(e);
		}
		File fMessage = new File(fData, "message.xml");
		if (fMessage.exists()) root.appendChild(out.importNode(Load(fMessage).getDocumentElement(), true));
		return Xml(out);
	}

	/** One set (show=Country/CompCode), with update=yyyy-MM-dd only the locos Updated on or after it. */
	static String Export(Map<String, String> q) throws Exception {
		String sShow = q.getOrDefault("show", "");
		String sSince = q.containsKey("update") ? Norm(q.get("update")) : "";
		for (Document set : Sets()) {
			Element comp = Company(set);
			if (!sShow.equalsIgnoreCase(comp.getAttribute("Country") + "/" + comp.getAttribute("Code"))) continue;
			Element root = set.getDocumentElement();
			root.removeAttribute("Draft");
			root.removeAttribute("Updated");
			NodeList locos = set.getElementsByTagName("Loco");
			for (int i = locos.getLength() - 1; i >= 0; i--) {
				Element loco = (Element) locos.item(i);
				if (Norm(loco.getAttribute("Updated")).compareTo(sSince) >= 0) continue;
				Node prev = loco.getPreviousSibling();
				if (prev != null && prev.getNodeType() == Node.TEXT_NODE && prev.getTextContent().isBlank()) prev.getParentNode().removeChild(prev);
				loco.getParentNode().removeChild(loco);
			}
			return Xml(set);
		}
		throw new Status(404, "No dataset " + sShow);
	}

	static List<Document> Sets() throws Exception {
		File[] files = new File(fData, "sets").listFiles((d, s) -> s.endsWith(".xml"));
		if (files == null) return List.of();
		Arrays.sort(files);
		List<Document> l = new ArrayList<>();
		for (File f : files) l.add(Load(f));
		return l;
	}

	static Element Company(Document set) {
		return (Element) set.getElementsByTagName("Company").item(0);
	}

	/** A date as "yyyy-MM-dd HH:mm:ss" so that dates compare as strings. */
	static String Norm(String s) {
		s = s == null ? "" : s.trim();
		if (s.length() == 10) return s + " 00:00:00";
		if (s.length() == 16) return s + ":00";
		return s;
	}

	// ---- sync -------------------------------------------------------------------------------

	static boolean Registered(String sKey) throws Exception {
		if (sKey == null || sKey.isBlank()) return false;
		for (String s : Files.readAllLines(new File(fData, "keys.txt").toPath())) {
			if (s.trim().equals(sKey.trim()) && !s.trim().startsWith("#")) return true;
		}
		return false;
	}

	/** Caller holds oLock. Numbers a new appid of the key and makes it the key's current caller. */
	static Account Account(String sKey, String sAppID) {
		Account a = mAccounts.computeIfAbsent(sKey, k -> new Account());
		if (sAppID != null && !sAppID.isEmpty()) {
			if (!a.lAppIDs.contains(sAppID)) a.lAppIDs.add(sAppID);
			a.sCurrent = sAppID;
		}
		return a;
	}

	/** Registration: registered true/false, and one log per install of the key. */
	static String Info(Map<String, String> q) throws Exception {
		String sKey = q.get("key");
		if (!Registered(sKey)) return "<xml><registered>false</registered></xml>";
		StringBuilder sb = new StringBuilder("<xml><registered>true</registered>");
		synchronized (oLock) {
			Account a = Account(sKey, q.get("appid"));
			for (int i = 0; i < a.lAppIDs.size(); i++) {
				String s = a.lAppIDs.get(i);
				sb.append("<log appid=\"").append(Esc(s)).append("\" id=\"").append(i + 1)
						.append("\" timestamp=\"").append(a.mLastPost.getOrDefault(s, ""))
						.append("\" fullbackup=\"").append(a.mFullBackup.getOrDefault(s, "")).append("\"/>");
			}
		}
		return sb.append("</xml>").toString();
	}

	/**
	 * A backup as TaskBackup posts it: form fields appid, key, xml (the <spotlog> document with
	 * < and > pre-encoded as %3C %3E) and diff=True for a sync. Each loco, record, own book loco
	 * and location is kept, stamped with the server time, replacing the same element posted
	 * earlier by any install of the key (same syncid; book loco by company/class/number;
	 * location by lat/lon). An element identical to the one kept changes nothing.
	 */
	static String Backup(Map<String, String> f) throws Exception {
		String sKey = f.get("key"), sAppID = f.getOrDefault("appid", "");
		if (!Registered(sKey)) throw new Status(403, "Not registered");
		String sXml = f.getOrDefault("xml", "").replace("%3C", "<").replace("%3E", ">");
		Document doc;
		try {
			doc = Parse(sXml);
		} catch (Exception e) {
			throw new Status(400, "Bad xml: " + e.getMessage());
		}
		String sStamp = Now();
		synchronized (oLock) {
			Account a = Account(sKey, sAppID);
			for (Element e : Children(doc.getDocumentElement())) {
				String sKind = e.getTagName();
				if (sKind.equals("Book")) {
					for (Element comp : Children(e)) for (Element cls : Children(comp)) for (Element loco : Children(cls)) {
						if (!loco.getTagName().equals("Loco")) continue;
						// one Company > Class > Loco per own book loco
						Element c = (Element) comp.cloneNode(false), k = (Element) cls.cloneNode(false);
						c.appendChild(k).appendChild(loco.cloneNode(true));
						Keep(a, sAppID, sStamp, "Book", comp.getAttribute("Code") + "|" + cls.getAttribute("Code")
								+ "|" + loco.getAttribute("Number"), Xml(c));
					}
				} else if (sKind.matches("locos|records|locations")) {
					for (Element item : Children(e)) {
						String sID = item.getAttribute("syncid");
						if (sKind.equals("locations")) sID = item.getAttribute("lat") + "," + item.getAttribute("lon");
						else if (!sID.contains(":")) sID = sAppID + "/" + sID;	// a bare local _id
						Keep(a, sAppID, sStamp, item.getTagName(), sID, Xml(item));
					}
				}
			}
			a.mLastPost.put(sAppID, sStamp);
			if (!"true".equalsIgnoreCase(f.get("diff"))) a.mFullBackup.put(sAppID, sStamp);
			oLock.notifyAll();
		}
		return "OK";
	}

	static void Keep(Account a, String sAppID, String sStamp, String sKind, String sID, String sXml) {
		String sKey = sKind + "|" + sID;
		Item old = a.mItems.get(sKey);
		if (old != null && old.sXml.equals(sXml)) return;
		Item it = new Item();
		it.sAppID = sAppID;
		it.sStamp = sStamp;
		it.sKind = sKind;
		it.sXml = sXml;
		a.mItems.remove(sKey);
		a.mItems.put(sKey, it);
	}

	/** Caller holds oLock. What installs other than sAppID posted at or after sDiff (all when empty). */
	static List<Item> Since(Account a, String sAppID, String sDiff, boolean bStrict) {
		List<Item> l = new ArrayList<>();
		for (Item it : a.mItems.values()) {
			int c = it.sStamp.compareTo(sDiff);
			if (!it.sAppID.equals(sAppID) && (bStrict ? c > 0 : c >= 0)) l.add(it);
		}
		return l;
	}

	/**
	 * fetch.aspx?key=..[&diff=yyyy-MM-dd HH:mm:ss][&appid=..]: a <spotlog> document with what the
	 * other installs of the key posted at or after diff. The app sends no appid: the asking install
	 * is taken to be the one that last called info.aspx or backup.aspx with this key.
	 */
	static String Fetch(Map<String, String> q) throws Exception {
		String sKey = q.get("key"), sDiff = Norm(q.getOrDefault("diff", ""));
		if (!Registered(sKey)) throw new Status(403, "Not registered");
		StringBuilder sb = new StringBuilder("<spotlog version=\"stub\">\n");
		if (!sDiff.isEmpty()) sb.append("<differential lastsync=\"").append(Esc(sDiff)).append("\"/>\n");
		List<Item> l;
		synchronized (oLock) {
			Account a = Account(sKey, q.get("appid"));
			l = Since(a, a.sCurrent, sDiff, false);
		}
		String[][] groups = { { "locos", "loco" }, { "records", "record" }, { "Book", "Book" }, { "locations", "location" } };
		for (String[] g : groups) {
			sb.append("<").append(g[0]).append(">\n");
			for (Item it : l) if (it.sKind.equals(g[1])) sb.append(it.sXml).append("\n");
			sb.append("</").append(g[0]).append(">\n");
		}
		return sb.append("</spotlog>").toString();
	}

	/**
	 * fetchpoll.aspx?key=..&diff=..[&appid=..]: answers as soon as another install of the key has
	 * posted something stamped after diff, else after the poll time (3rd argument), with
	 * <xml><changes>N</changes></xml>.
	 */
	static String Poll(Map<String, String> q) throws Exception {
		String sKey = q.get("key"), sDiff = Norm(q.getOrDefault("diff", ""));
		if (!Registered(sKey)) return "<xml><registered>false</registered></xml>";
		long lEnd = System.currentTimeMillis() + lPollMs;
		synchronized (oLock) {
			Account a = Account(sKey, q.get("appid"));
			String sAppID = a.sCurrent;
			List<Item> l;
			while ((l = Since(a, sAppID, sDiff, true)).isEmpty() && System.currentTimeMillis() < lEnd) {
				oLock.wait(Math.max(1, lEnd - System.currentTimeMillis()));
			}
			return "<xml><registered>true</registered><changes>" + l.size() + "</changes></xml>";
		}
	}

	// ---- uploads ----------------------------------------------------------------------------

	static String Upload(Map<String, String> q, byte[] body) throws Exception {
		String sFile = new File(q.getOrDefault("file", "")).getName();
		if (sFile.isEmpty() || sFile.startsWith(".")) throw new Status(400, "No file name");
		File dir = new File(fData, "uploads");
		dir.mkdirs();
		Files.write(new File(dir, sFile).toPath(), body);
		return "OK " + body.length + " bytes";
	}

	// ---- xml --------------------------------------------------------------------------------

	static Document NewDoc() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	static Document Load(File f) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
	}

	static Document Parse(String s) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(s)));
	}

	static List<Element> Children(Element e) {
		List<Element> l = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) l.add((Element) n);
		}
		return l;
	}

	/** Serialises a node in ASCII: anything else becomes &#N; whatever charset the reader uses. */
	static String Xml(Node n) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.setOutputProperty(OutputKeys.ENCODING, "US-ASCII");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(n), new StreamResult(w));
		return w.toString();
	}

	static String Esc(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '&') sb.append("&amp;");
			else if (c == '<') sb.append("&lt;");
			else if (c == '>') sb.append("&gt;");
			else if (c == '"') sb.append("&quot;");
			else if (c < 32 || c > 126) sb.append("&#").append((int) c).append(';');
			else sb.append(c);
		}
		return sb.toString();
	}

	static String Now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
