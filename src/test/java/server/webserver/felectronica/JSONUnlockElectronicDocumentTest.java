package server.webserver.felectronica;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import server.TestServer;

class JSONUnlockElectronicDocumentTest {

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	@Test
	void unlocksTheNamedDocumentAndRefusesABadToken() throws Exception {
		String doc;
		try (Connection c = DriverManager.getConnection(TestServer.URL, "fe", "fe");
				ResultSet rs = c.createStatement().executeQuery("INSERT INTO documentos (codigo_tipo, numero, fecha, bloqueado)"
						+ " VALUES ('FE', 'bloq', now(), true) RETURNING ndocumento")) {
			rs.next();
			doc = rs.getString(1);
		}
		JSONObject json = new JSONObject().put("ndocument", doc);
		String[] answer = TestServer.post("/JSONUnlockElectronicDocument",
				json.put("apikey", TestServer.apikey(TestServer.BD, "otro-secreto-de-al-menos-32-caracteres!!")).toString());
		assertEquals("401", answer[0]);
		assertEquals("TokenInvalido", new JSONObject(answer[1]).getString("error"));
		assertTrue(locked(doc));

		answer = TestServer.post("/JSONUnlockElectronicDocument", json.put("apikey", TestServer.apikey()).toString());
		assertEquals("200", answer[0]);
		assertFalse(locked(doc));
	}

	static boolean locked(String doc) throws Exception {
		try (Connection c = DriverManager.getConnection(TestServer.URL, "fe", "fe");
				ResultSet rs = c.createStatement().executeQuery("SELECT bloqueado FROM documentos WHERE ndocumento = " + doc)) {
			rs.next();
			return rs.getBoolean(1);
		}
	}
}
