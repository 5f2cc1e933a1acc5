package server.database.sql;

/**
 * A statement given another number of arguments than the parameters it has.
 */
public class SQLBadArgumentsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SQLBadArgumentsException(String code, int expected, int given) {
		super("La sentencia " + code + " espera " + expected + " argumentos y recibio " + given);
	}
}
