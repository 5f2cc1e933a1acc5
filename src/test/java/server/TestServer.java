package server;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.jdom.Document;
import org.jdom.Element;

import server.comunications.SocketWriterServer;
import standin.dian.DianWebService;

/**
 * The program as the tests start it: once per test run, with a settings file of free ports on
 * 127.0.0.1 and the database of scripts/db-setup.sh (FE_DB, fe by default).
 */
public class TestServer {

	public static final String BD = "fe";
	public static final String DB = System.getenv().getOrDefault("FE_DB", "fe");
	public static final String URL = "jdbc:postgresql://127.0.0.1:5432/" + DB + "?stringtype=unspecified";
	public static int socketPort;
	public static int webPort;
	/** The PKCS#12 signing certificate of BD, made with keytool; its password. */
	public static String certfile;
	public static final String CERTPASSWORD = "clave-de-pruebas";
	private static StartServer server;

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		socketPort = freePort();
		webPort = freePort();
		certfile = Files.createTempDirectory("cert") + "/certificado.p12";
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "firma", "-keyalg", "RSA", "-dname",
				"CN=Empresa de pruebas, O=Pruebas, C=CO", "-validity", "365", "-storetype", "PKCS12", "-keystore", certfile,
				"-storepass", CERTPASSWORD, "-keypass", CERTPASSWORD).inheritIO().start().waitFor();
		File settings = File.createTempFile("server", ".xml");
		Files.writeString(settings.toPath(), "<server><socket port='" + socketPort + "'/>"
				+ "<web port='" + webPort + "' db='" + BD + "' secret='secreto-de-pruebas-de-al-menos-32-caracteres'/>"
				+ "<database name='" + BD + "' url='" + URL.replace("&", "&amp;") + "' user='fe' password='fe'"
				+ " certfile='" + certfile + "' certpassword='" + CERTPASSWORD + "'/></server>");
		server = StartServer.start(settings.getPath());
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Runs SQL on the test database, for the data that a test needs. */
	public static void sql(String... statements) throws SQLException {
		try (Connection c = DriverManager.getConnection(URL, "fe", "fe"); Statement st = c.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}

	/** A client of the transaction socket that has named its database. */
	public static SocketChannel connect(String bd) throws IOException {
		SocketChannel sock = SocketChannel.open(new InetSocketAddress("127.0.0.1", socketPort));
		Element connect = new Element("CONNECT").addContent(new Element("bd").setText(bd));
		SocketWriterServer.writing(sock, new Document(connect));
		return sock;
	}

	/**
	 * Starts the DIAN stand-in on a free port, knowing what the XML text says (see
	 * standin.dian.DianWebService), and points BD's DIAN address at it.
	 */
	public static DianWebService dian(String knowledge) throws Exception {
		int port = freePort();
		File file = File.createTempFile("dian", ".xml");
		Files.writeString(file.toPath(), knowledge);
		String action = "http://wcf.dian.colombia/IWcfDianCustomerServices/";
		sql("DELETE FROM servicio_dian", "INSERT INTO servicio_dian VALUES ('http://127.0.0.1:" + port + "/WcfDianCustomerServices.svc', '"
				+ action + "SendBillSync', '" + action + "SendTestSetAsync')");
		return DianWebService.start(port, file.getPath());
	}

	public static Element request(SocketChannel sock, Element root) throws Exception {
		SocketWriterServer.writing(sock, new Document(root));
		return SocketWriterServer.reading(sock).getRootElement();
	}
}
