/*
 * Checks what the statements catalog refuses and what a select leaves behind. An unknown code
 * raises SQLNotFoundException. LCSEL0001 runs with no arguments in the second test, but raises
 * SQLBadArgumentsException when given one, both when QueryRunner is built and when LNGenericSQL
 * runs it.
 */
package server.businessrules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import server.TestServer;
import server.database.sql.QueryRunner;
import server.database.sql.SQLBadArgumentsException;
import server.database.sql.SQLNotFoundException;

class LNGenericSQLTest {

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
		// A single empresa row, whose nit the second test expects back as key 0.
		TestServer.sql("DELETE FROM empresa; INSERT INTO empresa (nit, dv, razon_social) VALUES ('900123456', '7', 'Empresa de Pruebas SAS')");
	}

	@Test
	void unknownCodeAndWrongArgumentsAreRefused() {
		assertThrows(SQLNotFoundException.class, () -> new QueryRunner(TestServer.BD, "XXSEL9999"));
		assertThrows(SQLBadArgumentsException.class, () -> new QueryRunner(TestServer.BD, "LCSEL0001", new String[] { "1" }));
		LNGenericSQL transaction = new LNGenericSQL(TestServer.BD);
		transaction.setArgs(new Element("package").addContent(new Element("field").setText("1")));
		assertThrows(SQLBadArgumentsException.class, () -> transaction.generarTransacConnection("LCSEL0001"));
	}

	@Test
	void rowsReturnedAreKeptAsKeys() throws Exception {
		LNGenericSQL transaction = new LNGenericSQL(TestServer.BD);
		// An empty package gives zero arguments.
		transaction.setArgs(new Element("package"));
		transaction.generarTransacConnection("LCSEL0001");
		assertEquals("900123456", transaction.getKey(0));
	}
}
