package server;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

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
	public static final String SECRET = "secreto-de-pruebas-de-al-menos-32-caracteres";
	public static int socketPort;
	public static int webPort;
	/** Where the MercadoLibre stand-in keeps the token and records the notifications. */
	public static final Path MELI_TOKEN = Path.of("target", "mercadolibre-token-test.txt");
	public static final Path MELI_NOTIFICATIONS = Path.of("target", "mercadolibre-notifications-test.txt");
	/** Signing settings of BD: a keytool certificate and the placeholder policy resource. */
	public static final String CERTPASSWORD = "clave-de-pruebas";
	public static final String CERTPOLICY = "https://facturaelectronica.dian.gov.co/politicadefirma/v2/politicadefirmav2.pdf";
	public static final String POLICY = "/politica-de-firma-PLACEHOLDER.txt";
	public static File certfile;
	public static File settings;
	/** The port of the RNDC stand-in that the settings point at (RNDC_USER / RNDC_PASSWORD). */
	public static int rndcPort;
	public static final String RNDC_USER = "usuario";
	public static final String RNDC_PASSWORD = "clave";
	private static StartServer server;

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		socketPort = freePort();
		webPort = freePort();
		rndcPort = freePort();
		settings = new File(settings(socketPort, webPort));
		server = StartServer.start(settings.getPath());
	}

	/** A settings file of the test database on the given ports. */
	public static String settings(int socketPort, int webPort) throws Exception {
		if (certfile == null) {
			certfile = certificate("-validity", "365");
		}
		File settings = File.createTempFile("server", ".xml");
		Files.writeString(settings.toPath(), "<server><socket port='" + socketPort + "'/>"
				+ "<web port='" + webPort + "' db='" + BD + "' secret='" + SECRET + "'/>"
				+ "<rndc url='http://127.0.0.1:" + rndcPort + "/rndc' action='rndc' username='" + RNDC_USER + "' password='" + RNDC_PASSWORD + "'/>"
				+ "<mercadolibre client_id='123' redirect_uri='http://127.0.0.1/mercadolibre/oauth' auth_url='http://127.0.0.1/auth' "
				+ "mercadolibre_token_url='http://127.0.0.1/token' token_file='" + MELI_TOKEN + "' notifications_file='" + MELI_NOTIFICATIONS + "'/>"
				+ "<database name='" + BD + "' url='" + URL.replace("&", "&amp;") + "' user='fe' password='fe'"
				+ " certfile='" + certfile + "' certpassword='" + CERTPASSWORD + "' certpolicy='" + CERTPOLICY + "' localfilepolicy='" + POLICY + "'/></server>");
		return settings.getPath();
	}

	/** A PKCS#12 signing certificate made by the JDK's keytool; dates are keytool options. */
	public static File certificate(String... dates) throws Exception {
		File p12 = new File(Files.createTempDirectory("cert").toFile(), "certificado.p12");
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "firma",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Pruebas,O=Servidor FE,C=CO", "-storetype", "PKCS12",
				"-keystore", p12.getPath(), "-storepass", CERTPASSWORD));
		cmd.addAll(List.of(dates));
		if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) {
			throw new IOException("keytool: " + cmd);
		}
		return p12;
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A statement of the test database, or several separated by ';', with its '?' arguments. */
	private static PreparedStatement prepare(Connection c, String sql, Object... args) throws SQLException {
		PreparedStatement st = c.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			st.setObject(i + 1, args[i]);
		}
		return st;
	}

	/** The first column of the first row that a query returns, or null. */
	public static String value(String query, Object... args) throws SQLException {
		try (Connection c = DriverManager.getConnection(URL, "fe", "fe"); ResultSet rs = prepare(c, query, args).executeQuery()) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** Rows of a query, their columns joined by spaces. */
	public static List<String> rows(String query, Object... args) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Connection c = DriverManager.getConnection(URL, "fe", "fe"); ResultSet rs = prepare(c, query, args).executeQuery()) {
			while (rs.next()) {
				List<String> cols = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					cols.add(rs.getString(i));
				}
				rows.add(String.join(" ", cols));
			}
		}
		return rows;
	}

	/** Runs SQL on the test database, for the data that a test needs. */
	public static void sql(String statements, Object... args) throws SQLException {
		try (Connection c = DriverManager.getConnection(URL, "fe", "fe")) {
			prepare(c, statements, args).execute();
		}
	}

	/** An apikey of the JSON services for bd, signed with the given secret. */
	public static String apikey(String bd, String secret) {
		return io.jsonwebtoken.Jwts.builder().claim("bd", bd).claim("login", "pruebas")
				.signWith(io.jsonwebtoken.SignatureAlgorithm.HS256, secret.getBytes(java.nio.charset.StandardCharsets.UTF_8)).compact();
	}

	public static String apikey() {
		return apikey(BD, SECRET);
	}

	/** POSTs a JSON body to a path of the web server; returns the status and the body. */
	public static String[] post(String path, String body) throws IOException {
		java.net.HttpURLConnection web = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + webPort + path).openConnection();
		web.setDoOutput(true);
		web.getOutputStream().write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		java.io.InputStream in = web.getResponseCode() < 400 ? web.getInputStream() : web.getErrorStream();
		return new String[] { String.valueOf(web.getResponseCode()), new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8) };
	}

	/** A client of the transaction socket that has named its database. */
	public static SocketChannel connect(String bd) throws IOException {
		SocketChannel sock = SocketChannel.open(new InetSocketAddress("127.0.0.1", socketPort));
		Element connect = new Element("CONNECT").addContent(new Element("bd").setText(bd));
		SocketWriterServer.writing(sock, new Document(connect));
		return sock;
	}

	/** The technical key of the numbering range that conf/factura-ejemplo.json uses. */
	public static final String TECHNICAL_KEY = "fc8eac422eba16e22ffd8c6f94b3f40a6e38162c";

	/**
	 * The company, its software (environment 1 production, 2 test) and numbering range, and a DIAN
	 * stand-in that knows them.
	 */
	public static DianWebService documentsData(int ambiente) throws Exception {
		sql("DELETE FROM empresa; INSERT INTO empresa VALUES ('900123456', '7', 'Empresa de Pruebas SAS', '1', '31', '0001', '4791',"
				+ " 'Carrera 7 # 1-1', '11001', 'Bogotá', '11', 'Bogotá D.C.', '', '', '', '', 'Ana', '6010000000', 'fe@example.com', '', '01-123456-02');"
				+ " DELETE FROM software; INSERT INTO software VALUES ('75315', 'SW-1', ?,"
				+ " 'https://vpfe-hab.dian.gov.co/WcfDianCustomerServices.svc', 'O-13', 'Gran contribuyente', 'REG-1');"
				+ " DELETE FROM resoluciones WHERE numero = '18760000001'; INSERT INTO resoluciones VALUES ('18760000001', 'SETP', ?)", ambiente, TECHNICAL_KEY);
		return dian("<dian><software id='SW-1' pin='75315' nit='900123456'><range resolution='18760000001' date='2019-01-19' prefix='SETP'"
				+ " from='990000000' to='995000000' validfrom='2019-01-19' validto='2030-01-19' technicalkey='" + TECHNICAL_KEY + "'/></software></dian>");
	}

	public static DianWebService dian(String knowledge) throws Exception {
		int port = freePort();
		File file = File.createTempFile("dian", ".xml");
		Files.writeString(file.toPath(), knowledge);
		String action = "http://wcf.dian.colombia/IWcfDianCustomerServices/";
		sql("DELETE FROM servicio_dian; INSERT INTO servicio_dian VALUES (?, ?, ?)", "http://127.0.0.1:" + port + "/WcfDianCustomerServices.svc",
				action + "SendBillSync", action + "SendTestSetAsync");
		return DianWebService.start(port, file.getPath());
	}

	public static Element request(SocketChannel sock, Element root) throws Exception {
		SocketWriterServer.writing(sock, new Document(root));
		return SocketWriterServer.reading(sock).getRootElement();
	}

	/** GETs a path of the web server; returns the status and the body. */
	public static String[] get(String path) throws IOException {
		java.net.HttpURLConnection web = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + webPort + path).openConnection();
		java.io.InputStream in = web.getResponseCode() < 400 ? web.getInputStream() : web.getErrorStream();
		return new String[] { String.valueOf(web.getResponseCode()), new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8) };
	}
}
