package server.database.sql;

/**
 * A statement or transaction code that the statements catalog does not hold.
 */
public class SQLNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SQLNotFoundException(String code) {
		super("La sentencia SQL no existe en el catalogo: " + code);
	}
}
