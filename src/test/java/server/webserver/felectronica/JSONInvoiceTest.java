/*
 * Tests the /JSONInvoice HTTP endpoint and the SCFETR007 socket transaction against the test
 * server and a DianWebService started by TestServer.documentsData. post() sends
 * conf/factura-ejemplo.json with a fresh apikey and invoice number and checks the HTTP status.
 * parse() opens a stored file under ZipElectronicDocument.BASE as a namespace-aware DOM, and other
 * tests in the package reuse both helpers. The tests cover accepted, rejected, timed-out and
 * contingency invoices, plus refusals for a bad key, a missing field and a failing statement. Each
 * test that starts a DIAN service stops it in a finally block.
 */
package server.webserver.felectronica;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jdom.Element;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.NodeList;

import common.misc.ZipElectronicDocument;
import server.TestServer;
import server.businessrules.electronicdocuments.Crypto;
import standin.dian.DianWebService;

public class JSONInvoiceTest {

	@BeforeAll
	static void start() throws Exception {
		// Runs once for the class, before any test.
		TestServer.start();
	}

	static JSONObject invoice() throws Exception {
		return new JSONObject(Files.readString(Path.of("conf/factura-ejemplo.json")));
	}

	/** Posts conf/factura-ejemplo.json with a new number; the answer's JSON. */
	static JSONObject post(int status) throws Exception {
		// The ID changes with System.nanoTime, so repeated posts seldom reuse an invoice number.
		JSONObject json = invoice().put("apikey", TestServer.apikey()).put("ID", String.valueOf(990000000 + System.nanoTime() % 5000000));
		String[] answer = TestServer.post("/JSONInvoice", json.toString());
		// The status is compared as text, and the response body is shown as the failure message.
		assertEquals(String.valueOf(status), answer[0], answer[1]);
		return new JSONObject(answer[1]);
	}

	@Test
	void invoiceIsSignedSentAndAnswered() throws Exception {
		DianWebService dian = TestServer.documentsData(1);
		try {
			JSONObject reply = post(200);
			// The xml path carries the internal document number after the /xml/fe/ prefix, and
			// that number keys the table queries.
			String cufe = reply.getString("cufe"), document = reply.getString("xml").replace("/xml/fe/", "");
			// A SHA-384 digest is 48 bytes, which gives 96 characters in hex.
			assertEquals(96, cufe.length());
			assertTrue(reply.getString("qr").endsWith(cufe) && reply.has("processDate"), reply.toString());
			// The stand-in answers 00 only to a document whose signature and CUFE it verified.
			assertEquals("00", TestServer.value("SELECT codigo FROM respuestas_dian WHERE ndocumento = ?", document));
			// The CUFE string, with the totals of the two lines (20000 taxed at 19%, 5000 excluded), is the last note.
			org.w3c.dom.Document xml = parse(TestServer.value("SELECT archivo FROM documentos_electronicos WHERE ndocumento = ?", document));
			// The CUFE source string is expected in the second Note, item(1).
			NodeList notes = xml.getElementsByTagNameNS(CBC, "Note");
			String number = TestServer.value("SELECT prefijo || numero FROM documentos WHERE ndocumento = ?", document);
			// The expected string starts with the stored prefix and number, and it includes
			// TestServer.TECHNICAL_KEY. Changing the sample JSON's date, time or amounts changes
			// it.
			assertEquals(number + "2026-12-0110:15:00Z25000.00013800.00040.00030.0028800.00900123456800199436" + TestServer.TECHNICAL_KEY + "1",
					notes.item(1).getTextContent());
			// The CUFE returned to the client must be the SHA-384 of exactly that note text.
			assertEquals(cufe, Crypto.toSha384(notes.item(1).getTextContent()));
			assertEquals("28800.00", xml.getElementsByTagNameNS(CBC, "PayableAmount").item(0).getTextContent());
			// The supplier's legal entity carries the company's own commercial registration number.
			org.w3c.dom.Element scheme = (org.w3c.dom.Element) xml.getElementsByTagNameNS("*", "CorporateRegistrationScheme").item(0);
			assertEquals(TestServer.value("SELECT matricula_mercantil FROM empresa"), XMLDocumentTest.text(scheme, "Name"));
		} finally {
			dian.stop();
		}
	}

	@Test
	void rejectedInvoiceAnswersTheErrorAndTheDocument() throws Exception {
		DianWebService dian = TestServer.documentsData(1);
		try {
			// An unknown software id makes the service answer code 99, and the endpoint then
			// replies 401 with the internal document number.
			TestServer.sql("UPDATE software SET identificador_software_dian = 'SW-DESCONOCIDO'");
			JSONObject reply = post(401);
			assertFalse(reply.getString("error").isEmpty());
			assertEquals("99", TestServer.value("SELECT codigo FROM respuestas_dian WHERE ndocumento = ?", reply.getString("internaldocument")));
		} finally {
			dian.stop();
		}
	}

	@Test
	void invoiceThatDianNeverAnswersIsAnsweredAtTheTimeout() throws Exception {
		DianWebService dian = TestServer.documentsData(1);
		// Port 0 binds any free port. The operating system accepts the connection, but nothing
		// reads it or answers, so the request waits until replyTimeout.
		try (ServerSocket silent = new ServerSocket(0)) { // takes the request and never answers
			TestServer.sql("UPDATE servicio_dian SET url = ?", "http://127.0.0.1:" + silent.getLocalPort() + "/WcfDianCustomerServices.svc");
			// replyTimeout is a static shared by every request, so finally restores 120000 for the
			// tests that follow.
			AuthFElectronica.replyTimeout = 2000;
			// The test is aborted after 30 seconds if the server never gives up on the silent
			// socket.
			JSONObject reply = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> post(401));
			assertFalse(reply.getString("error").isEmpty());
		} finally {
			AuthFElectronica.replyTimeout = 120000;
			dian.stop();
		}
	}

	/** A package of fields. */
	static Element pack(String... fields) {
		Element pack = new Element("package");
		for (String field : fields) {
			pack.addContent(new Element("field").setText(field));
		}
		return pack;
	}

	/** A package of one subpackage of fields: a row, as of the lines or the responsibilities. */
	static Element subpackage(String... fields) {
		// An empty package wraps the fields, renamed to subpackage, as one row.
		return pack().addContent(pack(fields).setName("subpackage"));
	}

	@Test
	void contingencyInvoiceIsWrittenUnsignedAndNotSent() throws Exception {
		DianWebService dian = TestServer.documentsData(1);
		// The remainder modulo 10000000 has at most 7 digits, within the 8 that the file name
		// takes.
		String number = String.valueOf(System.nanoTime() % 10000000); // the file name takes up to 8 digits
		Element transaction = new Element("TRANSACTION").addContent(new Element("driver").setText("SCFETR007"))
				.addContent(new Element("id").setText("C1"));
		// The server reads the packages by position, so their order and the empty ones are kept as
		// given.
		for (Element pack : new Element[] { pack("FC"), pack(number), pack("2026-12-01 10:15:00"),
				pack("18760000001", "2026-01-01", "2027-12-31", "SETP", "990000000", "995000000", "FC"),
				pack("800199436", "1", "31", "48", "", "", "", "", "Cliente de Pruebas SAS", "11", "11001", "Calle 1", "Ana", "300", "a@b.co", ""),
				pack(""), subpackage("O-13"), pack(""), pack(""), pack("1", "10", "2026-12-01"), pack(""),
				subpackage("2", "10000", "Producto", "P1", "11900", "19.0", "5", "0.0"), pack(""), pack("20000", "3800", "0", "23800"), pack() }) {
			transaction.addContent(pack);
		}
		try (SocketChannel sock = TestServer.connect(TestServer.BD)) {
			Element reply = TestServer.request(sock, transaction);
			assertEquals("SUCCESS", reply.getName(), reply.getChildText("message"));
			String document = reply.getChildText("document");
			String file = TestServer.value("SELECT archivo FROM documentos_electronicos WHERE ndocumento = ?", document);
			org.w3c.dom.Document xml = parse(file);
			assertEquals(0, xml.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").getLength());
			// The written file is closed: no descriptor of this process still points at it.
			for (File fd : new File("/proc/self/fd").listFiles()) {
				assertFalse(fd.getCanonicalPath().equals(ZipElectronicDocument.BASE + file), file);
			}
			NodeList lines = xml.getElementsByTagNameNS("*", "InvoiceLine");
			assertEquals(1, lines.getLength());
			org.w3c.dom.Element line = (org.w3c.dom.Element) lines.item(0);
			// A quantity of 2 at a price of 10000 gives a line amount of 20000.00.
			assertEquals("2.00 20000.00 Producto", XMLDocumentTest.text(line, "InvoicedQuantity") + " " + XMLDocumentTest.text(line, "LineExtensionAmount")
					+ " " + XMLDocumentTest.text(line, "Description"));
			// A contingency document is never sent, so no answer row exists and value returns
			// null.
			assertEquals(null, TestServer.value("SELECT codigo FROM respuestas_dian WHERE ndocumento = ?", document));
		} finally {
			dian.stop();
		}
	}

	static final String CBC = "urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2";

	public static org.w3c.dom.Document parse(String file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Stored file names are relative to ZipElectronicDocument.BASE.
		return factory.newDocumentBuilder().parse(new File(ZipElectronicDocument.BASE + file));
	}

	@Test
	void badApikeyOrMissingKeyIsRefused() throws Exception {
		// The key is made with a different secret, so the endpoint answers 401 TokenInvalido.
		JSONObject json = invoice().put("apikey", TestServer.apikey(TestServer.BD, "otro-secreto-de-al-menos-32-caracteres!!"));
		String[] answer = TestServer.post("/JSONInvoice", json.toString());
		assertEquals("401", answer[0]);
		assertEquals("TokenInvalido", new JSONObject(answer[1]).getString("error"));

		json = invoice().put("apikey", TestServer.apikey());
		// Without issueTime the error names the missing field.
		json.remove("issueTime");
		answer = TestServer.post("/JSONInvoice", json.toString());
		assertEquals("401", answer[0]);
		assertTrue(new JSONObject(answer[1]).getString("error").contains("issueTime"));
	}

	@Test
	void failingStatementStoresNothing() throws Exception {
		JSONObject json = invoice().put("apikey", TestServer.apikey());
		// This customer NIT exists nowhere else, and the non-numeric price makes a later statement
		// fail; the count of 0 shows that no customer row survives the failed request.
		json.getJSONObject("AccountingCustomerParty").put("ID", "700700700");
		json.getJSONArray("invoiceLine").getJSONObject(1).put("price", "no es un numero");
		String[] answer = TestServer.post("/JSONInvoice", json.toString());
		assertEquals("401", answer[0]);
		assertFalse(new JSONObject(answer[1]).getString("error").isEmpty());
		assertEquals("0", TestServer.value("SELECT count(*) FROM terceros WHERE nit = '700700700'"));
	}
}
