package server.webserver.felectronica;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import server.TestServer;

class JSONInvoiceTest {

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	static JSONObject invoice() throws Exception {
		return new JSONObject(new String(JSONInvoiceTest.class.getResourceAsStream("/invoice.json").readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	void badApikeyOrMissingKeyIsRefused() throws Exception {
		JSONObject json = invoice().put("apikey", TestServer.apikey(TestServer.BD, "otro-secreto-de-al-menos-32-caracteres!!"));
		String[] answer = TestServer.post("/JSONInvoice", json.toString());
		assertEquals("401", answer[0]);
		assertEquals("TokenInvalido", new JSONObject(answer[1]).getString("error"));

		json = invoice().put("apikey", TestServer.apikey());
		json.remove("issueTime");
		answer = TestServer.post("/JSONInvoice", json.toString());
		assertEquals("401", answer[0]);
		assertTrue(new JSONObject(answer[1]).getString("error").contains("issueTime"));
	}

	@Test
	void failingStatementStoresNothing() throws Exception {
		JSONObject json = invoice().put("apikey", TestServer.apikey());
		json.getJSONObject("AccountingCustomerParty").put("ID", "700700700");
		json.getJSONArray("invoiceLine").getJSONObject(1).put("price", "no es un numero");
		String[] answer = TestServer.post("/JSONInvoice", json.toString());
		assertEquals("401", answer[0]);
		assertFalse(new JSONObject(answer[1]).getString("error").isEmpty());
		try (Connection c = DriverManager.getConnection(TestServer.URL, "fe", "fe");
				ResultSet rs = c.createStatement().executeQuery("SELECT count(*) FROM terceros WHERE nit = '700700700'")) {
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}
}
