package server.businessrules;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

import server.database.connection.ConnectionsPool;
import server.database.sql.QueryRunner;
import server.database.sql.SQLBadArgumentsException;
import server.database.sql.SQLNotFoundException;

/**
 * Runs catalog codes with the fields of the packages given to setArgs. Each {@code <sql>} step
 * takes its values from the attribute {@code args}, a comma list where {@code N} is field N of
 * the step's package ({@code package="P"}, 0 by default), {@code P.N} field N of package P,
 * {@code kN} generated key N and {@code $name} the cached key of that name; without
 * {@code args} the step takes every field of its package in order. A step with
 * {@code each="subpackage"} runs once per subpackage of its package, N then naming the
 * subpackage's fields. A transaction with {@code steps="CODE"} runs the steps of that other
 * transaction. The first column of the rows that a step returns (a SELECT, or RETURNING)
 * is kept as generated keys, in order, for the life of this object.
 */
public class LNGenericSQL {

	private final String bd;
	private List<Element> packages = new ArrayList<>();
	private final List<String> keys = new ArrayList<>();
	private boolean generable = true;
	private String idTransaction;

	public LNGenericSQL(String bd) {
		this.bd = bd;
	}

	public void setArgs(Element pack) {
		setArgs(pack, idTransaction);
	}

	/**
	 * One package, or the packages of a TRANSACTION document. The fields marked
	 * {@code attribute="key"} go to CacheKeys under their name.
	 */
	@SuppressWarnings("unchecked")
	public void setArgs(Element pack, String idTransaction) {
		this.idTransaction = idTransaction;
		packages = pack.getName().equals("package") ? List.of(pack) : new ArrayList<>(pack.getChildren("package"));
		for (Element p : packages) {
			for (Element field : (List<Element>) p.getChildren("field")) {
				if ("key".equals(field.getAttributeValue("attribute"))) {
					CacheKeys.setKey(field.getAttributeValue("name"), field.getText());
				}
			}
		}
	}

	/** Whether the keys that the next runs generate are kept. */
	public void setGenerable(boolean generable) {
		this.generable = generable;
	}

	public String getKey(int index) {
		return index < keys.size() ? keys.get(index) : null;
	}

	/** Runs one statement on the shared connection, committed at once. */
	public void generarSimpleConnection(String code) throws SQLException, SQLNotFoundException, SQLBadArgumentsException {
		run(ConnectionsPool.getConnection(bd), code, QueryRunner.getStatement(code));
	}

	/**
	 * Runs the steps of a transaction code (or one statement) in one database transaction: all
	 * are committed, or, when one fails, none is and the keys they generated are dropped.
	 */
	public void generarTransacConnection(String code) throws SQLException, SQLNotFoundException, SQLBadArgumentsException {
		Element entry = QueryRunner.getTransaction(code);
		int kept = keys.size();
		try (Connection conn = ConnectionsPool.newConnection(bd)) {
			conn.setAutoCommit(false);
			try {
				if (entry.getName().equals("sql")) {
					run(conn, code, entry);
				} else {
					Element steps = entry.getAttribute("steps") == null ? entry : QueryRunner.getTransaction(entry.getAttributeValue("steps"));
					for (Object step : steps.getChildren("sql")) {
						run(conn, code, (Element) step);
					}
				}
				conn.commit();
			} catch (SQLException | RuntimeException e) {
				conn.rollback();
				keys.subList(kept, keys.size()).clear();
				throw e;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void run(Connection conn, String code, Element step) throws SQLException {
		int index = Integer.parseInt(step.getAttributeValue("package", "0"));
		if (index >= packages.size()) {
			throw new SQLBadArgumentsException(code, index + 1, packages.size());
		}
		Element pack = packages.get(index);
		List<Element> rows = "subpackage".equals(step.getAttributeValue("each")) ? pack.getChildren("subpackage") : List.of(pack);
		for (Element row : rows) {
			String[] args = arguments(code, step, row);
			try (PreparedStatement ps = QueryRunner.prepare(conn, step, args)) {
				if (ps.execute() && generable) {
					try (ResultSet rs = ps.getResultSet()) {
						while (rs.next()) {
							keys.add(rs.getString(1));
						}
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private String[] arguments(String code, Element step, Element row) {
		List<Element> fields = row.getChildren("field");
		String spec = step.getAttributeValue("args");
		if (spec == null) {
			QueryRunner.checkArgs(step, code, fields.size());
			return fields.stream().map(Element::getText).toArray(String[]::new);
		}
		String[] tokens = spec.split(",");
		QueryRunner.checkArgs(step, code, tokens.length);
		String[] args = new String[tokens.length];
		for (int i = 0; i < tokens.length; i++) {
			String token = tokens[i].trim();
			if (token.startsWith("$")) {
				args[i] = CacheKeys.getKey(token.substring(1));
			} else if (token.startsWith("k")) {
				args[i] = getKey(Integer.parseInt(token.substring(1)));
			} else {
				List<Element> source = fields;
				if (token.contains(".")) {
					int p = Integer.parseInt(token.substring(0, token.indexOf('.')));
					source = p < packages.size() ? packages.get(p).getChildren("field") : List.of();
					token = token.substring(token.indexOf('.') + 1);
				}
				int n = Integer.parseInt(token);
				if (n >= source.size()) {
					throw new SQLBadArgumentsException(code, n + 1, source.size());
				}
				args[i] = source.get(n).getText();
			}
		}
		return args;
	}
}
