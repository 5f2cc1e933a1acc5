package common.misc.settings;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * The server's settings, read once from one XML file (see conf/server.xml): the socket and web
 * ports, the web database and the apikey secret, one {@code database} element per database, and
 * the RNDC and MercadoLibre settings.
 */
public class ServerConfigFileHandler {

	private static Element root;
	private static Map<String, Element> databases = new HashMap<>();

	public static void load(String file) throws JDOMException, IOException {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = builder.build(new File(file));
		Map<String, Element> dbs = new HashMap<>();
		for (Object o : doc.getRootElement().getChildren("database")) {
			Element db = (Element) o;
			dbs.put(db.getAttributeValue("name"), db);
		}
		databases = dbs;
		root = doc.getRootElement();
	}

	private static String value(String element, String attribute) {
		Element e = root.getChild(element);
		return e == null ? null : e.getAttributeValue(attribute);
	}

	private static String dbValue(String bd, String attribute) {
		Element db = databases.get(bd);
		return db == null ? null : db.getAttributeValue(attribute);
	}

	public static boolean existsDb(String bd) {
		return bd != null && databases.containsKey(bd);
	}

	public static Iterable<String> getDatabases() {
		return databases.keySet();
	}

	public static int getSocketPort() {
		return Integer.parseInt(value("socket", "port"));
	}

	public static int getWebPort() {
		return Integer.parseInt(value("web", "port"));
	}

	public static String getDbWeb() {
		return value("web", "db");
	}

	public static String getSecret() {
		return value("web", "secret");
	}

	public static String getUrl(String bd) {
		return dbValue(bd, "url");
	}

	public static String getUser(String bd) {
		return dbValue(bd, "user");
	}

	public static String getPassword(String bd) {
		return dbValue(bd, "password");
	}

	public static String getCertfile(String bd) {
		return dbValue(bd, "certfile");
	}

	public static String getCertpassword(String bd) {
		return dbValue(bd, "certpassword");
	}

	public static String getCertPolicy(String bd) {
		return dbValue(bd, "certpolicy");
	}

	/** Class-path resource of the signature policy document. */
	public static String getLocalFilePolicy(String bd) {
		return dbValue(bd, "localfilepolicy");
	}

	/** An attribute of a settings element that has no getter of its own (rndc, mercadolibre). */
	public static String getParameter(String element, String name) {
		return root == null ? null : value(element, name);
	}
}
