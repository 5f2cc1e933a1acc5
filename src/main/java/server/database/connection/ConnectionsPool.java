package server.database.connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import common.misc.log.LogAdmin;
import common.misc.settings.ServerConfigFileHandler;

/**
 * One shared auto-commit connection per database, for the queries that the code runs on the
 * connection it is given, and dedicated connections for the transactions of LNGenericSQL. The
 * JDBC URL, user and password of each database come from the settings.
 */
public class ConnectionsPool {

	private static final Map<String, Connection> connections = new ConcurrentHashMap<>();

	/** Opens the shared connection of every configured database. */
	public static void init() throws SQLException {
		for (String bd : ServerConfigFileHandler.getDatabases()) {
			connections.put(bd, newConnection(bd));
		}
	}

	/**
	 * The shared connection of bd, opened again when it was closed; null, with the reason logged,
	 * when bd is unknown or the database cannot be reached.
	 */
	public static synchronized Connection getConnection(String bd) {
		try {
			Connection conn = connections.get(bd);
			if (conn == null || conn.isClosed()) {
				conn = newConnection(bd);
				connections.put(bd, conn);
			}
			return conn;
		} catch (SQLException e) {
			LogAdmin.setMessage("No hay conexion con la base de datos " + bd + ": " + e.getMessage(), 2);
			return null;
		}
	}

	/** A new connection of its own, which the caller closes. */
	public static Connection newConnection(String bd) throws SQLException {
		if (!ServerConfigFileHandler.existsDb(bd)) {
			throw new SQLException("Base de datos desconocida: " + bd);
		}
		return DriverManager.getConnection(ServerConfigFileHandler.getUrl(bd), ServerConfigFileHandler.getUser(bd),
				ServerConfigFileHandler.getPassword(bd));
	}
}
