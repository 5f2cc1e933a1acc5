package server.database.sql;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import server.database.connection.ConnectionsPool;

/**
 * Runs the statements of the catalog statements.xml by their code, with every value as a
 * {@code ?} parameter. The catalog holds {@code <sql code="...">} statements and
 * {@code <transaction code="...">} entries whose {@code <sql>} steps LNGenericSQL runs. An unknown
 * code throws SQLNotFoundException; a wrong number of arguments throws SQLBadArgumentsException.
 */
public class QueryRunner {

	private static final Map<String, Element> catalog = loadCatalog();

	private String bd;
	private String code;
	private String[] args;
	private PreparedStatement last;

	public QueryRunner(String bd) {
		this.bd = bd;
	}

	public QueryRunner(String bd, String code) {
		this(bd, code, new String[0]);
	}

	public QueryRunner(String bd, String code, String[] args) {
		this.bd = bd;
		this.code = code;
		this.args = args;
		checkArgs(getStatement(code), code, args.length);
	}

	private static Map<String, Element> loadCatalog() {
		Map<String, Element> entries = new HashMap<>();
		try (InputStream in = QueryRunner.class.getResourceAsStream("/statements.xml")) {
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = builder.build(in);
			for (Object o : doc.getRootElement().getChildren()) {
				Element entry = (Element) o;
				entries.put(entry.getAttributeValue("code"), entry);
			}
		} catch (IOException | JDOMException e) {
			throw new IllegalStateException("No se pudo leer el catalogo de sentencias", e);
		}
		return entries;
	}

	/** The {@code <sql>} statement of a code. */
	public static Element getStatement(String code) {
		Element entry = catalog.get(code);
		if (entry == null || !entry.getName().equals("sql")) {
			throw new SQLNotFoundException(code);
		}
		return entry;
	}

	/** The entry of a code that a transaction runs: a {@code <transaction>} or a single {@code <sql>}. */
	public static Element getTransaction(String code) {
		Element entry = catalog.get(code);
		if (entry == null) {
			throw new SQLNotFoundException(code);
		}
		return entry;
	}

	/** The number of {@code ?} parameters of a statement. */
	private static int countParameters(Element statement) {
		return (int) statement.getTextTrim().chars().filter(c -> c == '?').count();
	}

	/** Throws SQLBadArgumentsException unless given is the number of parameters of the statement. */
	public static void checkArgs(Element statement, String code, int given) {
		int expected = countParameters(statement);
		if (expected != given) {
			throw new SQLBadArgumentsException(code, expected, given);
		}
	}

	/** Prepares a statement on conn with its arguments; closing its ResultSet closes it. */
	public static PreparedStatement prepare(Connection conn, Element statement, String[] args) throws SQLException {
		if (conn == null) {
			throw new SQLException("No hay conexion con la base de datos");
		}
		PreparedStatement ps = conn.prepareStatement(statement.getTextTrim());
		for (int i = 0; i < args.length; i++) {
			ps.setString(i + 1, args[i]);
		}
		return ps;
	}

	private ResultSet select(Connection conn, String code, String[] args) throws SQLException {
		Element statement = getStatement(code);
		checkArgs(statement, code, args.length);
		last = prepare(conn, statement, args);
		last.closeOnCompletion();
		return last.executeQuery();
	}

	public ResultSet ejecutarMTSELECT(Connection conn) throws SQLException {
		return select(conn, code, args);
	}

	public ResultSet getQuery(String code) throws SQLException {
		return select(ConnectionsPool.getConnection(bd), code, new String[0]);
	}

	public ResultSet getQuery(Connection conn, String code, String[] args) throws SQLException {
		return select(conn, code, args);
	}

	/** Closes the statement of the last query run by this runner. */
	public void closeQuery() {
		try {
			if (last != null) {
				last.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** Runs one statement on the shared connection of bd, which commits it at once. */
	public void ejecutarSimpleSQLCommit(String code, String[] args) throws SQLException {
		Element statement = getStatement(code);
		checkArgs(statement, code, args.length);
		try (PreparedStatement ps = prepare(ConnectionsPool.getConnection(bd), statement, args)) {
			ps.execute();
		}
	}
}
